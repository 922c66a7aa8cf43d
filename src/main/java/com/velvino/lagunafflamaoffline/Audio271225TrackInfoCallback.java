/*
 * Runs on the UI thread with the tags read from a cached track's file. It closes the progress
 * dialog and ends the request, fills the six fields from the item and the tags, then rebuilds and
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

// Receives the track info of an audio item and shows it
final class Audio271225TrackInfoCallback implements TrackInfoCallback
{
	final Audio271225 audio;
	final AudioItem item;

	Audio271225TrackInfoCallback(Audio271225 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info is shown in dialog 2.
		audio.removeDialog(3);
		Audio271225.clearTrackState(audio);
		audio.currentTitle = item.title;
		// Without track info, artist, album and genre are blanked, not left from the previous
		// track.
		if (trackInfo != null)
		{
			// A null tag value is kept; dialog 2 drops null and empty lines alike.
			audio.currentArtist = trackInfo.artist;
			audio.currentAlbum = trackInfo.album;
			audio.currentGenre = trackInfo.genre;
		}
		else
		{
			audio.currentArtist = "";
			audio.currentAlbum = "";
			audio.currentGenre = "";
		}
		audio.currentComment = "";
		audio.currentDescription = item.description;
		Audio271225.updateTrackFields(audio);
		audio.trackInfoShown = true;
		// Listeners are notified only after the fields above are filled.
		Audio271225.notifyTrackChanged(audio);
		audio.showDialog(2);
	}
}
