/*
 * Failure path for a track-info lookup on Audio271218. It shows a long unable_to_get_track_info
 * toast, and showingTrackInfo and the request state are left as they were.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271218ErrorRunnable implements Runnable {
    final Audio271218 activity;

    Audio271218ErrorRunnable(Audio271218 a_audio) {
        activity = a_audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only dialog 3 is closed; the track info fields are left unchanged.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
