/*
 * Connects the shared AudioScreen flow to Audio271156_PlaylistManager and to helper objects built
 * for each item. The overrides give the base screen a load intent, the loaded playlist, a key
 * prefix and a new listener or runnable for each request. The static methods take the screen as an
 * argument and forward to its inherited methods.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271156: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271156 extends AudioScreen {
    /**
     * applyTrackInfo sends these six fields to putTrackInfo in this order, so each one must be set
     * before it is called.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;
    String lastDownloadError;

    /**
     * lastDownloadError goes to playDownload unchanged. No method here resets it, so it may hold a
     * value from an earlier download.
     */
    static void handleDownloadResult(Audio271156 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.lastDownloadError);
    }

    static void finishTrackInfoRequest(Audio271156 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271156 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    static void prepareTrackInfoDialog(Audio271156 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271156_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        // The screen stores no playlist itself; it goes through getLoadedPlaylist and
        // setLoadedPlaylist on the manager class.
        return Audio271156_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271156_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271156_PlaylistManager.getKeyPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271156DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271156TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271156FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271156ErrorRunnable(this);
    }
}
