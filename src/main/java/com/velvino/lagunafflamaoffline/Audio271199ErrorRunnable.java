/*
 * Built by Audio271199.trackInfoError for a failed lookup. The screen is used both as the dialog
 * owner and as the toast's Context.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271199ErrorRunnable implements Runnable {
  final Audio271199 audio;

  Audio271199ErrorRunnable(Audio271199 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() { 
    // Dialog 3 is dismissed and a long toast is shown in place of the info dialog.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } 
}
