/*
 * Takes the lookup result for one item and sends it through the activity's info fields into
 * putTrackInfo, then opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fills the info fields from the lookup result before showing dialog 2.
 */
final class Audio271174TrackInfoCallback implements TrackInfoCallback {
    final Audio271174 audio;
    final AudioItem item;

    Audio271174TrackInfoCallback(final Audio271174 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio271174.finishTrackInfoRequest(audio);
        audio.infoTitle = item.title;
        // A null result blanks artist, album and genre. The title and file name still come from
        // the item.
        if (info != null) {
            // A non-null info is copied as it is, so a null artist inside it reaches putTrackInfo
            // as null. Only a null info produces empty strings.
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Always cleared, whatever the lookup returned.
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio271174.applyTrackInfo(audio);
        // Set before the dialog is shown.
        audio.trackInfoShown = true;
        // Runs after the fields, putTrackInfo and trackInfoShown have all been updated.
        Audio271174.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
