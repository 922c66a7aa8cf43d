/*
 * AudioScreen subclass whose state is six info strings, a shown flag and the hash from the latest
 * -3 or -1 download error, all filled in by its helper classes. Its static bridges pass that state
 * on to the base screen's playDownload, endTrackInfoRequest, putTrackInfo and
 * renewTrackInfoDialog. The overrides bind the base screen to Audio271199_PlaylistManager and
 * build the listener, callback and runnables tied to this instance.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271199: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271199 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both the callback and the fallback just before dialog 2 is shown.
     */
    boolean trackInfoShown;
    /**
     * Set by Audio271199DownloadListener and given to playDownload with each completed result.
     */
    String failedCdnHash;

    static void handleDownloadResult(Audio271199 activity, AudioItem item, DownloadResult result) {
        activity.playDownload(result, activity.failedCdnHash);
    }

    static void finishTrackInfoRequest(Audio271199 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271199 activity) {
        // The argument order is title, artist, album, year, comment, description.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audio271199 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271199_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        // The current playlist for this screen is the manager's loaded playlist, and keepPlaylist
        // stores into that same slot.
        return Audio271199_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271199_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271199_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271199DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271199TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271199FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271199ErrorRunnable(this);
    }
}
