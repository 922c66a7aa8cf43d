/*
 * Built by Audio271199.trackInfoCallback for one item and called with a lookup result that may be
 * null. It ends the lookup, writes all six info fields and sets the shown flag. Then it renews
 * dialog 2 and shows it.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271199TrackInfoCallback implements TrackInfoCallback {
  final Audio271199 audio;
  final AudioItem item;

  Audio271199TrackInfoCallback(Audio271199 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public final void onTrackInfo(TrackInfo info) { 
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    // The lookup is ended before any field is written.
    Audio271199.finishTrackInfoRequest(audio);
    audio.infoTitle = item.title;
    // A null info blanks artist, album and year. The comment is always blank, and the title and
    // description always come from the item.
    if (info != null) {
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoYear = info.year;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    audio.infoComment = "";
    audio.infoDescription = item.description;
    Audio271199.applyTrackInfo(audio);
    audio.trackInfoShown = true;
    // Runs after applyTrackInfo and the flag, so the renew call follows the field writes.
    Audio271199.prepareTrackInfoDialog(audio);
    audio.showDialog(2);
  } 
}
