package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velvino.lagunafflamaoffline.Playlist.PlaylistExpander;
import com.velvino.lagunafflamaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Loads and expands the playlist template, saves the Playlist to local
 * storage and broadcasts various status updates.
 * 
 */
public class Audio271207_PlaylistManager extends IntentService {
    
    // The local broadcast manager
    private LocalBroadcastManager broadcaster;
    
    /**
     * Actions, extras and broadcasts are matched by their exact text, so senders and receivers
     * must use these constants rather than rebuilt strings.
     */
    public static final String BROADCAST_PREFIX = 
            "com.velvino.lagunafflamaoffline.Audio271207.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = 
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    
    public static final String ACTION_PREFIX =
            "com.velvino.lagunafflamaoffline.Audio271207.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Extra keys use a prefix without the Audio271207 segment, unlike actions and broadcasts.
     */
    public static final String EXTRA_PREFIX = 
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = 
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = 
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    
    /**
     * Default maximum age when a load intent has no max-age extra. One day is 86,400,000 ms.
     */
    public static final int PLAYLIST_MAX_AGE_DAYS = 1;
    public static final String PLAYLIST_PREFS =
            "com.velvino.lagunafflamaoffline.Audio271207.PlaylistManager";
    /**
     * Key under PLAYLIST_PREFS that holds the name of the PlaylistStatus last passed to setStatus.
     */
    public static final String STATUS_PREF = "STATUS";
    
