/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers
 * without binding to the service. A successful load or expand stores its playlist in the static
 * sharedPlaylist field, which expand and save then read, so either must follow a load or a
 * setSharedPlaylist call or it ends in an error. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker checks those flags
 * after each step.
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

public class Audio271184_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead, before it is queued.
     */
    public static final String ACTION_LOAD ="com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, each sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.broadcast.ERROR";

    /**
     * The status enum's name() is stored under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String STATUS_KEY ="STATUS";

    /**
     * saveStatus and readStatus must open the same preferences file, or polling callers would read
     * an empty file and get UNKNOWN.
     */
    private static final String PREFERENCES_FILE_KEY =
            "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager";
    public static final String EXTRA_FILENAME =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * later requests and getSharedPlaylist read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and read by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields so onStartCommand and onDestroy can reach the loader or expander the worker
     * is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio271184_PlaylistManager() {
        super("Audio271184_PlaylistManager");
    }

    /**
     * Passing 0 for max age turns off the staleness check, because loadPlaylist only compares ages
     * when maxAge is above 0; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio271184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only the
     * cancelled case sets no status here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist returnValue = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Time is taken before the load, so the age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
                    // age exceeds maxAge and the result is STALE with null returned; a timestamp
                    // in the future gives a negative age and is also treated as stale.
                    if(maxAge > 0 && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnValue = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                } else if(playlistLoader.hasFailed()) {
                    // A cancelled loader falls through with no status change; onHandleIntent
                    // detects that case itself.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }

    /**
     * Works from any ContextWrapper, so activities can read the status the service last committed;
     * a missing key or file gives UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper target) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = target
                .getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the prefix shared by every ACTION_ constant and by PREFERENCES_FILE_KEY.
     */
    public static String getPrefix(){
        return "com.velvino.lagunafflamaoffline.Audio271184.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setSharedPlaylist(Playlist nSharedPlaylist) {
        Audio271184_PlaylistManager.sharedPlaylist = nSharedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the end and produce
     * ERROR_SAVING plus an ERROR broadcast; only a completed save returns early with SAVED and a
     * PLAYLIST_SAVED broadcast. Example: newFilename "" skips the save and broadcasts an error
     * carrying "".
     */
    private void savePlaylist(Playlist playlist, String newFilename) {
        if (playlist != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, newFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(newFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(newFilename, null);
    }

    /**
     * Keeps the in-memory status, which broadcasts copy into EXTRA_STATUS, in step with the
     * persisted value that readStatus returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before any
     * broadcast that follows, and a receiver calling readStatus sees the new status.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_KEY,
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS carries the current status name, such as ERROR_SAVING or CANCELLED_LOADING, so
     * receivers can tell which step failed; filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) 
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last committed state even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper target) {
        return readStatus(target) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper target) {
        final PlaylistStatus status = readStatus(target);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper target) {
        final PlaylistStatus status = readStatus(target);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so a write already under way is not cut off
        // by shutdown; an active expander is cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent when the system restarts it; there is nothing to do
        // then.
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent a playlist older than one day counts as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // A null or empty filename fails before any file access and is reported as
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // loadPlaylist returns null on cancellation without setting a status, so cancellation
            // is checked here first; otherwise a cancelled load would be reported as
            // PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (playlistLoader != null                && playlistLoader.isCancelled())
                    || (playlistExpander != null    && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if(playlist != null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so that a receiver calling getSharedPlaylist gets this
                    // playlist.
                    sharedPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(resultIntent);

                }
            } else {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status left by loadPlaylist, STALE, NOT_FOUND or ERROR_LOADING, tells
                // receivers why nothing was loaded.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(resultIntent);
            }
        } 
        else if(ACTION_EXPAND.equals(action)) 
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the current shared playlist; with none loaded it fails as
            // ERROR_EXPANDING with neither filename nor id.
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) 
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Each missing extra becomes 0, which getStringArray below cannot resolve, so it
            // throws Resources.NotFoundException.
            final int filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID,           0);
            final int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID,          0);
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,    0);
            final int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,     0);
            final String newFilename    = intent.getStringExtra(EXTRA_FILENAME);

            // Example: flag true with newFilename "out.json" saves; flag true with a null filename
            // also passes this check, but savePlaylist rejects it and ends in ERROR_SAVING.
            final boolean save = !"".equals(newFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist resultPlaylist;

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);
                resultPlaylist = null;
                return;
            }
            else if (playlist != null)
            {
                final Resources resources = getResources();
                if(resources != null) {
                    // The expander takes the id and name from the constructor; the other metadata
                    // is copied just below so the result keeps it.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if(playlistExpander != null) 
                    {
                        final String[] files        = resources.getStringArray( filesResId);
                        final String[] titles       = resources.getStringArray( titlesResId);
                        final String[] descriptions = resources.getStringArray( descriptionsResId);
                        final String[] trackTypes   = resources.getStringArray( trackTypesResId);

                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.version = playlist.version;
                        playlistExpander.category = playlist.category;

                        resultPlaylist = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        resultPlaylist = null;
                    }
                } else {
                    resultPlaylist = null;
                }
            } else {
                resultPlaylist = null;
            }

            // Checked after build because a cancel from onStartCommand can arrive while the tracks
            // are being added.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
                return;
            }

            if (resultPlaylist != null) {
                // Order matters: status, AudioService, then sharedPlaylist and the EXPANDED
                // broadcast, and only then the optional save, whose statuses follow EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(resultPlaylist);

                if(resultPlaylist != null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = resultPlaylist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                    broadcastManager.sendBroadcast(resultIntent);

                }

                if(save) {
                    savePlaylist(resultPlaylist, newFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        } 
        else if(ACTION_SAVE.equals(action)) {
            // Set before reading the extra so pollers see SAVING at once; savePlaylist sets it
            // again only when its inputs are valid.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } 
        else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work in
        // progress instead of waiting behind it. stopSelf then leads to onDestroy, and the cancel
        // intent itself is still queued and ignored by onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
