/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the result
 * in the static currentPlaylist. An expand rebuilds that current playlist with tracks from four
 * string-array resources through Playlist.PlaylistExpander and can then save it; a save writes the
 * current playlist to a file. Each action records a PlaylistStatus both in a field and in private
 * shared preferences, so the static isLoading, isExpanding and isSaving checks can read progress
 * from any context. Cancel requests are caught in onStartCommand, and expand and save need an
 * earlier load or setCurrentPlaylist to have filled currentPlaylist.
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

/**
 * IntentService creates an instance when work is queued and stops it once its queue drains, so
 * only static fields such as currentPlaylist outlive one batch of requests.
 */
public class Audio271212_PlaylistManager extends IntentService {
    private static final String packageName = "com.velvino.lagunafflamaoffline";

    /**
     * Actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
        packageName + ".Audio271212.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        packageName + ".Audio271212.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        packageName + ".Audio271212.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        packageName + ".Audio271212.PlaylistManager.action.CANCEL";

    /**
     * Extra keys; the four RES_ID extras carry string-array resource ids for expansion, and
     * FILENAME is read by load, expand and save.
     */
    private static final String EXTRA_FILES_RES_ID =
        packageName + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        packageName + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
        packageName + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
        packageName + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        packageName + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so they reach receivers in this
     * process, each with category DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        packageName + ".Audio271212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        packageName + ".Audio271212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        packageName + ".Audio271212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        packageName + ".Audio271212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        packageName + ".Audio271212.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it survives between service instances; set by a successful load or expand or by
     * setCurrentPlaylist, and read as the input for expand and save. While it is null, expand and
     * save end with an error status.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;  // Broadcast manager

    /**
     * Mirrors the value last written to preferences under STATUS; broadcastError and the
     * not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio271212_PlaylistManager() {
        // Used to name the worker thread; important only for debugging
        super("Audio271212_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age; an intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The reason is
     * left in status; a failed loader sets ERROR_LOADING, a cancelled one leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not from when
                // the file finished reading.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillis = now - this.loader.timestamp;
                    // Example: with maxAgeMillis of one day (86,400,000) and a file stamped 30
                    // hours earlier, ageMillis is 108,000,000 and the result is STALE; a timestamp
                    // later than now gives a negative age and is STALE as well.
                    if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so callers outside the running service, or
     * after it has stopped, still see the last state; UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
                packageName + ".Audio271212.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The shared-preferences file name used by readStatus and writeStatus, plus a trailing dot.
     */
    public static String getPreferencePrefix() {
        return packageName + ".Audio271212.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty inputs fail with ERROR_SAVING before anything is written. The playlist is
     * wrapped in a new loader that does the writing; that loader replaces this.loader, and
     * onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        try {
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is committed to preferences synchronously, so readStatus on another thread sees
     * it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Tells receivers which file was written; no playlist id is attached.
     */
    private void broadcastSaved(String filename) {

        // The Intent to broadcast within the app
        Intent intentBroadcast = new Intent();

        // Give the Intent a name
        intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);

        // Set the category to DEFAULT to receive broadcasts
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intentBroadcast);
    }

    private void writeStatus(String tag, PlaylistStatus status) {

        // Must match the file name readStatus opens, or the static status checks would read a
        // different store.
        SharedPreferences settings =
            getSharedPreferences(packageName + ".Audio271212.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
	        SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(tag, status.name());
				prefs.commit();
			}
		}
    }

    /**
     * The status extra carries whatever setStatus stored just before this call, for example
     * ERROR_SAVING or CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // The Intent to broadcast within the app
        Intent intentBroadcast = new Intent();

        // Give the Intent a name
        intentBroadcast.setAction(BROADCAST_ERROR);

        // Set the category to DEFAULT to receive broadcasts
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intentBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, since an expand request may finish by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; otherwise a pending
        // or running load is marked CANCELLED directly through its state field.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a load queued before an
     * expand has already set currentPlaylist when the expand starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Retrieve the maximum allowed age of the playlist, in milliseconds
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename fails at once with ERROR_LOADING, replacing the LOADING
            // just stored.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is tested before the null check, so a cancelled load reports
            // CANCELLED_LOADING instead of the not-loaded broadcast; any one of the three flags is
            // enough.
            if (this.cancelled ||
                ((this.loader != null) && this.loader.isCancelled()) ||
                ((this.expander != null) && this.expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {

                // The Intent to broadcast within the app
                Intent intentBroadcast = new Intent();

                // Give the Intent a name
                intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                // Set the category to DEFAULT to receive broadcasts
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers know why no playlist
                // came back.
                intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intentBroadcast);
            }
            else {

                // The Intent to broadcast within the app
                Intent intentBroadcast = new Intent();

                // Give the Intent a name
                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);

                // Set the category to DEFAULT to receive broadcasts
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so receivers that call getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intentBroadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local so a concurrent setCurrentPlaylist cannot swap the input
            // partway through the expansion.
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the error broadcasts after expansion, including the cancelled case.
            String playlistId = inputPlaylist.id;
            // All four array ids must be supplied; a missing extra yields 0, which names no
            // resource that getStringArray can return.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, since "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else if (inputPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander =
                        new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copied from the input so the rebuilt playlist keeps its author,
                        // category, description and version alongside the new tracks.
                        this.expander.author = inputPlaylist.author;
                        this.expander.category = inputPlaylist.category;
                        this.expander.description = inputPlaylist.description;
                        this.expander.version = inputPlaylist.version;
                        playlist =
                            this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build is noticed here and takes precedence
            // over any playlist that was built.
            if ((this.expander != null) && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // Order here: status, AudioService, currentPlaylist, broadcast, then the optional
                // save, whose own SAVED or ERROR_SAVING status replaces EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                // The Intent to broadcast within the app
                Intent intentBroadcast = new Intent();

                // Give the Intent a name
                intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

                // Set the category to DEFAULT to receive broadcasts
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intentBroadcast);

                // If requested, save the playlist
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Set here and again inside savePlaylist; a missing currentPlaylist or filename ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist inputPlaylist = currentPlaylist;
            savePlaylist(inputPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before it is queued, so a cancel
     * reaches a load or expand that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any pending asynchronous task 
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still handed to super below, which queues it; onHandleIntent
            // treats it as a no-op.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
