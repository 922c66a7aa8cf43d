package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271184ErrorRunnable implements Runnable {
 final Audio271184 this$0/* synthetic field */;

 Audio271184ErrorRunnable(Audio271184 audio) {
  this$0 = audio;
 }

 @Override
 public final void run() {
  this$0.removeDialog(3);
  Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
