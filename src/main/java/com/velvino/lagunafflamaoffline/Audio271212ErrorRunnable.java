/*
 * Failure path for a track-info lookup on Audio271212. Only dialog 3 and a long toast are touched,
 * so the track fields, the request state and the dialog-shown flag stay as they were.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271212ErrorRunnable implements Runnable {
	final Audio271212 audio;

	Audio271212ErrorRunnable(final Audio271212 audio) {
		this.audio = audio;
	}

	public final void run() {
		// Removes the same dialog as the success paths, then shows a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
