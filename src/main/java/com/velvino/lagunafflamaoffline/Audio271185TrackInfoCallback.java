/*
 * Handles the track info result for one Audio271185 item. It closes dialog 3, ends the request and
 * writes the six info fields, then sends them through applyTrackInfo to putTrackInfo. Finally it
 * sets infoDialogPending, refreshes the dialog and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Fills the activity's info fields for one item and then shows dialog 2.
 */
final class Audio271185TrackInfoCallback implements TrackInfoCallback {
   final Audio271185 activity;
   final AudioItem item;

   Audio271185TrackInfoCallback(Audio271185 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audio271185.finishTrackInfoRequest(this.activity);
      this.activity.infoTitle = this.item.title;
      // With no track info, artist, album and genre are blank, while the title and file name still
      // come from the item.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      // The comment field is always blank, because no TrackInfo value is read for it.
      this.activity.infoComment = "";
      // The file name field takes the item's path.
      this.activity.infoFileName = this.item.path;
      Audio271185.applyTrackInfo(this.activity);
      // Set before showDialog so the dialog sees that fresh data is pending.
      this.activity.infoDialogPending = true;
      Audio271185.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
