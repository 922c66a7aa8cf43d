/*
 * Error branch of the Audio271161 track-info flow. It does not end the request and does not change
 * any info field or trackInfoDialogOpen.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271161ErrorRunnable implements Runnable {
	final Audio271161 audio;

	Audio271161ErrorRunnable(Audio271161 activity) {
		audio = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast instead of the info dialog.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
