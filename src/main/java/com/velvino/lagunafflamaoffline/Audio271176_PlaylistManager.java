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
 * {@link IntentService} subclass for loading, saving, expanding, and storing playlists
 */
public class Audio271176_PlaylistManager extends IntentService {

    /**
     * Construct the PlaylistManager service.
     */
    public Audio271176_PlaylistManager() {
        // The name labels the IntentService worker thread; intents reach onHandleIntent one at a
        // time, in the order they were sent.
        super("Audio271176_PlaylistManager");
    }

    /**
     * @return an <code>Intent</code> that will cause the PlaylistManager to
     * load the playlist having the given filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
        // way is accepted however old it is. A load intent without this extra gets a one-day limit
        // in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio271176_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a saved playlist from the given file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field, not a local, so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and a failed one sets ERROR_LOADING; both
                // return null, and onHandleIntent then reports either the cancellation or a
                // not-loaded broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean staleFile = false;
                    // check if loaded playlist content is too old
                    if (maxAgeMillis > 0) {
                        // Age is measured from when this load started. Example: timestamp 1,000 ms
                        // before start with max age 500 gives age 1,000 > 500, so the file is
                        // stale. A negative age, from a timestamp after the start, is also treated
                        // as stale.
                        long ageMillis = startMillis - loader.timestamp;
                        if (ageMillis < 0L || ageMillis > maxAgeMillis) {
                            staleFile = true;
                        }
                    }
                    // A stale playlist is not passed to AudioService and null is returned, so the
                    // caller broadcasts PLAYLIST_NOT_LOADED carrying status STALE.
                    if (staleFile) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of it; a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return the status of the current or previous playlist save, expansion,
     * or load operation.
     * @param context the current content resolver, activity, or service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the stored status, so other components can query it without a service instance.
        // Returns UNKNOWN if no status was ever stored. Only storeStatus writes this key, and it
        // stores an enum name that valueOf parses back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return a prefix that may be used for <code>android.intent.action</code>
     * actions for PlaylistManager
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Assign a new current <code>Playlist</code>.
     * @param playlist the playlist to cache
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every service instance and by the expand and save
        // actions that read it.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save out of the error path below, which is
                // reached only by a rejected argument or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is sent because a save involves no expansion.
        broadcastError(filename, null);
    }

    /**
     * Store the given status in memory and in the app's shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and broadcastPlaylistNotLoaded read
        // this.status for EXTRA_STATUS.
        this.status = status;
        // save the status to shared preferences
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Broadcast notification that a playlist was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        // Receivers must register for ACTION_PREFIX plus this exact suffix.
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcast the signal to other app components
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the given status into the app's shared preferences
     *
     * @param key   set this key to the status
     * @param value the status to store
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast information about a playlist-related error
     *
     * @param filename   name of the file that was being loaded or saved, or
     *                   null if neither was occurring
     * @param playlistId id of the playlist that was being expanded, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // create an Intent that signals that an error occurred
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the currently cached playlist.
     *
     * @return the current playlist or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return <code>true</code> if playlist expansion was in progress at the
     * time this method was called
     * @param context the current content resolver, activity, or service.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last stored status, not whether a worker thread is actually running.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if playlist loading or expansion is in progress
     * at the time this method was called, else <code>false</code>
     * @param context the current content resolver, activity, or service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if playlist saving or expansion is in progress
     * at the time this method was called, else <code>false</code>
     * @param context the current content resolver, activity, or service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before any intent is handled, since every broadcast method
        // uses it.
        super.onCreate();
        // get an instance of the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any in-progress loader or expander
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isPending() || this.loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning())) {
            expander.cancel();
        }

        // call shutdown on super
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // handle any load or expand operations
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                // check that a filename was provided
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, playlists older than one day are rejected as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // get the playlist
                    final Playlist results = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over a loaded result, so a load cancelled after
                    // finishing is still reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (results != null) {
                            // broadcast signal that playlist was loaded
                            broadcastPlaylistLoaded(filename, results);
                        } else {
                            // broadcast signal that job failed
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist results = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    // Kept outside the inner branches so the error broadcasts below can name the
                    // playlist.
                    playlistId = currentPlaylist.id;
                    // get the resource ids from the intent extras
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    // get the filename from the intent and consider it valid
                    // if not empty
                    final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    final boolean filenameValid = (!"".equals(filename));
                    // save after expanding only if requested and the filename is valid
                    final boolean saveAfterExpansion = filenameValid &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // check if this task has been cancelled
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // get the application resources
                        final Resources res = getResources();
                        if (res != null) {
                            // create the expander
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // get the string arrays from res
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // configure the expander
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                // create the expanded playlist
                                results = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the results check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (results != null) {
                        // signal that the playlist expanded successfully
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(results);
                        // publish results
                        if (results != null) {
                            // Broadcasting replaces the cached current playlist with the expanded
                            // one. AudioService was given the expanded playlist just above.
                            broadcastPlaylistExpanded(results);
                        }
                        // save the playlist if requested
                        if (saveAfterExpansion) {
                            // The save runs after EXPANDED is stored and broadcast, so the final
                            // stored status is SAVED or ERROR_SAVING.
                            savePlaylist(results, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a current playlist from an earlier load or expansion, or
                    // from setCurrentPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // tell the thread to stop
            this.cancelled = true;

            // kill any loader or expander currently running
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                expander.cancel();
            }

            // stop self
            stopSelf();
        }
        // delegate to super
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast that a playlist got loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cached playlist is replaced before the broadcast, so receivers can read it through
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded, such as STALE or NOT_FOUND as set in
        // loadPlaylist.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an expanded playlist is ready to use
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers see the expanded playlist through
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////////
    // static constants
    ////////////////////////////////////////////////////////////////////////////
    final static String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271176.PlaylistManager.";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX; senders must use these constants
     * rather than build keys from the action prefix.
     */
    static final String EXTRA_FILENAME =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.FILENAME";
    static final String EXTRA_STATUS =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.velvino.lagunafflamaoffline.PlaylistManager" +
            ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Intents built elsewhere must use getActionPrefix() plus exactly this suffix to be
     * recognized.
     */
    private final static String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    ////////////////////////////////////////////////////////////////////////////
    // static variables
    ////////////////////////////////////////////////////////////////////////////
    private static Playlist currentPlaylist = null;
    /**
     * This preferences file holds only the status, under KEY_STATUS.
     */
    private static final String PREF_NAME = "com.velvino.lagunafflamaoffline.Audio271176.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    ////////////////////////////////////////////////////////////////////////////
    // volatile variables
    ////////////////////////////////////////////////////////////////////////////
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    ////////////////////////////////////////////////////////////////////////////
    // member variables
    ////////////////////////////////////////////////////////////////////////////
    private LocalBroadcastManager broadcastManager;
}
