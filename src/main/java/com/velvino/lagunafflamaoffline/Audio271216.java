/*
 * Concrete AudioScreen for screen 271216 whose playlist storage and load intent go to
 * Audio271216_PlaylistManager. Four factory methods create helpers bound to this instance and an
 * item. The helpers write the track fields and downloadPath, then call the static bridges here.
 * Those bridges forward to endTrackInfoRequest, putTrackInfo, renewTrackInfoDialog and
 * playDownload on the base class, so the fields must be filled before applyTrackInfo.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271216: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271216 extends AudioScreen {
    /**
     * applyTrackInfo passes these six to putTrackInfo in this order, and trackDescription comes
     * from item.description.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by the callback and the fallback before dialog 2 is shown, and never reset here.
     */
    boolean trackInfoLoaded;
    /**
     * Holds the string from the last onDownloadError call with status -3 or -1, and
     * handleDownloadResult passes it to playDownload.
     */
    String downloadPath;

    static void handleDownloadResult(Audio271216 activity, AudioItem item, DownloadResult result) {
        // The item argument is not read.
        activity.playDownload(result, activity.downloadPath);
    }

    /**
     * Forwards to endTrackInfoRequest only, and no track field is touched.
     */
    static void resetTrackInfo(Audio271216 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271216 activity) {
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    /**
     * Forwards to renewTrackInfoDialog, and the track fields are left unchanged.
     */
    static void clearDisplay(Audio271216 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271216_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271216_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271216_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271216_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271216DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271216TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271216FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271216ErrorRunnable(this);
    }
}
