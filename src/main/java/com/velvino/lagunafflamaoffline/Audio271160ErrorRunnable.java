/*
 * Error branch of the Audio271160 track-info flow. It never calls finishTrackInfoRequest and never
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports with a toast. No info fields change and trackInfoReady is left as
 * it was.
 */
final class Audio271160ErrorRunnable implements Runnable {
    final Audio271160 audio;

    Audio271160ErrorRunnable(final Audio271160 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The screen itself serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
