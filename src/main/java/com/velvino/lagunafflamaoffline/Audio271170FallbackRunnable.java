/*
 * Fills the Audio271170 info dialog from the item alone: title and path come from the item, the
 * other fields are blank, and then showingTrackInfo is set and dialog 2 opens.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271170FallbackRunnable implements Runnable {
	final Audio271170 owner;
	final AudioItem item;

	Audio271170FallbackRunnable(Audio271170 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio271170.finishTrackInfoRequest(owner);
		// The dialog is renewed before any field changes.
		Audio271170.prepareTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio271170.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
