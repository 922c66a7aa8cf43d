/*
 * Runs as the base screen's track info error handler. It writes no info field and does not touch
 * trackInfoShown, so values from an earlier lookup stay as they were.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info could not be fetched.
 */
final class Audio271174ErrorRunnable implements Runnable {
    final Audio271174 audio;

    Audio271174ErrorRunnable(final Audio271174 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
