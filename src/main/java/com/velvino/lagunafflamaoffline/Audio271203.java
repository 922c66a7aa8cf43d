/*
 * Connects the shared AudioScreen logic to Audio271203_PlaylistManager and to this screen's
 * download listener, track-info callback, fallback runnable and error runnable. Each helper is
 * created fresh per call, bound to this activity and, where given, to one AudioItem. The playlist
 * overrides only delegate to static manager methods, so the current playlist is held by the
 * manager and not by this activity. The static bridges take the activity as an argument and call
 * its base methods using the fields declared here.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271203: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271203 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoDescription;
    boolean infoLoaded;
    String failedRemoteFileLabel;

    static void handleDownloadResult(Audio271203 activity, AudioItem item, DownloadResult result) {
        // failedRemoteFileLabel is passed as it stands. It is null until something assigns it, and
        // nothing here resets it after use.
        activity.playDownload(result, activity.failedRemoteFileLabel);
    }

    static void finishTrackInfoRequest(Audio271203 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271203 activity) {
        // Positional order: infoYear fills the fourth slot and infoDescription the last.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoNotes, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audio271203 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271203_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271203_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271203_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271203_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271203DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271203TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271203FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271203ErrorRunnable(this);
    }
}
