/*
 * Removes dialog 3 from its Audio271155 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271155ErrorRunnable implements Runnable {
    final Audio271155 activity;

    Audio271155ErrorRunnable(Audio271155 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
