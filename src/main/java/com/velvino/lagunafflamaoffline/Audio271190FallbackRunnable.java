/*
 * Fallback path for an Audio271190 track info lookup, built around one item. It closes dialog 3
 * and ends the lookup, prepares the info dialog, fills the info fields from the item alone, and
 * then shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271190FallbackRunnable
  implements Runnable
{
  final Audio271190 audio;
  final AudioItem item;
  
  Audio271190FallbackRunnable(Audio271190 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.onTrackInfoLookupFinished();
    // Here the dialog is prepared before the fields are filled in.
    this.audio.prepareTrackInfoDialog();
    this.audio.infoTitle = this.item.title;
    // Artist, album, genre and comment are blanked so nothing from an earlier track stays. The
    // location is taken from the item's path.
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.path;
    this.audio.applyTrackInfo();
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
