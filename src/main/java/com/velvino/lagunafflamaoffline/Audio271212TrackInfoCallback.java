/*
 * Receives the lookup result for one Audio271212 item. It closes dialog 3 and ends the request,
 * then refills the track fields and pushes them through applyTrackInfo. Finally it renews the
 * dialog and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271212TrackInfoCallback implements TrackInfoCallback {
	final Audio271212 audio;
	final AudioItem item;

		Audio271212TrackInfoCallback(final Audio271212 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio271212.finishTrackInfoRequest(audio);
		// Title and description always come from the item. Comment is always cleared, and null
		// track info blanks artist, album and genre.
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			// Copied as given, so null members of a non-null TrackInfo reach applyTrackInfo
			// unchanged.
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio271212.applyTrackInfo(audio);
		// The flag is set before showDialog(2).
		audio.trackInfoDialogShown = true;
		// Renewal follows applyTrackInfo here, the reverse of the order in
		// Audio271212FallbackRunnable.
		Audio271212.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
