/*
 * Connects the shared AudioScreen flow to Audio271155_PlaylistManager and to helper objects built
 * for each item. The base screen calls the overrides to get a load intent, to read or store the
 * playlist and to get a new listener or runnable. The static methods forward to inherited screen
 * methods on the screen they are given.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271155: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271155 extends AudioScreen {
    /**
     * applyTrackInfo passes these six to putTrackInfo in the order title, artist, album, genre,
     * comment, location.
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
     * playDownload receives lastDownloadError as it is at this moment, which is null if the field
     * was never assigned.
     */
    static void handleDownloadResult(Audio271155 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.lastDownloadError);
    }

    static void finishTrackInfoRequest(Audio271155 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271155 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    static void prepareTrackInfoDialog(Audio271155 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271155_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist is read and stored through static calls on the manager class, so this
        // screen has no playlist field.
        return Audio271155_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271155_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271155_PlaylistManager.getNamePrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271155DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271155TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271155FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271155ErrorRunnable(this);
    }
}
