/*
 * Binds screen Audio271185 to Audio271185_PlaylistManager for load intents, the current playlist
 * and the action prefix, and gives the base screen per-item download and track info handlers. The
 * static helpers take the activity as an argument so the handler classes can call them. Each
 * forwards to an inherited method, and applyTrackInfo passes the six info fields in order to
 * putTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271185: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271185 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Set true by both track info handlers just before dialog 2 is shown.
     */
    boolean infoDialogPending;
    /**
     * Set by the download listener on codes -3 and -1, and given to playDownload with each
     * completed result.
     */
    String downloadMessage;

    static void handleDownloadResult(Audio271185 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadMessage);
    }

    static void finishTrackInfoRequest(Audio271185 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271185 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    static void prepareTrackInfoDialog(Audio271185 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271185_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271185_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271185_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271185DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271185TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271185FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271185ErrorRunnable(this);
    }
}
