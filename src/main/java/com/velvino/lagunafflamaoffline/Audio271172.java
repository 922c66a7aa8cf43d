/*
 * Connects the shared AudioScreen flow to Audio271172_PlaylistManager and four helper classes. Its
 * forwarding methods are instance methods, so the helpers call them on the screen they hold.
 * setPlayIcon only ends the track-info request, resetPositionTexts passes the six info fields to
 * putTrackInfo, and fetchArt renews the track-info dialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271172: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271172 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoAvailable;
    /**
     * This field is null until the download listener sees code -3 or -1. Nothing here clears it,
     * so handleDownloadResult passes on whatever was last recorded.
     */
    String lastFailedFile;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, lastFailedFile);
    }

    void setPlayIcon() {
        endTrackInfoRequest();
    }

    void resetPositionTexts() {
        putTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    void fetchArt() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271172_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271172_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271172_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271172_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271172DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271172TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271172FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271172ErrorRunnable(this);
    }
}
