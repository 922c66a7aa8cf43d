/*
 * Built per long press and posted to the UI thread when reading the cached file's tags throws; it
 * closes the progress dialog and warns with a long toast.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271224ErrorRunnable implements Runnable {

	final Audio271224 audio;

	Audio271224ErrorRunnable(final Audio271224 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The dialog is removed before the toast so it does not stay open after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
