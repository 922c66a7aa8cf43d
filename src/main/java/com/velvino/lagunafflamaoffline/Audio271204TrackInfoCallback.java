/*
 * Applies a metadata lookup result for one AudioItem to Audio271204. It ends the request and
 * copies the item's title and path plus any fetched artist, album and genre. It then pushes them
 * through updateTrackInfoFields and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271204TrackInfoCallback implements TrackInfoCallback {
   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed first. All fields are filled before showDialog(2), so the dialog shows
      // this item's values.
      this.activity.removeDialog(3);
      Audio271204.finishTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info blanks artist, album and genre, so values from a previous track do not remain.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      // The comment is blanked on both paths.
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      Audio271204.updateTrackInfoFields(this.activity);
      this.activity.showingTrackInfo = true;
      Audio271204.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }

   final Audio271204 activity;
   final AudioItem item;

   Audio271204TrackInfoCallback(Audio271204 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
