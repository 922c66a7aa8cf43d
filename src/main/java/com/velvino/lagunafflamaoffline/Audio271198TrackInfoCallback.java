/*
 * Built by Audio271198.trackInfoCallback for one item and called with a lookup result that may be
 * null. It writes the info fields, passes them on through updateDisplay, and then renews and shows
 * the dialog.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271198TrackInfoCallback implements TrackInfoCallback {
	final Audio271198 audio;
	final AudioItem item;

	Audio271198TrackInfoCallback(final Audio271198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Closes dialog 3, fills the info fields, then shows dialog 2. With no track info, artist,
	 * album and genre are set blank rather than left from the previous track.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		// The lookup is ended right after dialog 3 closes, before any field is written.
		Audio271198.resetState(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment is blank on both branches, and the file comes from the item's path.
		audio.infoComment = "";
		audio.infoFile = item.path;
		Audio271198.updateDisplay(audio);
		// Set after updateDisplay and before prepareDisplay.
		audio.infoLoaded = true;
		Audio271198.prepareDisplay(audio);
		audio.showDialog(2);
	}
}
