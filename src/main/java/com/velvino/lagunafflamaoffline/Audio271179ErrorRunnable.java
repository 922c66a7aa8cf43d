/*
 * Runs as the track info error handler for screen 271179. It removes dialog 3 and shows a long
 * toast, and it writes no track field and leaves infoLoaded as it is.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271179ErrorRunnable
  implements Runnable
{
  final Audio271179 audio;

  Audio271179ErrorRunnable(Audio271179 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
