/*
 * Takes track info for one item and shows it in the activity: it closes dialog 3, copies the title
 * and path from the item and the artist, album and genre from the result, then shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271186ItemTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio271186 activity;

    Audio271186ItemTrackInfoCallback(Audio271186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        this.activity.trackTitle = item.title;
        // A null result is handled like the fallback, with empty strings, so the dialog still
        // opens.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = item.path;
        this.activity.applyTrackInfo();
        // The loaded flag is set before the dialog is prepared and shown.
        this.activity.trackInfoLoaded = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
