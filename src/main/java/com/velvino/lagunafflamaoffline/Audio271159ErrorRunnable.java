/*
 * Error branch of the track-info flow. It removes dialog 3 and shows a long toast, and it leaves
 * the info fields and showTrackInfo unchanged.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271159ErrorRunnable implements Runnable {
	final Audio271159 audio;

	Audio271159ErrorRunnable(Audio271159 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is removed first, as on the other track-info paths.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
