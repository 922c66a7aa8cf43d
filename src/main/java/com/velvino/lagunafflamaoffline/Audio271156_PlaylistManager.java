/*
 * Runs playlist work on the IntentService worker thread. Each queued intent either loads a
 * playlist from a file, expands the currently loaded playlist with tracks taken from string-array
 * resources, or saves the loaded playlist to a file. Progress is kept as a PlaylistStatus both in
 * a volatile field and in private shared preferences, so other components can query it through the
 * static readStatus helpers without binding to the service. Results go out as local broadcasts
 * carrying the status, filename and playlist id. The latest loaded or expanded playlist is held in
 * a static field shared across service instances, and a CANCEL intent is handled in
 * onStartCommand, before it is queued, so it can stop work already running.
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

public class Audio271156_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * writeStatus spells the same name as a literal, so both must change together.
     */
    private static final String SHARED_PREFERENCES_NAME;

    private static final String ACTION_LOAD;

    /**
     * Extra keys use the shorter ".PlaylistManager" prefix, while actions, broadcasts and
     * getKeyPrefix use ".Audio271156.PlaylistManager", so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * Assigned on the worker thread but read from onStartCommand and onDestroy on the main thread
     * to cancel work in progress, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * read it for EXTRA_STATUS, so setStatus must run before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared again in this instance, so a later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance; set by broadcastLoaded, broadcastExpanded and
     * setLoadedPlaylist, and read by EXPAND and SAVE, which end in an error status when it is
     * null.
     */
    private static Playlist loadedPlaylist;

    static {
        SHARED_PREFERENCES_NAME = "com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager";

        ACTION_LOAD = "com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.LOAD";

        EXTRA_STATUS = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.STATUS";

        EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.FILES_RES_ID";

        EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.TITLES_RES_ID";

        EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

        EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

        EXTRA_FILENAME = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.FILENAME";

        EXTRA_MAX_AGE_MILLISECS = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

        EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.PLAYLIST_ID";

        EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    /**
     * Updates the field and persists the value synchronously, so a readStatus call made after this
     * returns sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Stores the enum constant's name so readStatus can rebuild it with valueOf; commit writes
     * synchronously on the calling thread.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271156.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
            return playlistStatus;
        } else {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio271156_PlaylistManager() {
        super("Audio271156_PlaylistManager");

        loader = null;
        expander = null;

        cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this local manager, so they stay inside the app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while status is SAVING, since savePlaylist reuses the loader
        // field for writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote, even
     * one already destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expansion can finish with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A max age of zero turns off the freshness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra the age limit would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271156_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Action strings are rebuilt inline below and must match ACTION_LOAD and the names
            // senders use.
            String action = intent.getAction();

            /* Do load. */
            if (("com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.LOAD").equals(action))
            {
                // LOADING is written before the filename is checked, so isBusyLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; loadPlaylist treats zero or less
                // as no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                /* If we don't have data we can load then issue an error broadcast. */
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename fails at once; when it is null the error broadcast
                    // carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    /* Try to load the playlist, then report whether it was cancelled, loaded or not loaded. */
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading because a CANCEL handled on the main thread may have
                    // set the flag or marked the loader while load was running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // sent becomes true only when a playlist came back; otherwise
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        boolean sent = false;

                        if (playlist != null) {
                            sent = broadcastLoaded(playlist, filename);
                        }

                        if (sent) {
                        } else {
                            Intent loadedIntent = (new Intent())
                                    .setAction("com.velvino.lagunafflamaoffline"
                                            + ".Audio271156.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED")
                                    .addCategory("android.intent.category.DEFAULT")
                                    .putExtra(EXTRA_STATUS, status.name())
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (("com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.EXPAND").equals(action)) {
                // Expansion works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must come first; with none it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                /* If we have a playlist then try to expand it. */
                if (playlist != null) {
                    playlistId = playlist.id;

                    // The four ids name string arrays of files, titles, descriptions and track
                    // types; callers must supply all four, since a missing extra yields 0, which
                    // is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test too, so saving is then requested and
                    // savePlaylist reports ERROR_SAVING.
                    if ("".equals(filename) != true) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    /* If not cancelled and we have playlist then try to expand it. */
                    if (cancelled) {
                        // A cancel that arrived before expansion begins skips the resource reads
                        // and returns after the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before addTracks runs, so
                            // onStartCommand or onDestroy can cancel it while it builds.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Copying these fields lets the expanded playlist keep the loaded
                                // playlist's description, author, category and version.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    /* If playlist can't be expanded then issue an error broadcast. */
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted before the broadcast, so receivers that read the
                        // status see the new value.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // broadcastExpanded then stores it as the loaded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }

                        // Saving runs inline on the worker thread, so the next queued intent waits
                        // until the file is written and status has become SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (("com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.SAVE").equals(action)) {
                // Saves whatever playlist the static field currently holds; with none loaded or no
                // filename the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio271156_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (("com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.CANCEL")
                    .equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded without failure or cancellation and is fresh
     * enough; otherwise it returns null, leaving ERROR_LOADING, NOT_FOUND or STALE, while
     * cancellation leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load runs so a CANCEL can mark it mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from when the request started, not
                // after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the one-day default of 86400000 ms, a timestamp 2 hours old gives an
                    // age of 7200000 and is fresh, while 25 hours old is stale; a negative age,
                    // from a future timestamp, is stale unless the limit is zero or less.
                    long age = now - loader.timestamp;

                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before broadcastLoaded runs later
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before its superclass IOException, so a missing file is
                // reported as NOT_FOUND rather than as a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Also stores the playlist as the loaded one for a later EXPAND or SAVE; with a null playlist
     * it sends nothing and returns false, so the caller sends PLAYLIST_NOT_LOADED instead.
     */
    private boolean broadcastLoaded(Playlist playlist, String filename) {
        boolean sent = false;

        Intent loadedIntent = (new Intent())
                .setAction("com.velvino.lagunafflamaoffline"
                        + ".Audio271156.PlaylistManager" + ".broadcast.PLAYLIST_LOADED")
                        .addCategory("android.intent.category.DEFAULT");

        if (playlist != null) {
            setLoadedPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sent = true;
        }

        if (sent) {
            broadcastManager.sendBroadcast(loadedIntent);
        }

        return sent;
    }

    /**
     * Replaces the loaded playlist with the expanded one, so a following SAVE writes the expanded
     * tracks.
     */
    private boolean broadcastExpanded(Playlist expandedPlaylist) {
        boolean sent = false;

        Intent expandedIntent = (new Intent())
                .setAction("com.velvino.lagunafflamaoffline"
                        + ".Audio271156.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED")
                        .addCategory("android.intent.category.DEFAULT");

        if (expandedPlaylist != null) {
            setLoadedPlaylist(expandedPlaylist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            sent = true;
        }

        if (sent) {
            broadcastManager.sendBroadcast(expandedIntent);
        }

        return sent;
    }

    /**
     * EXTRA_STATUS is read from the status field, so the matching setStatus must come first;
     * filename and playlist id are added only when non-null, and the result is always true.
     */
    private boolean broadcastError(String filename, String playlistId) {
        Intent errorIntent = (new Intent())
                .setAction("com.velvino.lagunafflamaoffline"
                        + ".Audio271156.PlaylistManager" + ".broadcast.ERROR")
                        .addCategory("android.intent.category.DEFAULT")
                        .putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);

        return true;
    }

    /**
     * Any rejected input or IOException ends with ERROR_SAVING and an error broadcast, while
     * success ends with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;

        if (playlist != null && filename != null && "".equals(filename) != true) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing, which is why onDestroy leaves the loader alone
            // while status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                errorSaving = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = (new Intent())
                .setAction("com.velvino.lagunafflamaoffline"
                        + ".Audio271156.PlaylistManager" + ".broadcast.PLAYLIST_SAVED")
                        .addCategory("android.intent.category.DEFAULT");

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it, so a CANCEL
        // takes effect at once instead of waiting behind the current request; the cancel intent is
        // then passed to super like any other.
        boolean isCancel = false;

        if (intent != null) {
            String action = intent.getAction();
            isCancel = ("com.velvino.lagunafflamaoffline" + ".Audio271156.PlaylistManager" + ".action.CANCEL").equals(action);
        }

        if (isCancel) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf without a start id asks the service to stop even if other intents are still
            // queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the action and broadcast prefix ending in a dot; appending "broadcast.ERROR" gives
     * the error broadcast action, but extra keys use a different prefix.
     */
    public static String getKeyPrefix() {
        return (new StringBuilder()).append("com.velvino.lagunafflamaoffline")
                .append(".Audio271156.PlaylistManager").append(".").toString();
    }

}
