/*
 * Runs as the base screen's track info fallback for one item. It ends the pending request, fills
 * the info fields from the item alone, passes them to putTrackInfo and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows dialog 2 with only the item's own title and file name.
 */
final class Audio271174FallbackRunnable implements Runnable {
    final Audio271174 audio;
    final AudioItem item;

    Audio271174FallbackRunnable(final Audio271174 activity, final AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the lookup callback, except that prepareTrackInfoDialog runs before the fields are
        // filled.
        audio.removeDialog(3);
        Audio271174.finishTrackInfoRequest(audio);
        // At this point the fields still hold the previous track's values, because they are
        // refilled only below.
        Audio271174.prepareTrackInfoDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.path;
        // All six fields must be assigned before this line, since applyTrackInfo reads them
        // together. The empty strings also replace values left over from an earlier track.
        Audio271174.applyTrackInfo(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
