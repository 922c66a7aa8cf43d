/*
 * Plays one cached track at a time with a MediaPlayer, taking the file path from the start
 * intent's data, and keeps the latest playlist handed to it through two static calls. The playlist
 * is static and volatile, so a value written from any thread is seen by the next read.
 */
package com.velvino.lagunafflamaoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** Plays the tracks; the playlist managers report each loaded or expanded playlist to it. */
public class AudioService extends Service {
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so bindService never connects to this service, and it is driven only by
        // startService intents.
        return null;
    }

    /** Started with a track's cached file: plays it in place of the one playing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            // The old player is released before a new one is made, so starting a second track
            // stops the first one and frees its resources.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getData().getPath());
                player.prepare();
                player.start();
            } catch (IOException e) {
                player.release();
                player = null;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
