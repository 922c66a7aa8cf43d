/*
 * Receives the tags read from a cached track's file, on the UI thread, and turns them into dialog
 * 2. It closes the progress dialog and ends the request, fills the six info fields from the item
 * and the tags, then opens the rebuilt dialog.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271224TrackInfoCallback implements TrackInfoCallback {

	final Audio271224 audio;
	final AudioItem item;

	Audio271224TrackInfoCallback(final Audio271224 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio271224.finishTrackInfoRequest(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			// Tag values may be null; dialog 2 leaves out null and empty lines alike.
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			// Fields are reset to empty strings so values from the previously shown track do not
			// carry over.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment field is cleared whether or not track info arrived.
		audio.infoComment = "";
		audio.infoUrl = item.path;
		Audio271224.applyTrackInfo(audio);
		// This flag is set before showDialog so the dialog sees it when it is created.
		audio.showingTrackInfo = true;
		Audio271224.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
