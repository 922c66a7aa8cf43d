/*
 * Handles a failed track-info request on Audio271206: dialog 3 goes away and a long
 * unable_to_get_track_info toast appears, with no field changes.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271206ErrorRunnable implements Runnable {
	final Audio271206 owner;

	Audio271206ErrorRunnable(Audio271206 activity) {
    	owner = activity;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
