/*
 * Receives a track's info and fills the owning Audio271176's info fields from it and from the
 * AudioItem, then shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio271176 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio271176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the request is finished through Audio271176 before any field is
        // written.
        owner.removeDialog(3);

        Audio271176.finishTrackInfoRequest(owner);

        // The title and file name always come from the item, not the info, so they are set even
        // when no info arrived.
        owner.infoTitle = item.title;
        // A null info blanks artist, album and genre so values from a previously shown track are
        // not kept.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // infoComment is blanked in both cases, and the info's comment is never read.
        owner.infoComment = "";
        owner.infoFileName = item.path;
        Audio271176.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio271176.prepareTrackInfoDialog(owner);
        // Shown last, after every info field and showingTrackInfo are set.
        owner.showDialog(2);
    }
}
