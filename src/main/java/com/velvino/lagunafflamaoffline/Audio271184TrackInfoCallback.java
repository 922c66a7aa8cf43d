/*
 * Track info callback for one Audio271184 item: it closes dialog 3, ends the request and fills the
 * six track fields. The title and description come from the item, and artist, album and genre come
 * from the result. A null result blanks those three, and the comment is always blank.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271184TrackInfoCallback implements TrackInfoCallback {
 final Audio271184 activity;
 final AudioItem item;

 Audio271184TrackInfoCallback(Audio271184 audio, AudioItem id) {
  activity = audio;
  item = id;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackinfo) {
  activity.removeDialog(3);
  activity.stopProgress();
  activity.trackTitle = item.title;
  if (trackinfo != null) {
   activity.trackArtist = trackinfo.artist;
   activity.trackAlbum = trackinfo.album;
   activity.trackGenre = trackinfo.genre;
  } else {
   activity.trackArtist = "";
   activity.trackAlbum = "";
   activity.trackGenre = "";
  }
  activity.trackComment = "";
  activity.trackDescription = item.description;
  // Fields are filled before updateTrackInfo, and showingTrackInfo is set before updateViews and
  // showDialog(2) read it.
  activity.updateTrackInfo();
  activity.showingTrackInfo = true;
  activity.updateViews();
  activity.showDialog(2);
 }
}
