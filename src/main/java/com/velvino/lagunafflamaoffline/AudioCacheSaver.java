/*
 * Background worker that writes one in-memory cache map, the one AudioCacheService has registered
 * under the requested name, to the app's private file of that name. Each start first puts the
 * service in the foreground; requests then run one at a time on the IntentService thread.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.getCache) to that file, and
 * answers SAVED, CANCELLED (no such map) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service; 1 keeps clear of AudioCacheService's notification
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        String result = "SAVED";
        try {
            // The file is overwritten from the start with the map's current entries.
            if (map != null)
                map.save(getFileStreamPath(file));
            else
                result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Every request extra is copied back, so the receiver can tell which file the answer is
        // for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}
