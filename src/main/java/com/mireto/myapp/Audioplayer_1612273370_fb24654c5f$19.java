package com.mireto.myapp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audioplayer_1612273370_fb24654c5f$19 implements Runnable {
    final Audioplayer_1612273370_fb24654c5f owner;

    Audioplayer_1612273370_fb24654c5f$19(final Audioplayer_1612273370_fb24654c5f audioplayer_1612273370_fb24654c5f) {
        owner = audioplayer_1612273370_fb24654c5f;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
