package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271208ErrorRunnable implements Runnable {
    final Audio271208 owner;

    Audio271208ErrorRunnable(Audio271208 audio271208) {
        owner = audio271208;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
