/*
 * Binds screen Audio271184 to Audio271184_PlaylistManager, reading and replacing its shared
 * playlist and reporting its prefix. It also supplies per-item download and track info handlers to
 * the base screen. Those handlers fill the track fields below and drive the four wrappers, which
 * forward to playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271184: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271184 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Filled from the item's description rather than its path, and sent as putTrackInfo's last
     * argument.
     */
    String trackDescription;
    boolean showingTrackInfo;
    /**
     * Written by the download listener on codes -3 and -1, then passed with each result to
     * playDownload.
     */
    String lastErrorUrl;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, lastErrorUrl);
    }

    void stopProgress() {
        endTrackInfoRequest();
    }

    void updateTrackInfo() {
        putTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    void updateViews() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271184_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271184_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271184_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271184_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271184DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271184TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271184FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271184ErrorRunnable(this);
    }
}
