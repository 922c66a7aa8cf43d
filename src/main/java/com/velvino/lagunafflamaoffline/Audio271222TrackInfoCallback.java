/*
 * Receives the lookup result for one Audio271222 item. Title and path always come from the item,
 * and artist, album and genre come from the TrackInfo when one is given. It then renews the dialog
 * and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271222TrackInfoCallback implements TrackInfoCallback {
    final Audio271222 audio;
    final AudioItem item;

    Audio271222TrackInfoCallback(Audio271222 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        // The request is ended before any info field is written.
        Audio271222.finishTrackInfoRequest(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            // Copied as given, so null members of a non-null TrackInfo pass through unchanged.
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            // A null TrackInfo writes empty strings, overwriting values from an earlier lookup.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // Comment is cleared on both branches.
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio271222.applyTrackInfo(this.audio);
        // Set before showDialog(2), so the dialog sees the fields already filled.
        this.audio.hasTrackInfo = true;
        // Renewal follows applyTrackInfo here, the reverse of Audio271222FallbackRunnable.
        Audio271222.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
