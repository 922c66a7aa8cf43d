/*
 * Receives the lookup result for one Audio271218 item. Title and description always come from the
 * item, and artist, album and genre come from the TrackInfo when one is given. Afterwards the view
 * is updated, the dialog is refreshed and dialog 2 is shown.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271218TrackInfoCallback implements TrackInfoCallback {
    final Audio271218 activity;
    final AudioItem item;

    Audio271218TrackInfoCallback(Audio271218 a_audio, AudioItem a_audioItem) {
        activity = a_audio;
        item = a_audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo a_trackInfo) {
        // Closes dialog 3 and clears old state before filling the fields, so nothing from an
        // earlier track remains.
        activity.removeDialog(3);
        Audio271218.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // fill in the track info, blank if none was received
        if (a_trackInfo != null) {
            // Copied as given, so null members of a non-null TrackInfo pass through to
            // updateTrackInfoView.
            activity.trackInfoArtist = a_trackInfo.artist;
            activity.trackInfoAlbum = a_trackInfo.album;
            activity.trackInfoGenre = a_trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is always blank, even when track info is received.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio271218.updateTrackInfoView(activity);
        // Set before dialog 2 is shown and after the view is updated.
        activity.showingTrackInfo = true;
        // Refresh follows the view update here, the reverse of the order in
        // Audio271218FallbackRunnable.
        Audio271218.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
