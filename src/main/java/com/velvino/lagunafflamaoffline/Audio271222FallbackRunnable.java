package com.velvino.lagunafflamaoffline;

final class Audio271222FallbackRunnable implements Runnable {
    final Audio271222 audio;
    final AudioItem val$item;

    Audio271222FallbackRunnable(Audio271222 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio271222.finishTrackInfoRequest(this.audio);
        Audio271222.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.val$item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.val$item.path;
        Audio271222.applyTrackInfo(this.audio);
        this.audio.hasTrackInfo = true;
        this.audio.showDialog(2);
    }
}
