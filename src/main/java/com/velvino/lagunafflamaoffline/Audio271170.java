/*
 * Connects the shared AudioScreen flow to Audio271170_PlaylistManager and four helper classes. The
 * download listener keeps some error messages in errorMessage, which handleDownloadResult passes
 * to playDownload. The callback and the fallback fill title, artist, album, year, comment and
 * path, push them through applyTrackInfo, set showingTrackInfo and open dialog 2. The error
 * runnable shows a toast.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271170: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271170 extends AudioScreen {
    /**
     * applyTrackInfo reads these six fields in declaration order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;
    /**
     * This field is null until code -3 or -1 arrives. No method here clears it.
     */
    String errorMessage;

    static void handleDownloadResult(Audio271170 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.errorMessage);
    }

    static void finishTrackInfoRequest(Audio271170 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271170 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271170 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271170_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271170_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271170_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271170_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271170DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271170TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271170FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271170ErrorRunnable(this);
    }
}
