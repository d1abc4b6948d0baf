package com.mireto.myapp;

final class Audioplayer_1612273375_7d1333d0a3$18
  implements Runnable
{
  final Audioplayer_1612273375_7d1333d0a3 outer;
  final AudioItem item;

  Audioplayer_1612273375_7d1333d0a3$18(Audioplayer_1612273375_7d1333d0a3 paramAudioplayer_1612273375_7d1333d0a3, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1612273375_7d1333d0a3;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1612273375_7d1333d0a3.access$5300(outer);
    // Runs before the fields are set, whereas the metadata listener runs access$5500 after them.
    Audioplayer_1612273375_7d1333d0a3.access$5500(outer);
    outer.stationName = item.stationName;
    outer.trackTitle = "";
    outer.trackGenre = "";
    outer.trackUrl = "";
    outer.trackComment = "";
    outer.iconUrl = item.iconUrl;
    Audioplayer_1612273375_7d1333d0a3.access$5100(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
