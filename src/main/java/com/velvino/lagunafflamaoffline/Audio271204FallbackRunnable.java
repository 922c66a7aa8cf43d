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
      Audio271204.prepareTrackInfoDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      Audio271204 target = this.activity;
      String empty = "";
      target.trackArtist = empty;
      this.activity.trackAlbum = empty;
      this.activity.trackGenre = empty;
      this.activity.trackComment = empty;
      this.activity.trackPath = this.item.path;
      Audio271204.updateTrackInfoFields(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
