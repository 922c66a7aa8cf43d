/*
 * Runs as the track info fallback for one item on screen 271176. It ends the pending request,
 * blanks the metadata fields, fills title and file name from the item, calls putTrackInfo and
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271176FallbackRunnable implements Runnable {
    final Audio271176 owner;
    final AudioItem item;

    Audio271176FallbackRunnable(Audio271176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no metadata is available: only title and file name are filled, and the other
        // fields are blanked.
        owner.removeDialog(3);

        Audio271176.finishTrackInfoRequest(owner);
        // Runs before the fields are refilled and before showingTrackInfo is set, so the previous
        // item's values are still in place here.
        Audio271176.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoFileName = item.path;
        // applyTrackInfo reads all six fields, so each one is assigned above first.
        Audio271176.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
