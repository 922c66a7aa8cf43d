/*
 * Binds screen Audio271187 to Audio271187_PlaylistManager for load intents, the loaded playlist
 * and the action prefix, and gives the base screen per-item handlers for downloads and track info.
 * The static helpers take the activity explicitly and forward to inherited methods. resetTrackInfo
 * ends the track info request, updateTrackFields passes the six track fields to putTrackInfo, and
 * clearTrackSelection renews the info dialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271187: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271187 extends AudioScreen {
    String trackTitle;
    String artistName;
    String albumName;
    String genre;
    String trackComment;
    String trackPath;
    /**
     * Set true by the track info callback once all fields are applied.
     */
    boolean trackInfoReady;
    /**
     * Passed as the second argument to playDownload with each completed download.
     */
    String downloadError;

    static void handleDownloadResult(Audio271187 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadError);
    }

    static void resetTrackInfo(Audio271187 activity) {
        activity.endTrackInfoRequest();
    }

    static void updateTrackFields(Audio271187 activity) {
        activity.putTrackInfo(activity.trackTitle, activity.artistName, activity.albumName, activity.genre, activity.trackComment, activity.trackPath);
    }

    static void clearTrackSelection(Audio271187 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271187_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271187_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271187_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271187_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271187TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new TrackLoadFallbackTask(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorToast(this);
    }
}
