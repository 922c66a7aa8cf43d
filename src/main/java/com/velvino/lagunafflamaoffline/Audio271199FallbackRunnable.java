/*
 * Built by Audio271199.trackInfoFallback for one item. It closes dialog 3, ends the lookup and
 * renews the dialog, then writes the info fields and sets the shown flag before it shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271199FallbackRunnable implements Runnable {
  final Audio271199 audio;
  final AudioItem item;

  Audio271199FallbackRunnable(Audio271199 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public final void run() { 
    // This shows dialog 2 without track info: only the title and description come from the item,
    // and every other field is blanked.
    audio.removeDialog(3);
    Audio271199.finishTrackInfoRequest(audio);
    // The dialog is renewed before the fields are written, the reverse of the callback's order.
    Audio271199.prepareTrackInfoDialog(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoComment = "";
    audio.infoDescription = item.description;
    Audio271199.applyTrackInfo(audio);
    // Set before showDialog(2), after applyTrackInfo has passed the fields on.
    audio.trackInfoShown = true;
    audio.showDialog(2);
  } 
}
