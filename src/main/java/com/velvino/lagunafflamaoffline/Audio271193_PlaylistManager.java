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
import java.util.concurrent.TimeUnit;

/**
 * IntentService that runs LOAD, EXPAND, SAVE and CANCEL requests one at a time on its worker
 * thread. Each status change is also written to SharedPreferences, so other components can read it
 * through readStatus. Results go out as local broadcasts within the app process.
 */
public class Audio271193_PlaylistManager extends IntentService {

/// GENERAL PROPERTIES

    //  Broadcaster
    private LocalBroadcastManager broadcaster;

    //  PlaylistLoader
    private volatile Playlist.PlaylistLoader loader;

    //  PlaylistExpander
    private volatile Playlist.PlaylistExpander expander;

    //  PlaylistManager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

/// STATIC PROPERTIES

    //  Current playlist
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio271193_PlaylistManager(){
        super("Audio271193_PlaylistManager");
    }

    /**
     * Creates a LOAD intent for the given file that accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. It must be put explicitly,
        // because an absent extra defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix(){
        // The trailing dot lets action and broadcast suffixes be appended directly. Changing this
        // string renames every action, every broadcast and the prefs file, so a status stored
        // under the old file name would no longer be read.
        return "com.velvino.lagunafflamaoffline.Audio271193.PlaylistManager.";
    }

    /// STATIC GET METHODS

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /// STATIC STATUS READ METHODS

    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same file name as putStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                        getActionPrefix().substring(0, getActionPrefix().length()-1), // Strip trailing '.'
                                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)){
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant. Renaming a constant therefore affects values already on
            // disk.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper receiverContextWrapper){
        return (readStatus(receiverContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper receiverContextWrapper){
        PlaylistStatus status = readStatus(receiverContextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper receiverContextWrapper){
        PlaylistStatus status = readStatus(receiverContextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /// STATIC SET METHODS

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

/// PRIVATE FUNCTIONS

    /**
     * Run on LOAD. Get data for list of tracks from the given file.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAge){
        // Returns null on cancel, abort, stale file or I/O error. The caller tells these apart
        // through status and loader state.
        Playlist playlist = null;
        //  Create new Playlist Loader object
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            //  Record the current time
            long currentTime = System.currentTimeMillis();

            //  Read and parse the file
            loader.load(this, filename);

            //  If loading was cancelled or aborted, don't proceed with assembly
            if (loader.isCancelled() || loader.hasFailed()) {
                // An aborted but not cancelled load sets ERROR_LOADING, and the caller then
                // broadcasts PLAYLIST_NOT_LOADED with that status.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            //  Do we need to check playlist's age?
            long playlistAge = currentTime - loader.timestamp;
            // A negative age, meaning a timestamp in the future, also counts as stale. Example:
            // with a max age of 86,400,000 (one day), a file 90,000,000 ms old gives STALE and
            // null.
            if (playlistMaxAge > 0 && (playlistAge < 0 || playlistAge > playlistMaxAge)){
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh, fully built playlist reaches AudioService.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Run on SAVE. Serialize and save the given playlist to the given file.
     *
     * @param playlist Playlist
     * @param filename String
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here too, because EXPAND calls this directly. onDestroy checks SAVING so it does not
        // cancel the loader during a write.
        setStatus(PlaylistStatus.SAVING);
        //  Recreate PlaylistLoader from the given Playlist...
        loader = new Playlist.PlaylistLoader(playlist);
        //  ... and use it to save the Playlist
        if (loader == null) return;

        try {
            // The loader is kept in the field so onStartCommand and onDestroy can reach it while
            // writing.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

/// STATUS WRITE METHODS

    private void setStatus(PlaylistStatus status){
        // The field feeds broadcastError and onDestroy, and the prefs copy feeds readStatus. Both
        // are always updated together.
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Write the given status to the SharedPreferences file under the given key.
     *
     * @param key String
     * @param status PlaylistStatus
     */
    private void putStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length()-1), // Strip trailing '.'
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit is synchronous, so readStatus sees the new value before any broadcast
                // that follows setStatus.
                prefsEditor.commit();
            }
        }
    }

