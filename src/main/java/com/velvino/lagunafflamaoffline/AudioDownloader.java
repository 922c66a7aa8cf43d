/*
 * Connects a screen's taps to AudioCacheService. It binds the service and, once connected, selects
 * the screen's cache file. download keeps one listener per URL, and the receiver matches each
 * broadcast outcome to its listener by URL, removing it so every listener is answered once.
 * release must be called to unregister and unbind.
 */
package com.velvino.lagunafflamaoffline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen's client of AudioCacheService: binds it with the screen's own cache file selected,
 * starts a track's download or finds it cached, and calls the track's listener back. A failed or
 * cancelled download reports the URL with code -1 or -3, then completes with a failed result.
 */
final class AudioDownloader implements ServiceConnection {
    interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        void onDownloadError(String message, int code);
    }

    private static final String EXTRA = "com.velvino.lagunafflamaoffline.extra.";
    private static final String BROADCAST = "com.velvino.lagunafflamaoffline.AudioCache.broadcast.";
    private final Context context;
    private final String cacheFile;
    /**
     * Keyed by URL; a second download of the same URL replaces the earlier listener, which then
     * never hears back.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /**
     * Null until the binding connects and after it drops; meanwhile downloads fail and nothing
     * counts as cached.
     */
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ERROR and CANCELLED statuses end a download here; every other status is
            // ignored.
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (CacheStatus.ERROR.name().equals(status)) {
                    fail(intent.getStringExtra(EXTRA + "FILE"), -1);
                } else if (CacheStatus.CANCELLED.name().equals(status)) {
                    fail(intent.getStringExtra(EXTRA + "FILE"), -3);
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE both end up here, reporting success with the
                // file path taken from TO_PATH.
                String url = intent.getStringExtra(EXTRA + "FROM_URI");
                DownloadListener listener = listeners.remove(url);
                if (listener != null) {
                    listener.onDownloadComplete(new DownloadResult(url, intent.getStringExtra(EXTRA + "TO_PATH"), true));
                }
            }
        }
    };

    AudioDownloader(Context context, String cacheFile) {
        this.context = context;
        this.cacheFile = cacheFile;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        // The file name is the screen's class name plus .cache, for example Audio271224.cache.
        service.selectFile(cacheFile);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    void download(String url, DownloadListener listener) {
        listeners.put(url, listener);
        // Fails at once with code -1 when the service is not bound yet or refuses the URL; the
        // listener is then called back before download returns.
        if (service == null || !service.download(url, false, false, null)) {
            fail(url, -1);
        }
    }

    boolean isCached(String url) {
        return service != null && service.isCached(url);
    }

    String getFilePath(String url) {
        // Unlike isCached, this expects the service to be bound; AudioScreen only calls it after
        // isCached returned true.
        return service.getFilePath(url);
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(this);
    }

    private void fail(String url, int code) {
        DownloadListener listener = listeners.remove(url);
        if (listener != null) {
            // The error comes first, then the failed result, so the listener can store the URL
            // before the result is acted on.
            listener.onDownloadError(url, code);
            listener.onDownloadComplete(new DownloadResult(url, null, false));
        }
    }
}
