/*
 * Handles the lookup result for one item on screen 271175. It ends the pending request, copies
 * item and lookup values into the activity's info fields, pushes them through updateTrackInfo,
 * refreshes the controls and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271175TrackInfoCallback implements TrackInfoCallback {
    final Audio271175 audio;
    final AudioItem item;

    Audio271175TrackInfoCallback(final Audio271175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. When no track info arrives, artist, album and
     * genre become empty strings. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            // A non-null trackInfo is copied as it is, so any null member inside it passes through
            // as null.
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // Cleared in both branches, because only artist, album and genre are read from trackInfo.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfo();
        // Set after updateTrackInfo so that refreshControls sees the new fields.
        this.audio.trackInfoReady = true;
        this.audio.refreshControls();
        this.audio.showDialog(2);
    }
}
