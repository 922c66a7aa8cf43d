/*
 * Binds screen Audio271183 to Audio271183_PlaylistManager for load intents, the stored playlist
 * and the action prefix. It also gives the base screen one download listener and three track info
 * handlers per item. Those handlers write the eight fields below and then call the four bridge
 * methods, which pass the fields to the inherited playDownload, endTrackInfoRequest, putTrackInfo
 * and renewTrackInfoDialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271183: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271183 extends AudioScreen {
    String trackName;
    String artist;
    String album;
    String genre;
    String extra;
    String url;
    boolean infoReady;
    /**
     * Set by the download listener on error codes -3 or -1, and passed to playDownload with the
     * next result.
     */
    String failedPath;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, failedPath);
    }

    void saveTrackPosition() {
        endTrackInfoRequest();
    }

    void updatePlaylistAndAudiosTable() {
        putTrackInfo(trackName, artist, album, genre, extra, url);
    }

    void updateCurrentTrackAndButtons() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271183_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271183_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271183_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271183_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271183DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271183TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271183FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271183ErrorRunnable(this);
    }
}
