/*
 * Shows the Audio271160 info dialog for one item without track data: it ends the pending request,
 * fills the six info fields and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fallback that shows dialog 2 with only the title and path filled in.
 */
final class Audio271160FallbackRunnable implements Runnable {
    final Audio271160 audio;
    final AudioItem item;

    Audio271160FallbackRunnable(final Audio271160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio271160.finishTrackInfoRequest(this.audio);
        // The dialog is renewed before the fields are set, whereas the callback renews it after
        // applyTrackInfo.
        Audio271160.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        // The other info fields are blanked so nothing is left over from an earlier item.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoDetails = "";
        this.audio.infoPath = this.item.path;
        Audio271160.applyTrackInfo(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
