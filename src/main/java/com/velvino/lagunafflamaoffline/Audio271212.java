/*
 * Concrete AudioScreen that supplies the per-screen pieces the base class asks for. Playlist
 * storage and the load intent go to Audio271212_PlaylistManager. Four factory methods create
 * helper objects bound to this instance and an item. Those helpers write the track fields and
 * downloadError, then call the static bridges here, which forward to endTrackInfoRequest,
 * putTrackInfo, renewTrackInfoDialog and playDownload on the base. The fields are shared state
 * between helpers and base, so a helper must fill them before calling applyTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271212: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271212 extends AudioScreen {
    /**
     * These six are passed in this order to putTrackInfo by applyTrackInfo, and trackDescription
     * is filled from item.description.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by the callback and the fallback just before dialog 2 is shown, and never reset
     * in this class.
     */
    boolean trackInfoDialogShown;
    /**
     * Message from the last download error with code -3 or -1. It is null until such an error
     * arrives.
     */
    String downloadError;

    /**
     * The item argument is not read. Only the result and the stored error message reach
     * playDownload.
     */
    static void handleDownloadResult(Audio271212 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadError);
    }

    static void finishTrackInfoRequest(Audio271212 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271212 activity) {
        // Reads the fields at call time, so callers fill them first.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    static void prepareTrackInfoDialog(Audio271212 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271212_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271212_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271212_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271212_PlaylistManager.getPreferencePrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271212DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271212TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271212FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271212ErrorRunnable(this);
    }
}
