/*
 * Built by Audio271197.trackInfoError. It holds only the screen, which is used as the dialog owner
 * and as the toast's Context.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271197ErrorRunnable implements Runnable {
	final Audio271197 audio;
	
	Audio271197ErrorRunnable(Audio271197 audio) {
		this.audio = audio;
	}
	
	/**
	 * Closes dialog 3 and shows a long toast.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
