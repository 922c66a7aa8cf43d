/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: load intents read a
 * stored playlist file and judge its age by its timestamp, expand intents rebuild the current
 * playlist from four string-array resources, and save intents write a playlist to a file. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. Each status change
 * is also committed to private shared preferences, so the static helpers can query progress from
 * any context. The last loaded or expanded playlist sits in a static field that expand and save
 * read, so those need an earlier load or a setCurrentPlaylist call. Cancel intents are caught on
 * the main thread in onStartCommand, which sets volatile flags that the worker checks after each
 * long step.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */

public class Audio271182_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names. The constants below are built from it once, when
     * the class initialises, and getActionPrefix returns it; extras use the separate EXTRA_PREFIX.
     */
    private static String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271182.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.";

    /**
     * Set in onCreate, so it exists before any intent is handled. Broadcasts sent through it stay
     * inside this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy mark it
     * cancelled from the main thread. Loading and saving both replace it, so a cancel reaches
     * whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader ioTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared. Once set, it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS_PREF_NAME = "com.velvino.lagunafflamaoffline.Audio271182.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Kept in step with the preferences entry by setStatus. broadcastError and the not-loaded
     * broadcast read it to report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio271182_PlaylistManager() {
        super("Audio271182_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness test in loadPlaylist, so any stored
     * file that loads is accepted as fresh.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio271182_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long)0);

        return intent;

    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    /**
     * A loader is marked cancelled unless a save is under way, so a write that has already started
     * is not flagged. An unfinished expansion is always cancelled.
     */
    @Override public void onDestroy() {

        if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isPending() || ioTask.isRunning()))
        {

            ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {

            expandTask.cancel();

        }

        super.onDestroy();

    }

    /**
     * Returns the playlist only when the load finishes uncancelled and passes the age test; every
     * other outcome returns null and leaves the reason in status. For example, with t0 = 10000, a
     * timestamp of 4000 and a maximum age of 5000, staleness is 6000, which exceeds 5000, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        ioTask = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (ioTask != null) {

            try {

                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                final long t0 = System.currentTimeMillis();

                ioTask.load(this, filename);

                // If a cancel arrived during load, or the loader still reports running, neither
                // branch runs. The status then stays LOADING and null is returned.
                if (!ioTask.isCancelled() && !ioTask.isRunning()) {

                    // The cached playlist is stale if it is older than the allowed age
                    // or its timestamp lies in the future.

                    long staleness = t0 - ioTask.timestamp;

                    if (maxAgeMillisecs > 0 && (staleness < 0 || staleness > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = ioTask.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told on this worker thread before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    }

                }

            } catch (final FileNotFoundException eFileNotFound) {

                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException eIOException) {

                eIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Wraps the playlist in a new loader and writes it out. It ends with either PLAYLIST_SAVED or
     * an ERROR broadcast with status SAVED or ERROR_SAVING, and a null playlist or an empty
     * filename fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;

        }

        // Set before ioTask is replaced, so onDestroy, which checks for SAVING, will not mark this
        // save's loader cancelled.
        setStatus(PlaylistStatus.SAVING);

        ioTask = new Playlist.PlaylistLoader(playlist);

        if (ioTask == null) {

            return;

        }

        try {

            ioTask.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (final IOException eIOException) {

            eIOException.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    @Override protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns, so a cancel that lands during the read
                    // discards even a successfully loaded playlist and reports CANCELLED_LOADING.
                    if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                final Intent completeIntent = new Intent();
                                completeIntent.setAction(PLAYLIST_LOADED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on this success path;
                                // failed loads leave the previous one in place.
                                currentPlaylist = playlist;
                                completeIntent.putExtra(FILENAME, filename);
                                completeIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(completeIntent);

                            }

                        } else {

                            final Intent completeIntent = new Intent();
                            completeIntent.setAction(PLAYLIST_NOT_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status name, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader had not
                            // finished.
                            completeIntent.putExtra(STATUS, status.name());
                            completeIntent.putExtra(FILENAME, filename);
                            broadcaster.sendBroadcast(completeIntent);
                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call from another thread during expansion
                // does not change which playlist is rebuilt.
                final Playlist current = currentPlaylist;

                if (current != null) {

                    final String playlistId = current.id;

                    // A missing extra leaves the id at 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException, which is not caught in this method.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving happens only when the flag is true and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);

                        playlist = null;
                        return;
                    }
                    else if (current != null) {

                        final Resources res = getResources();

                        if (res != null) {

                            // A fresh builder starts from the current id and name. The metadata
                            // copied below keeps description, author, version and category across
                            // the rebuild, while the four arrays are handed together to addTracks.
                            expandTask = new Playlist.PlaylistExpander(current.id, current.name);

                            if (expandTask != null) {

                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandTask.description = current.description;
                                expandTask.author = current.author;
                                expandTask.version = current.version;
                                expandTask.category = current.category;

                                playlist = expandTask
                                        .addTracks(urls, titles, descriptions, trackTypes)
                                        .build();

                            } else {

                                playlist = null;

                            }

                        } else {

                            playlist = null;

                        }

                    } else {

                        playlist = null;

                    }

                    // A cancel can arrive while addTracks or build is running, so it is checked
                    // again after the playlist is built; a built playlist is then discarded.
                    if (expandTask != null && expandTask.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                final Intent completeIntent = new Intent();
                                completeIntent.setAction(PLAYLIST_EXPANDED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                currentPlaylist = playlist;
                                completeIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(completeIntent);
                            }

                            // Runs after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (saveAfterExpanding) {

                                savePlaylist(playlist, filename);

                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        }
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is loaded or
                // the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel reaches the running task
     * instead of waiting behind it in the queue. The cancel intent is still queued by super, and
     * onHandleIntent ignores it; stopSelf leads to onDestroy, which marks any unfinished task
     * cancelled.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (ioTask != null) {

                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (expandTask != null) {

                    expandTask.cancel();

                }

                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent completeIntent = new Intent();
        completeIntent.setAction(PLAYLIST_SAVED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(completeIntent);

    }

    /**
     * STATUS always holds the status at the time of the call, while FILENAME and PLAYLIST_ID
     * appear only when they are non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());

        if (filename != null) {

            intent.putExtra(FILENAME, filename);

        }

        if (playlistId != null) {

            intent.putExtra(PLAYLIST_ID, playlistId);

        }

        broadcaster.sendBroadcast(intent);

    }

    /**
     * commit writes synchronously on the calling thread, so once this returns, the static queries
     * in other components see the new state.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        saveStatus(STATUS_KEY, status);

    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences.Editor editor;
        final SharedPreferences preferences = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {

            editor = preferences.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();

            }

        }

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * Preferences persist on disk, so the value may come from an earlier run. Stored names always
     * come from status.name(), which is what valueOf expects.
     */
    static PlaylistStatus getSavedStatus(final ContextWrapper context) {

        final SharedPreferences preferences = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY)) {

            return PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        } else {

            return PlaylistStatus.UNKNOWN;

        }
    }

    static boolean isLoading(final ContextWrapper context) {

        PlaylistStatus status = getSavedStatus(context);

        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(final ContextWrapper context) {

        PlaylistStatus status = getSavedStatus(context);

        // EXPANDING also counts as saving, so isLoading and isSaving are both true during an
        // expansion.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(final ContextWrapper context) {

        return getSavedStatus(context) == PlaylistStatus.EXPANDING;

    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }

}
