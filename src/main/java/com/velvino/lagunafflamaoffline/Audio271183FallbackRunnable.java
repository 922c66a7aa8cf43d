/*
 * Fallback for Audio271183 when no track info is used. It ends the request, refreshes the dialog,
 * then fills the track fields from the item, pushes them through putTrackInfo, marks infoReady and
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271183FallbackRunnable implements Runnable {

    final Audio271183 outer;
    final AudioItem item;

    Audio271183FallbackRunnable(Audio271183 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 shows progress while the track info is fetched
        outer.removeDialog(3);

        outer.saveTrackPosition();

        // Unlike the track info callback, the buttons update here runs before the track fields are
        // replaced.
        outer.updateCurrentTrackAndButtons();

        outer.trackName = item.title;
        // With no track info, only the title and url come from the item; the other fields are
        // cleared.
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.extra = "";
        outer.url = item.path;
        // Called only after all six fields are set, because it reads them all at once.
        outer.updatePlaylistAndAudiosTable();

        outer.infoReady = true;

        // Dialog 2 shows the track info
        outer.showDialog(2);

    }

}
