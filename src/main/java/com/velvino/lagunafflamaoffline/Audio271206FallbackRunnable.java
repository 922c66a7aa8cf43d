/*
 * Shows Audio271206's info dialog for an AudioItem without lookup data. It ends the request and
 * renews the dialog, then fills and pushes the info fields before setting infoDialogRequested.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271206FallbackRunnable implements Runnable {
	final Audio271206 owner;

	Audio271206FallbackRunnable(Audio271206 activity, AudioItem audioItem) {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    	// Opens the same dialog as the track-info callback, filled only with the item's title and
    	// path.
    	owner.removeDialog(3);
        Audio271206.finishTrackInfoRequest(owner);
        Audio271206.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        // This must come after the assignments, since it reads the info fields to pass them to
        // putTrackInfo.
        Audio271206.applyTrackInfo(owner);
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }

	final AudioItem item;
}
