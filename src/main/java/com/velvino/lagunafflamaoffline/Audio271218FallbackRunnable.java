package com.velvino.lagunafflamaoffline;

final class Audio271218FallbackRunnable implements Runnable {
    final Audio271218 this$0;
    final AudioItem val$audioItem;

    Audio271218FallbackRunnable(Audio271218 a_audio, AudioItem a_audioItem) {
        this$0 = a_audio;
        val$audioItem = a_audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio271218.clearTrackInfoState(this$0);
        // Here refreshTrackInfo runs before the fields are set, whereas Audio271218TrackInfoCallback refreshes
        // after setting them.
        Audio271218.refreshTrackInfo(this$0);
        // show the item's own data only
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio271218.updateTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
