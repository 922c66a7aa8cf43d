/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share the action prefix.
 * Progress is recorded in two places: the volatile status field, which the error and not-loaded
 * broadcasts read, and the STATUS key in private shared preferences, which the static readStatus
 * helpers let other components poll. The loaded or expanded playlist is kept in the static
 * currentPlaylist, so an EXPAND or SAVE intent works on whatever the last successful LOAD or
 * EXPAND left there. A CANCEL intent is handled in onStartCommand on the main thread rather than
 * waiting behind queued work, and it flags the running loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing loading, expanding and saving playlists off the UI thread.
 */
public class Audio271186_PlaylistManager extends IntentService {

    /**
     * Besides prefixing broadcast actions and returned by getActionPrefix, this string without its
     * trailing dot is the shared-preferences file name.
     */
    private static final String INTENT_ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271186.PlaylistManager.";

    private static final String INTENT_EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.";

    private static final String ACTION_LOAD       = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND     = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE       = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL     = INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR  = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME                = INTENT_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS       = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                  = INTENT_EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance (an IntentService stops itself when its queue
     * drains) and is shared with callers in the process through the get and set methods.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread; loader is reused for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio271186_PlaylistManager() {
        super("Audio271186_PlaylistManager");
    }

    public static String getActionPrefix() { return INTENT_ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a stored value must be an exact PlaylistStatus
     * constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must build the same file name as putStatus, or readers would look in a different
        // preferences file from the one the service writes.
        SharedPreferences pref = context.getSharedPreferences(
            INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is
     * accepted however old it is; an intent without this extra would default to one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for every start request, so a CANCEL takes effect even while
     * onHandleIntent is busy; the cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly and the expander through
                // its cancel method; onHandleIntent tests these flags after the load or expand
                // returns.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader serving a save (status SAVING) is left alone so shutting down does not cancel a
        // write; only a running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing name skips loading and is reported as ERROR_LOADING through
                // the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: a playlist returned by a cancelled load
                    // is discarded and CANCELLED_LOADING is reported. An expander left cancelled
                    // by an earlier EXPAND also sends a load down this branch.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else  if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(Audio271186_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio271186_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Stale, missing or unreadable playlist: report it together with the current status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio271186_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio271186_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // playlistId, filesResId, titlesResId, descsResId, typesResId, saveAfterExpanding, filename
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist the last LOAD or EXPAND stored; with none,
                // ERROR_EXPANDING is broadcast without a playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for the getStringArray calls below to return.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty name turns saving off here; a missing name leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL received before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL or onDestroy on the main thread can
                            // stop it during addTracks and build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(
                                    trackFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, as in loading, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is told first, then currentPlaylist is replaced and
                        // EXPANDED broadcast, and only after that is the playlist saved, so any
                        // SAVED or ERROR_SAVING broadcast follows the EXPANDED one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio271186_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh; every other
     * outcome returns null, and a non-cancelled failure leaves its reason in status for
     * onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not add
                // to the measured age.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = current - loader.timestamp;

                    // Example: with the one-day default of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE and one stamped 3,600,000 ms ago is FRESH; a
                    // future timestamp gives a negative age, also STALE. A max age of 0 or less
                    // accepts any age.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Status moves to SAVING, then SAVED or ERROR_SAVING, and each outcome is broadcast with the
     * filename but no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field; because status is SAVING while this runs, onDestroy does
            // not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, which the broadcasts read, then persists it with a synchronous
     * commit so readStatus elsewhere sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
            INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the status as it is at call time, so callers must call setStatus first for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
