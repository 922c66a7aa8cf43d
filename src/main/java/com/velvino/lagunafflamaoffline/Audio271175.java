/*
 * Links the shared AudioScreen flow to Audio271175_PlaylistManager for loading, reading and
 * storing playlists, and to per-item helpers for downloads and track info. Unlike the sibling
 * screens, the bridge methods here are instance methods, and the sixth track field is a
 * description rather than a file path. Helpers fill the info fields and then call updateTrackInfo,
 * which passes all six fields to putTrackInfo in one call. clearTrackInfoRequest and
 * refreshControls only forward to endTrackInfoRequest and renewTrackInfoDialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271175: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271175 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;
    String downloadError;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // Hands downloadError to playDownload as it stands when the result arrives.
        playDownload(result, downloadError);
    }

    void clearTrackInfoRequest() {
        endTrackInfoRequest();
    }

    void updateTrackInfo() {
        // The sixth argument is infoDescription, which the helpers take from item.description and
        // not from item.path.
        putTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    void refreshControls() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271175_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271175_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271175_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271175_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271175TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271175ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271175TrackInfoErrorRunnable(this);
    }
}
