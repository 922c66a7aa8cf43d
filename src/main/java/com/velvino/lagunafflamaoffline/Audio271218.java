/*
 * Concrete AudioScreen for screen 271218 whose playlist storage and load intent go to
 * Audio271218_PlaylistManager. Four factory methods create helpers bound to this instance and an
 * item. The helpers fill the trackInfo fields and downloadErrorMessage, then use the static
 * bridges here. clearTrackInfoState, updateTrackInfoView and refreshTrackInfo forward to
 * endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog on the base. handleDownloadResult
 * calls playDownload.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271218: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271218 extends AudioScreen {
    /**
     * updateTrackInfoView passes these six to putTrackInfo in this order, and the description is
     * taken from item.description.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Set to true by the callback and the fallback just before dialog 2 is shown, and never reset
     * here.
     */
    boolean showingTrackInfo;
    /**
     * Message from the last download error with code -3 or -1, or null if none has arrived.
     */
    String downloadErrorMessage;

    static void handleDownloadResult(Audio271218 activity, AudioItem item, DownloadResult result) {
        // The item argument is unused, and only the result and stored message reach playDownload.
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void clearTrackInfoState(Audio271218 activity) {
        // Only ends the request through endTrackInfoRequest, and the trackInfo fields are not
        // cleared here.
        activity.endTrackInfoRequest();
    }

    static void updateTrackInfoView(Audio271218 activity) {
        // Reads the fields when called, so callers set them first.
        activity.putTrackInfo(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoDescription);
    }

    static void refreshTrackInfo(Audio271218 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271218_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271218_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271218_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // Prefix and load intent come from getPrefix and loadIntent on this screen's manager.
        return Audio271218_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271218DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271218TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271218FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271218ErrorRunnable(this);
    }
}
