/*
 * Connects AudioScreen to Audio271204_PlaylistManager and to four helper classes built per
 * AudioItem. The download listener stores downloadError on error codes -3 and -1, and
 * handleDownloadResult later passes that value to playDownload. The track-info callback and the
 * fallback fill the six track strings, push them through updateTrackInfoFields, set
 * showingTrackInfo and show dialog 2. The error runnable only removes dialog 3 and shows a toast.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271204: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271204 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;
    String downloadError;

    static void handleDownloadResult(Audio271204 activity, AudioItem item, DownloadResult result) {
        // downloadError keeps the last stored message, and a completed download does not clear it
        // here.
        activity.playDownload(result, activity.downloadError);
    }

    static void finishTrackInfoRequest(Audio271204 activity) {
        activity.endTrackInfoRequest();
    }

    static void updateTrackInfoFields(Audio271204 activity) {
        // trackPath is the sixth argument. Both the callback and the fallback set it from the
        // item's path.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    static void prepareTrackInfoDialog(Audio271204 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271204_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271204_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271204_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271204_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271204DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271204TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271204FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271204ErrorRunnable(this);
    }
}
