/*
 * Removes dialog 3 from its Audio271156 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271156ErrorRunnable implements Runnable {
    final Audio271156 activity;

    Audio271156ErrorRunnable(Audio271156 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
