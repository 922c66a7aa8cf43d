package com.velvino.lagunafflamaoffline;

final class Audio271184FallbackRunnable implements Runnable {
 final Audio271184 this$0/* synthetic field */;
 final AudioItem item; // synthetic field

 Audio271184FallbackRunnable(Audio271184 audio, AudioItem id) {
  this$0 = audio;
  item = id;
 }

 @Override
 public final void run() {
  this$0.removeDialog(3);
  this$0.stopProgress();
  this$0.updateViews();
  this$0.trackTitle = item.title;
  this$0.trackArtist = "";
  this$0.trackAlbum = "";
  this$0.trackGenre = "";
  this$0.trackComment = "";
  this$0.trackDescription = item.description;
  this$0.updateTrackInfo();
  this$0.showingTrackInfo = true;
  this$0.showDialog(2);
 }
}
