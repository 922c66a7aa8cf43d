/*
 * Failure path for a track-info lookup on Audio271213. It shows a long unable_to_get_track_info
 * toast and leaves the info fields, the request state and trackInfoReady untouched.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271213ErrorRunnable implements Runnable {
    final Audio271213 audio;

    Audio271213ErrorRunnable(Audio271213 audiot271213) {
        this.audio = audiot271213;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first, and no dialog 2 is shown.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
