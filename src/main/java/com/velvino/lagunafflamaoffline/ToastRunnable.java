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
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
