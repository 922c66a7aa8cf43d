/*
 * Ties the shared AudioScreen to this screen's static playlist manager and to its four per-track
 * helpers, each built around this activity. The helpers fill the current* fields and push them
 * through the static relays into the base screen. Here the sixth field is the item's description,
 * and downloadErrorMessage carries a failed download's URL to playDownload.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271225: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271225 extends AudioScreen {
    /**
     * Scratch copies of the six dialog fields, handed to putTrackInfo in this order by
     * updateTrackFields.
     */
    String currentTitle;
    String currentArtist;
    String currentAlbum;
    String currentGenre;
    String currentComment;
    String currentDescription;
    boolean trackInfoShown;
    /**
     * The URL that AudioDownloader passes with a -1 or -3 failure; it is set before the failed
     * result reaches applyDownloadResult and is not cleared on success.
     */
    String downloadErrorMessage;

    static void applyDownloadResult(Audio271225 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void clearTrackState(Audio271225 activity) {
        activity.endTrackInfoRequest();
    }

    static void updateTrackFields(Audio271225 activity) {
        activity.putTrackInfo(activity.currentTitle, activity.currentArtist, activity.currentAlbum, activity.currentGenre, activity.currentComment, activity.currentDescription);
    }

    static void notifyTrackChanged(Audio271225 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271225_PlaylistManager.getLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271225_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271225_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271225_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271225DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271225TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271225FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271225ErrorRunnable(this);
    }
}
