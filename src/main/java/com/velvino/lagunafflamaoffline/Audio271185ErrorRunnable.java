/*
 * Runs when the Audio271185 track info request fails. The info fields and infoDialogPending stay
 * as they were, and only the toast is shown.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast when track info is unavailable.
 */
final class Audio271185ErrorRunnable implements Runnable {
   final Audio271185 activity;

   Audio271185ErrorRunnable(Audio271185 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
