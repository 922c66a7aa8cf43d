/*
 * AudioScreen subclass that holds six track strings, a boolean and a failed download filename. Its
 * instance helpers pass these on to the base screen's playDownload, endTrackInfoRequest,
 * putTrackInfo and renewTrackInfoDialog. The overrides bind the base screen to
 * Audio271200_PlaylistManager and build the per-item listener and callback, plus the fallback and
 * error runnables.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271200: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271200 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackNumber;
    String trackComposer;
    String trackInfo;
    boolean playerVisible;
    /**
     * handleDownloadResult passes this to playDownload together with each completed result.
     */
    String failedDownloadFilename;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, failedDownloadFilename);
    }

    void resetPlayer() {
        // Despite its name, resetPlayer only ends the track info request.
        endTrackInfoRequest();
    }

    void updateTrackInfo() {
        // The argument order is title, artist, album, number, composer, info.
        putTrackInfo(trackTitle, trackArtist, trackAlbum, trackNumber, trackComposer, trackInfo);
    }

    void refreshPlayerControls() {
        // Despite its name, refreshPlayerControls only renews the track info dialog.
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271200_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271200_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271200_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // This screen uses getPreferencesName as its manager prefix, not an action prefix.
        return Audio271200_PlaylistManager.getPreferencesName();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271200DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271200TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271200FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271200ErrorRunnable(this);
    }
}
