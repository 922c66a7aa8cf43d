/*
 * Applies a metadata lookup result for one AudioItem to Audio271207. trackName gets the item's
 * title and trackTitle the fetched title. The fields are then pushed with applyTrackInfo, the
 * dialog is renewed and dialog 2 is shown.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271207TrackInfoCallback implements TrackInfoCallback {
	final Audio271207 audio;
	final AudioItem item;
	
	Audio271207TrackInfoCallback(Audio271207 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		audio.removeDialog(3);
		Audio271207.finishTrackInfoRequest(audio);

		// A null track blanks title, artist and album, so no previous track's values remain. The
		// comment is blanked either way.
		audio.trackName = item.title;
		if(null!=track) {
			audio.trackTitle = track.title;
			audio.trackArtist = track.artist;
			audio.trackAlbum = track.album;
		} else { // no track info, show empty values
			audio.trackTitle = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";			
		}
		audio.trackComment = "";
		// trackPath always comes from the item, never from the lookup result.
		audio.trackPath = item.path;
		
		Audio271207.applyTrackInfo(audio);
			
		// Set before showDialog(2).
		audio.trackInfoShown = true;
		
		Audio271207.prepareTrackInfoDialog(audio);

		// Finally, show the track info dialog
		audio.showDialog(2);
	}
}
