/*
 * Shows a track-info lookup result for one item on the Audio271172 screen and then opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271172TrackInfoCallback implements TrackInfoCallback {
    final Audio271172 activity;
    final AudioItem item;

    Audio271172TrackInfoCallback(Audio271172 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // setPlayIcon only calls endTrackInfoRequest, so the request ends before any field
        // changes.
        activity.setPlayIcon();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blank. The title and
        // path always come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Always cleared, because trackInfo supplies no comment.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        activity.resetPositionTexts();
        this.activity.infoAvailable = true;
        // fetchArt renews the dialog only after the fields are pushed and infoAvailable is set,
        // which is the reverse of the fallback's order.
        activity.fetchArt();
        this.activity.showDialog(2);
    }
}
