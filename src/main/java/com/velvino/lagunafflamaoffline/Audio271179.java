/*
 * Connects the shared AudioScreen flow to Audio271179_PlaylistManager for loading, reading and
 * storing playlists, and returns per-item helpers for downloads and track info. The helpers fill
 * the track fields and errorMessage, then call the static bridges here. handleDownload,
 * clearTrackInfo, updateTrackFields and updateView only forward to playDownload,
 * endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. updateTrackFields sends all six
 * track fields at once, with trackLink holding the item path.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271179: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271179 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNote;
    String trackLink;
    boolean infoLoaded;
    String errorMessage;

    static void handleDownload(Audio271179 activity, AudioItem item, DownloadResult result) {
        // Passes errorMessage as it stands, which is the last -3 or -1 message from the download
        // listener, or null if none was stored.
        activity.playDownload(result, activity.errorMessage);
    }

    static void clearTrackInfo(Audio271179 activity) {
        activity.endTrackInfoRequest();
    }

    static void updateTrackFields(Audio271179 activity) {
        // Argument order is title, artist, album, genre, note, then link. Helpers set trackLink
        // from item.path.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackNote, activity.trackLink);
    }

    static void updateView(Audio271179 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271179_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271179_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271179_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271179_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271179DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271179TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271179FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271179ErrorRunnable(this);
    }
}
