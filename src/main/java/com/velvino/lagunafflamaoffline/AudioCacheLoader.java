/*
 * Background worker that reads one saved cache map from the app's private files and registers it
 * with AudioCacheService under the same name. Requests run one at a time on the IntentService
 * thread, and the outcome goes out as a local broadcast whose action ends in the result name.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved as FILENAME, registers it under that name
 * (AudioCacheService.registerCache), and answers LOADED, FILE_NOT_FOUND or ERROR, each with the
 * FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(file, AudioCacheMap.load(getFileStreamPath(file)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
