/*
 * Built by Audio271198.trackInfoFallback for one item and run when no track info is used.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271198FallbackRunnable implements Runnable {
	final Audio271198 audio;
	final AudioItem item;

	Audio271198FallbackRunnable(final Audio271198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fills in only the item's title and file and blanks the other fields, then shows dialog 2 in
	 * place of dialog 3.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271198.resetState(audio);
		// The dialog is renewed here before the fields are written, while the callback renews it
		// afterwards.
		Audio271198.prepareDisplay(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFile = item.path;
		Audio271198.updateDisplay(audio);
		// Set before showDialog(2), after updateDisplay has passed the fields on.
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
