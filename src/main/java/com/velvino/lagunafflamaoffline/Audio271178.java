/*
 * Connects the shared AudioScreen flow to Audio271178_PlaylistManager, using its loaded-playlist
 * accessors and getPackagePrefix. The hooks return AudioDownloadListener, TrackInfoListener,
 * ResetAndShowRunnable and ToastRunnable, each bound to this activity. The static bridges forward
 * to playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog, and read the
 * activity's fields at the moment they are called. applyTrackInfo sends the six info fields in one
 * putTrackInfo call, so callers assign them beforehand.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271178: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271178 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoLoaded;
    String errorMessage;

    static void handleDownloadResult(Audio271178 activity, AudioItem item, DownloadResult result) {
        // errorMessage is read when the result arrives, so it holds whatever was last stored in
        // it, or null.
        activity.playDownload(result, activity.errorMessage);
    }

    static void finishTrackInfoRequest(Audio271178 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271178 activity) {
        // infoYear fills the fourth argument, the position the sibling screens fill with a genre.
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    static void prepareTrackInfoDialog(Audio271178 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271178_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271178_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271178_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // Uses getPackagePrefix where most sibling screens call getActionPrefix.
        return Audio271178_PlaylistManager.getPackagePrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new ResetAndShowRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new ToastRunnable(this);
    }
}
