/*
 * Loads, expands and saves a playlist on a single worker thread, reporting each outcome through
 * local broadcasts and a status kept in private SharedPreferences. onHandleIntent handles LOAD,
 * EXPAND and SAVE intents one at a time, while onStartCommand intercepts CANCEL on the main thread
 * and marks the current loader and expander cancelled. The playlist from a successful LOAD is held
 * in a static field, so a later EXPAND or SAVE works on it, and a successful EXPAND replaces it.
 * Status changes go through setStatus, which persists them so the static query helpers can read
 * progress from any context. AudioService is told of each loaded or expanded playlist.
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

public class Audio271187_PlaylistManager extends IntentService
{
    /**
     * Loader for the most recent load or save. It is volatile because the worker thread replaces
     * it while onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader         storage;

    /**
     * Static, so it outlives any one service instance and is shared by EXPAND, SAVE and callers of
     * getLoadedPlaylist.
     */
    private static Playlist                          loadedPlaylist;

    private volatile Playlist.PlaylistExpander       expander;

    /**
     * In-memory copy of the last status passed to setStatus. sendErrorBroadcast and the NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus                  status;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean                         cancelled;

    private LocalBroadcastManager                    broadcastManager;

    /**
     * Serves as the prefix for action and broadcast names and as the SharedPreferences file name.
     * The EXTRA_ keys below use a different prefix.
     */
    private static final String                      CLASSNAME              = "com.velvino.lagunafflamaoffline.Audio271187.PlaylistManager";
    private static final String                      ACTION_LOAD            = CLASSNAME + ".action.LOAD";
    private static final String                      ACTION_SAVE            = CLASSNAME + ".action.SAVE";
    private static final String                      ACTION_EXPAND          = CLASSNAME + ".action.EXPAND";
    private static final String                      ACTION_CANCEL          = CLASSNAME + ".action.CANCEL";
    private static final String                      EXTRA_FILENAME         = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String                      EXTRA_STATUS           = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
    private static final String                      EXTRA_PLAYLIST_ID      = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String                      EXTRA_MAX_AGE          = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String                      EXTRA_FILES_RES_ID     = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String                      EXTRA_TITLES_RES_ID    = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String                      EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String                      EXTRA_TRACK_TYPES_RES_ID  = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String                      EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String                      BROADCAST_PLAYLIST_LOADED     = CLASSNAME + ".broadcast.PLAYLIST_LOADED";
    private static final String                      BROADCAST_PLAYLIST_EXPANDED   = CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String                      BROADCAST_PLAYLIST_NOT_LOADED = CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String                      BROADCAST_PLAYLIST_SAVED      = CLASSNAME + ".broadcast.PLAYLIST_SAVED";
    private static final String                      BROADCAST_ERROR               = CLASSNAME + ".broadcast.ERROR";

    private static final String                      STATUS_KEY             = "STATUS";

    /**
     * The name labels the worker thread. The UNKNOWN status is set in memory only, so readStatus
     * keeps returning the last persisted value until the first setStatus.
     */
    public Audio271187_PlaylistManager()
    {
        super("Audio271187_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent that the caller still has to start. LOAD intents built
     * without EXTRA_MAX_AGE get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or reported failed
     * by the loader. Cancellation leaves the status at whatever it was before, normally LOADING;
     * a loader failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String internalFileName, long maxAgePlaylistMillis)
    {
        // Stored in the field before loading so a CANCEL or onDestroy arriving during load() can
        // mark this loader cancelled.
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (storage != null)
        {
            try
            {
                // The clock is read before load(), so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, internalFileName);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    // Example: with a one-day limit of 86400000 ms and a timestamp 90000000 ms
                    // before now, the age exceeds the limit and the playlist is reported STALE.
                    long loadedPlaylistAgeMillis = now - storage.timestamp;
                    // A negative age means the stored timestamp lies in the future
                    if (maxAgePlaylistMillis > 0 && (loadedPlaylistAgeMillis < 0 || loadedPlaylistAgeMillis > maxAgePlaylistMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (storage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored text does not name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Covers every action and broadcast name, but none of the EXTRA_ keys.
     */
    public static String getActionPrefix()
    {
        return CLASSNAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Otherwise, or when save() throws
     * IOException, control reaches the end and reports ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String newFileName)
    {
        if (playlist != null && newFileName != null && !"".equals(newFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field. onDestroy leaves it alone while the status
            // is SAVING, so a save in progress is not cancelled.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
            {
                return;
            }
            try
            {
                storage.save(this, newFileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(newFileName);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The file name is attached only when non-null, so a SAVE without a name produces a
        // broadcast with no file name.
        sendErrorBroadcast(newFileName, null);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field. A status such as LOADING stays
     * stored after the service has stopped, so they can report work that is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent sends any broadcast, because every send method uses
        // this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a load or expansion still pending or running when the service is torn down.
        // Loader cancellation is done by writing its state field directly.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and the static readers report
     * the same value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String fileName)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Attaches the current status name, so callers must call setStatus first. Receivers use it to
     * tell a cancellation from a failure.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Runs on the worker thread with one intent at a time. Intents with no action, or with an
     * unrecognised one, do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the load starts, so isLoadingOrExpanding returns
                // true for its whole duration.
                setStatus(PlaylistStatus.LOADING);
                // Extract additional values from the Intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum playlist age: one day
                final long defaultMaxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                long maxAgePlaylistMillis = intent.getLongExtra(EXTRA_MAX_AGE, defaultMaxPlaylistAge);
                Playlist loadedPlaylist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    loadedPlaylist = loadPlaylist(fileName, maxAgePlaylistMillis);
                    // Checks the service flag, the loader and the expander, because a CANCEL may
                    // have reached any of them while loadPlaylist ran.
                    if (!(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                // Broadcasts the Intent to end playlist loading
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so a receiver
                                // calling getLoadedPlaylist sees the new one.
                                Audio271187_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // A cancellation overrides whatever status loadPlaylist wrote, even FRESH
                        // after a successful load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works only on a playlist from an earlier LOAD or EXPAND. Without one
                // it reports ERROR_EXPANDING with no id.
                Playlist embeddedPlaylist = Audio271187_PlaylistManager.getLoadedPlaylist();
                if (embeddedPlaylist != null)
                {
                    String originalPlaylistId = embeddedPlaylist.id;
                    String fileName = null;
                    boolean saveAfterExpanding = false;
                    // Each id is passed to getStringArray, so all four extras must name
                    // string-array resources.
                    int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null here and still lets the save flag be read.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled)
                    {
                        if (embeddedPlaylist != null)
                        {
                            Resources resources = Audio271187_PlaylistManager.this.getResources();
                            if (resources != null)
                            {
                                // The expander starts with the original id and name, and the
                                // remaining metadata is copied across before the tracks are added.
                                expander = new Playlist.PlaylistExpander(embeddedPlaylist.id, embeddedPlaylist.name);
                                if (expander != null)
                                {
                                    String[] fileNames = resources.getStringArray(filenamesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = embeddedPlaylist.description;
                                    expander.author = embeddedPlaylist.author;
                                    expander.category = embeddedPlaylist.category;
                                    expander.version = embeddedPlaylist.version;
                                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, embeddedPlaylist.id);
                        return;
                    }
                    // Checked after build() because a CANCEL from the main thread can mark the
                    // expander cancelled while addTracks or build runs.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The original id is used because this check is reached only when the
                        // expander exists.
                        sendErrorBroadcast(null, originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // EXPANDED is persisted before AudioService and receivers hear of the new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            // Broadcast the expanded playlist
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE or
                            // EXPAND uses it.
                            Audio271187_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here even when savePlaylist then rejects its arguments and writes
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Extract additional values from the Intent
                savePlaylist(Audio271187_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent treats it as a no-op.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
