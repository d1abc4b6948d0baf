package com.mireto.myapp;

final class Audioplayer_1612273375_7d1333d0a3$17
  implements MetadataListener
{
  final Audioplayer_1612273375_7d1333d0a3 outer;
  final AudioItem item;

  Audioplayer_1612273375_7d1333d0a3$17(Audioplayer_1612273375_7d1333d0a3 paramAudioplayer_1612273375_7d1333d0a3, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1612273375_7d1333d0a3;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataReceived(TrackMetadata paramTrackMetadata)
  {
    // The same steps as the metadata-less path, except that here the fields are filled from the
    // metadata.
    outer.removeDialog(3);
    Audioplayer_1612273375_7d1333d0a3.access$5300(outer);
    outer.stationName = item.stationName;
    if (paramTrackMetadata != null)
    {
      outer.trackTitle = paramTrackMetadata.title;
      outer.trackGenre = paramTrackMetadata.genre;
      outer.trackUrl = paramTrackMetadata.url;
    }
    else
    {
      // With no metadata the track fields become empty strings, never null, and the dialog is
      // still shown.
      outer.trackTitle = "";
      outer.trackGenre = "";
      outer.trackUrl = "";
    }
    outer.trackComment = "";
    outer.iconUrl = item.iconUrl;
    Audioplayer_1612273375_7d1333d0a3.access$5100(outer);
    // Set before dialog 2 is shown so the dialog sees the track info as ready.
    outer.trackInfoReady = true;
    Audioplayer_1612273375_7d1333d0a3.access$5500(outer);
    outer.showDialog(2);
  }
}
