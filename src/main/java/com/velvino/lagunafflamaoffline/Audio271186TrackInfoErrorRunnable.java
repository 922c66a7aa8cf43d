/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271186TrackInfoErrorRunnable implements Runnable {
    final Audio271186 activity;

    Audio271186TrackInfoErrorRunnable(Audio271186 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
