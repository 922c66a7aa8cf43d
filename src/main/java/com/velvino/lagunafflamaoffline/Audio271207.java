/*
 * Connects AudioScreen to Audio271207_PlaylistManager and to four helper classes created per call.
 * The download listener stores failedDownloadName on codes -3 and -1, and handleDownloadResult
 * passes it to playDownload. The track-info callback and the fallback fill the six track strings,
 * push them with applyTrackInfo, set trackInfoShown and show dialog 2. The error runnable only
 * removes dialog 3 and toasts.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271207: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271207 extends AudioScreen {
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackTitle;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;
    String failedDownloadName;

    static void handleDownloadResult(Audio271207 activity, AudioItem item, DownloadResult result) {
        // failedDownloadName is passed as it stands and is not cleared here after use.
        activity.playDownload(result, activity.failedDownloadName);
    }

    static void finishTrackInfoRequest(Audio271207 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271207 activity) {
        // Positional order matters. trackName, which callers set from the item's title, goes
        // first; trackTitle, which comes from the fetched title, goes fourth.
        activity.putTrackInfo(activity.trackName, activity.trackArtist, activity.trackAlbum, activity.trackTitle, activity.trackComment, activity.trackPath);
    }

    static void prepareTrackInfoDialog(Audio271207 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271207_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271207_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271207_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271207_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271207DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271207TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271207FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271207ErrorRunnable(this);
    }
}
