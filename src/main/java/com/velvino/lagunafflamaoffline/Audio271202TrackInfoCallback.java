/*
 * Callback that loads looked-up track info for one item into the activity and then shows dialog 2.
 * Artist, album and genre come from the TrackInfo, or become empty strings when it is null; the
 * title and path always come from the item.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271202TrackInfoCallback implements TrackInfoCallback {

    Audio271202TrackInfoCallback(Audio271202 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio271202.beginTrackInfoEdit(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio271202.applyTrackInfoFields(activity);
        activity.trackInfoReady = true;
        // Refreshed only after the fields are applied and marked ready.
        Audio271202.refreshTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audio271202 activity;
    final AudioItem item;
}
