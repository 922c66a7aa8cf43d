/*
 * Fills the activity's track-info fields from the item alone, using the item's title and path with
 * empty artist, album, genre and comment, then replaces dialog 3 with dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271186ItemInfoFallback implements Runnable {
    final AudioItem item;
    final Audio271186 activity;

    Audio271186ItemInfoFallback(Audio271186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        // Here the dialog is prepared before the fields are filled, whereas the callback prepares
        // it after applying them.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = item.path;
        this.activity.applyTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
