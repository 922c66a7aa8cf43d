/*
 * Error branch of the Audio271172 track-info flow. It removes dialog 3 and shows a long toast, and
 * it neither ends the request nor touches any info field.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271172ErrorRunnable implements Runnable {
    final Audio271172 activity;

    Audio271172ErrorRunnable(Audio271172 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
