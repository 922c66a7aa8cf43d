/*
 * Receives the lookup result for one Audio271213 item. Title and path always come from the item.
 * Artist, album and year come from the TrackInfo when one is given.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271213TrackInfoCallback implements TrackInfoCallback {
    final Audio271213 audio;

    final AudioItem item;

    Audio271213TrackInfoCallback(Audio271213 audiot271213, AudioItem audioitem) {
        this.audio = audiot271213;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        // The request is ended before any info field is written.
        Audio271213.finishTrackInfoRequest(this.audio);
        this.audio.infoTitle = this.item.title;
        // Without track info the fields are blanked, so values from a previous track do not show.
        if (trackInfo != null) {
            // Copied as given, so null members of a non-null TrackInfo pass through unchanged.
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // Comment is blank on both branches.
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        // applyTrackInfo reads the fields now, so every one must be set above.
        Audio271213.applyTrackInfo(this.audio);
        // Set before showDialog(2), so the dialog is built from the fields filled in above.
        this.audio.trackInfoReady = true;
        // Renewal follows applyTrackInfo here, the reverse of Audio271213FallbackRunnable.
        Audio271213.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
