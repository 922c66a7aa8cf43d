/*
 * Receives the metadata lookup result for one AudioItem and turns it into the Audio271200 player
 * dialog. It closes dialog 3 and resets the player, copies the item's fields and any fetched
 * artist, album and number onto the activity, then refreshes the controls and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271200TrackInfoCallback implements TrackInfoCallback {
	final Audio271200 activity;
	final AudioItem item;
	
	Audio271200TrackInfoCallback(Audio271200 act, AudioItem audioItem)
	{
		this.activity = act;
		this.item = audioItem;
	}

	/**
	 * Title and info always come from the item. Artist, album and number come from trackInfo, or
	 * are blanked when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.activity.removeDialog(3); // preparing dialog
		this.activity.resetPlayer();
		
		this.activity.trackTitle = this.item.title;
		
		if (trackInfo == null)
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackNumber = "";
		}
		else
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackNumber = trackInfo.trackNumber;
		}
		
		// Composer is blanked on both paths, so a previous track's composer never carries over.
		this.activity.trackComposer = "";
		
		this.activity.trackInfo = this.item.description;
		
		// Fields are set before updateTrackInfo, and playerVisible before the controls refresh and
		// the dialog shows.
		this.activity.updateTrackInfo();
		this.activity.playerVisible = true;		
		this.activity.refreshPlayerControls();		
		this.activity.showDialog(2); // player dialog
	}
}
