/*
 * A background IntentService loads a playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves playlists, handling one queued request at a
 * time on its worker thread. Each step passes through setStatus, which keeps the status in a
 * volatile field and also writes it to SharedPreferences, so the static is... helpers can query
 * progress from any component without a service instance. The working playlist lives in a static
 * field that successful load and expand broadcasts replace and that expand and save read, so an
 * expand or save needs a prior load or setCurrentPlaylist. Results go out as local broadcasts,
 * while cancel requests act on the main thread by marking the volatile loader and expander.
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

// Loads, expands and saves the current playlist in the background and reports the result by local broadcasts
public class Audio271224_PlaylistManager extends IntentService {

    /**
     * All four ACTION_ names and all five BROADCAST_ names begin with the string returned by
     * getActionPrefix; the EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SHARED_PREFERENCES = "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int. It applies only when a load
     * intent lacks the max-age extra. createLoadIntent always puts 0L, so its loads accept a
     * playlist of any age.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. The loader field is replaced by both loading
     * and saving, so it holds whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastPlaylistNotLoaded and broadcastError send
     * its name as the EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance for as long as the process lives, and it
     * is shared with callers of setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    public Audio271224_PlaylistManager() {
        super("Audio271224_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist skip the age
     * check, so a load started this way never ends as STALE.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(Audio271224_PlaylistManager.ACTION_LOAD, null, c, Audio271224_PlaylistManager.class);
        intent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio271224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null, with status NOT_FOUND, STALE, ERROR_LOADING, or left as
     * set. For example, with a max age of 86,400,000 and a stored timestamp 90,000,000 ms before
     * the start, timeDiff exceeds the limit and the result is STALE. A timestamp later than the
     * start gives a negative timeDiff, which is also STALE unless the max age is non-positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured against the moment the
                // load began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                long timeDiff = currentTimeMillis - loader.timestamp;
                // A cancelled load sets no status here and returns null. The status stays LOADING
                // unless onHandleIntent changes it. A failed load sets ERROR_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // A non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillisecs <= 0) || ((timeDiff >= 0) && (timeDiff <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it
                        // and makes it the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent. Enum valueOf throws
     * IllegalArgumentException for a stored string that names no PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio271224_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(Audio271224_PlaylistManager.SHARED_PREFERENCES_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio271224_PlaylistManager.SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field is written first and the preference second. saveStatus uses commit, which writes
     * synchronously, so a loadStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(Audio271224_PlaylistManager.SHARED_PREFERENCES_STATUS_KEY, status);
    }

    public static String getActionPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271224.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio271224_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio271224_PlaylistManager.currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than the field, so they work
     * without a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio271224_PlaylistManager.loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio271224_PlaylistManager.loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio271224_PlaylistManager.loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancelling is handled here, since onHandleIntent only runs after the current work is done
            if (Audio271224_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This flag is not cleared anywhere in this class, so an expand request later
                // handled by the same instance returns early as CANCELLED_EXPANDING.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, because savePlaylist reuses the
        // loader field for writing. An expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio271224_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a null or empty filename
                // moves the status straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio271224_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; an explicit 0 or
                // negative value disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(Audio271224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. The expander test
                    // reads whichever expander an earlier expand on this instance left behind, if
                    // there is one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The EXTRA_STATUS value tells receivers whether the playlist was
                            // STALE, NOT_FOUND or failed to load.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio271224_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first.
                final Playlist playlist = Audio271224_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each id names a string-array resource, and the four arrays are passed to
                    // addTracks in this order.
                    final int filesResId = intent.getIntExtra(Audio271224_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio271224_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio271224_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio271224_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio271224_PlaylistManager.EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this check when
                    // the flag is true. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING with no filename extra.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(Audio271224_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes the id and name in its constructor, then copies
                            // author, category, description and version, so the expanded playlist
                            // keeps the original's metadata.
                            expander = new Playlist.PlaylistExpander(playlistId, playlist.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence, even when a playlist was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order matters here. AudioService is told first, then
                        // broadcastPlaylistExpanded makes the expanded playlist current, and only
                        // then is it saved, so the save writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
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
            } else if (Audio271224_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. If there is no current
                // playlist or no filename, savePlaylist moves it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio271224_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio271224_PlaylistManager.currentPlaylist, filename);
            } else if (Audio271224_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end with
     * ERROR_SAVING and an error broadcast that carries the filename when it is non-null. The
     * loader field is replaced with one wrapping the playlist, and the SAVING status keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio271224_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist get the loaded one.
            Audio271224_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio271224_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio271224_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            Audio271224_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio271224_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always sent. The filename and id are added only when non-null: load and
     * save errors carry the filename, expand errors carry the playlist id, and an expand with no
     * current playlist carries neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio271224_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(Audio271224_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The key is always SHARED_PREFERENCES_STATUS_KEY when called from setStatus. Values are
     * stored as enum names so that loadStatus can turn them back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(Audio271224_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
