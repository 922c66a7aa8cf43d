/*
 * Handles one item's lookup result for screen 271177. It ends the request, fills the track fields
 * from the item and the result, pushes them through configureHeader, sets playerReady, refreshes
 * the dialog and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Callback that receives the track info for an item
 */
final class Audio271177TrackInfoCallback implements com.velvino.lagunafflamaoffline.TrackInfoCallback {
    final Audio271177 m;
    final AudioItem item;

    Audio271177TrackInfoCallback(Audio271177 activity, AudioItem item) {
        m = activity;
        this.item = item;
    }

    /**
     * Event handler for the track info of an item
     *
     * @param results the <code>TrackInfo</code>
     *                for the media resource in <code>item</code>
     */
    @Override
    public final void onTrackInfo(TrackInfo results) {
        // Same steps as Audio271177FallbackRunnable, except that artist, album and genre come from results when
        // present, and the prefetch text is updated after the header.
        m.removeDialog(3);
        // Only forwards to endTrackInfoRequest, and runs before any track field is written.
        m.clearAllStreams();

        // store the ID of the resource
        m.trackId = item.path;

        // copy the track details
        if (results != null) {
            // Non-null results are copied as they are, so a null artist, album or genre inside
            // them passes through as null.
            m.trackArtist = results.artist;
            m.trackAlbum = results.album;
            m.trackGenre = results.genre;
        } else {
            // use defaults
            m.trackArtist = "";
            m.trackAlbum = "";
            m.trackGenre = "";
        }
        // The comment is always cleared, even when track info is present.
        m.trackComment = "";
        m.trackTitle = item.title;

        // Reached only after all six fields are assigned, because configureHeader passes them in
        // one putTrackInfo call.
        m.configureHeader();

        m.playerReady = true;

        // update cache information for resource
        m.updatePrefetchText();

        m.showDialog(2);
    }
}
