/*
 * Runs in place of the track-info callback for an Audio271222 item. It closes dialog 3, ends the
 * request, renews the dialog and fills the info fields from the item with everything else blank.
 * It then pushes them through applyTrackInfo and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271222FallbackRunnable implements Runnable {
    final Audio271222 audio;
    final AudioItem item;

    Audio271222FallbackRunnable(Audio271222 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio271222.finishTrackInfoRequest(this.audio);
        // Renewal comes before the fields are filled here, while Audio271222TrackInfoCallback
        // renews after applyTrackInfo.
        Audio271222.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio271222.applyTrackInfo(this.audio);
        // The flag is set after applyTrackInfo and before showDialog(2).
        this.audio.hasTrackInfo = true;
        this.audio.showDialog(2);
    }
}
