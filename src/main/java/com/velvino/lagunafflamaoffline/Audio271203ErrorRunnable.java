/*
 * Runnable that removes dialog 3 from its Audio271203 and shows a long toast saying track info
 * could not be fetched.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271203ErrorRunnable implements Runnable {

    final Audio271203 audio;

    Audio271203ErrorRunnable(final Audio271203 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {

        // There was an error while getting track info.

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
