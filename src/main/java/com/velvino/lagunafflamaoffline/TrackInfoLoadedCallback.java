/*
 * Fills the activity's track-info fields from a received result for one item, then shows dialog 2
 * after removing dialog 3 and clearing the pending task. Title and path always come from the item,
 * and comment is always empty.
 */
package com.velvino.lagunafflamaoffline;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    private final Audio271158 activity;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio271158 activity, AudioItem ai)
    {
        this.activity = activity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio271158.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null result is accepted and turns artist, album and genre into empty strings instead
        // of failing.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoFile = item.path;
        Audio271158.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // The dialog is reset only after the fields are filled and updateTrackInfo has run, just
        // before it is shown.
        Audio271158.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
