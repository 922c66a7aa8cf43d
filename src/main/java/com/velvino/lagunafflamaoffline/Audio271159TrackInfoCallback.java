/*
 * Shows the result of a track-info lookup for one item. It removes dialog 3, ends the request,
 * copies the item's title and path and the artist, album and genre from trackInfo, pushes all six
 * through applyTrackInfo, then renews and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271159TrackInfoCallback implements TrackInfoCallback {
	final Audio271159 audio;
	final AudioItem item;

	Audio271159TrackInfoCallback(Audio271159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio271159.finishTrackInfoRequest(this.audio);
		// The title always comes from the item, even when trackInfo is present.
		this.audio.infoTitle = this.item.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre blank. The comment
		// field is always cleared.
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoLocation = this.item.path;
		Audio271159.applyTrackInfo(this.audio);
		// All info fields are filled before showDialog(2) is called.
		this.audio.showTrackInfo = true;
		Audio271159.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
