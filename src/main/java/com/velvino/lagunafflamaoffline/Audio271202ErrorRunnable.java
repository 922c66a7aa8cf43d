/*
 * Runnable that removes the activity's dialog with id 3, then shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271202ErrorRunnable implements Runnable {

    Audio271202ErrorRunnable(final Audio271202 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio271202 activity;
}
