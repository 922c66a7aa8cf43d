/*
 * AudioScreen subclass whose state is six track strings, a shown flag and a saved download
 * message, all written by its helper classes. Its static bridges pass that state on to the base
 * screen's playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. The overrides
 * bind the base screen to Audio271191_PlaylistManager for load intents, the current playlist and
 * the action prefix. They also build a download listener, a track info callback, a fallback and an
 * error runnable, each tied to this instance and, where given, to one item.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271191: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271191 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by both the callback and the fallback just before dialog 2 is shown.
     */
    boolean trackInfoReady;
    /**
     * Written by Audio271191DownloadListener only for error codes -3 and -1, and passed to
     * playDownload with the next completed result.
     */
    String downloadErrorMessage;

    static void handleDownloadResult(Audio271191 activity, AudioItem item, DownloadResult result) {
        // The item argument is not passed on; only the result and the stored error message reach
        // playDownload.
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void finishTrackInfoRequest(Audio271191 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271191 activity) {
        // The argument order fixes what putTrackInfo receives: title, artist, album, year,
        // comment, description.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment, activity.trackDescription);
    }

    static void prepareTrackInfoDialog(Audio271191 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271191_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271191_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271191_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271191_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271191DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271191TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271191FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271191ErrorRunnable(this);
    }
}
