/*
 * Closes dialog 3 and shows a long toast, with its Audio271178 as the Context, saying the track
 * info could not be fetched.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class ToastRunnable
  implements Runnable
{
  final Audio271178 outer;

  ToastRunnable(Audio271178 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
