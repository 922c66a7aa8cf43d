/*
 * Built by Audio271193.trackInfoError for a failed lookup. The screen serves both as the dialog
 * owner and as the toast's Context.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track dialog.
 */
final class Audio271193ErrorRunnable implements Runnable {
    final Audio271193 outer;

    Audio271193ErrorRunnable(Audio271193 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
