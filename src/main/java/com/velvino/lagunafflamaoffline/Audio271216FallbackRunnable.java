package com.velvino.lagunafflamaoffline;

/* Inner class to handle metadata retrieval fail and fall back to
	 * the audio item's own data. */
final class Audio271216FallbackRunnable
		implements Runnable
{
	final Audio271216 this$0;
	final AudioItem   val$item;

	Audio271216FallbackRunnable(Audio271216 this$0,
						 AudioItem p_audioItem)
	{
		this.this$0 = this$0;
		val$item = p_audioItem;
	}

	/**
	 * This gives the same result as a null TrackInfo, except that the display is cleared before
	 * the fields are set rather than after applyTrackInfo.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio271216.resetTrackInfo(this$0);
		Audio271216.clearDisplay(this$0);
		this$0.trackTitle =
				val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		Audio271216.applyTrackInfo(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
