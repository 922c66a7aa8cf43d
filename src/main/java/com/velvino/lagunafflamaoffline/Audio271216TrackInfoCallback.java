package com.velvino.lagunafflamaoffline;

/* Inner class to handle receiving media track metadata via a callback. */
final class Audio271216TrackInfoCallback implements TrackInfoCallback
{
	final Audio271216 this$0;
	final AudioItem   val$item;

	Audio271216TrackInfoCallback(Audio271216 this$0,
						 AudioItem p_audioItem)
	{
		this.this$0 = this$0;
		val$item = p_audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio271216.resetTrackInfo(this$0);
		this$0.trackTitle =
				val$item.title;
		// A null info leaves artist, album and genre empty instead of null. Title and description
		// always come from the item.
		if(info != null)
		{
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audio271216.applyTrackInfo(this$0);
		// trackInfoLoaded is set before the display is cleared and dialog 2 is shown.
		this$0.trackInfoLoaded = true;
		Audio271216.clearDisplay(this$0);
		this$0.showDialog(2);
	}
}
