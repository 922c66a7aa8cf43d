/*
 * Built by Audio271191.trackInfoFallback for one item. When run, it ends the lookup and renews the
 * dialog, then writes all six track fields before applyTrackInfo hands them to putTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Path used when no track info is available. It clears dialog 3 and shows dialog 2 with only the
 * item's title and description.
 */
final class Audio271191FallbackRunnable implements Runnable
{
	final Audio271191 outer;

	final AudioItem item;


	Audio271191FallbackRunnable( Audio271191 audio271191_, AudioItem audioitem )
	{
		super();
		this.outer = audio271191_;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio271191.finishTrackInfoRequest( this.outer );
		// Here the dialog is renewed before the fields are written, while the callback renews it
		// only after writing them.
		Audio271191.prepareTrackInfoDialog( this.outer );
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackComment = "";
		// The description comes from the item, and artist, album, year and comment are all blank.
		this.outer.trackDescription = this.item.description;
		Audio271191.applyTrackInfo( this.outer );
		// Set before showDialog(2) so the dialog finds the fields filled.
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
