/*
 * Fills the track-info fields of Audio271178 from the item's title and path only, with artist,
 * album, year and comment blank, then replaces dialog 3 with dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class ResetAndShowRunnable
  implements Runnable
{
  final Audio271178 outer;
  final AudioItem item;

  ResetAndShowRunnable(Audio271178 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio271178.finishTrackInfoRequest(this.outer);
    // Unlike TrackInfoListener, this calls prepareTrackInfoDialog before the fields are filled.
    Audio271178.prepareTrackInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio271178.applyTrackInfo(this.outer);
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
