/*
 * Shows a track-info lookup result for one item on the Audio271161 screen. It removes dialog 3,
 * ends the request, copies the tags and the item's path into the screen and pushes them through
 * applyTrackInfo. It then renews and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271161TrackInfoCallback implements  TrackInfoCallback {
	final Audio271161 audio;
	final AudioItem item;

	Audio271161TrackInfoCallback(Audio271161 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * Null track info still opens dialog 2, with blank title, artist and album. Filename and path
	 * always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio271161.finishTrackInfoRequest(audio);
		audio.infoFileName = item.path;
		if (trackinfo != null)
		{
			audio.infoTitle = trackinfo.title;
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
		} else
		{
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		// The comment field is blank on both branches.
		audio.infoComment = "";
		audio.infoPath = item.path;
		Audio271161.applyTrackInfo(audio);
		// The open flag is set just before showDialog(2).
		audio.trackInfoDialogOpen = true;
		Audio271161.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
