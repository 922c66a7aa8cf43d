package com.velvino.lagunafflamaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks; the playlist managers report each loaded or expanded playlist to it. */
public class AudioService extends Service {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
