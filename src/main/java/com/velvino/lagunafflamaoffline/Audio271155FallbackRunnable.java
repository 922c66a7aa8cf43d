/*
 * Shows the Audio271155 track info dialog using only what the AudioItem holds: after removing
 * dialog 3 and calling finishTrackInfoRequest, it takes title and location from the item, blanks
 * artist, album, genre and comment, applies them and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271155FallbackRunnable implements Runnable {
    final Audio271155 activity;
    final AudioItem item;

    Audio271155FallbackRunnable(Audio271155 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio271155.finishTrackInfoRequest(this.activity);
        Audio271155.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.path;
        Audio271155.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
