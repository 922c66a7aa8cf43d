/*
 * Runs as the track info error handler for screen 271177. It does not call clearAllStreams and
 * opens no dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Reports that track info could not be loaded
 */
final class Audio271177ErrorRunnable implements Runnable {
    /**
     * Assigned only in the constructor below, which comes after run in the source but sets the
     * field before run can be called.
     */
    final Audio271177 m;

    /**
     * Show message indicating track info is unavailable
     */
    @Override
    public final void run() {
        // Unlike the other handlers, this leaves the track fields and playerReady unchanged and
        // only shows a long toast.
        m.removeDialog(3);
        Toast.makeText(m, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    Audio271177ErrorRunnable(Audio271177 activity) {
        m = activity;
    }
}
