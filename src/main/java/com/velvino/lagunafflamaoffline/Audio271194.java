/*
 * AudioScreen subclass that holds six track strings, a boolean and a download error message. Its
 * instance helpers pass these on to the base screen's playDownload, endTrackInfoRequest,
 * putTrackInfo and renewTrackInfoDialog. The overrides bind the base screen to
 * Audio271194_PlaylistManager and build the per-item download listener and track info callback,
 * plus the fallback and error runnables.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271194: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271194 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String streamUri;
    String artworkUri;
    String trackSource;
    boolean trackChanged;
    /**
     * handleDownloadResult passes this to playDownload together with each completed result.
     */
    String downloadErrorMessage;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, downloadErrorMessage);
    }

    void clearTrackInfo() {
        // Despite its name, clearTrackInfo only ends the track info request.
        endTrackInfoRequest();
    }

    void updateTrackInfo() {
        // The argument order is title, artist, album, stream URI, artwork URI, source.
        putTrackInfo(trackTitle, trackArtist, trackAlbum, streamUri, artworkUri, trackSource);
    }

    void updatePlaylistPosition() {
        // Despite its name, updatePlaylistPosition only renews the track info dialog.
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271194_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271194_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271194_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // This screen uses getPackagePrefix, not getActionPrefix, as its manager prefix.
        return Audio271194_PlaylistManager.getPackagePrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271194DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271194TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        // The fallback here is an Audio271194ShowTrackInfoRunnable built for the given item.
        return new Audio271194ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271194ErrorRunnable(this);
    }
}
