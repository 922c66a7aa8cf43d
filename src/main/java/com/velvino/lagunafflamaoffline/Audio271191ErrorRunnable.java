/*
 * Built by Audio271191.trackInfoError for a failed lookup. It holds only the screen, which owns
 * the dialog and also serves as the toast's Context.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Failure path for the track info lookup: it closes dialog 3 and tells the user with a long toast.
 */
final class Audio271191ErrorRunnable implements Runnable
{
	final Audio271191 outer;


	Audio271191ErrorRunnable( Audio271191 audio271191_ )
	{
		super();
		this.outer = audio271191_;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
