/*
 * Error handler for a track info request on Audio271189. It leaves the info fields and
 * trackInfoShown untouched, and the deprecation warning from Activity.removeDialog is suppressed.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271189ErrorRunnable implements Runnable {
    final Audio271189 audio;

    Audio271189ErrorRunnable(final Audio271189 audio)
    {
        this.audio = audio;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
