/*
 * Connects AudioScreen to Audio271206_PlaylistManager and to four helper classes created per call.
 * The download listener stores errorMessage on codes -3 and -1, and handleDownloadResult later
 * hands it to playDownload. The track-info callback and the fallback fill the six info strings,
 * push them with applyTrackInfo, set infoDialogRequested and show dialog 2. The error runnable
 * only removes dialog 3 and toasts.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271206: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271206 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogRequested;
    String errorMessage;

    static void handleDownloadResult(Audio271206 activity, AudioItem item, DownloadResult result) {
        // errorMessage is passed as it stands. It is null until a matching download error sets it,
        // and it is not cleared here.
        activity.playDownload(result, activity.errorMessage);
    }

    static void finishTrackInfoRequest(Audio271206 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271206 activity) {
        // Arguments are positional: title, artist, album, genre, comment, then path.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271206 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271206_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271206_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271206_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271206_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271206DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271206TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271206FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271206ErrorRunnable(this);
    }
}
