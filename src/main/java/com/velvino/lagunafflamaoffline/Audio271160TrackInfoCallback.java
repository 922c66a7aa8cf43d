/*
 * Shows a track-info lookup result for one item on the Audio271160 screen. The title and path
 * always come from the item and the details field is always blank; only artist, album and year
 * depend on trackInfo. All six fields are written first and then read by applyTrackInfo. Only
 * after that is the dialog renewed and dialog 2 shown.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Callback that fills the info fields for one item and then shows showDialog(2).
 */
final class Audio271160TrackInfoCallback implements TrackInfoCallback {
    final Audio271160 audio;
    final AudioItem item;

    Audio271160TrackInfoCallback(final Audio271160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        // The request is ended before any info field changes.
        Audio271160.finishTrackInfoRequest(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so no values are left over from an
        // earlier item.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoDetails = "";
        this.audio.infoPath = this.item.path;
        Audio271160.applyTrackInfo(this.audio);
        // Set only after every info field is assigned, just before the dialog is shown.
        this.audio.trackInfoReady = true;
        Audio271160.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
