/*
 * Connects the shared AudioScreen flow to Audio271161_PlaylistManager and four helper classes. The
 * download listener stores some error messages in lastErrorMessage, which handleDownloadResult
 * passes to playDownload. The track-info callback and the fallback fill the six info fields, push
 * them through applyTrackInfo, set trackInfoDialogOpen and open dialog 2.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271161: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271161 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Both the callback and the fallback fill infoFileName from item.path, so it holds the same
     * value as infoPath. applyTrackInfo passes it fourth.
     */
    String infoFileName;
    String infoComment;
    String infoPath;
    boolean trackInfoDialogOpen;
    /**
     * This field is null until code -3 or -1 arrives. No method here resets it.
     */
    String lastErrorMessage;

    static void handleDownloadResult(Audio271161 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.lastErrorMessage);
    }

    static void finishTrackInfoRequest(Audio271161 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271161 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoFileName, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271161 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271161_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271161_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271161_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271161_PlaylistManager.getPrefsName();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271161DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271161TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271161FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271161ErrorRunnable(this);
    }
}
