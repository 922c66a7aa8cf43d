/*
 * Concrete AudioScreen for screen 271213 that hands playlist storage and the load intent to
 * Audio271213_PlaylistManager. Four factory methods create helpers bound to this instance and an
 * item. The helpers fill the info fields and downloadErrorMessage, then use the static bridges.
 * The bridges forward to endTrackInfoRequest, putTrackInfo, renewTrackInfoDialog and playDownload
 * on the base class. Because the fields are shared between helpers and base, they must be written
 * before applyTrackInfo reads them.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271213: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271213 extends AudioScreen {
    /**
     * applyTrackInfo passes these six in order: the fourth slot carries infoYear and the last
     * carries infoPath, filled from item.path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the callback and the fallback before dialog 2 is shown, and never reset here.
     */
    boolean trackInfoReady;
    /**
     * Holds the message of the last download error with code -3 or -1, and stays null until one
     * arrives.
     */
    String downloadErrorMessage;

    /**
     * The item argument is unused. playDownload gets the result and the stored message.
     */
    static void handleDownloadResult(Audio271213 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void finishTrackInfoRequest(Audio271213 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271213 activity) {
        // Reads the fields when called, so they must already be filled.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271213 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271213_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271213_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271213_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // The prefix comes from getActionPrefix on this screen's manager.
        return Audio271213_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271213DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271213TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271213FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271213ErrorRunnable(this);
    }
}
