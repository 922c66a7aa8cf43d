/*
 * Opens Audio271207's track-info dialog for an AudioItem with no fetched metadata. trackName takes
 * the item's title and trackPath its path, while title, artist, album and comment are blank.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Same steps as the TrackInfoCallback path, but every field is blank. Here prepareTrackInfoDialog runs before
 * the fields are assigned.
 */
final class Audio271207FallbackRunnable implements Runnable {
	final Audio271207 audio;
	final AudioItem item;
	
	Audio271207FallbackRunnable(Audio271207 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio271207.finishTrackInfoRequest(audio);
		Audio271207.prepareTrackInfoDialog(audio);
		
		audio.trackName = item.title;
		
		// no track info available here, show empty values
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";			
	
		audio.trackComment = "";
		audio.trackPath = item.path;
		
		// This runs after the assignments, since it passes these fields on to putTrackInfo.
		Audio271207.applyTrackInfo(audio);
			
		audio.trackInfoShown = true;

		// Finally, show the track info dialog
		audio.showDialog(2);
	}
}
