/*
 * Shows the track-info dialog for one item using only its title and path, clearing artist, album,
 * genre and comment. It removes dialog 3, clears the pending task and resets the dialog before
 * filling the fields, then calls updateTrackInfo and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class ShowTrackInfoRunnable
    implements Runnable
{
    private final Audio271158 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio271158 activity, AudioItem ai)
    {
        this.activity = activity;
        item = ai;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio271158.clearTrackInfoTask(activity);
        Audio271158.resetTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoFile = item.path;
        Audio271158.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
