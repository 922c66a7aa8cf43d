/*
 * Receives the lookup result for one Audio271216 item. It refills the shared track fields, pushes
 * them with applyTrackInfo, renews the dialog through clearDisplay and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/* Inner class to handle receiving media track metadata via a callback. */
final class Audio271216TrackInfoCallback implements TrackInfoCallback
{
	final Audio271216 activity;
	final AudioItem   item;

	Audio271216TrackInfoCallback(Audio271216 activity,
						 AudioItem p_audioItem)
	{
		this.activity = activity;
		item = p_audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		activity.removeDialog(3);
		// resetTrackInfo forwards to endTrackInfoRequest, so the request ends before any field is
		// written.
		Audio271216.resetTrackInfo(activity);
		activity.trackTitle =
				item.title;
		// A null info leaves artist, album and genre empty instead of null. Title and description
		// always come from the item.
		if(info != null)
		{
			// Copied as given, so null members of a non-null TrackInfo reach applyTrackInfo
			// unchanged.
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// Comment is cleared on both branches.
		activity.trackComment = "";
		activity.trackDescription = item.description;
		// applyTrackInfo reads the fields at this moment, so all six must already be set.
		Audio271216.applyTrackInfo(activity);
		// trackInfoLoaded is set before the display is cleared and dialog 2 is shown.
		activity.trackInfoLoaded = true;
		Audio271216.clearDisplay(activity);
		activity.showDialog(2);
	}
}
