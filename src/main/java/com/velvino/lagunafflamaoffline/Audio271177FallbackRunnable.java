/*
 * Runs as the track info fallback for one item on screen 271177. It ends the request, refreshes
 * the dialog, fills the track fields from the item with blank metadata, calls putTrackInfo and
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows an item without track info
 */
final class Audio271177FallbackRunnable implements Runnable {
    final Audio271177 m;
    final AudioItem item;

    Audio271177FallbackRunnable(Audio271177 activity, AudioItem item) {
        m = activity;
        this.item = item;
    }

    /**
     * Update the UI with empty track details for the item
     */
    @Override
    public final void run() {
        // Same steps as Audio271177TrackInfoCallback with no track info, except that the prefetch text is
        // updated before the header.
        m.removeDialog(3);

        // update cache status text
        m.clearAllStreams();
        // Called while the track fields still hold the previous item's values.
        m.updatePrefetchText();

        // store the ID of the resource
        m.trackId = item.path;

        // clear the track details
        m.trackArtist = "";
        m.trackAlbum = "";
        m.trackGenre = "";
        m.trackComment = "";
        // Title is assigned last here, but all six fields are set before configureHeader reads
        // them together.
        m.trackTitle = item.title;

        m.configureHeader();

        m.playerReady = true;

        m.showDialog(2);
    }
}
