package com.velvino.lagunafflamaoffline;

final class TrackLoadFallbackTask implements Runnable {

    final Audio271187 audio;
    final AudioItem item;

    TrackLoadFallbackTask(Audio271187 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio271187.resetTrackInfo(audio);
        Audio271187.clearTrackSelection(audio);

        // Same result as Audio271187TrackInfoLoadedCallback with null track info: title and path from the
        // item, the rest empty.
        audio.trackTitle = item.title;
        audio.artistName = "";
        audio.albumName = "";
        audio.genre = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio271187.updateTrackFields(audio);

        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
