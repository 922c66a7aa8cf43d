/*
 * Used when the Audio271182 track info request fails. No info field and no showingInfo flag
 * changes, so the fields keep whatever an earlier request left in them.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast.
 */
final class Audio271182ErrorRunnable implements Runnable {
	final Audio271182 activity;

	Audio271182ErrorRunnable(Audio271182 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
