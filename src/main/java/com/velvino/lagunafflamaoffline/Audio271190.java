/*
 * Binds screen Audio271190 to Audio271190_PlaylistManager, which builds its load intents, stores
 * the current playlist and gives the prefix. It also hands the base screen per-item download and
 * track info handlers. The instance methods forward to inherited methods, and applyTrackInfo
 * passes title, artist, album, genre, comment and location to putTrackInfo in that order.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271190: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271190 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Fills putTrackInfo's sixth argument.
     */
    String infoLocation;
    boolean trackInfoShown;
    /**
     * Written by the download listener on codes -3 and -1, and passed to playDownload with each
     * completed result.
     */
    String downloadError;

    void handleDownloadResult(AudioItem item, DownloadResult result) {
        playDownload(result, downloadError);
    }

    void onTrackInfoLookupFinished() {
        endTrackInfoRequest();
    }

    void applyTrackInfo() {
        putTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    void prepareTrackInfoDialog() {
        renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271190_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271190_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271190_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271190_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271190DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271190TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271190FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271190ErrorRunnable(this);
    }
}
