/*
 * Fallback for an Audio271210 item when no track info is available. It closes dialog 3, ends the
 * request, renews the dialog and fills the info fields from the item alone. It then pushes the
 * fields through applyTrackInfo and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271210FallbackRunnable implements Runnable {
	final Audio271210 audio;
	final AudioItem item;

    Audio271210FallbackRunnable(Audio271210 audio271210, AudioItem audioitem) {
        super();
        audio = audio271210;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio271210.finishTrackInfoRequest(audio);
        // Renewal comes before the fields are filled here, while Audio271210TrackInfoCallback
        // renews after applyTrackInfo.
        Audio271210.prepareTrackInfoDialog(audio);
        audio.infoTitle = item.title;
        // Artist, album, year and comment become empty strings, never null.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio271210.applyTrackInfo(audio);
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
