package com.velvino.lagunafflamaoffline;

final class Audio271200FallbackRunnable implements Runnable {
        final Audio271200 this$0;
        final AudioItem item;
        
        Audio271200FallbackRunnable(Audio271200 act, AudioItem audioItem)
        {
                this.this$0 = act;
                this.item = audioItem;
        }
        @Override
        public final void run()
        {
    		this.this$0.removeDialog(3); // preparing dialog
    		this.this$0.resetPlayer();
    		this.this$0.refreshPlayerControls();		
    		
	    	this.this$0.trackTitle = this.item.title;
	    	
	    	this.this$0.trackArtist = ""; // artist
	    	this.this$0.trackAlbum = ""; // album
	    	this.this$0.trackNumber = ""; // track num
	    	this.this$0.trackComposer = ""; // composer
	    	this.this$0.trackInfo = this.item.description; // info
	    	
	    	this.this$0.updateTrackInfo();
	    	this.this$0.playerVisible = true;

	    	this.this$0.showDialog(2); // player dialog
        }

}
