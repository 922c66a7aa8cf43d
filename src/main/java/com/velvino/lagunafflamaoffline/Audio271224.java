/*
 * Ties the shared AudioScreen to this screen's static playlist manager and to four per-track
 * helper objects, each built around this activity. The helpers write the info* fields, then push
 * them through the static relays into the base screen's six-field array. failedAction carries a
 * failed download's URL from the download listener to playDownload.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271224: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271224 extends AudioScreen {
    /**
     * Scratch copies of dialog 2's six fields, in the order applyTrackInfo passes them; infoUrl
     * ends up as the dialog's last line.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;
    /**
     * Holds the URL that AudioDownloader reports with a failure, written just before the failed
     * result arrives; after a success it keeps its old value.
     */
    String failedAction;

    static void handleDownloadResult(Audio271224 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.failedAction);
    }

    static void finishTrackInfoRequest(Audio271224 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271224 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    static void prepareTrackInfoDialog(Audio271224 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271224_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271224_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271224_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271224_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271224DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271224TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271224FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271224ErrorRunnable(this);
    }
}
