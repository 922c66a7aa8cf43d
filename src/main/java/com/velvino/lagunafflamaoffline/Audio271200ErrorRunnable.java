package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271200ErrorRunnable implements Runnable {
    final Audio271200 this$0;
    
    Audio271200ErrorRunnable(Audio271200 act)
    {
        this.this$0 = act;
    }
    @Override
    public final void run()
    {
     	this.this$0.removeDialog(3); // preparing dialog
     	Toast toast = Toast.makeText(
			this.this$0, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG);
		toast.show();
    }

}
