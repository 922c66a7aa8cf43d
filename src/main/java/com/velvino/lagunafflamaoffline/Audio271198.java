/*
 * AudioScreen subclass whose state is six info strings, a loaded flag and a download filename, all
 * filled in by its helper classes. onDownloadResult and the static resetState, updateDisplay and
 * prepareDisplay pass that state on to the base screen's playDownload, endTrackInfoRequest,
 * putTrackInfo and renewTrackInfoDialog. The overrides bind the base screen to
 * Audio271198_PlaylistManager and build the listener, callback and runnables tied to this
 * instance.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271198: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271198 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    /**
     * Set to true by both the callback and the fallback before dialog 2 is shown.
     */
    boolean infoLoaded;
    /**
     * Set by Audio271198DownloadListener for error codes -3 and -1, and passed to playDownload
     * with each completed result.
     */
    String downloadFilename;

    void onDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, downloadFilename);
    }

    static void resetState(Audio271198 activity) {
        // Despite its name, resetState only ends the track info request.
        activity.endTrackInfoRequest();
    }

    static void updateDisplay(Audio271198 activity) {
        // The argument order is title, artist, album, genre, comment, file.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoFile);
    }

    static void prepareDisplay(Audio271198 activity) {
        // prepareDisplay only renews the track info dialog.
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271198_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271198_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271198_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271198_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271198DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271198TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271198FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271198ErrorRunnable(this);
    }
}
