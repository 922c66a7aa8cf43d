/*
 * Receives the lookup result for one Audio271182 item and copies it into the activity's info
 * fields, which applyTrackInfo hands to putTrackInfo before dialog 2 opens. The title and file
 * name always come from the item. Only artist, album and year come from the result, and the
 * comment is always blanked.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows the info dialog for one item once its track info arrives.
 */
final class Audio271182TrackInfoCallback implements TrackInfoCallback {
	final Audio271182 activity;
	final AudioItem item;

	Audio271182TrackInfoCallback(Audio271182 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
{
  // Dialog 3 is removed before dialog 2 is shown.
  activity.removeDialog(3);
  Audio271182.finishTrackInfoRequest(activity);
  activity.infoTitle = item.title;
  // Null track info blanks the artist, album and year instead of keeping the last item's values.
  if (null != trackInfo)
  {
    activity.infoArtist = trackInfo.artist;
    activity.infoAlbum = trackInfo.album;
    activity.infoYear = trackInfo.year;
  }
  else
  {
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
  }
  activity.infoComment = "";
  activity.infoFileName = item.path;
  Audio271182.applyTrackInfo(activity);
  // Set before showDialog so the flag is already true when dialog 2 is built.
  activity.showingInfo = true;
  Audio271182.prepareTrackInfoDialog(activity);
  activity.showDialog(2);
}
}
