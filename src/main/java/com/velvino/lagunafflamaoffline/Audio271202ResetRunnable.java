/*
 * Runnable that fills the activity's track-info fields without any looked-up data: the title and
 * path come from the item, and artist, album, genre and comment are empty. After setting them it
 * applies the fields, marks them ready and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271202ResetRunnable implements Runnable {

    Audio271202ResetRunnable(Audio271202 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio271202.beginTrackInfoEdit(activity);
        // The dialog is refreshed here, before the fields are set, whereas the track-info callback
        // refreshes it after applying them.
        Audio271202.refreshTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio271202.applyTrackInfoFields(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final Audio271202 activity;
    final AudioItem item;
}
