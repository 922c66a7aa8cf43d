/*
 * Handles the track info result for one Audio271189 item. The title and description come from the
 * item, artist, album and year come from the result, and the comment is always blank. After
 * applyTrackInfo it sets trackInfoShown, renews the dialog and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271189TrackInfoCallback implements TrackInfoCallback
{
	final Audio271189 audio;
	final AudioItem item;

	Audio271189TrackInfoCallback(final Audio271189 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Removes dialog 3 before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio271189.finishTrackInfoRequest(this.audio);
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoYear = trackInfo.year;
		}
		else
		{
			// Without track info, artist, album and year are cleared so values from an earlier
			// track are not shown.
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}

		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio271189.applyTrackInfo(this.audio);
		// Set before prepareTrackInfoDialog and showDialog, so both run with the flag already
		// true.
		this.audio.trackInfoShown = true;
		Audio271189.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
