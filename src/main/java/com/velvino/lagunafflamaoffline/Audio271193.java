/*
 * AudioScreen subclass whose state is six track strings, a shown flag and the last download error,
 * all filled in by its helper classes. Its static bridges pass that state on to the base screen's
 * playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. The overrides bind the
 * base screen to Audio271193_PlaylistManager and create the listener, callback and runnables tied
 * to this instance.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271193: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271193 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackNotes;
    String trackPath;
    /**
     * Set to true by both the callback and the fallback just before dialog 2 is shown.
     */
    boolean showingTrackInfo;
    /**
     * Holds the message from the latest -3 or -1 download error and is handed to playDownload with
     * each completed result.
     */
    String lastDownloadError;

    static void handleDownloadResult(Audio271193 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.lastDownloadError);
    }

    static void finishTrackInfoRequest(Audio271193 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271193 activity) {
        // The argument order is title, artist, album, comment, notes, path; putTrackInfo receives
        // them in that order.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackComment, activity.trackNotes, activity.trackPath);
    }

    static void prepareTrackInfoDialog(Audio271193 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271193_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271193_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271193_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // The action prefix from Audio271193_PlaylistManager is what the base screen gets as its
        // manager prefix.
        return Audio271193_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271193DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271193TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271193FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271193ErrorRunnable(this);
    }
}
