/*
 * Fills the activity's track fields for one AudioItem from a received TrackInfo, refreshes the
 * track view and playlist position, then swaps dialog 3 for dialog 2.
 */
package com.velvino.lagunafflamaoffline;

/**
 * Receives the track info and shows the current track dialog.
 */
final class Audio271194TrackInfoCallback implements TrackInfoCallback {

    final Audio271194 activity;
    final AudioItem item;

    Audio271194TrackInfoCallback(Audio271194 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // A null info is tolerated: artist, album and stream URI fall back to empty strings, while
        // title and source still come from the item.
        if (info != null){
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.streamUri = info.streamUri;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.streamUri = "";
        }
        activity.artworkUri = "";
        activity.trackSource = item.path;
        activity.updateTrackInfo();
        activity.trackChanged = true;
        activity.updatePlaylistPosition();
        activity.showDialog(2);
    }
}
