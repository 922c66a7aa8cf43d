/*
 * Binds screen Audio271186 to Audio271186_PlaylistManager for load intents, the current playlist
 * and the action prefix, and returns per-item handler objects for downloads and track info results
 * to the base screen. The four instance methods forward to the inherited playDownload,
 * endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog, passing the fields below.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271186: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271186 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoLoaded;
    /**
     * Passed to playDownload with every completed download result.
     */
    String failedDownloadId;

    void onDownloadFinished(AudioItem item, DownloadResult result) {
        playDownload(result, failedDownloadId);
    }

    void onTrackInfoRequestFinished() {
        endTrackInfoRequest();
    }

    void applyTrackInfo() {
        // The arguments go in a fixed order: title, artist, album, genre, comment, path.
        putTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    void prepareTrackInfoDialog() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271186_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271186_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271186_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271186ItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271186ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271186ItemInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271186TrackInfoErrorRunnable(this);
    }
}
