/*
 * Posted to the UI thread by the reader thread when reading the cached file's tags throws; it ends
 * the progress dialog and shows a long toast instead of dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

// Informs the user that the track info is unavailable
final class Audio271225ErrorRunnable implements Runnable
{
	final Audio271225 audio;

	Audio271225ErrorRunnable(Audio271225 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
