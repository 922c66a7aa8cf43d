/*
 * Takes the result of a track-info request for one AudioItem, fills the info fields of Audio271178
 * from it, applies them, and replaces dialog 3 with dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class TrackInfoListener
implements TrackInfoCallback
{
    final Audio271178 outer;
    final AudioItem item;

    TrackInfoListener(Audio271178 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Audio271178.finishTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null TrackInfo still leads to the dialog, with artist, album and year blank; title and
        // path come from the item on both paths.
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment field is cleared on both paths, since TrackInfo supplies only artist, album
        // and year.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audio271178.applyTrackInfo(this.outer);
        this.outer.trackInfoLoaded = true;
        // Here the dialog is prepared after applyTrackInfo and after trackInfoLoaded is set.
        Audio271178.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
