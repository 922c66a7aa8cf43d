/*
 * Loads, expands and saves a Playlist on a background worker thread. Each outcome is reported
 * through a local broadcast, and the current status is kept both in a field and in shared
 * preferences. onHandleIntent handles LOAD, EXPAND and SAVE intents one at a time. LOAD keeps its
 * result in the static lastPlaylist, EXPAND builds a larger playlist from that stored one using
 * string-array resources, and SAVE writes lastPlaylist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag and cancel the loader or expander while
 * earlier work is still running. Static helpers let other components read the stored status and
 * build load intents.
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

public class Audio271172_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with this prefix; getActionPrefix exposes it so
     * receivers can build the broadcast action strings.
     */
    private static final String ACTION_PREFIX =
            "com.velvino.lagunafflamaoffline.Audio271172.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME = "com.velvino.lagunafflamaoffline"
            + ".Audio271172.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * These fields are written on the worker thread and read or changed from the main thread in
     * onStartCommand and onDestroy, so volatile makes each write visible across threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life LOAD
     * reports CANCELLED_LOADING and EXPAND returns early with CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance while the process lives and is shared
     * with getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The string names the IntentService worker thread.
     */
    public Audio271172_PlaylistManager() { super("Audio271172_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast method uses it, and onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // in progress is left to finish. The expander is cancelled whenever it is running or
        // pending, whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader
                            .state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect even while the worker is busy with an earlier intent instead of waiting behind
        // it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below like any other start
                // request.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null filename leaves the FILENAME extra out of the error broadcast, because
                // broadcastError adds it only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, because the loader can be
                    // cancelled from the main thread during the load. It wins over a loaded
                    // playlist, which is then dropped without replacing lastPlaylist. The expander
                    // checked here may be left over from an earlier EXPAND.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist changes only on success, so after a failed load EXPAND
                            // and SAVE still use the previous playlist.
                            lastPlaylist = newPlaylist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // A null result leaves the status that loadPlaylist set (NOT_FOUND, STALE
                        // or ERROR_LOADING), and the STATUS extra tells receivers which one.
                        Intent result = new Intent();
                        result.setAction(ACTION_PREFIX
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the stored playlist; with none stored it reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each ID must name a string-array resource; if the extra is absent, the value
                    // is 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterward =
                            (! "".equals(filename))
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // Checked before any resources are read, so a cancelled service does no
                    // expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources playlistResources = getResources();
                        if (playlistResources != null) {
                            // The expander is stored in the field before tracks are added, so
                            // onStartCommand or onDestroy can cancel it while it builds.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlistToExpand.id,
                                            playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] trackFilenames = playlistResources
                                        .getStringArray(filesResId);
                                String[] titles = playlistResources
                                        .getStringArray(titlesResId);
                                String[] descriptions =
                                        playlistResources.getStringArray(descsResId);
                                String[] trackTypes =
                                        playlistResources.getStringArray(trackTypesResId);
                                // The id and name go to the constructor; the remaining metadata is
                                // copied here so the expanded playlist keeps the source's
                                // description, category, author and version.
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.version = playlistToExpand.version;
                                expandedPlaylist =
                                        playlistExpander.addTracks(trackFilenames,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }
                    // playlistId was captured before the build, so the error still carries the
                    // source id when expansion is cancelled or fails.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(result);
                        }
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING before the next queued
                        // intent starts.
                        if (saveAfterward) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever lastPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                final String lastFilename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, lastFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        // A new loader replaces the field on each call, so a cancel request reaches the current
        // load and not an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load. For example, with maxAge 86,400,000 (one day)
                // and a timestamp 90,000,000 ms earlier, age exceeds maxAge and the result is
                // STALE.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that has not failed keeps the LOADING status; onHandleIntent
                // then detects the cancellation and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                } else {
                    final long age =
                            currentTime - playlistLoader.timestamp;
                    // A non-positive maximum age accepts any playlist
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlistToBeSaved, final String filename) {
        if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader that replaces the field; onDestroy leaves it
            // alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or save throws an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Stored values always come from name(), so
     * valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus
                    .valueOf(prefs.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * STATUS comes from the current field, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_PREFIX + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(result);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus potentiallyLoadingStatus =
                readStatus(contextWrapper);
        return
                potentiallyLoadingStatus == PlaylistStatus.LOADING
                        || potentiallyLoadingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus potentiallyBusyStatus =
                readStatus(contextWrapper);
        return potentiallyBusyStatus == PlaylistStatus.SAVING
                || potentiallyBusyStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio271172_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The field feeds this instance's broadcasts, and the preference lets the static readers see
     * the status without a service reference.
     */
    private void setStatus(final PlaylistStatus statusValue) {
        status = statusValue;
        storeStatus(KEY_STATUS, statusValue);
    }

    private void storeStatus(final String key, final PlaylistStatus statusValue) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows; it is called only from worker-thread code.
                editor.commit();
            }
        }
    }

    /**
     * Reports a save that completed without an IOException, carrying the filename it was written
     * to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }
}
