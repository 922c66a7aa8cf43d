/*
 * Applies a metadata lookup result for one AudioItem to Audio271208. After closing dialog 3 and
 * ending the request, it fills the track fields from the item and the result. It then pushes them
 * with applyTrackInfo, renews the dialog and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271208TrackInfoCallback implements TrackInfoCallback {
    final Audio271208 owner;
    final AudioItem item;

    Audio271208TrackInfoCallback(Audio271208 audio271208, AudioItem audioitem) {
        owner = audio271208;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio271208.finishTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        // Null track info leaves artist, album and genre as empty strings rather than null. The
        // comment is cleared either way.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        // trackUrl comes from the item's path, not from the lookup result.
        owner.trackUrl = item.path;
        Audio271208.applyTrackInfo(owner);
        // The flag is set before dialog 2 is shown.
        owner.trackDialogShown = true;
        // Here the renewal follows applyTrackInfo, the reverse of the fallback's order.
        Audio271208.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
