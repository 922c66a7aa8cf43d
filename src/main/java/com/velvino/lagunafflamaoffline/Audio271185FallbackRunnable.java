/*
 * Runs in place of the track info callback for Audio271185. It closes dialog 3 and ends the
 * request first, then refreshes the dialog before the fields change, which is the reverse of the
 * callback's order.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fallback that shows dialog 2 with only the item's title and file name, leaving every other field
 * blank.
 */
final class Audio271185FallbackRunnable implements Runnable {
   final Audio271185 activity;
   final AudioItem item;

   Audio271185FallbackRunnable(Audio271185 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio271185.finishTrackInfoRequest(this.activity);
      Audio271185.prepareTrackInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoFileName = this.item.path;
      // All six fields are set by now, so putTrackInfo receives the item's values and none left
      // from before.
      Audio271185.applyTrackInfo(this.activity);
      // Must be set before showDialog(2), in the same way as the track-info callback.
      this.activity.infoDialogPending = true;
      this.activity.showDialog(2);
   }
}
