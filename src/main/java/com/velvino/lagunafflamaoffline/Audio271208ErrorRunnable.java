/*
 * Closes dialog 3 on Audio271208 and shows a long unable_to_get_track_info toast; track fields and
 * trackDialogShown stay unchanged.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
