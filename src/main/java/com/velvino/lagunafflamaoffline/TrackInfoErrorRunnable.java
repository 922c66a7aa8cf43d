/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
    private final Audio271158 activity;

    TrackInfoErrorRunnable(Audio271158 audio271158)
    {
        activity = audio271158;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
