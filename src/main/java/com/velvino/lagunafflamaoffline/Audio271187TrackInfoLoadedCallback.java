/*
 * Handles the track info result for one Audio271187 item. It closes dialog 3, ends the request
 * through resetTrackInfo, fills the six track fields from the item and the result, and applies
 * them with updateTrackFields. It then marks them ready, renews the dialog with
 * clearTrackSelection and opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271187TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio271187 audio;
    final AudioItem item;

    Audio271187TrackInfoLoadedCallback(Audio271187 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        Audio271187.resetTrackInfo(audio);

        audio.trackTitle = item.title;
        // Null track info leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            audio.artistName = trackInfo.artist;
            audio.albumName = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else {
            audio.artistName = "";
            audio.albumName = "";
            audio.genre = "";
        }
        // The comment is blanked and the path is taken from the item, whatever the result holds.
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio271187.updateTrackFields(audio);
        // Marked ready only after every field is filled and updateTrackFields has run.
        audio.trackInfoReady = true;
        Audio271187.clearTrackSelection(audio);
        audio.showDialog(2);
    }
}
