/*
 * Failure path for a track-info lookup on Audio271222. It shows a long unable_to_get_track_info
 * toast and leaves the info fields, the request state and hasTrackInfo unchanged.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271222ErrorRunnable implements Runnable {
    final Audio271222 audio;

    Audio271222ErrorRunnable(Audio271222 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
