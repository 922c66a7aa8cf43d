/*
 * Fallback for Audio271184 that ends the request and refreshes the views. It then fills only the
 * title and description from the item, blanks the rest, applies the fields and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271184FallbackRunnable implements Runnable {
 final Audio271184 activity;
 final AudioItem item;

 Audio271184FallbackRunnable(Audio271184 audio, AudioItem id) {
  activity = audio;
  item = id;
 }

 @Override
 public final void run() {
  activity.removeDialog(3);
  activity.stopProgress();
  activity.updateViews();
  activity.trackTitle = item.title;
  activity.trackArtist = "";
  activity.trackAlbum = "";
  activity.trackGenre = "";
  activity.trackComment = "";
  activity.trackDescription = item.description;
  activity.updateTrackInfo();
  activity.showingTrackInfo = true;
  activity.showDialog(2);
 }
}
