/*
 * Runs in place of the track-info callback for an Audio271218 item. It closes dialog 3 and ends
 * the request through clearTrackInfoState. After renewing the dialog, it fills the trackInfo
 * fields from the item and pushes them through updateTrackInfoView. Then it shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271218FallbackRunnable implements Runnable {
    final Audio271218 activity;
    final AudioItem item;

    Audio271218FallbackRunnable(Audio271218 a_audio, AudioItem a_audioItem) {
        activity = a_audio;
        item = a_audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio271218.clearTrackInfoState(activity);
        // Here refreshTrackInfo runs before the fields are set, whereas Audio271218TrackInfoCallback refreshes
        // after setting them.
        Audio271218.refreshTrackInfo(activity);
        // show the item's own data only
        activity.trackInfoTitle = item.title;
        // Artist, album, genre and comment become empty strings, never null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        // Description comes from the item, as in the callback.
        activity.trackInfoDescription = item.description;
        Audio271218.updateTrackInfoView(activity);
        // The flag is set after the view update and before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
