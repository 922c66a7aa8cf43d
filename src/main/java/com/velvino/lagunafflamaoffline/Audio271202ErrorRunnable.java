package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271202ErrorRunnable implements Runnable {

    Audio271202ErrorRunnable(final Audio271202 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio271202 activity;
}
