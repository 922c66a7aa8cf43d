/*
 * Opens Audio271208's track dialog for an AudioItem without lookup data. It ends the request and
 * renews the dialog before the fields are filled and pushed with applyTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271208FallbackRunnable implements Runnable {
    final Audio271208 owner;
    final AudioItem item;

    Audio271208FallbackRunnable(Audio271208 audio271208, AudioItem audioitem) {
        owner = audio271208;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same fields as the track info callback, but everything except title and URL is left
        // empty.
        owner.removeDialog(3);
        Audio271208.finishTrackInfoRequest(owner);
        Audio271208.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        // trackUrl takes the item's path field.
        owner.trackUrl = item.path;
        Audio271208.applyTrackInfo(owner);
        // This is set before showDialog(2), matching the callback's order.
        owner.trackDialogShown = true;
        owner.showDialog(2);
    }
}
