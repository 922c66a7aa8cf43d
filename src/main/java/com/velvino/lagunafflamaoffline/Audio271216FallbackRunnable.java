/*
 * Runs in place of the track-info callback for an Audio271216 item. It closes dialog 3, ends the
 * request through resetTrackInfo and renews the dialog through clearDisplay. It then fills the
 * track fields and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/* Inner class to handle metadata retrieval fail and fall back to
	 * the audio item's own data. */
final class Audio271216FallbackRunnable
		implements Runnable
{
	final Audio271216 activity;
	final AudioItem   item;

	Audio271216FallbackRunnable(Audio271216 activity,
						 AudioItem p_audioItem)
	{
		this.activity = activity;
		item = p_audioItem;
	}

	/**
	 * This gives the same result as a null TrackInfo, except that the display is cleared before
	 * the fields are set rather than after applyTrackInfo.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio271216.resetTrackInfo(activity);
		Audio271216.clearDisplay(activity);
		activity.trackTitle =
				item.title;
		// Artist, album, genre and comment become empty strings, never null.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		// Description comes from the item in this path as well as in the callback.
		activity.trackDescription = item.description;
		Audio271216.applyTrackInfo(activity);
		// The flag is set after applyTrackInfo and before showDialog(2).
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
