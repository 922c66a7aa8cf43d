/*
 * Builds the Audio271172 info dialog from the item alone, without any looked-up tags.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271172FallbackRunnable implements Runnable {
    final Audio271172 activity;
    final AudioItem item;

    Audio271172FallbackRunnable(Audio271172 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // setPlayIcon ends the request and fetchArt renews the dialog, both before any field is
        // written.
        activity.setPlayIcon();
        activity.fetchArt();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        // resetPositionTexts reads all six fields, so they must all be assigned above it.
        activity.resetPositionTexts();
        this.activity.infoAvailable = true;
        this.activity.showDialog(2);
    }
}
