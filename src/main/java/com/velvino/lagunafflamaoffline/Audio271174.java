/*
 * Connects the shared AudioScreen flow to this screen's own parts. Playlist loading, reading and
 * storing go through Audio271174_PlaylistManager, and each hook returns a new helper bound to this
 * activity and, where given, one item. The helpers write into the info fields and
 * downloadErrorMessage, then call the static bridge methods here, which forward to the base
 * screen's playDownload, endTrackInfoRequest, putTrackInfo and renewTrackInfoDialog. The six info
 * fields are read together by applyTrackInfo, so each helper must assign all of them before
 * calling it.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271174: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271174 extends AudioScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean trackInfoShown;
    String downloadErrorMessage;

    static void handleDownloadResult(Audio271174 activity, AudioItem item, DownloadResult result) {
        // Hands playDownload whatever message onDownloadError stored most recently, or null if
        // none has been stored. A message stays in the field across later downloads until another
        // -3 or -1 error replaces it.
        activity.playDownload(result, activity.downloadErrorMessage);
    }

    static void finishTrackInfoRequest(Audio271174 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfo(Audio271174 activity) {
        activity.putTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    static void prepareTrackInfoDialog(Audio271174 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271174_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271174_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271174_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271174_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271174DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271174TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271174FallbackRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271174ErrorRunnable(this);
    }
}
