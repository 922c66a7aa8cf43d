/*
 * Runnable used instead of the track-info callback for an Audio271212 item. It shows dialog 2 with
 * only the item's title and description, and artist, album, genre and comment are blanked to empty
 * strings.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271212FallbackRunnable implements Runnable {
	final Audio271212 audio;
	final AudioItem item;

	Audio271212FallbackRunnable(final Audio271212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fills the same fields as Audio271212TrackInfoCallback with no track info. Here prepareTrackInfoDialog runs before the
	 * fields are filled.
	 */
	public final void run() {
		audio.removeDialog(3);
		// The request is ended in both this path and the callback path, before any field is
		// written.
		Audio271212.finishTrackInfoRequest(audio);
		Audio271212.prepareTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio271212.applyTrackInfo(audio);
		// trackInfoDialogShown is set after applyTrackInfo and before showDialog(2).
		audio.trackInfoDialogShown = true;
		audio.showDialog(2);
	}
}
