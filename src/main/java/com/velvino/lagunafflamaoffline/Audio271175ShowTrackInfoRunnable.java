/*
 * Runs as the base screen's track info fallback for one item. It ends the pending request, refills
 * every info field from the item, pushes them through updateTrackInfo and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * cleared.
 */
final class Audio271175ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio271175 audio;

    Audio271175ShowTrackInfoRunnable(final Audio271175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        // Controls are refreshed here before trackInfoReady is set.
        this.audio.refreshControls();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        // The description is copied from the item as it is, so a null description reaches
        // putTrackInfo as null.
        this.audio.infoDescription = this.item.description;
        // Every field is assigned before this call, because updateTrackInfo passes all six at
        // once.
        this.audio.updateTrackInfo();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
