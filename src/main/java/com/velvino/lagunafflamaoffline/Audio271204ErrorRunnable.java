/*
 * Closes dialog 3 on Audio271204 and shows a long unable_to_get_track_info toast when track info
 * cannot be obtained. No track fields change.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271204ErrorRunnable implements Runnable {
   Audio271204ErrorRunnable(Audio271204 activity) {
      this.activity = activity;
   }

   final Audio271204 activity;

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
