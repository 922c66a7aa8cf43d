/*
 * Runs as the track info error handler for screen 271176. It removes dialog 3 and shows a long
 * toast, and it changes no info field and does not touch showingTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271176ErrorRunnable implements Runnable {
    final Audio271176 owner;

    Audio271176ErrorRunnable(Audio271176 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
