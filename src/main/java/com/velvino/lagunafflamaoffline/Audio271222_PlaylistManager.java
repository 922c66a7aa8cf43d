/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through local broadcasts. A load reads a file through PlaylistLoader, rejects it if it
 * is too old, and stores the result in the static currentPlaylist. An expand builds a new playlist
 * from that current playlist plus resource string arrays, replaces the current playlist with it
 * and can save it. A save writes the current playlist to a file. Every step records a
 * PlaylistStatus both in memory and in shared preferences, so other components can poll it through
 * readStatus. Cancel intents are caught in onStartCommand on the main thread and set flags that
 * the worker checks.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velvino.lagunafflamaoffline.Playlist.PlaylistExpander;
import com.velvino.lagunafflamaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271222_PlaylistManager extends IntentService {
    
    private final static String ACTION_PREFIX =
            "com.velvino.lagunafflamaoffline.Audio271222.PlaylistManager.";
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on only in onStartCommand.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    
    private final static String BROADCAST_PREFIX               = ACTION_PREFIX + "broadcast.";
    /**
     * Local broadcast actions sent back to listeners; every failure path sends BROADCAST_ERROR or
     * BROADCAST_PLAYLIST_NOT_LOADED with EXTRA_STATUS naming the status that caused it.
     */
    public final static String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Extras use a prefix without the "Audio271222" segment that actions and broadcasts carry, so
     * receivers must use these constants rather than build keys from getActionPrefix.
     */
    private final static String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILENAME   = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS     = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * The preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name.
     */
    private final static String PREFS_NAME =
            "com.velvino.lagunafflamaoffline.Audio271222.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
     * while the worker thread is using it; savePlaylist also replaces it.
     */
    private volatile PlaylistLoader loader;
    
    private volatile PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist is shared with callers through getCurrentPlaylist and outlives any
     * one service instance within the process.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Set to true only by an ACTION_CANCEL intent in onStartCommand.
     */
    private volatile boolean cancelled;
    
    public Audio271222_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super(Audio271222_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;        
    }
    
    /**
     * Returns null when the file is stale or missing, when reading fails, or when the loader ends
     * up cancelled or failed. Every case except cancelled sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeOfFileInMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long nowInMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, neither branch sets a status, and it stays LOADING
                // until onHandleIntent sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageOfFileInMillisecs = nowInMillisecs - loader.timestamp;
                    // A negative age means the file's timestamp is in the future, and that also
                    // counts as stale. For example, with the default max age of 86,400,000 ms, a
                    // file aged 90,000,000 ms is STALE, while a max age of 0 never yields STALE.
                    if (maxAgeOfFileInMillisecs > 0 && (ageOfFileInMillisecs < 0 ||
                            ageOfFileInMillisecs > maxAgeOfFileInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the saving loader, so it is left alone
        // and the write is not interrupted; a running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day; buildLoadIntent
                // always supplies 0 instead.
                long maxAgeOfFileInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeOfFileInMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A cancel that
                    // arrives mid-load therefore still ends here with CANCELLED_LOADING, even if a
                    // playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for any later ACTION_EXPAND
                            // or ACTION_SAVE.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadFailedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once into a local, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four ids default to 0 when absent, yet each must name a string-array
                // resource, because each is passed to getStringArray below.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it and reports ERROR_SAVING.
                boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Only a cancel that came in before this point stops the expansion here; a later
                // one is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (expander != null) {
                            String[] fileUrls = resources.getStringArray(filesResId);
                            String[] urlTitles = resources.getStringArray(titlesResId);
                            String[] urlDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] urlTrackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist, so the expanded
                            // playlist keeps its author, description, category and version; only
                            // the tracks come from the resource arrays.
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.version = sourcePlaylist.version;
                            playlist = expander.addTracks(fileUrls, urlTitles, urlDescriptions,
                                    urlTrackTypes).build();
                        }
                    }
                }
                // The playlistId captured earlier is used here, so the error broadcast names the
                // source playlist even when no new playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                    if (save) {
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current gets saved; if none has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist source, String filename) {
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the source replaces the loader field; this is why onDestroy
            // checks for SAVING before cancelling it.
            loader = new PlaylistLoader(source);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus value) {
        // The in-memory copy feeds the EXTRA_STATUS of broadcasts; the persisted copy is what
        // readStatus sees.
        status = value;
        writeStatus(PREF_STATUS, value);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }
    
    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is in place before the step
                // that follows it.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason is taken from the current status, so callers must call setStatus before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When nothing has been stored yet, UNKNOWN is returned. Stored values come only from
        // writeStatus, which writes enum names, so valueOf can map them back.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String value = sharedPreferences.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving also counts it as saving, because an
        // expansion may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * Only the action and broadcast prefix is returned; extra keys use EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
