/*
 * Handles a track info lookup result for one item on Audio271197. A null result blanks artist,
 * album and year, and title and description always come from the item. The fields reach
 * putTrackInfo before the dialog is renewed and shown.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271197TrackInfoCallback implements TrackInfoCallback {
	final Audio271197 audio;
	final AudioItem item;
	
	Audio271197TrackInfoCallback(Audio271197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio271197.finishTrackInfoRequest(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The comment is blank on both branches.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio271197.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		// Runs after applyTrackInfo and the flag.
		Audio271197.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
