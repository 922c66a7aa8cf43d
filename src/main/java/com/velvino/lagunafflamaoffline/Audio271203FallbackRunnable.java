/*
 * Runnable that shows dialog 2 using only the item's title and description. It removes dialog 3,
 * ends the request, blanks artist, album, year and notes, applies the fields and marks info as
 * loaded.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271203FallbackRunnable implements Runnable {

    final Audio271203 audio;
    final AudioItem item;

    Audio271203FallbackRunnable(final Audio271203 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {

        // Show the item's own details without track info.

        audio.removeDialog(3);
        Audio271203.finishTrackInfoRequest(audio);
        Audio271203.prepareTrackInfoDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;

        Audio271203.applyTrackInfo(audio);
        audio.infoLoaded = true;

        audio.showDialog(2);
    }
}
