/*
 * Built by Audio271193.trackInfoCallback for one item and called with the lookup result, which may
 * be null. It ends the lookup and writes all six track fields. After putTrackInfo receives them,
 * it sets the shown flag, renews the dialog and shows it.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fills the track fields for one item, closes dialog 3 and opens dialog 2.
 */
final class Audio271193TrackInfoCallback implements TrackInfoCallback {
    final Audio271193 outer;

    final AudioItem item;

    Audio271193TrackInfoCallback(Audio271193 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // The lookup is ended right after dialog 3 is removed and before any field is written.
        Audio271193.finishTrackInfoRequest(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null trackInfo clears artist, album and comment, so values from an earlier track are
        // not shown.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            // On this screen the comment comes from trackInfo, while the notes hold the blank
            // string instead.
            this.outer.trackComment = trackInfo.comment;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackComment = "";
        }
        // The notes are always cleared. The title and path always come from the item, not from
        // trackInfo.
        this.outer.trackNotes = "";
        this.outer.trackPath = this.item.path;
        Audio271193.applyTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        // Runs after applyTrackInfo and the flag, so the renew call comes once every field has
        // been set.
        Audio271193.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
