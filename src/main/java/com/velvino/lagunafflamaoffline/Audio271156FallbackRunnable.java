/*
 * Shows the Audio271156 track info dialog using only what the AudioItem holds: after removing
 * dialog 3 and calling finishTrackInfoRequest, it takes title and location from the item, blanks
 * artist, album, genre and comment, applies them and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271156FallbackRunnable implements Runnable {
    final Audio271156 activity;
    final AudioItem item;

    Audio271156FallbackRunnable(Audio271156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio271156.finishTrackInfoRequest(this.activity);
        Audio271156.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.path;
        Audio271156.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
