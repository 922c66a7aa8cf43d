/*
 * Serves as Audio271207's trackInfoError runnable, the only path here that ends a track-info
 * attempt with a toast instead of dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Track fields and trackInfoShown stay unchanged, and dialog 2
 * is not shown.
 */
final class Audio271207ErrorRunnable implements Runnable {
	final Audio271207 audio;
	
	Audio271207ErrorRunnable(Audio271207 audio) {
		 this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
