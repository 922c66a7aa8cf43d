/*
 * Fills the Audio271156 track info fields from a TrackInfo result and shows dialog 2. Title and
 * location always come from the AudioItem; artist, album and genre come from the result, or are
 * blanked when it is null.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271156TrackInfoCallback implements TrackInfoCallback {
    final Audio271156 activity;
    final AudioItem item;

    Audio271156TrackInfoCallback(Audio271156 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio271156.finishTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        // The comment is always cleared, even when a result is present.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.path;
        Audio271156.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        // Here prepareTrackInfoDialog runs after the fields are applied, whereas the fallback
        // runnable calls it before setting them.
        Audio271156.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
