package com.velvino.lagunafflamaoffline;

final class Audio271184TrackInfoCallback implements TrackInfoCallback {
 final Audio271184 this$0/* synthetic field */;
 final AudioItem item; // synthetic field

 Audio271184TrackInfoCallback(Audio271184 audio, AudioItem id) {
  this$0 = audio;
  item = id;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackinfo) {
  this$0.removeDialog(3);
  this$0.stopProgress();
  this$0.trackTitle = item.title;
  if (trackinfo != null) {
   this$0.trackArtist = trackinfo.artist;
   this$0.trackAlbum = trackinfo.album;
   this$0.trackGenre = trackinfo.genre;
  } else {
   this$0.trackArtist = "";
   this$0.trackAlbum = "";
   this$0.trackGenre = "";
  }
  this$0.trackComment = "";
  this$0.trackDescription = item.description;
  // Fields are filled before updateTrackInfo, and showingTrackInfo is set before updateViews and
  // showDialog(2) read it.
  this$0.updateTrackInfo();
  this$0.showingTrackInfo = true;
  this$0.updateViews();
  this$0.showDialog(2);
 }
}
