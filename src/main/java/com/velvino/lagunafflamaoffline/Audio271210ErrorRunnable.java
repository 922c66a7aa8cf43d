/*
 * Failure path for a track-info lookup on Audio271210 that shows a long unable_to_get_track_info
 * toast. The info fields, the request state and dialog 2 are left as they were.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271210ErrorRunnable implements Runnable {
	final Audio271210 audio;

    Audio271210ErrorRunnable(Audio271210 audio271210) {
        super();
        audio = audio271210;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
