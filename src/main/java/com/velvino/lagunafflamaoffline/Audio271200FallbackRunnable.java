/*
 * Opens the player dialog for an item without fetched metadata. It removes dialog 3, resets the
 * player and refreshes its controls, then fills the activity's track fields from the item's title
 * and description and blanks the rest. Last, it marks the player visible and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271200FallbackRunnable implements Runnable {
        final Audio271200 activity;
        final AudioItem item;
        
        Audio271200FallbackRunnable(Audio271200 act, AudioItem audioItem)
        {
                this.activity = act;
                this.item = audioItem;
        }
        @Override
        public final void run()
        {
    		this.activity.removeDialog(3); // preparing dialog
    		this.activity.resetPlayer();
    		// Unlike the track-info callback, the controls refresh here before playerVisible is
    		// set to true.
    		this.activity.refreshPlayerControls();		
    		
	    	this.activity.trackTitle = this.item.title;
	    	
	    	this.activity.trackArtist = ""; // artist
	    	this.activity.trackAlbum = ""; // album
	    	this.activity.trackNumber = ""; // track num
	    	this.activity.trackComposer = ""; // composer
	    	this.activity.trackInfo = this.item.description; // info
	    	
	    	this.activity.updateTrackInfo();
	    	this.activity.playerVisible = true;

	    	this.activity.showDialog(2); // player dialog
        }

}
