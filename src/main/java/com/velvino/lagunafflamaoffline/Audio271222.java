/*
 * Concrete AudioScreen for screen 271222 whose playlist storage and load intent go to
 * Audio271222_PlaylistManager. Four factory methods create helpers bound to this instance and an
 * item. The helpers write the info fields and downloadErrorMessage, then call the static bridges.
 * The bridges forward to endTrackInfoRequest, putTrackInfo, renewTrackInfoDialog and playDownload
 * on the base, so the fields must be filled before applyTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271222: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271222 extends AudioScreen {
    /**
     * applyTrackInfo passes these six in order: the fourth slot carries infoGenre and the last
     * carries infoPath, filled from item.path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true by the callback and the fallback before dialog 2 is shown, and never reset here.
     */
    boolean hasTrackInfo;
    /**
     * Message from the last download error with id -3 or -1, or null until one arrives.
     */
    String downloadErrorMessage;

    static void handleDownloadResult(Audio271222 activity, AudioItem item, DownloadResult result) {
        // The item argument is unused, and playDownload receives the result and the stored
        // message.
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void finishTrackInfoRequest(Audio271222 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271222 activity) {
        // Reads the fields at call time, so they must be filled first.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271222 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        // The load intent comes from buildLoadIntent and the prefix from getActionPrefix on this
        // screen's manager.
        return Audio271222_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271222_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271222_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271222_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271222DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271222TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271222FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271222ErrorRunnable(this);
    }
}
