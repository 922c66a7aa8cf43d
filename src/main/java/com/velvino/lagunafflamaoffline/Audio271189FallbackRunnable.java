/*
 * Fallback for Audio271189 when no track info result is used. It closes dialog 3, ends the
 * request, then fills the info fields, blanking artist, album, year and comment. It applies them
 * and marks trackInfoShown before opening dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271189FallbackRunnable implements Runnable
{
    final Audio271189 audio;
    final AudioItem item;

    Audio271189FallbackRunnable(final Audio271189 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        // Shows the same info dialog with only the title and description. Unlike the track info
        // listener, it calls prepareTrackInfoDialog before the fields are filled.
        this.audio.removeDialog(3);
        Audio271189.finishTrackInfoRequest(this.audio);
        Audio271189.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Runs after all six fields are set, so putTrackInfo gets no values from the previous
        // track.
        Audio271189.applyTrackInfo(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