/// BROADCAST METHODS

    /**
     * Broadcast PLAYLIST_SAVED message.
     *
     * @param filename String
     */
    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast ERROR message.
     *
     * @param filename String
     * @param playlistId String
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so every caller sets the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

/// ACTION CONSTANTS

    private static final String ACTION_LOAD      = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND    = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE      = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL    = getActionPrefix()+"action.CANCEL";

/// INTENT EXTRA

    // Source filename
    private static final String EXTRA_FILENAME                       = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";

    // Acceptable maximum age of the playlist
    private static final String EXTRA_MAX_AGE_MILLISECS              = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //  Playlist status
    private static final String EXTRA_STATUS                         = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";

    //  Resource ID for array of audio files
    private static final String EXTRA_FILES_RES_ID                   = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";

    //  Resource ID for array of audio titles
    private static final String EXTRA_TITLES_RES_ID                  = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";

    //  Resource ID for array of audio descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    //  Resource ID for array of audio types
    private static final String EXTRA_TRACK_TYPES_RES_ID             = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //  Whether playlist should be saved after expansion
    private static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //  Playlist ID
    private static final String EXTRA_PLAYLIST_ID                    = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";

/// BROADCAST CONSTANTS

    private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

/// PREFERENCES KEYS

    //  Key for playlist status
    private static final String STATUS                        = "STATUS";

/// OVERRIDES

    @Override
    public void onCreate() {
        // broadcaster is assigned after this; every broadcast method dereferences it, and onCreate
        // runs before any intent is handled.
        super.onCreate();
        //  Initialize the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is left alone while SAVING so an in-progress write is not abandoned.
        // Otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        // super runs last, after the running work has been flagged as cancelled.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after its process has gone
     *               away; see
     *               {@link Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        /**
         * Load the playlist from the given file.
         */
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent passes
            // 0.
            long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

            //  Abort if filename is invalid
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            //  Load playlist from the given file
            Playlist playlist = loadPlaylist(filename, playlistMaxAge);

            //  If loading was cancelled, don't proceed with assembly
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {

                //  If loading was successful...
                if (playlist != null) {

                    //  ...update UI with list of tracks
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }

                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }
            return;
        }

        /**
         * Expand the current playlist with the tracks from the given string-array resources.
         */
        if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Works on this reference even if currentPlaylist is replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            //  Abort if there's no currently-loaded playlist
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;

            // Every array extra must be supplied. A missing one gives id 0, which getStringArray
            // rejects with Resources.NotFoundException.
            int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            //  If expansion was cancelled, don't proceed with assembly
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander gets id and name from the source playlist. Author, category,
                    // description and version are copied next, so the result keeps the source
                    // metadata.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        //  Retrieve audio files as String[]
                        String[] audioFiles = res.getStringArray(audioFilesResId);
                        String[] audioTitles = res.getStringArray(titlesResId);
                        String[] audioDescriptions = res.getStringArray(descriptionsResId);
                        String[] audioTypes = res.getStringArray(typesResId);
                        expander.author = sourcePlaylist.author;
                        expander.category = sourcePlaylist.category;
                        expander.description = sourcePlaylist.description;
                        expander.version = sourcePlaylist.version;
                        playlist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
                    }
                }
            }

            //  If expansion was cancelled, don't proceed with assembly
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            //  If a playlist was successfully expanded...
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                //  ...update UI with list of tracks
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers see the expanded playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }

                //  ...begin saving playlist
                if (saveAfterExpanding) {
                    // Runs within the same intent, so status goes EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        /**
         * Save the current playlist to the given file.
         */
        if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // CANCEL intents are still queued after onStartCommand and arrive here only after earlier
        // work has finished, so there is nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            //  Cancellation is handled in onStartCommand
            return;
        }
    }

    /**
     * Override to cancel all work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so this reaches the request being
                // processed right now instead of waiting behind it in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued, so
                // those are not handled.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
