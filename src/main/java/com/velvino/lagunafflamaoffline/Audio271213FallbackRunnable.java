/*
 * Runs in place of the track-info callback for an Audio271213 item. It closes dialog 3, ends the
 * request and renews the dialog. Then it fills the info fields from the item with everything else
 * blank, pushes them through applyTrackInfo and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271213FallbackRunnable implements Runnable {
    final Audio271213 audio;

    final AudioItem item;

    Audio271213FallbackRunnable(Audio271213 audiot271213, AudioItem audioitem) {
        this.audio = audiot271213;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio271213.finishTrackInfoRequest(this.audio);
        // Renewal comes before the fields are filled here, while Audio271213TrackInfoCallback
        // renews after applyTrackInfo.
        Audio271213.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        // Artist, album, year and comment become empty strings rather than null.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio271213.applyTrackInfo(this.audio);
        // Set before showDialog(2), so the dialog uses these fields.
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
