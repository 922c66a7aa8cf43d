/*
 * Applies a metadata lookup result for one AudioItem to Audio271206. After closing dialog 3 and
 * ending the request, it copies the item's title and path and any fetched artist, album and genre.
 * It then pushes them with applyTrackInfo, renews the dialog and shows dialog 2.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271206TrackInfoCallback implements TrackInfoCallback {
    final Audio271206 owner;
    final AudioItem item;

    Audio271206TrackInfoCallback(Audio271206 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio271206.finishTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        // A null trackinfo still opens the dialog, with empty artist, album and genre fields.
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // infoComment is cleared on both paths, so no earlier comment carries over.
        owner.infoComment = "";
        owner.infoPath = item.path;

        Audio271206.applyTrackInfo(owner);
        // All info fields are set before showDialog(2), so the dialog shows this item's data.
        owner.infoDialogRequested = true;
        Audio271206.prepareTrackInfoDialog(owner);
        
        owner.showDialog(2);
    }
}
