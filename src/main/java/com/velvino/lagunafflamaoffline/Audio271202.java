/*
 * Connects the shared AudioScreen logic to Audio271202_PlaylistManager and to this screen's own
 * download listener, track-info callback, reset runnable and error runnable. Each helper is
 * created fresh, bound to this activity and, where given, to one AudioItem. The playlist overrides
 * only delegate to static manager methods, so the current playlist is held by the manager and not
 * by this activity. The static bridges take the activity as an argument and call its base methods
 * with the package-private fields declared here.
 */
package com.velvino.lagunafflamaoffline;

import android.content.Intent;

/**
 * Screen 271202: its playlist manager and its four helpers, run by the base screen.
 */
public class Audio271202 extends AudioScreen {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    String lastDownloadMessage;

    static void handleDownloadResult(Audio271202 activity, AudioItem item, DownloadResult result) {
        // Whatever lastDownloadMessage holds is passed as it stands. It is null until something
        // assigns it, and this call does not clear it.
        activity.playDownload(result, activity.lastDownloadMessage);
    }

    static void beginTrackInfoEdit(Audio271202 activity) {
        activity.endTrackInfoRequest();
    }

    static void applyTrackInfoFields(Audio271202 activity) {
        // Arguments are positional: title, artist, album, genre, comment, then path.
        activity.putTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    static void refreshTrackInfoDialog(Audio271202 activity) {
        activity.renewTrackInfoDialog();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio271202_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio271202_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void keepPlaylist(Playlist playlist) {
        Audio271202_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio271202_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioDownloader.DownloadListener downloadListener(AudioItem item) {
        return new Audio271202DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio271202TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio271202ResetRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audio271202ErrorRunnable(this);
    }
}
