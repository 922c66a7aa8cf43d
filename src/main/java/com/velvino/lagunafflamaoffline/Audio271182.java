/*
 * Connects the shared AudioScreen flow to Audio271182_PlaylistManager for loading, reading and
 * storing playlists, and returns per-item helpers for downloads and track info. The helpers fill
 * the info fields and statusMessage, then call the static bridges here, which forward to
 * playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. applyTrackInfo sends
 * all six info fields in one putTrackInfo call, so they must be set before it runs.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271182: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271182 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean showingInfo;
    String statusMessage;

    static void handleDownloadResult(Audio271182 activity, AudioItem item, DownloadResult result) {
        // statusMessage holds the last message stored by Audio271182DownloadListener for code -1
        // or -3, or null if none was stored.
        activity.playDownload(result, activity.statusMessage);
    }

    static void finishTrackInfoRequest(Audio271182 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271182 activity) {
        // infoYear fills the fourth argument, where most sibling screens pass a genre.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoFileName);
    }

    static void prepareTrackInfoDialog(Audio271182 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271182_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271182_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271182_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271182_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271182DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271182TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271182FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271182ErrorRunnable(this);
    }
}
