/*
 * Builds the Audio271159 track-info dialog from the AudioItem alone, without any TrackInfo.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271159FallbackRunnable implements Runnable {
	final Audio271159 audio;
	final AudioItem item;

	Audio271159FallbackRunnable(Audio271159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the title and location filled; artist, album, genre and comment
		// are cleared.
		this.audio.removeDialog(3);
		// Here prepareTrackInfoDialog runs before the fields are assigned. The callback runs it
		// only after applyTrackInfo.
		Audio271159.finishTrackInfoRequest(this.audio);
		Audio271159.prepareTrackInfoDialog(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoLocation = this.item.path;
		Audio271159.applyTrackInfo(this.audio);
		this.audio.showTrackInfo = true;
		this.audio.showDialog(2);
	}
}
