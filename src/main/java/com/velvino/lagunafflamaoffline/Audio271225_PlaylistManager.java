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
 *
 * An {@link IntentService} subclass for managing {@link Playlist}es off the UI
 * thread.
 * <p>
 * Maintains the current playlist and can load, expand and save it.
 * <p>
 * Typically, an activity will need to monitor the broadcasts made by the
 * playlist manager regardless of the operation requested of it.
 */
 
public class Audio271225_PlaylistManager extends IntentService {

    // Set once a cancel request arrives; loads and expansions then report cancellation.
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. setStatus keeps both in step, and broadcasts read
     * this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // key under which the status is persisted to shared preferences
    private static final String STATUS = "STATUS";

    // name for the shared preferences file
    private static final String shared_prefs = "com.velvino.lagunafflamaoffline.Audio271225.PlaylistManager";

    //////////////////////////////////////////////////////////////////
    //      Broadcasts
    //////////////////////////////////////////////////////////////////

    // broadcast action prefix
    private static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271225.PlaylistManager.";

    // prefix of the extras
    private static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.";

    // broadcast after a playlist was loaded from disk
    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // broadcast if no playlist could be loaded from disk
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // broadcast after the current playlist was expanded
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // broadcast when an operation fails or is cancelled
    public static final String ERROR_ACTION = ACTION_PREFIX  + "broadcast.ERROR";

    // broadcast after a playlist was saved to disk
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcaster;

    /**
     * Extra broadcast parameter for the playlist.
     */
    public static final String PLAYLIST_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra broadcast parameter for file path if we have loaded a file from disk or saved one.
     */
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra broadcast parameter for the status of the playlist manager.
     */
    public static final String STATUS_EXTRA =  EXTRA_PREFIX + "extra.STATUS";

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";

    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";

    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;


    /////////////////////////////////////////////////////////////////////////////////////
    //  Instance variables
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loader of the latest load or save operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest expand operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    // the current playlist
    private static Playlist currentPlaylist;

    /////////////////////////////////////////////////////////////////////
    //      Methods
    ////////////////////////////////////////////////////////////////////

    public Audio271225_PlaylistManager() {
        super("Audio271225_PlaylistManager");

    } // end default constructor

    /**
     * Reads the persisted status of PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(shared_prefs, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(STATUS)) {
                result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns an intent to instruct playlist manager to load a local file if it can.
     *
     * @param context
     *            required context object
     * @param filePath
     *            full path to loadable file
     * @return intent for use instructing playlist manager to load the file
     */
    static Intent getLoadIntent(Context context, String filePath) {
        Intent result = new Intent(LOAD_ACTION, null, context, Audio271225_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filePath);

        // no age limit
        long milliSecsSinceStartOfTime = 0L;
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, milliSecsSinceStartOfTime);

