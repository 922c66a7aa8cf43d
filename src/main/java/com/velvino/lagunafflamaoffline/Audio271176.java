/*
 * Connects the shared AudioScreen flow to Audio271176_PlaylistManager for loading, reading and
 * storing playlists, and returns per-item helpers for downloads and track info. The helpers write
 * into the info fields and downloadMessage, then call the static bridge methods here. These
 * forward to the base screen's playDownload, endTrackInfoRequest, putTrackInfo and
 * renewTrackInfoDialog. applyTrackInfo sends all six info fields in one putTrackInfo call, so
 * callers set them first, with the item path going in infoFileName.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271176: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271176 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    String downloadMessage;

    static void handleDownloadResult(Audio271176 activity, AudioItem item, DownloadResult result) {
        // Hands playDownload the message stored most recently by the download listener, or null if
        // none has been stored. The value is not reset between downloads.
        activity.playDownload(result, activity.downloadMessage);
    }

    static void finishTrackInfoRequest(Audio271176 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271176 activity) {
        // The argument order matches the field order: title, artist, album, genre, comment, then
        // file name.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    static void prepareTrackInfoDialog(Audio271176 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271176_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271176_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271176_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271176_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271176DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoReadyCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271176FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271176ErrorRunnable(this);
    }
}
