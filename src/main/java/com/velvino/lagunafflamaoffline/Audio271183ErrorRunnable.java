/*
 * Error handler for an Audio271183 track info request. The toast uses the unable_to_get_track_info
 * string with a long duration.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271183ErrorRunnable implements Runnable {
    final Audio271183 outer;

    Audio271183ErrorRunnable(Audio271183 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {

        // Dialog 3 shows progress while the track info is fetched
        outer.removeDialog(3);
        // No track fields change and infoReady is left as it was; only a message is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
