/*
 * Used on a long press of an uncached track: with no file to read tags from, it fills dialog 2
 * from the item alone and opens it at once.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271224FallbackRunnable implements Runnable {

	final Audio271224 audio;
	final AudioItem item;

	Audio271224FallbackRunnable(final Audio271224 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback used when no track info is available: it shows the same dialog with only the
		// title and URL filled in.
		audio.removeDialog(3);
		Audio271224.finishTrackInfoRequest(audio);
		// Dropping dialog 2 before the fields change still works, because the dialog is only
		// rebuilt from them when showDialog(2) runs below.
		Audio271224.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.path;
		Audio271224.applyTrackInfo(audio);
		// This flag is set before showDialog, matching the order in the track info callback.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
