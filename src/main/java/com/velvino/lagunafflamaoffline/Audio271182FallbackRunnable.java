/*
 * Ends the pending Audio271182 request and refreshes the dialog. It then applies the item-only
 * fields through applyTrackInfo, sets showingInfo and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows the info dialog with only the title and file name; every tag field is blank.
 */
final class Audio271182FallbackRunnable implements Runnable {
	final Audio271182 activity;
	final AudioItem item;

	Audio271182FallbackRunnable(Audio271182 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio271182.finishTrackInfoRequest(this.activity);
		// Here the dialog refresh comes before the fields are filled.
		Audio271182.prepareTrackInfoDialog(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoFileName = this.item.path;
		Audio271182.applyTrackInfo(this.activity);
		this.activity.showingInfo = true;
		this.activity.showDialog(2);
	}
}
