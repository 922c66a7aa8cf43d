/*
 * Binds screen Audio271189 to Audio271189_PlaylistManager for load intents, the current playlist
 * and the action prefix, and supplies per-item handlers for downloads and track info. The static
 * helpers forward to inherited methods, with the activity passed in. applyTrackInfo sends title,
 * artist, album, year, comment and description to putTrackInfo, so this screen stores a year and
 * the item's description in the slots Audio271183 uses for genre and url.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271189: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271189 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    /**
     * Set by the download listener on codes -3 and -1, and handed to playDownload with each
     * completed result.
     */
    String errorMessage;

    static void handleDownloadResult(Audio271189 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.errorMessage);
    }

    static void finishTrackInfoRequest(Audio271189 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271189 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audio271189 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271189_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271189_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271189_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271189_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271189DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271189TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271189FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271189ErrorRunnable(this);
    }
}
