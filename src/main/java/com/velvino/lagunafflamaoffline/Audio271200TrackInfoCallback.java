package com.velvino.lagunafflamaoffline;

final class Audio271200TrackInfoCallback implements TrackInfoCallback {
	final Audio271200 this$0;
	final AudioItem item;
	
	Audio271200TrackInfoCallback(Audio271200 act, AudioItem audioItem)
	{
		this.this$0 = act;
		this.item = audioItem;
	}

	/**
	 * Title and info always come from the item. Artist, album and number come from trackInfo, or
	 * are blanked when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		this.this$0.removeDialog(3); // preparing dialog
		this.this$0.resetPlayer();
		
		this.this$0.trackTitle = this.item.title;
		
		if (trackInfo == null)
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackNumber = "";
		}
		else
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackNumber = trackInfo.trackNumber;
		}
		
		this.this$0.trackComposer = "";
		
		this.this$0.trackInfo = this.item.description;
		
		// Fields are set before updateTrackInfo, and playerVisible before the controls refresh and
		// the dialog shows.
		this.this$0.updateTrackInfo();
		this.this$0.playerVisible = true;		
		this.this$0.refreshPlayerControls();		
		this.this$0.showDialog(2); // player dialog
	}
}
