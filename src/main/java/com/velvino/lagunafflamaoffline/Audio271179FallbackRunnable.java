/*
 * Runs as the track info fallback for one item on screen 271179. It ends the request, refreshes
 * the view, fills the track fields from the item alone, pushes them through updateTrackFields and
 * opens dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271179FallbackRunnable
  implements Runnable
{
  final Audio271179 audio;
  final AudioItem item;

  Audio271179FallbackRunnable(Audio271179 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fills the same fields as the info callback but with no artist, album or genre.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio271179.clearTrackInfo(this.audio);
    // Called before the fields are refilled and before infoLoaded is set.
    Audio271179.updateView(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackNote = "";
    // trackLink takes item.path, the same source the callback uses.
    this.audio.trackLink = this.item.path;
    // All six fields are set above, because updateTrackFields reads them together.
    Audio271179.updateTrackFields(this.audio);
    this.audio.infoLoaded = true;
    this.audio.showDialog(2);
  }
}
