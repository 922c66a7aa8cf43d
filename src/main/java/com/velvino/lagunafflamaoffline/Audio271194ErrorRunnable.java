package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be retrieved.
 */

final class Audio271194ErrorRunnable implements Runnable {

    final Audio271194 activity;

    Audio271194ErrorRunnable(Audio271194 activity) {
        this.activity = activity;
    }

    @Override
    public final void run(){
        activity.removeDialog(3);
        // The activity serves as the Context. A Toast needs a Looper thread, so this runnable has
        // to run on the UI thread.
        Toast.makeText(Audio271194ErrorRunnable.this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
