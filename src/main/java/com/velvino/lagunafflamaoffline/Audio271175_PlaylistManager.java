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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271175_PlaylistManager extends IntentService {
    /**
     * Action strings use this prefix, while extras use EXTRA_PREFIX. getActionPrefix exposes it so
     * callers can match broadcasts by prefix.
     */
    private static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271175.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";

    /**
     * Expands the current {@link Playlist}.
     * Expects the following parameters to be set in the {@link Intent} extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} - The name of the file to save to after expanding.</li>
     * <li>{@link #EXTRA_FILES_RES_ID} - The resource id of the list of audio file resource names.</li>
     * <li>{@link #EXTRA_TITLES_RES_ID} - The resource id of the list of track titles.</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} - The resource id of the list of track descriptions.</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID} - The resource id of the list of track types.</li>
     * </ul>
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Loads a {@link Playlist}.
     * Expects the following parameter to be set in the {@link Intent} extras:
     * {@link #EXTRA_FILENAME} - The name of the file to load.
     * Optional {@link #EXTRA_MAX_AGE_MILLISECS} limits how old it may be.
     *
     * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED}.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Saves the current {@link Playlist}.
     * Expects the following parameter to be set in the {@link Intent} extras:
     * {@link #EXTRA_FILENAME} - The name of the file to save to.
     * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED} when the save is complete.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancels the running load, expand or save operation.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of playlist file to load or save.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Optional maximum age of the playlist; causes it to refuse to load if it is too old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource id of the list of filenames used to expand a {@link Playlist}.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Resource id of the list of titles for a {@link Playlist}.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Resource id of the list of track descriptions for a {@link Playlist}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the list of track types for a {@link Playlist}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Carries a PlaylistStatus name. It is attached to BROADCAST_PLAYLIST_NOT_LOADED and
     * BROADCAST_ERROR.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcast action when a Playlist is loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast action when a Playlist is not loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action when the current playlist has been expanded and is ready to play.
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast action when the current playlist has been saved to a file.
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS. It adds EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are
     * known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preferences holding the job status of loading, expanding and saving.
    private static final String SHARED_PREFERENCES_NAME = "com.velvino.lagunafflamaoffline.Audio271175.PlaylistManager";

    // Preference contains the PlaylistStatus name (String).
    private static final String PREF_STATUS = "STATUS";

    /**
     * Read only by ACTION_EXPAND. It is ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, so it is available before any intent is handled. Broadcasts stay inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    // These can be accessed from background thread:
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. Cancellation must be visible across the two.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Replicated to SharedPreferences so it can be read across invocations
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance for as long as the process lives. ACTION_LOAD
     * and ACTION_EXPAND replace it, and ACTION_SAVE reads it.
     */
    private static Playlist currentPlaylist;

    public Audio271175_PlaylistManager() {
        super("Audio271175_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent would only see it after
     * the running job finished. The intent is still passed to super, so it is also queued, and it
     * does nothing once it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                // The loader is cancelled by setting its state. This happens even during a save,
                // unlike in onDestroy.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save in progress is left to finish so the file is not interrupted. Pending or running
     * loads and expansions are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // For BROADCAST_PLAYLIST_LOADED
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. It is in milliseconds: 1000 *
                // 60 * 60 * 24 = 86,400,000. A value of 0 or less disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // One day

                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist may already have set FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    // On success it has also notified AudioService before the cancel check below.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check not cancelled.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {

                        if (playlist != null) {
                            if (null != playlist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled load sends BROADCAST_ERROR, not
                        // BROADCAST_PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) { // For BROADCAST_PLAYLIST_EXPANDED
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load. Without one it reports
                // ERROR_EXPANDING with no id.
                final Playlist start = Audio271175_PlaylistManager.currentPlaylist;

                if (start != null) {
                    final String playlistId = start.id;
                    // A missing id stays 0, which is not a valid resource id, and getStringArray
                    // then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still allows true here. savePlaylist then reports
                    // ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Check not cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, start.id);
                        return;
                    } else if (start != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it mid-build.
                            playlistBuilder = new Playlist.PlaylistExpander(start.id, start.name);

                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistBuilder;
                                expander.description = start.description;
                                expander.author = start.author;
                                expander.category = start.category;
                                expander.version = start.version;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Check not cancelled
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // The original was replaced with the expanded
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save sets SAVING, then SAVED, overwriting EXPANDED. Both the
                        // expanded and saved broadcasts are sent.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else { // Error condition
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Error condition
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) { // For BROADCAST_PLAYLIST_SAVED
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = Audio271175_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Success sends BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException sends BROADCAST_ERROR with ERROR_SAVING. The field holds this saver while it
     * runs, so onDestroy's SAVING check leaves it alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        IOException exception = null;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    exception = e;
                }
            }
        }

        if (exception != null ||
                playlist == null ||
                filename == null ||
                "".equals(filename)) {
            if (exception != null) {
                exception.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reads the status persisted by setStatus, so it works without a running service. It returns
     * UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if the stored name
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Updates the field and the preference together. broadcastError reads the field, so set the
     * status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes before returning. All callers run on the worker thread, so
                // blocking there does not stall the UI.
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or the loader reports an
     * error. Only success sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Shadows the field. It stays null when nothing needs recording; a success has already set
        // FRESH.
        PlaylistStatus status = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before loading so the load time does not count toward the age.
                final long millis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = millis - playlistFile.timestamp;

                    // A timestamp in the future gives a negative age and is treated as stale
                    // unless the check is disabled. For example, a file saved 2 hours ago has age
                    // 7,200,000 ms, which is within the default 86,400,000, so it is FRESH.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (playlistFile.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (status != null) {
            setStatus(status);
        }

        return playlist;
    }

    /**
     * The status sent is whatever the field holds now.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 disables the age check, so a saved playlist loads however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio271175_PlaylistManager.ACTION_LOAD, null, context, Audio271175_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING does not count as busy; only saving or expanding does.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
