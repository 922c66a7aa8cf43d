/*
 * Fills Audio271204's track fields from an AudioItem alone and opens dialog 2, making the same
 * calls as Audio271204TrackInfoCallback.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271204FallbackRunnable implements Runnable {
   final Audio271204 activity;
   final AudioItem item;

   Audio271204FallbackRunnable(Audio271204 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 without fetched info, keeping only the item's title and path. Artist,
      // album, genre and comment all get the same empty string.
      this.activity.removeDialog(3);
      Audio271204.finishTrackInfoRequest(this.activity);
      // Unlike the callback, this renews the dialog before the fields are assigned and pushed.
      Audio271204.prepareTrackInfoDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackPath = this.item.path;
      // This must follow the assignments, because it passes the current fields to putTrackInfo;
      // placed earlier, it would push the previous track's values.
      Audio271204.updateTrackInfoFields(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