    public static String getPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271207.PlaylistManager.";
    }
    
    // The currently loaded playlist
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onHandleIntent runs on the worker thread, while
     * onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is set and never cleared. stopSelf follows it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    /**
     * Constructor used to initialise super class for IntentService.
     */
    public Audio271207_PlaylistManager() {
        super("Audio271207_PlaylistManager");
    }

    /**
     * Creates and returns an intent to load the Playlist from the 
     * specified filename without any maximum age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audio271207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check. Without this extra, onHandleIntent would apply the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the Playlist from the specified filename.
     * 
     * @return The loaded Playlist, or null if it  hasn't been loaded.
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMilliseconds) {
        Playlist p = null;
        try {
            // Create the loader to handle reading and deserialising of 
            // the playlist data from the file.
            loader = new PlaylistLoader();
            if (loader == null) {
                return p;
            }
            // The time is taken before open, so the time spent opening the file doesn't count
            // toward the playlist age.
            long currentTimeMilliseconds = System.currentTimeMillis();
            
            // Open the playlist file
            loader.load(this, filename);
            
            // Quit loading the playlist if it has been cancelled or 
            // has failed.
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancelled or failed open returns null. A failed one sets ERROR_LOADING; a
                // cancelled one leaves the status as the caller set it (LOADING).
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return p;
            }
            // Treat the playlist as stale if it is older than the 
            // maximum age (a maximum age of 0 disables the check)
            long playlistAgeMilliseconds = 
                    currentTimeMilliseconds - loader.timestamp;
            
            // Example: a maximum of 86,400,000 ms and a timestamp 90,000,000 ms ago is stale. A
            // negative age, from a timestamp in the future, is also stale.
            if (maxAgeMilliseconds > 0 &&
                    (playlistAgeMilliseconds < 0 || 
                     playlistAgeMilliseconds > maxAgeMilliseconds)) {
                // Mark the playlist as stale and return without loading it.
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            // Load the playlist and return it
            p = loader.getPlaylist(this);
            
            // Set the status and hand the playlist to the AudioService
            setStatus(PlaylistStatus.FRESH);
            // The playlist reaches AudioService here, on the worker thread, before onHandleIntent
            // broadcasts it and sets currentPlaylist.
            AudioService.onPlaylistLoaded(p);
            
        } catch (FileNotFoundException ex) {
            // The playlist file wasn't found.
            setStatus(PlaylistStatus.NOT_FOUND);    
        } catch (IOException ex) {
            ex.printStackTrace();
            // There was an error reading the file.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the last persisted <code>PlaylistStatus</code> from the 
     * shared preferences, or <code>PlaylistStatus.UNKNOWN</code> if 
     * none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // See if the stored playlist settings can be found
        SharedPreferences settings =
                context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (settings != null) {
            // Check if the key exists for the playlist
            if (settings.contains(STATUS_PREF)) {
                // valueOf needs the stored text to be an exact PlaylistStatus constant name. Any
                // other text throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString(
                        STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Utility method to get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Utility method to set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Utility method for other classes to check the PlaylistStatus via 
     * reading Shared Preferences.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, so both isLoading and isSavingOrExpanding are true
        // during expansion.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Saves the specified playlist to a file with the specified filename.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(
            Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING. The
        // broadcast carries an empty filename, but omits a null one.
        if ((playlist == null) || 
            (filename == null) || 
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set the status to SAVING while this is occurring
        setStatus(PlaylistStatus.SAVING);
        
        // Create a PlaylistLoader and write the instance
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            
            // Saved OK
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the passed in status, and also forces the status to be 
     * persisted for other components to access quickly.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is read by broadcastError and onDestroy. The preference is read by readStatus
        // in other components.
        this.status = status;
        // Persist the status so that other components can read it
        storeStatus(STATUS_PREF, status);
    }

    /**
     * Creates a new Intent and broadcasts to interested listeners that 
     * the playlist is saved with the specified filename.
     */
    private void broadcastPlaylistSaved(String filename) {        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores a value to a particular preference key
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Creates a new Intent and broadcasts to interested listeners the 
     * current status of the playlist manager. 
     * Note that at the point of making this call the status of the 
     * PlaylistManager instance should have been modified to be one of 
     * the PlaylistStatus types which indicates an error or a cancellation.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so setStatus must be called before
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the instance of the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel the loader and expander if they are running.
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is not cancelled, so a write already in progress is left to
            // finish.
            if (loader != null) {
                // Status is not saving the file so it should be safe to cancel
                if (loader.isRunning() || loader.isPending()) {
                	loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so an invalid filename passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            // Load the playlist with the specified filename and max age in milliseconds
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_DAYS * DateUtils.DAY_IN_MILLIS);
            if (filename == null || 
                filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = 
                    loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation takes precedence over the load result, even when a playlist was read.
            // In that case currentPlaylist is left unchanged.
            if (cancelled || 
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Broadcast that the playlist hasn't been loaded
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This status is the one loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING.
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newIntent);
                return;
            }
            // Broadcast that the playlist is loaded
            broadcastPlaylistLoaded(playlist, filename);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Get the data from the intent
            final Playlist playlistTemplate = currentPlaylist;
            if (playlistTemplate == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlistTemplate.id;
            // A missing resource ID extra gives 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four IDs are required.
            int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = 
                    (!"".equals(filename) && 
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            // See if the cancel action has been called by another component
            if (cancelled) {
                // Broadcast that the expansion of the playlist has been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            else {
                // Expand the data
                if (playlistTemplate != null) {
                    
                    // Get a reference to the resource manager
                    Resources r = getResources(); 
                    if (r != null) {
                        // Create a new expander with the ID and Name in the playlist template
                        expander = new PlaylistExpander(id, playlistTemplate.name);
                        if (expander != null) {
                            // Create arrays from the string resources
                            String[] filesArray = r.getStringArray(filesResId);
                            String[] titlesArray = r.getStringArray(titlesResId);
                            String[] descriptionsArray = r.getStringArray(descriptionsResId);
                            String[] trackTypesArray = r.getStringArray(trackTypesResId);
                            
                            // Copy the author and the additional data from the 
                            // playlist template, expand and generate the playlist
                            expander.author = playlistTemplate.author;
                            expander.description = playlistTemplate.description;
                            expander.category = playlistTemplate.category;
                            expander.version = playlistTemplate.version;
                            playlist = expander.addTracks(
                                    filesArray, titlesArray, 
                                    descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
            }
            // See if the expansion has been cancelled
            if ((expander != null) && expander.isCancelled()) {
                // A cancel that arrives during expand is only detected here, after expand returns,
                // and no playlist is published.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                // AudioService receives the expanded playlist first. Only afterwards does
                // broadcastPlaylistExpanded replace currentPlaylist with it.
                setStatus(PlaylistStatus.EXPANDED);
                // Hand the expanded playlist to the AudioService
                AudioService.onPlaylistExpanded(playlist);
                
                // Broadcast that the playlist is expanded
                broadcastPlaylistExpanded(playlist);
                
                // See if the playlist is to be saved to local storage
                if (saveAfterExpanding) {
                    // This runs after currentPlaylist is updated, so the saved file and
                    // currentPlaylist hold the same expanded playlist.
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Get the data from the intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever currentPlaylist holds. With none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand, which flags the 
            // Loader and Expander objects as cancelled.
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the loading or expanding if that is what the Intent wants to do
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so it reaches a load or
            // expansion already running on the worker thread.
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Destroying the service also drops intents still queued. onDestroy repeats the
            // cancellation.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a notification to all interested listeners that the 
     * playlist expansion is complete, by broadcasting the playlist ID
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates a new Intent and broadcasts to interested listeners that 
     * the playlist is loaded with the specified filename.
     */
    private void broadcastPlaylistLoaded(
            Playlist playlist, String filename) {
        if (playlist == null) return;
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist see
        // the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

}