        return result;
    }

    /**
     * Playlist broadcast action prefix.
     *
     * @return playlist manager broadcast action prefix
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filePath
     *            absolute filePath of the file to load from
     * @param oldest
     *            maximum allowed age of the file in milliseconds; zero or less accepts any age
     * @return null if the file is missing, too old or unreadable, or if loading
     *         was cancelled, otherwise the loaded playlist.
     */
    private Playlist loadPlaylist(String filePath, long oldest){
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000, which is
                // STALE when oldest = 5,000.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // a negative age counts as too old
                        if (oldest <= 0 || (age >= 0 && age <= oldest)) {
                            // found a file that is fresh!
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            // file is too old
                            setStatus(PlaylistStatus.STALE);
                        } // end if file is too old
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try
        }
        return result;
    }

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file if it can.
     *
     * @param playlist
     *            playlist to save
     * @param filename
     *            non-null non-empty absolute file name
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            PlaylistStatus status = PlaylistStatus.SAVING;
            setStatus(status);
            // Replaces the loader of any earlier load, so a cancel or onDestroy from now on acts
            // on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The status is saved before the broadcast, so a receiver that calls readStatus
                // sees SAVED.
                broadcastSaved(filename);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        // Reached on bad arguments or an IOException. A filename that is null is left out of the
        // error broadcast.
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (PlaylistStatus.SAVING != status) {
            if (loader != null){
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    } // end onDestroy

    private void broadcastSaved(String filename) {
        // broadcast a saved playlist
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call from another
     * component sees the new value as soon as this returns.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(shared_prefs, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast an error with the current status
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so callers set the error status before
        // broadcasting.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (null != filename) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (null != playlistId) {
            intent.putExtra(PLAYLIST_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////
    //  Getters and setters

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == s);
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        // An expansion also counts as loading for callers.
        return ((PlaylistStatus.LOADING == s) || (PlaylistStatus.EXPANDING == s)) ;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == s) || (PlaylistStatus.EXPANDING == s)) ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast method can
        // rely on this being set. Local broadcasts only reach receivers in this app's process.
        broadcaster =  LocalBroadcastManager.getInstance(this);
    } // end onCreate

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Set first so that isLoading reports true for the whole load, including the
                // filename check below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, only files up to one day old are accepted. getLoadIntent
                // always sends 0, which means no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    // missing filename
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can show up in three places: the flag set by onStartCommand, the
                    // loader's state, or a cancelled expander from an earlier expand. Any one of
                    // them makes the load report CANCELLED_LOADING instead of a result.
                    if ((!cancelled) && (loader == null || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {

                        if (null != playlist) {
                            // found a playlist
                            if (null != playlist) {
                                // Broadcast newly loaded Playlist
                                Intent newIntent = new Intent();
                                newIntent.setAction(PLAYLIST_LOADED_ACTION);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Static, so the playlist outlives this service instance and is
                                // what a later EXPAND or SAVE works on.
                                currentPlaylist = playlist;

                                newIntent.putExtra(FILENAME_EXTRA, filename);
                                String playlistID = playlist.id;
                                newIntent.putExtra(PLAYLIST_EXTRA, playlistID);
                                broadcaster.sendBroadcast(newIntent);
                            }// end if playlist is not null
                        } else {
                            // playlist was not found, stale or unreadable
                            final Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(STATUS_EXTRA, status.name());
                            newIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcaster.sendBroadcast(newIntent);
                            // Nothing else happens after a failed load, so the method returns
                            // here.
                            return;
                        } // end this file
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        status = PlaylistStatus.CANCELLED_LOADING;
                        broadcastError(filename, null);
                    }
                } // end if filename is not null or empty

            } // end if load playlist action
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = Audio271225_PlaylistManager.getCurrentPlaylist();
                if (null != pl) {
                    String id = pl.id;

                    // A missing extra defaults to resource id 0, which is never valid, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesRes = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesRes = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only an empty name turns saving off. A null name with the save flag set
                    // still reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expanded = null;

                    // A cancel that arrived before the expand started skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // this expansion from another thread.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (null != expander) {
                                // retrieve arrays defining playlist
                                String[] filenames = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] types = res.getStringArray(trackTypesRes);

                                // Copies the metadata so that the expanded playlist keeps
                                // the same description, author, category and version.
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                expander.version = pl.version;

                                expanded = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }

                    } // end if current playlist is not null
                    // Cancellation is checked after build(), so the result of a cancelled
                    // expansion is thrown away and currentPlaylist keeps the unexpanded list.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (null != expanded) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist get the new list.
                            currentPlaylist = expanded;
                            String playlistID = expanded.id;
                            newIntent.putExtra(PLAYLIST_EXTRA, playlistID);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        //Check for whether we should save after expanding
                        if(saveAfterExpanding) {
                            // ! will set status
                            savePlaylist(expanded, filename);
                        }
                    }//end if playlist is not null and not cancelled
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        status = PlaylistStatus.ERROR_EXPANDING;
                        broadcastError(null, id);

                    } // end if null expanded playlist
                } // end if current playlist is not null
                else {
                    // There is no current playlist to expand, so no playlist id goes with the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    status = PlaylistStatus.ERROR_EXPANDING;
                    broadcastError(null, null);
                }
            } //end if expand action
            else if (SAVE_ACTION.equals(action)) {
                // Marks the save as running before savePlaylist is called. This keeps onDestroy
                // from cancelling the loader while the file is being written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
                return;
            }// end if save action

        } // end if action exists

    } // end onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // cancel action
        if (intent != null) {
            final String action = intent.getAction();
            if ((CANCEL_ACTION.equals(action))) {

                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            } // end if cancel action
        } // end if action is not null

        // The cancel intent is still queued here. onHandleIntent has no branch for CANCEL_ACTION,
        // so it does nothing when it arrives there.
        return super.onStartCommand(intent, flags, startId);
    }

} // end Audio271225_PlaylistManager
