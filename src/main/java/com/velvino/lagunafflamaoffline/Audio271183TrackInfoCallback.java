/*
 * Track info callback for one Audio271183 item: it closes dialog 3, ends the request, and rebuilds
 * the six track fields from the item and the result. The title and url come from the item, and
 * artist, album and genre come from the result. The fields then go to putTrackInfo before
 * infoReady is set and dialog 2 opens.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271183TrackInfoCallback implements TrackInfoCallback {
    final Audio271183 outer;
    final AudioItem item;

    Audio271183TrackInfoCallback(Audio271183 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 shows progress while the track info is fetched
        outer.removeDialog(3);

        outer.saveTrackPosition();

        outer.trackName = item.title;

        // Empty strings replace a missing result, so no values from the previous track remain.
        if (trackInfo != null) {

            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;

        } else {

            outer.artist = "";
            outer.album = "";
            outer.genre = "";

        }

        // extra is always cleared, because track info has no value for it.
        outer.extra = "";
        // The url field holds the item's path, not a value from the result.
        outer.url = item.path;

        outer.updatePlaylistAndAudiosTable();

        // infoReady is set and the buttons are updated only after every field above has been
        // assigned.
        outer.infoReady = true;
        outer.updateCurrentTrackAndButtons();
        // Dialog 2 shows the track info
        outer.showDialog(2);

    }
}
