/*
 * Built by Audio271191.trackInfoCallback for one item and called with the lookup result, which may
 * be null. It closes dialog 3, ends the lookup and writes all six track fields. It passes those
 * fields on through applyTrackInfo, then renews and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fills the outer screen's track fields from a track info lookup for one item, then shows dialog
 * 2.
 */
final class Audio271191TrackInfoCallback implements TrackInfoCallback
{
	final Audio271191 outer;

	final AudioItem item;


	Audio271191TrackInfoCallback( Audio271191 audio271191_, AudioItem audioitem )
	{
		super();
		this.outer = audio271191_;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo )
	{
		this.outer.removeDialog(3);
		// The lookup is ended right after dialog 3 closes, before any field is changed.
		Audio271191.finishTrackInfoRequest( this.outer );
		this.outer.trackTitle = this.item.title;
		// Without track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackinfo != null) {
			this.outer.trackArtist = trackinfo.artist;
			this.outer.trackAlbum = trackinfo.album;
			this.outer.trackYear = trackinfo.year;
		}
		else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		// The comment is blank on both branches, since TrackInfo supplies only artist, album and
		// year here.
		this.outer.trackComment = "";
		this.outer.trackDescription = this.item.description;
		Audio271191.applyTrackInfo( this.outer );
		// Set before showDialog(2) so the dialog finds the fields filled.
		this.outer.trackInfoReady = true;
		// Runs after applyTrackInfo and the flag, which is the reverse of the fallback's order.
		Audio271191.prepareTrackInfoDialog( this.outer );
		this.outer.showDialog(2);
	}
}
