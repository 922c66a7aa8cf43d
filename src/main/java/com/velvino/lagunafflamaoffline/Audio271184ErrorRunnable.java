/*
 * Error path for an Audio271184 track info request: it closes dialog 3 and shows a long toast,
 * changing no track fields.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271184ErrorRunnable implements Runnable {
 final Audio271184 activity;

 Audio271184ErrorRunnable(Audio271184 audio) {
  activity = audio;
 }

 @Override
 public final void run() {
  activity.removeDialog(3);
  Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
