package com.velvino.lagunafflamaoffline;

import android.widget.Toast;

final class Audio271216ErrorRunnable
		implements Runnable
{
	final Audio271216 this$0;

	Audio271216ErrorRunnable(Audio271216 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG)
				.show();
	}
}
