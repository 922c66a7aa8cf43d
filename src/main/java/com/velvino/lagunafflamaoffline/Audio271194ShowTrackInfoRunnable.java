/*
 * Fills the activity's track fields for one AudioItem from its title and path alone, with artist,
 * album and both URIs blank, then marks the track changed and swaps dialog 3 for dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Shows the current track dialog without extra track info.
 */
final class Audio271194ShowTrackInfoRunnable implements Runnable {

    final Audio271194 activity;
    final AudioItem item;

    Audio271194ShowTrackInfoRunnable(Audio271194 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run(){
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.updatePlaylistPosition();
        activity.trackTitle = item.title;
        // Empty strings, not null, mark the absent fields.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.streamUri = "";
        activity.artworkUri = "";
        activity.trackSource = item.path;
        activity.updateTrackInfo();
        activity.trackChanged = true;
        activity.showDialog(2);
    }
}
