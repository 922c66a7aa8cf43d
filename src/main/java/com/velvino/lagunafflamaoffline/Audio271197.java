/*
 * AudioScreen subclass whose state is six info strings, a shown flag and a download message, all
 * filled in by its helper classes. Its static bridges pass that state on to the base screen's
 * playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. The overrides bind the
 * base screen to Audio271197_PlaylistManager for the load intent, the current playlist and the
 * action prefix. They also build the listener, callback and runnables tied to this instance.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271197: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271197 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both the callback and the fallback just before dialog 2 is shown.
     */
    boolean showingTrackInfo;
    /**
     * Written by Audio271197DownloadListener for error codes -3 and -1, and passed to playDownload
     * with the next completed result.
     */
    String downloadMessage;

    static void handleDownloadResult(Audio271197 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadMessage);
    }

    static void finishTrackInfoRequest(Audio271197 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271197 activity) {
        // The argument order is title, artist, album, year, comment, description.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audio271197 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271197_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271197_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271197_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271197_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271197DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271197TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271197FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271197ErrorRunnable(this);
    }
}
