/*
 * Error branch of the track-info flow. It removes dialog 3 and shows a long toast, and it changes
 * no info field or showingTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271170ErrorRunnable implements Runnable {
	final Audio271170 owner;

	Audio271170ErrorRunnable(Audio271170 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
