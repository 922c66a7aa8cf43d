/*
 * Receives the result of a track info lookup for one AudioItem on an Audio271190 screen and turns
 * it into dialog 2. It closes the progress dialog, ends the lookup and writes every info field. It
 * passes the fields on through applyTrackInfo, and only after that does it prepare and show the
 * dialog.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271190TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio271190 audio;
  final AudioItem item;
  
  Audio271190TrackInfoCallback(Audio271190 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    // The lookup is ended before any field changes, right after dialog 3 goes away.
    this.audio.onTrackInfoLookupFinished();
    this.audio.infoTitle = this.item.title;
    // Both branches set every field, so the dialog never keeps values from an earlier track. A
    // null trackInfo shows empty strings.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    // The comment is blank on both branches, because TrackInfo supplies only artist, album and
    // genre here. Title and location always come from the item.
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.path;
    this.audio.applyTrackInfo();
    // trackInfoShown and the fields are set before prepareTrackInfoDialog, so the dialog is built
    // from these values.
    this.audio.trackInfoShown = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
