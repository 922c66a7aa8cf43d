package com.velvino.lagunafflamaoffline;

final class Audio271218TrackInfoCallback implements TrackInfoCallback {
    final Audio271218 this$0;
    final AudioItem val$audioItem;

    Audio271218TrackInfoCallback(Audio271218 a_audio, AudioItem a_audioItem) {
        this$0 = a_audio;
        val$audioItem = a_audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo a_trackInfo) {
        // Closes dialog 3 and clears old state before filling the fields, so nothing from an
        // earlier track remains.
        this$0.removeDialog(3);
        Audio271218.clearTrackInfoState(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        // fill in the track info, blank if none was received
        if (a_trackInfo != null) {
            this$0.trackInfoArtist = a_trackInfo.artist;
            this$0.trackInfoAlbum = a_trackInfo.album;
            this$0.trackInfoGenre = a_trackInfo.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // The comment is always blank, even when track info is received.
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio271218.updateTrackInfoView(this$0);
        // Set before dialog 2 is shown and after the view is updated.
        this$0.showingTrackInfo = true;
        Audio271218.refreshTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
