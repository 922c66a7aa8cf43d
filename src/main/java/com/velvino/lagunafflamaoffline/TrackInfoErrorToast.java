/*
 * Runnable that removes dialog 3 from the Audio271187 instance and shows a long toast saying the
 * track info could not be obtained.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio271187 audio;

    TrackInfoErrorToast(Audio271187 audio) { this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
