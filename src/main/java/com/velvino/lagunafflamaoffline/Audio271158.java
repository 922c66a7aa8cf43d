/*
 * Connects the shared AudioScreen flow to Audio271158_PlaylistManager and to helper objects
 * created for each item. The overrides supply the load intent, the current playlist, an action
 * prefix and new helper objects. The static methods read this screen's fields and forward to the
 * inherited playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271158: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271158 extends AudioScreen {
    /**
     * updateTrackInfo passes these six fields to putTrackInfo in declaration order, with
     * trackInfoFile last.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoFile;
    boolean showingTrackInfo;
    /**
     * The field is null until something assigns it, and onDownloadFinished passes it on unchanged.
     */
    String failedDownloadUrl;

    static void onDownloadFinished(Audio271158 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.failedDownloadUrl);
    }

    static void clearTrackInfoTask(Audio271158 activity) {
        activity.endTrackInfoRequest();
    }

    static void updateTrackInfo(Audio271158 activity) {
        activity.putTrackInfo(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoFile);
    }

    static void resetTrackInfoDialog(Audio271158 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271158_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271158_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271158_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271158_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        // Every call creates a new object that holds this screen and the given item. No earlier
        // helper is reused.
        return new AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }
}
