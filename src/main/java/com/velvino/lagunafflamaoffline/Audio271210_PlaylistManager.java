/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, announces each
 * outcome by local broadcast and persists a status name to private SharedPreferences so other
 * components can poll it through the static readStatus helpers. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if too old, then stores it in the static current playlist
 * and tells AudioService. An expand rebuilds the current playlist from four string-array resources
 * and may then save it, while a save writes the current playlist. Expand and save both need a
 * current playlist already set by a load or by setCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread, and the worker checks the resulting flags after each step.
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
 * IntentService handles one intent at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what both threads touch.
 */
public class Audio271210_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; expand and save read it, while load and expand
     * replace it before broadcasting.
     */
    private static Playlist currentPlaylist;
    /**
     * Without its trailing dot this prefix also names the preferences file that stores the status,
     * so changing it leaves readStatus looking at a different file.
     */
    private static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271210.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A value of zero or less accepts a playlist of any age; when the extra is absent
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Carried in every error and not-loaded broadcast; setStatus keeps it and the stored
     * preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset in this class, so later load or expand intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; the main thread may cancel it through this reference while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio271210_PlaylistManager() {
        super("Audio271210_PlaylistManager");
    }

    /**
     * The status extra is always present; filename and playlist ID are added only when non-null,
     * so a receiver must allow either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio271210_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio271210_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio271210_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio271210_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio271210_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio271210_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The explicit component targets this service, and a max age of 0 turns off the staleness
     * check, so any saved file is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio271210_PlaylistManager.ACTION_LOAD, null, context, Audio271210_PlaylistManager.class);
        intent.putExtra(Audio271210_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio271210_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running instance and
     * reflects the last status written by any instance.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
            final PlaylistStatus status = readStatus(wrapper);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled read, and the status tells which.
     * A cancelled read leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before the read, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, a file stamped 90,000,000 ms before now with a one-day maximum
                    // of 86,400,000 ms is STALE; a timestamp in the future gives a negative age,
                    // which is also STALE.
                    final long age = now - this.loader.timestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // valueOf throws on a string that is not a PlaylistStatus name; the only writer,
        // saveStatus through setStatus, always stores status.name().
        final SharedPreferences preferences = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast; success ends in SAVED with a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to write it; while the status is SAVING, onDestroy
            // leaves this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            ok = true;
            if (loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ok = false;
                    ex.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio271210_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The field is set first and then persisted, so broadcasts and readStatus agree once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load or expansion still running or pending is
        // cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, when the intent has no
                // max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation counts: the service flag, the loader, or an expander left
                    // from an earlier expand in this instance; each turns the outcome into
                    // CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // A null result means STALE, NOT_FOUND or ERROR_LOADING, and the status
                        // extra tells receivers which.
                        if (playlist == null) {
                            final Intent filenameIntent = new Intent();
                            filenameIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            filenameIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            filenameIntent.putExtra(EXTRA_STATUS, status.name());
                            filenameIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(filenameIntent);
                        } else {
                            if (playlist != null) {
                                final Intent idIntent = new Intent();
                                idIntent.setAction(ACTION_PLAYLIST_LOADED);
                                idIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(playlist);
                                idIntent.putExtra(EXTRA_FILENAME, filename);
                                idIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(idIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
                // must come first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist initialPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (initialPlaylist != null) {
                    playlistId = initialPlaylist.id;
                    // Each ID must name a string array; the four arrays go to addTracks side by
                    // side.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and is
                    // then rejected inside savePlaylist with ERROR_SAVING.
                    final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started reports CANCELLED_EXPANDING
                    // and returns without building an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander starts from the current playlist's ID and name, and
                            // the metadata copied below keeps author, description, version and
                            // category unchanged.
                            this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (this.expander != null) {
                                final String[] sourceMedia = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = initialPlaylist.author;
                                this.expander.description = initialPlaylist.description;
                                this.expander.version = initialPlaylist.version;
                                this.expander.category = initialPlaylist.category;
                                playlist = expander.addTracks(sourceMedia, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, because the main thread may cancel the
                    // expander while addTracks runs; a cancelled expander wins over a built
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told, the current playlist replaced and the expanded
                        // broadcast sent before any save, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent idIntent = new Intent();
                            idIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            idIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            idIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(idIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled, which may be
                // one an earlier expand in the queue just set.
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can stop work the worker is
        // already doing instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly; load and onHandleIntent then see
                    // isCancelled and report CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any loader or expander still
                // running or pending.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
