/*
 * Connects the shared AudioScreen flow to Audio271160_PlaylistManager and four helper classes. The
 * download listener records some failed file names in failedFileName, which handleDownloadResult
 * later passes to playDownload. The track-info callback and the fallback write the six info
 * fields, push them through applyTrackInfo, set trackInfoReady and open dialog 2. The error
 * runnable only shows a toast.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271160: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271160 extends AudioScreen {
    /**
     * applyTrackInfo passes these in the order title, artist, album, year, details, path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoDetails;
    String infoPath;
    boolean trackInfoReady;
    /**
     * This field is null until an error with code -1 or -3 arrives. No method here clears it.
     */
    String failedFileName;

    static void handleDownloadResult(Audio271160 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.failedFileName);
    }

    static void finishTrackInfoRequest(Audio271160 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271160 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoDetails, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271160 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271160_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271160_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271160_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271160_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271160DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271160TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271160FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271160ErrorRunnable(this);
    }
}
