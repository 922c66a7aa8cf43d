/*
 * An Android service that keeps a map from audio URLs to cached files, downloads audio into it,
 * and saves, loads and merges that map through helper services. Callers use the public API or
 * start the service with action intents. Downloads go to FileDownloader, saves to AudioCacheSaver
 * and loads to AudioCacheLoader. Their results come back as local broadcasts to four inner
 * receivers, which update the map and re-broadcast AudioCache events. The map in use is held in
 * cache and named by currentFile, and each map is also stored in a static name-to-map registry
 * that outlives any one service instance. savingFile and loadingFile block duplicate saves and
 * loads of one name, lastChangeTime against lastSaveTime decides whether a save is needed, and
 * activeDownloads with pendingDownloads decide when the foreground notification ends and the map
 * is saved.
 */
package com.velvino.lagunafflamaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvino.lagunafflamaoffline.CacheItem.CacheStatus;
import com.velvino.lagunafflamaoffline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance works on one active map at a time, while the static registry and the
 * SharedPreferences flags are shared by every instance in the process.
 */
public class AudioCacheService extends Service implements CacheListener {
    // Times of the last cache change and the start of the last completed save,
    // so that a save can be skipped when nothing has changed.

    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured in startSaver just before the saver is started; the saver receiver copies it into
     * lastSaveTime when that save reports SAVED.
     */
    private long saveStartTime;

    // currentFile = The name of the cache file currently in use. Downloads and
    // saver broadcasts carry this name so they can be matched to this cache.

    private String currentFile = ""; //used in AudioCacheSaverReceiver
    /**
     * Name being saved, or empty when none. startSaver refuses a second save of the same name
     * while it is set, and each saver result for this name clears it.
     */
    private String savingFile; //used in AudioCacheSaverReceiver
    /**
     * Name being loaded, or empty when none. loadCache skips the same name while it is set; a
     * LOADED for the current file, or a CANCELLED, FILE_NOT_FOUND or non-merge ERROR for this
     * name, clears it.
     */
    private String loadingFile; //used in AudioCacheLoaderReceiver

    // nextFile = The name of a cache to be loaded once the ongoing save has finished.

    private String nextFile = ""; //used in AudioCacheSaverReceiver

    /**
     * Null until onCreate registers it and null again after onDestroy unregisters it; the other
     * three receivers follow the same pattern.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver; //receives saver broadcasts
    private AudioCacheLoaderReceiver loaderReceiver; //receives loader broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver; //receives updater broadcasts

    /**
     * Raised once for each download started with the foreground notification. Each final result
     * for a tracked URL lowers it, and when it reaches zero or below it is reset to 0, the map is
     * saved if changed and the service leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download request in flight. The set is created lazily and set back to null once
     * empty, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional receiver of status changes, called after the STATUS_CHANGE broadcast when non-null.
     */
    private CacheStatusListener listener;

    /**
     * Assigned in onCreate; every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts; a successful delete becomes a DELETED
     * broadcast and a failed one an ERROR broadcast with a formatted message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String fileUrl, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(fileUrl, filename);
            else
            {
                broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already assigned here;
     * statusListener is declared later and is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Static, so it is shared by all instances in the process; registerCache creates it on first
     * use.
     */
    private static Map<String, AudioCacheMap> cachesByName; //fileNames are keys for cacheMaps
    /**
     * Passed as the first constructor argument of every AudioCacheMap made in this class.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Attached to the map in use. Each status change stamps lastChangeTime, which keeps
     * hasChangedSinceSave true until a save started after that moment completes, and then is sent
     * on as a local broadcast.
     */
    private CacheStatusListener statusListener = new CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The enum constant's name is sent, so a receiver can turn it back into a CacheStatus
            // with valueOf.
            intent.putExtra("com.velvino.lagunafflamaoffline.extra.STATUS", status.name());
            intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Adds or replaces the map stored under fileName, or removes it when newCache is null; a null
     * or empty name is ignored. Example: registerCache("a", m) followed by registerCache("a",
     * null) leaves no entry, and getCache("a") then returns null.
     */
    public static void registerCache(String fileName, AudioCacheMap newCache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // ConcurrentHashMap rejects null keys and values; the checks around it keep both
            // non-null.
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cachesByName != null)
            {
                if (newCache != null)
                    cachesByName.put(fileName, newCache);
                else cachesByName.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        return fileName != null && fileName.length() > 0 && cachesByName != null ?
                cachesByName.get(fileName) : null;
    }

