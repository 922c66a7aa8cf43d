/*
 * Built by Audio271197.trackInfoFallback for one item. It closes dialog 3, ends the lookup and
 * renews the dialog, then writes the info fields and sets the shown flag before it shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271197FallbackRunnable implements Runnable {
	final Audio271197 audio;
	final AudioItem item;
	
	Audio271197FallbackRunnable(Audio271197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Shows the info dialog with only the title and description filled. Every other field is
	 * blank.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271197.finishTrackInfoRequest(audio);
		// The dialog is renewed before the fields are written, the reverse of the callback's
		// order.
		Audio271197.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio271197.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
