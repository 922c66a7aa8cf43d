/*
 * Failure path for a track-info lookup on Audio271216. It shows a long unable_to_get_track_info
 * toast and leaves the track fields, the request state and trackInfoLoaded unchanged.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271216ErrorRunnable
		implements Runnable
{
	final Audio271216 activity;

	Audio271216ErrorRunnable(Audio271216 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG)
				.show();
	}
}
