/*
 * Handles a failed track-info request. It removes dialog 3, then shows a long toast with
 * unable_to_get_track_info, and leaves track fields and player state unchanged.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271200ErrorRunnable implements Runnable {
    final Audio271200 activity;
    
    Audio271200ErrorRunnable(Audio271200 act)
    {
        this.activity = act;
    }
    @Override
    public final void run()
    {
     	this.activity.removeDialog(3); // preparing dialog
     	Toast toast = Toast.makeText(
			this.activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG);
		toast.show();
    }

}
