package com.mireto.myapp;

import android.widget.Toast;

final class Audioplayer_1612273375_7d1333d0a3$19
  implements Runnable
{
  final Audioplayer_1612273375_7d1333d0a3 outer;

  Audioplayer_1612273375_7d1333d0a3$19(Audioplayer_1612273375_7d1333d0a3 paramAudioplayer_1612273375_7d1333d0a3)
  {
    outer = paramAudioplayer_1612273375_7d1333d0a3;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
