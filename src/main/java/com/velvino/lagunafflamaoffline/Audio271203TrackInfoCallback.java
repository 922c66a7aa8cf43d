/*
 * Callback that fills the activity's info fields for one item and shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or are
 * blanked when it is null.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271203TrackInfoCallback implements TrackInfoCallback {

    final Audio271203 audio;
    final AudioItem item;

    Audio271203TrackInfoCallback(final Audio271203 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio271203.finishTrackInfoRequest(audio);
        audio.infoTitle = item.title;

        if (trackInfo != null) {

            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;

        } else {

            // No track info; clear the fields.

            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }

        audio.infoNotes = "";
        audio.infoDescription = item.description;

        Audio271203.applyTrackInfo(audio);
        audio.infoLoaded = true;
        // Here the dialog is prepared after the fields are applied, the reverse of the order in
        // the fallback runnable.
        Audio271203.prepareTrackInfoDialog(audio);

        audio.showDialog(2);
    }
}
