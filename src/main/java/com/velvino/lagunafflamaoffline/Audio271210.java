/*
 * Connects the shared AudioScreen logic to Audio271210_PlaylistManager and to this screen's
 * download listener, track-info callback, fallback runnable and error runnable. Each helper is
 * created fresh per call, bound to this activity and, where given, to one AudioItem. The playlist
 * overrides only delegate to static manager methods, so the current playlist is held by the
 * manager and not by this activity. The static bridges take the activity as an argument and call
 * its base methods using the fields declared here.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271210: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271210 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean infoDialogShown;
    String lastDownloadMessage;

    static void handleDownloadResult(Audio271210 activity, AudioItem item, DownloadResult result) {
        // lastDownloadMessage is passed as it stands. It is null until something assigns it, and
        // this call does not clear it.
        activity.playDownload(result, activity.lastDownloadMessage);
    }

    static void finishTrackInfoRequest(Audio271210 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271210 activity) {
        // Arguments are positional: infoYear fills the fourth slot and infoFileName the last.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoFileName);
    }

    static void prepareTrackInfoDialog(Audio271210 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271210_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271210_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271210_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271210_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271210DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271210TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271210FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271210ErrorRunnable(this);
    }
}
