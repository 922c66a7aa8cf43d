/*
 * Handles one item's lookup result for screen 271179. It ends the request, fills the track fields
 * from the item and the result, calls putTrackInfo, sets infoLoaded, refreshes the view and opens
 * dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271179TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio271179 audio;
  final AudioItem item;

  Audio271179TrackInfoCallback(Audio271179 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Clears earlier info first so nothing from a previous track survives.
    this.audio.removeDialog(3);
    // clearTrackInfo only calls endTrackInfoRequest. The fields are replaced by the assignments
    // below.
    Audio271179.clearTrackInfo(this.audio);
    this.audio.trackTitle = this.item.title;
    // Missing info becomes empty strings rather than nulls.
    if (trackInfo != null)
    {
      // A non-null trackInfo is copied as it is, so a null member inside it stays null.
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackGenre = trackInfo.genre;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    // The note is blanked in both branches, because only artist, album and genre are read from
    // trackInfo.
    this.audio.trackNote = "";
    this.audio.trackLink = this.item.path;
    Audio271179.updateTrackFields(this.audio);
    // Set before updateView is called. Dialog 2 opens only after all fields are filled.
    this.audio.infoLoaded = true;
    Audio271179.updateView(this.audio);
    this.audio.showDialog(2);
  }
}
