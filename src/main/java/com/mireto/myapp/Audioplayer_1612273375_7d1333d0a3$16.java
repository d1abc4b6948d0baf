package com.mireto.myapp;

final class Audioplayer_1612273375_7d1333d0a3$16
  implements TrackRequest.TrackRequestListener
{
  final Audioplayer_1612273375_7d1333d0a3 outer;
  final AudioItem item;

  Audioplayer_1612273375_7d1333d0a3$16(Audioplayer_1612273375_7d1333d0a3 paramAudioplayer_1612273375_7d1333d0a3, AudioItem paramAudioItem)
  {
    outer = paramAudioplayer_1612273375_7d1333d0a3;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    Audioplayer_1612273375_7d1333d0a3.access$3300(outer, item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Status codes -3 and -1 are the ones treated as errors; any other code leaves the last error
    // message unchanged.
    if (paramInt == -3) {
      paramInt = 1;
    } else if (paramInt == -1) {
      paramInt = 1;
    } else {
      paramInt = 0;
    }
    if (paramInt != 0) {
      outer.lastErrorMessage = paramString;
    }
  }
}
