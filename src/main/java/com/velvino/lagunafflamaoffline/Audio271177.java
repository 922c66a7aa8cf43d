/*
 * Wires screen 271177 into the shared AudioScreen flow. Playlists are created, read and stored
 * through Audio271177_PlaylistManager using its loaded-playlist accessors. Per-item helpers fill
 * the track fields and progressText and then call the instance bridges here. clearAllStreams,
 * configureHeader and updatePrefetchText only forward to endTrackInfoRequest, putTrackInfo and
 * renewTrackInfoDialog. configureHeader sends all six track fields in one call, with trackId
 * carrying the item path.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271177: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271177 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackId;
    boolean playerReady;
    String progressText;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // progressText is whatever the download listener last stored for a -3 or -1 error, or null
        // if it stored nothing.
        playDownload(result, progressText);
    }

    void clearAllStreams() {
        endTrackInfoRequest();
    }

    void configureHeader() {
        // The sixth argument is trackId, which the helpers set from item.path.
        putTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackId);
    }

    void updatePrefetchText() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271177_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271177_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271177_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271177_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271177DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271177TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271177FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271177ErrorRunnable(this);
    }
}
