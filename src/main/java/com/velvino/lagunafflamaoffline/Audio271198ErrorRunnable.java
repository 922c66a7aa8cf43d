/*
 * Runs when an Audio271198 lookup fails: it closes dialog 3 and shows a long toast on the screen.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271198ErrorRunnable implements Runnable {
	final Audio271198 audio;

	Audio271198ErrorRunnable(final Audio271198 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
