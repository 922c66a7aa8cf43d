/*
 * Shows a track-info lookup result for one item on the Audio271170 screen. Dialog 3 is removed and
 * the request ended first. Then the six fields are written and read back by applyTrackInfo. Only
 * after that is showingTrackInfo set and the dialog renewed before dialog 2 opens.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271170TrackInfoCallback implements TrackInfoCallback {
	final Audio271170 owner;
	final AudioItem item;

	Audio271170TrackInfoCallback(Audio271170 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio271170.finishTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// With no track info, the artist, album and year are blanked so values from an earlier
		// track do not show.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is always cleared, even when track info is present.
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audio271170.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio271170.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
