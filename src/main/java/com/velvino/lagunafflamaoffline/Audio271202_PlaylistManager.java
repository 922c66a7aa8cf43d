/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * instance field and in a private SharedPreferences file, so other components can poll progress
 * through the static readStatus helpers without binding to the service. The loaded or expanded
 * playlist lives in a static field shared with the rest of the app, and expand works on whatever
 * that field holds, so a load or setCurrentPlaylist must come first. Cancel is acted on in
 * onStartCommand on the main thread, so it reaches work that is already running rather than
 * waiting in the queue.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 * <p/>
 */
public class Audio271202_PlaylistManager extends IntentService {

    /**
     * Also the base of the preferences file name and the value returned by getActionPrefix.
     */
    static private final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271202.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions, so senders and receivers must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    static private final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * 24 h = 86,400,000 ms; used only when a load intent carries no max-age extra, which
     * createLoadIntent never leaves out.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Drops the trailing dot, so the file name is the action prefix without its final separator.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread. The cancelled flag is never reset, so later
     * load or expand intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio271202_PlaylistManager() {
        super("Audio271202_PlaylistManager");
        // Held only in memory until the first setStatus call persists a value.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age is above 0. The caller still has to start the service with this intent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio271202_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the instance field, so they work while no
     * service instance exists and show the last status any instance wrote.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio271202_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status_ = readStatus(contextWrapper);
        return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status_ = readStatus(contextWrapper);
        return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
        final SharedPreferences state = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null && state.contains(PREF_STATUS)) {
            status_ = PlaylistStatus.valueOf(state.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status_;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio271202_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is under way, letting an in-progress save
        // finish; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers briefly see
                // LOADING even for a bad request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, which
                // omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns and takes precedence over any status
                    // loadPlaylist set. An expander left cancelled by an earlier expand on this
                    // same instance also leads here.
                    if (cancelled || fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(msg);
                    } else {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load, and
                            // before the broadcast, so receivers reading getCurrentPlaylist see
                            // the new one.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(msg);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist the request fails with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = playlistToExpand.id;
                    // Each resource id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0, so all four extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: with the flag true, savePlaylist then
                    // receives null, rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The cancel flag is read once before expansion; the early return skips the
                    // status and broadcast steps that follow.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources res;
                        if (playlistToExpand == null) {
                            res = null;
                        } else {
                            res = this.getResources();
                        }
                        if (res != null) {
                            // The expander takes the original id and name plus the copied
                            // metadata, then addTracks takes the four arrays read from resources.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (this.expander != null) {
                                final String[] fileUris = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = playlistToExpand.description;
                                this.expander.version = playlistToExpand.version;
                                this.expander.category = playlistToExpand.category;
                                this.expander.author = playlistToExpand.author;
                                expandedPlaylist = this.expander.addTracks(fileUris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion wins over a null result; both error paths
                    // report the original playlist id, captured before expansion.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // EXPANDED is persisted before AudioService is notified and the broadcast
                        // is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // can read the expanded version.
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(msg);
                        }
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED does not remain the persisted value.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets cancel act on a load or
     * expand already in progress. The cancel intent is still passed to super, so it also reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name always goes into the broadcast, so callers must set the error status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(msg);
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * otherwise it returns null with the reason left in status. The current time is captured
     * before the load, so age is measured from the start of the load. Example: maxAge 86,400,000
     * and a timestamp 25 h before now give diff 90,000,000, which is too old, so the result is
     * STALE and null. A timestamp later than now gives a negative diff and is also stale.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // A cancel without failure leaves the status at LOADING; the caller's cancellation
                // check then reports it.
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    // Unloadable.
                    if (fileHandler.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long diff = now - fileHandler.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces fileHandler with a loader wrapping the playlist, so a cancel now targets the save,
     * and onDestroy skips it while the status is SAVING. On success the status goes SAVING then
     * SAVED with a saved broadcast. A rejected argument or an IOException gives ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave,
                              final String filename) {
        boolean saving = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlistToSave);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    saving = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saving == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(msg);
    }

    /**
     * Every change is written through to preferences at once, so readStatus in other components
     * sees it as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String key,
                            final PlaylistStatus updatedStatus) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, updatedStatus.name());
                // commit blocks until the value is written; every setStatus call runs on the
                // worker thread, not the main thread.
                editor.commit();
            }
        }
    }

}
