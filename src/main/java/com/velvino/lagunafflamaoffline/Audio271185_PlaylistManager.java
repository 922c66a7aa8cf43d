/*
 * Runs playlist work on the single worker thread of an IntentService: loading a playlist file,
 * expanding the current in-memory playlist with tracks from string-array resources, and saving it.
 * Each step sets a status that is kept in a field and also written to private shared preferences,
 * so the static helpers such as readStatus and isLoading can check progress without a service
 * instance. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. The loaded or expanded playlist sits in a static field that EXPAND and SAVE read,
 * so a LOAD or a setCurrentPlaylist call must come first, or those actions end in ERROR_EXPANDING
 * or ERROR_SAVING. Cancel requests are picked up in onStartCommand, which sets a flag and marks
 * the active loader or expander cancelled.
 */
package com.velvino.lagunafflamaoffline;

import static com.velvino.lagunafflamaoffline.PlaylistStatus.*;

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
 * IntentService handles queued intents one at a time on one worker thread, so LOAD, EXPAND and
 * SAVE never overlap, while onStartCommand and onDestroy run on the main thread; that is why the
 * fields they share are volatile.
 */
public class Audio271185_PlaylistManager extends IntentService {
    /**
     * Intent actions accepted by onHandleIntent; they share the prefix from getActionPrefix, which
     * runs during static initialisation.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";

    /**
     * Boolean extra on an EXPAND intent that makes the expanded playlist be saved to
     * EXTRA_FILENAME afterwards.
     */
    private static final String EXPAND_AND_SAVE_PLAYLIST =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file; the status is stored in it under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_STATE =
            "com.velvino.lagunafflamaoffline.Audio271185.PlaylistManager";
    /**
     * Static so the playlist outlives each service instance (an IntentService stops itself when
     * its queue empties) for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; every change goes
     * through setStatus so the stored copy matches.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Loader for the load or save in progress; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio271185_PlaylistManager() {
        super("Audio271185_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so any file that opens and loads
     * counts as FRESH; the caller passes the intent to startService.
     */
    static Intent createLoadIntent(Context context, String playlistResource) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistResource);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was opened and is fresh enough. The status tells which case
     * happened; if the open was cancelled, the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before the load so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale. Example:
                    // max age one day (86,400,000 ms) and a file saved two days ago gives age
                    // 172,800,000, which is over the limit, so STALE.
                    if (maxCacheAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxCacheAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
     * a name that is not a PlaylistStatus constant, and saveStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271185.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty resource name ends in ERROR_SAVING and an error broadcast
     * with no playlist id; otherwise the playlist is wrapped in a new loader that is stored in
     * playlistFile.
     */
    private void savePlaylist(Playlist playlist, String playlistResource) {
        if (playlist == null || playlistResource == null || "".equals(playlistResource)) {
            setStatus(ERROR_SAVING);
            broadcastError(playlistResource, null);
        } else {
            setStatus(SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistResource);
                // SAVED is set only once save returns without an IOException; the broadcast then
                // carries the resource name.
                setStatus(SAVED);
                broadcastPlaylistSaved(playlistResource);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(playlistResource, null);
            }
        }
    }

    // The status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistResource) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistResource);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, blocking the worker thread until it is stored, so
        // readStatus in another component sees the new value as soon as setStatus returns.
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries whatever status is current, so callers set the error status first; a
     * null argument leaves that extra out.
     */
    private void broadcastError(String playlistResource, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistResource != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistResource);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any component without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not marked cancelled, so teardown does not
        // interrupt a write in progress; the expander is cancelled either way.
        if (status != SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoading turns true as soon as work
                // starts.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; intents from createLoadIntent always
                // carry 0, which turns the check off.
                final long maxCacheAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is still dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load; the failure
                        // branches leave the previous one in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Reads the static field once so the whole expansion works on one snapshot even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist crtPlaylist = currentPlaylist;
                if (crtPlaylist != null) {
                    final String playListId = crtPlaylist.id;
                    // A missing extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the flag says; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean expandAndSave =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            EXPAND_AND_SAVE_PLAYLIST,
                                            false);

                    final Playlist playlist;
                    // A cancel that arrived before the expansion started returns at once without
                    // building anything.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, crtPlaylist.id);
                        playlist = null;
                        return;
                    } else if (crtPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expander takes the current id and name, so the expanded playlist
                            // keeps the same identity.
                            playlistBuilder =
                                    new Playlist.PlaylistExpander(crtPlaylist.id, crtPlaylist.name);
                            if (playlistBuilder == null) {
                                playlist = null;
                            } else {
                                final String[] files =
                                        resources.getStringArray(filesResourceId);
                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);
                                // Copies the description, author, category and version from the current playlist
                                // so the expanded playlist keeps them.
                                final Playlist.PlaylistExpander builder = playlistBuilder;
                                builder.description = crtPlaylist.description;
                                builder.author = crtPlaylist.author;
                                builder.category = crtPlaylist.category;
                                builder.version = crtPlaylist.version;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation of the expander wins over any result it may have built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (playlist != null) {
                        // EXPANDED is stored and AudioService is told before the broadcast goes
                        // out.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay stored after an expand-and-save.
                        if (expandAndSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is null or empty.
                setStatus(SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled here so they are not queued behind the running work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, while the worker thread
        // may still be busy; super still queues the intent, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Asks the service to stop; the work in progress sees the cancelled flags and reports
            // a CANCELLED status.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
