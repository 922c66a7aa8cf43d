/*
 * Runs when an Audio271190 track info lookup fails: it closes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast on that screen.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271190ErrorRunnable
  implements Runnable
{
  final Audio271190 audio;
  
  Audio271190ErrorRunnable(Audio271190 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay over the toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
