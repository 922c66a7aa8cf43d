/*
 * Connects AudioScreen to Audio271208_PlaylistManager and to four helper classes created per call.
 * The download listener stores lastStatusMessage on codes -3 and -1, and handleDownloadResult
 * passes it to playDownload. The track-info callback and the fallback fill the six track strings,
 * push them with applyTrackInfo, set trackDialogShown and show dialog 2. The error runnable only
 * removes dialog 3 and toasts.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271208: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271208 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackDialogShown;
    String lastStatusMessage;

    static void handleDownloadResult(Audio271208 activity, AudioItem item, DownloadResult result) {
        // lastStatusMessage is passed as it stands. It stays null until a matching error sets it,
        // and it is not cleared here.
        activity.playDownload(result, activity.lastStatusMessage);
    }

    static void finishTrackInfoRequest(Audio271208 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271208 activity) {
        // trackUrl is the sixth argument, and callers fill it from the item's path field.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackUrl);
    }

    static void prepareTrackInfoDialog(Audio271208 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271208_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271208_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271208_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271208_PlaylistManager.getPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271208DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271208TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271208FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271208ErrorRunnable(this);
    }
}
