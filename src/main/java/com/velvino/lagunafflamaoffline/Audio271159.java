/*
 * Connects the shared AudioScreen flow to Audio271159_PlaylistManager and four helper classes.
 * Audio271159DownloadListener records some failure paths in lastFailedDownload and sends finished
 * downloads to handleDownloadResult. The track-info callback and the fallback fill the six info
 * fields, push them through applyTrackInfo, set showTrackInfo and open dialog 2. The error
 * runnable only removes dialog 3 and shows a toast.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271159: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271159 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showTrackInfo;
    /**
     * This field stays null until the listener sees code -3 or -1. No method here resets it, so
     * playDownload may receive the path of an earlier failure.
     */
    String lastFailedDownload;

    static void handleDownloadResult(Audio271159 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.lastFailedDownload);
    }

    static void finishTrackInfoRequest(Audio271159 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271159 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    static void prepareTrackInfoDialog(Audio271159 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271159_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271159_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271159_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271159_PlaylistManager.getPreferencesName();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271159DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271159TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271159FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271159ErrorRunnable(this);
    }
}