    /**
     * Reads the flag that markNotFound sets; mergeAndDelete uses it to skip names whose file was
     * already merged and deleted or was reported missing.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName != null && fileName.length() > 0)
        {
            // Flags are stored as "notfound_" plus the file name
            // and are never cleared here.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a following
     * isNotFound call in this process already sees true.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String file, AudioCacheMap toSave)
    {
        // Starts the saver service but prevents multiple saves of the same file
        // at the same time. Changes made while the saving is going on need
        // a second save.

        if (file != null && file.length() > 0 && toSave != null)
        {
            // Example: with savingFile "a", startSaver("a", m) returns without doing anything,
            // while startSaver("b", m) starts a save of "b" and sets savingFile to "b", so from
            // then on only saver results naming "b" are matched.
            if (!file.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so getCache(file)
                // returns it from then on.
                registerCache(file, toSave);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
                savingFile = file;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService before that; on O and later the started saver must call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveIfModified()
    {
        // Saves the current cache only if it has changed since the last save.
        if (hasChangedSinceSave())
        {
            // Always saves under currentFile; if that name is empty, startSaver does nothing.
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the map in use under currentFile whether or not it changed; selectFile calls it before
     * switching to another file.
     */
    private void saveCurrent()
    {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    private boolean hasChangedSinceSave()
    {
        // Both times come from System.currentTimeMillis. For example, a change at 1600 after a
        // save started at 1500 returns true. lastSaveTime is set only when a SAVED broadcast
        // matches savingFile.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String file)
    {
        // Saves the current cache under the given file name.
        startSaver(file, cache);
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading. The result
     * returns to AudioCacheLoaderReceiver, which adopts a LOADED only for the name that is
     * currentFile by then. Loading a name equal to nextFile clears nextFile, so it is not loaded a
     * second time when the save ends.
     */
    final void loadCache(String file)
    {
        if (file != null && file.length() > 0 && !file.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Each startForeground call with the same id replaces one shared notification, so several
     * downloads show a single notification while the counter tracks how many are running.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /*****AudioCache API*****/
    public final void setDownloadFlag(String fileName, boolean flag)
    {
        if (cache != null)
            cache.setDownloaded(fileName, flag);
    }

    public final void setStatus(String fileName, CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(fileName, status);
    }

    public final void updateStatusWithProgress(String fileName, int progress, CacheStatus status)
    {
        if (cache != null)
            cache.setProgressWithStatus(fileName, progress, status);
    }

    public final void setProgress(String fileName, int progress)
    {
        if (cache != null)
            cache.setProgress(fileName, progress);
    }
    public final boolean isCached(String fileUrl)
    {
        return cache != null ? cache.isCached(fileUrl) : false;
    }

    public final boolean hasItem(String fileUrl)
    {
        return cache != null ? cache.hasItem(fileUrl) : false;
    }

    public final CacheItem getItem(String fileUrl)
    {
        // CacheItem.empty() is returned instead of null when there is no map.
        return cache != null ? cache.getItem(fileUrl) : CacheItem.empty();
    }

    public final String getFilePath(String fileUrl)
    {
        return cache != null ? cache.getFilePath(fileUrl) : "";
    }

    public final String getCachedUrl(String filePath)
    {
        return cache != null ? cache.getCachedUrl(filePath) : "";
    }

    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * For a map already registered, this service's listeners are moved onto it, and with
     * sourceStateOverrides merge is called on it with the previous map before the switch.
     * currentFile is set last in both branches.
     */
    private void selectCache(String file, boolean sourceStateOverrides)
    {
        // A cache not yet registered is created empty and loaded from its file.
        AudioCacheMap registered = getCache(file);
        if (registered == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            // If loadingFile already equals file, as when this path is reached from a LOADED
            // broadcast, loadCache does nothing.
            loadCache(file);
        }
        else
        {
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListener;
            if (sourceStateOverrides && cache != null && registered != cache)
            {
                registered.merge(cache);
            }
            cache = registered;
        }
        currentFile = file;
    }

    /**
     * file must not be null; an empty name is ignored. The same name returns at once. When no file
     * was selected yet, the map in use is handed to selectCache(file, true) without a save.
     * Otherwise the map in use is saved under its own name first and the target is taken as it is;
     * with cache null no save is made.
     */
    public final void selectFile(String file)
    {
        if (file.length() > 0)
        {
            if (cache != null)
            {
                if (file.equals(currentFile))
                    return; //no change
                if (currentFile == null || currentFile.length() <= 0)
                {
                    selectCache(file, true);
                    return;
                }
                // The save has to come before selectCache, because selectCache replaces cache and
                // currentFile and a later saveCurrent would save the new map.
                saveCurrent();
            }
            selectCache(file, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; if the loader
     * has registered that map, the LOADED handler merges it, deletes the file and flags the name.
     * Flagged names and the current file are skipped, and loadingFile is not set, so this request
     * and a normal load do not block each other.
     */
    public final void mergeAndDelete(String file)
    {
        if (file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
            intent.putExtra("com.velvino.lagunafflamaoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean startDownload(String fileUrl)
    {
        // Shorthand for download without overwrite or autoplay.
        return download(fileUrl, false, false, null);
    }

    /**
     * Returns true when a request for the URL is already pending, when the file is cached and
     * still on disk, or when a new download was started; false when there is no network or the URL
     * or map is missing. Example: a cached URL whose file was removed from disk falls through and
     * is downloaded again.
     */
    public final boolean download(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fileUrl))
        {
            return true;
        }
        boolean success = false;
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            if (!overwrite && cache.isCached(fileUrl))
            {
                String filePath = cache.getFilePath(fileUrl);
                File file = new File(filePath);
                if (file.exists())
                {
                    // The file is reported through ALREADY_IN_CACHE rather than DOWNLOADED, and no
                    // notification, counter change or pending entry is made.
                    cache.setStatus(fileUrl, CacheStatus.READY);
                    broadcastAlreadyInCache(fileUrl, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable())
            {
                // The shared builder may still hold the last file name from a PROGRESS update;
                // empty text clears it for the new download.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                cache.setStatus(fileUrl, CacheStatus.QUEUED);
                File directory = new File(cache.getCacheDirectory());
                // The directory has to exist before FileDownloader writes to TO_PATH.
                directory.mkdirs();
                // The new file name is stored in the map before getFilePath is read for TO_PATH,
                // so the path reflects the new name.
                String fileName = cache.createFileName(fileUrl);
                cache.setFileName(fileUrl, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH", cache.getFilePath(fileUrl));
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY", autoplay);
                // The receiver compares this name with currentFile when the result arrives, to
                // tell whether it belongs to the map still in use.
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.OVERWRITE", false); //always false
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.velvino.lagunafflamaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(intent);
                // Tracked after the request is sent; while it stays tracked, further download
                // calls for this URL return true at once.
                trackPendingDownload(fileUrl);
                success = true;
            }
        }
        return success;
    }

    /**
     * Returns true when the URL is cached and the network is available, even if the delete later
     * fails or the path is empty; the outcome of a real delete arrives through the callback as
     * DELETED or ERROR. A cached entry whose file is already gone is reset at once without a
     * broadcast. Without network it returns false and changes nothing.
     */
    public final boolean deleteCache(String fileUrl)
    {
        boolean success = false;
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (cache.isCached(fileUrl))
                {
                    String path = cache.getFilePath(fileUrl);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // The callback captures fileUrl and path and marks the entry not
                            // downloaded and READY only after a successful delete.
                            FileDeleteCallback callback = new FileDeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fileUrl, false);
                                        cache.setStatus(fileUrl, CacheStatus.READY);
                                        broadcastDeleted(fileUrl, path);
                                    } else {
                                        broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(path);
                        }
                        else
                        {
                            cache.setDownloaded(fileUrl, false);
                            cache.setStatus(fileUrl, CacheStatus.READY);
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Only sends the CANCEL request; the status change and counter update happen when
     * FileDownloader answers with CANCELLED. Entries in any state other than QUEUED or DOWNLOADING
     * are left alone.
     */
    public final void cancelDownload(String fileUrl)
    {
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            CacheStatus status = cache.getStatus(fileUrl);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.velvino.lagunafflamaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvino.lagunafflamaoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /*****broadcasts*****/
    private void broadcastAlreadyInCache(String fileUrl, String filename)
    {
        // All AudioCache broadcasts go through LocalBroadcastManager, so they stay inside this
        // app's process, and carry CATEGORY_DEFAULT, which the filters registered in onCreate also
        // list.
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both load and save cancellations and carries the cache file name, not a URL.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fileUrl, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUrl, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the identifier the caller passes, which is a URL for delete errors.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE, used when a load, save or download fails
     * without a message of its own.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load and for a completed merge-and-delete, with the loaded file's name.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*****service methods*****/

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder constructed with this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification needs a channel; the id "audio_cache" matches the
        // one in getNotificationBuilder, and low importance with no lights, vibration or badge
        // keeps the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY map before the status listener is attached, so
        // the listener never lands on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered on the local manager once per instance and
        // unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts empty, so no earlier save blocks the first one.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile starts empty, so no earlier load blocks the first one.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        // Only defers to the framework.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind again, when clients
        // bind after all have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, and savingFile is cleared so a save of the same name
        // still in flight cannot block the final save; then the map is saved if changed and
        // detached from this service's listeners before cache is dropped.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this the API methods fall back to their defaults through their null checks.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null here. Actions are compared in turn; START,
        // SET_ITEM and unknown actions do nothing. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless new start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.START"))
        {
            // no further work for this action
        }
        else if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if that is empty too,
            // startSaver ignores the request. Example: SAVE_CACHE with ONLY_IF_CHANGED true and no
            // change since the last completed save does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(file);
            }
        }
        else if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            // loadCache ignores an empty name or one already loading.
            loadCache(file);
        }
        else if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.SET_ITEM"))
        {
            // no further work for this action
        }
        else if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.DOWNLOAD"))
        {
            boolean overwrite = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY", false);
            String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the outcome is only visible through the broadcasts
            // that follow.
            download(fileUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.velvino.lagunafflamaoffline.AudioCache.action.DELETE"))
        {
            String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
            deleteCache(fileUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A result is
     * applied to the map in use when it names currentFile as its cache or the map already has the
     * URL; DOWNLOADED for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentCacheFileName = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache currently in use
            boolean usingSource = intentCacheFileName != null && intentCacheFileName.equals(currentFile);
            if ("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (usingSource || cache.hasItem(fileUrl)))
                {
                    String path = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH");
                    cache.setStatus(fileUrl, CacheStatus.DOWNLOADING);
                    // Tracking here adds the URL if it is not yet pending; ArraySet leaves an
                    // existing entry unchanged.
                    trackPendingDownload(fileUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI", fileUrl);
                    downloadingIntent.putExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    // This branch and the forwarding branch below can both run for one broadcast,
                    // when the cache is another file but the map in use also has the URL.
                    if (usingSource || cache.hasItem(fileUrl))
                    {
                        String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH");
                        cache.setDownloaded(fileUrl, true);
                        cache.setStatus(fileUrl, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A canceled PendingIntent throws CanceledException, which is
                                // swallowed, so autoplay is simply skipped.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) { }
                            }
                        }

                        // Computed before the URL is removed below, since isPendingDownload is
                        // false afterwards. Example: with activeDownloads 2 and this URL pending,
                        // the count drops to 1 and the service stays in the foreground; the next
                        // finished download brings it to 0, saves and stops the foreground.
                        boolean clearedPendingDownload = usingSource || isPendingDownload(fileUrl);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUrl, filename);

                        if (clearedPendingDownload)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!usingSource)
                    {
                        // the download belongs to another cache file; let AudioCacheUpdater record it there
                        String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH");
                        // All four values must be non-empty; otherwise the download is not
                        // recorded in the other cache file.
                        if (intentCacheFileName != null && !intentCacheFileName.isEmpty() && fileUrl != null && !fileUrl.isEmpty() && filename != null && !filename.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.velvino.lagunafflamaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the download broadcast go along, including
                                // AUTOPLAY and AUTOPLAY_INTENT when present, and KEY and PATH are
                                // added under the names AudioCacheUpdaterReceiver reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.velvino.lagunafflamaoffline.extra.AUDIO_CACHE_FILENAME", intentCacheFileName);
                            updaterIntent.putExtra("com.velvino.lagunafflamaoffline.extra.KEY", fileUrl);
                            updaterIntent.putExtra("com.velvino.lagunafflamaoffline.extra.PATH", filename);
                            // Started through ContextCompat the same way as the saver, so on
                            // Android O and later it runs as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (usingSource || cache.hasItem(fileUrl)))
                {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.velvino.lagunafflamaoffline.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("com.velvino.lagunafflamaoffline.extra.TOTAL_BYTES", 0L);
                    String filepath = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.TO_PATH");
                    String filename = "";
                    if (filepath != null) {
                        // Takes the text after the last '/', or after the last '\' only if there
                        // is no '/'. Example: "dir/sub/a.mp3" gives "a.mp3"; a path with no
                        // separator is used whole.
                        int slash = filepath.lastIndexOf('/');
                        if (slash < 0) slash = filepath.lastIndexOf('\\');
                        if (slash >= 0) {
                            filename = filepath.substring(slash + 1);
                        } else {
                            filename = filepath;
                        }
                    }

                    // The notification id shared with startForeground is updated, so the
                    // foreground notification itself shows the file name and the progress in
                    // bytes.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalSize, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (usingSource || cache.hasItem(fileUrl)))
                {
                    // Unlike DOWNLOADED, the URL is removed from pendingDownloads only when it is
                    // tracked or belongs to the current cache, and the file is not marked
                    // downloaded.
                    cache.setStatus(fileUrl, CacheStatus.CANCELLED);
                    boolean clearedPendingDownload = usingSource || isPendingDownload(fileUrl);
                    if (clearedPendingDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (usingSource || cache.hasItem(fileUrl)))
                {
                    cache.setStatus(fileUrl, CacheStatus.ERROR);

                    String intentErrorMessage = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.ERROR_MESSAGE");
                    // The downloader's own message is passed on when present; otherwise the
                    // generic ERROR is sent, which names no URL.
                    if (intentErrorMessage != null && intentErrorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.velvino.lagunafflamaoffline.extra.FILE", fileUrl).putExtra("com.velvino.lagunafflamaoffline.extra.ERROR_MESSAGE", intentErrorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    boolean clearedPendingDownload = usingSource || isPendingDownload(fileUrl);
                    if (clearedPendingDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so each PROGRESS update and each new download only change the
        // text and progress of the same ongoing notification on the audio_cache channel.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles results of forwarded DOWNLOADED broadcasts, reading the URL from KEY rather than
     * FROM_URI. Only a URL still in pendingDownloads lowers activeDownloads, and the map in use is
     * not changed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvino.lagunafflamaoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    boolean clearedPendingDownload = isPendingDownload(fileUrl);
                    if (clearedPendingDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUrl, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // DOWNLOADED is broadcast whether or not the URL was pending, but without
                        // a pending entry the counter is left alone.
                        broadcastDownloaded(fileUrl, filename);
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    // No AudioCache broadcast is sent for a cancelled update; only the pending
                    // entry and the counter change.
                    boolean clearedPendingDownload = isPendingDownload(fileUrl);
                    if (clearedPendingDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    // As with CANCELLED, a failed update sends nothing and only clears the pending
                    // entry and lowers the counter.
                    boolean clearedPendingDownload = isPendingDownload(fileUrl);
                    if (clearedPendingDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reacts to AudioCacheLoader results. A MERGE_AND_DELETE result folds another cache file into
     * the map in use; any other result counts only when its name is currentFile (LOADED) or
     * loadingFile (CANCELLED, FILE_NOT_FOUND, ERROR).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    if (intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merge = true;
                        if (file.length() > 0 && !file.equals(currentFile))
                        {
                            // merge the loaded cache with the current one, then delete its file
                            if (file != null)
                            {
                                // The loaded map is looked up by name; if it was not registered,
                                // merge becomes false and the handler returns without changes.
                                AudioCacheMap registered = AudioCacheService.getCache(file);
                                if (registered != null)
                                {
                                    if (registered != null)
                                    {
                                        registered.deleteListener = deleteListener;
                                        registered.statusListener = statusListener;
                                        // merge is called on the loaded map with the map in use,
                                        // then the loaded map becomes the map in use under
                                        // currentFile, and its own registry entry is removed
                                        // below.
                                        if (registered != cache && cache != null)
                                        {
                                            registered.merge(cache);
                                        }
                                        cache = registered;
                                        registerCache(currentFile, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, so the merged cache file is deleted there;
                                    // the callback ignores the outcome.
                                    File cacheFile = getFileStreamPath(file);
                                    String path = cacheFile.getAbsolutePath();
                                    FileDeleteCallback deleteCallback = new FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    };
                                    if (cacheFile.exists())
                                    {
                                        FileDeleteTask task = new FileDeleteTask(deleteCallback);
                                        task.execute(path);
                                    }
                                    // Flagged even if the file did not exist, so later
                                    // mergeAndDelete calls skip this name.
                                    markNotFound(AudioCacheService.this, file);
                                    if (cachesByName != null)
                                        cachesByName.remove(file);
                                }
                                else
                                {
                                    merge = false;
                                }
                            }
                            if (merge)
                            {
                                // Stamping the change time makes the merged map count as modified
                                // for the next saveIfModified.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                                return;
                            }
                        }
                        // Reached with merge false when the loaded map was not registered; with
                        // merge true and a name equal to currentFile, the merge branch ends
                        // without any action.
                        if (!merge)
                        {
                            return;
                        }
                    }
                    else if (file.equals(currentFile))
                    {
                        // A normal load is adopted only for currentFile, and a LOADED for another
                        // name is ignored and leaves loadingFile set. Passing true merges the map
                        // in use into the loaded one.
                        selectCache(file, true);

                        if (file.equals(nextFile))
                            nextFile = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared only after selectCache, while it still equals file, so
                        // selectCache's call to loadCache cannot start the same load again.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge-and-delete request, a missing file is flagged so later
                // mergeAndDelete calls skip it; for a normal load, only the name in loadingFile
                // raises an error.
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                //remember this file being not found
                if (intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                // Failures of a merge-and-delete load produce no broadcast.
                if (!intent.getBooleanExtra("com.velvino.lagunafflamaoffline.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * All three outcomes apply only to the name in savingFile: each clears it so the name can be
     * saved again, then loads nextFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                // Broadcasts for a name other than savingFile are ignored. lastSaveTime is the time
                // the save started, so changes made while it ran still count as unsaved.
                if (file != null && file.equals(savingFile))
                {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velvino.lagunafflamaoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.velvino.lagunafflamaoffline.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so hasChangedSinceSave
                // stays true and the next saveIfModified tries again.
                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.velvino.lagunafflamaoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.velvino.lagunafflamaoffline.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use; adding a URL already present changes nothing.
     */
    private void trackPendingDownload(String fileUrl)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUrl);
    }

    /**
     * False for a null URL or when no set exists, so callers need no null check of their own.
     */
    final boolean isPendingDownload(String fileUrl)
    {
        return pendingDownloads != null && fileUrl != null && pendingDownloads.contains(fileUrl);
    }
}
