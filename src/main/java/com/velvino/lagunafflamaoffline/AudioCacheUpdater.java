/*
 * Background worker that marks one URL as downloaded in a named cache and writes that cache back
 * to its file. It prefers the map AudioCacheService holds in memory, so the change shows there
 * too. Failing that, it reads the saved file or starts an empty map. Requests run one at a time,
 * in the foreground.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished after its cache (AUDIO_CACHE_FILENAME) stopped
 * being current: marks KEY downloaded at PATH in that cache, in memory or else in its file, and
 * saves it. Answers SAVED (with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service; 2 keeps clear of the other notifications
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.KEY");
        File file = getFileStreamPath(name);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(name);
            // A map read from the file or made new here is saved but not registered with
            // AudioCacheService.
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Only the last path component is kept, since getFilePath puts it back under the cache
            // directory. Example: .../audio/abc.mp3 is stored as abc.mp3.
            map.setFileName(key, new File(intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.save(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
