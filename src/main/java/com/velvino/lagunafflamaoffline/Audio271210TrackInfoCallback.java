/*
 * Takes the lookup result for the bound item and ends the request before any field is written.
 * Title and file name always come from the item. Only artist, album and year can come from the
 * TrackInfo.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fills the info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class Audio271210TrackInfoCallback implements TrackInfoCallback {
	final Audio271210 audio;
	final AudioItem item;

    Audio271210TrackInfoCallback(Audio271210 audio271210, AudioItem audioitem) {
        super();
        audio = audio271210;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio271210.finishTrackInfoRequest(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            // Values are copied as given, so a null member of a non-null TrackInfo passes through
            // to applyTrackInfo.
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            // A null TrackInfo writes empty strings, so values left from an earlier lookup are
            // overwritten.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Comment is cleared on both branches, even when info was received.
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio271210.applyTrackInfo(audio);
        // infoDialogShown is set after applyTrackInfo and before renewal and showDialog(2).
        audio.infoDialogShown = true;
        Audio271210.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
