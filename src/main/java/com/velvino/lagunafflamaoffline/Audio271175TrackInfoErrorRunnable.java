/*
 * Runs as the track info error handler for screen 271175. It does not call clearTrackInfoRequest,
 * does not set trackInfoReady and opens no dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271175TrackInfoErrorRunnable implements Runnable {
    final Audio271175 audio;

    Audio271175TrackInfoErrorRunnable(final Audio271175 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3 and shows a long toast. The track info fields are left unchanged.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
