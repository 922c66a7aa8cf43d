/*
 * Built by Audio271193.trackInfoFallback for one item. It closes dialog 3, ends the lookup and
 * renews the dialog, then writes the six track fields and sets the shown flag before it shows
 * dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows dialog 2 with only the item's title and path. Every other field is cleared.
 */
final class Audio271193FallbackRunnable implements Runnable {
    final Audio271193 outer;

    final AudioItem item;

    Audio271193FallbackRunnable(Audio271193 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio271193.finishTrackInfoRequest(this.outer);
        // The dialog is renewed before the fields are written, while the callback renews it only
        // after writing them.
        Audio271193.prepareTrackInfoDialog(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.trackNotes = "";
        // Only the path is taken from the item besides the title; the notes stay blank here as
        // well.
        this.outer.trackPath = this.item.path;
        Audio271193.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
