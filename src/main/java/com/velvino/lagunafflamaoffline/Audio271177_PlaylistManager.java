/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with BCAST_PREFIX. Every
 * state change goes through setStatus, which stores it both in the status field and in a private
 * SharedPreferences file. The static helpers such as getStatus and isLoadingOrExpanding read that
 * file, so they need only a ContextWrapper and no service instance. A load stores its result in
 * the static loadedPlaylist. An expand builds a larger playlist from that one and replaces it, and
 * a save writes it to a file. Cancel intents act earlier, on the main thread in onStartCommand.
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

public class Audio271177_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ constant begins with this prefix; getActionPrefix exposes it so callers can
     * match those actions.
     */
    private static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A broadcast action is this prefix joined with one of the five suffixes below, for example
     * BCAST_PREFIX + PLAYLIST_LOADED_ACTION.
     */
    private static final String BCAST_PREFIX = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager.broadcast.";
    private static final String PLAYLIST_SAVED_ACTION = "PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "PLAYLIST_EXPANDED";

    /**
     * Name of the private preferences file that holds the status under STATUS_PREF; setStatus
     * writes it and the static readers use it.
     */
    private static final String PLAYLIST_PREFS = "com.velvino.lagunafflamaoffline.Audio271177.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a service instance and is reachable through
     * getLoadedPlaylist and setLoadedPlaylist; an expand uses it as its source and a save writes
     * it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader of the current load or save, so a cancel request or onDestroy can mark it
     * cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set to true only by a cancel request, and nothing in this class sets it back, so afterwards
     * every load in this instance ends as CANCELLED_LOADING and every expand as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the current expander for the same cancellation reasons as loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio271177_PlaylistManager()
    {
        super("Audio271177_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; a null or empty fileName makes the load end
     * in ERROR_LOADING with an error broadcast.
     */
    static Intent createLoadIntent(final Context ctx, final String fileName)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio271177_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(Audio271177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader is
     * cancelled or reports an error. A cancelled loader leaves the status unchanged (LOADING); a
     * loader that reports an error sets ERROR_LOADING. The loader is kept in a field so cancel and
     * onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        
        if(loader != null)
        {        
            try 
            {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(Audio271177_PlaylistManager.this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age is over the limit and the status becomes STALE; a timestamp later
                    // than now gives a negative age, which is also STALE.
                    final long age = (now - loader.timestamp);
                    // If the playlist is too old, the method returns null.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                        
                    }
                    loadedPlaylist = loader.getPlaylist(Audio271177_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first to report a missing file as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored name goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that matches no
     * constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = ctx.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains(STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A null here makes the next expand end in ERROR_EXPANDING and the next save in ERROR_SAVING.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) 
    {
        Audio271177_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * On success it broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException gives ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Don't save a null playlist.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Stored in the loader field, so onDestroy finds this saving loader and leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if(loader != null)
        {        
            try 
            {
                loader.save(Audio271177_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);     
                broadcastPlaylistSaved(filename);
            } 
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field feeds this instance's broadcasts, and the preference feeds the static readers.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_PREFIX + PLAYLIST_SAVED_ACTION);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio271177_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void putStatus(String statusKey, PlaylistStatus status) 
    {
        // Uses commit, which writes on the calling thread; for calls from onHandleIntent that is
        // the worker thread.
        final SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null)
            {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        } 
    }
    
    /**
     * Every error broadcast carries the current status name, which tells receivers which step
     * failed or was cancelled; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_PREFIX + PLAYLIST_ERROR_ACTION);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio271177_PlaylistManager.EXTRA_STATUS, this.status.name());
        if(filename != null)
        {
            bcastIntent.putExtra(Audio271177_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            bcastIntent.putExtra(Audio271177_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
    
    static Playlist getLoadedPlaylist() 
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) 
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored preference rather than a field, so they report the last status
     * written, even one left by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the status is SAVING the loader is not cancelled, so a save in progress keeps its
     * state; a pending or running expander is cancelled in every case.
     */
    @Override 
    public void onDestroy() 
    {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in the order received; a CANCEL intent still
     * reaches this method after onStartCommand has acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is stored before the filename is checked, so the static readers see the
                // load from the start.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME); 
                // Without the extra the limit is one day, 24 × 3600000 = 86400000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600000L);

                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The load counts as cancelled if the cancel flag, the loader or an expander
                    // left from an earlier expand reports it; CANCELLED_LOADING then replaces the
                    // status from loadPlaylist, even when a playlist was read.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BCAST_PREFIX + PLAYLIST_LOADED_ACTION);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set only on success, so a failed or
                                // cancelled load leaves the previous playlist in place.
                                loadedPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        }
                        else
                        {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PREFIX + PLAYLIST_NOT_LOADED_ACTION);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here says why no playlist came back, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            bcastIntent.putExtra(Audio271177_PlaylistManager.EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once, so the whole expand works on one playlist even if
                // setLoadedPlaylist runs meanwhile.
                final Playlist source = loadedPlaylist;
                if(source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                // Each resource id falls back to 0 when its extra is missing, and 0 is not a valid
                // resource id, so callers must supply all four arrays.
                final int filesResId = intent.getIntExtra(Audio271177_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio271177_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(Audio271177_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(Audio271177_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio271177_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and the later save
                // then reports ERROR_SAVING.
                final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist playlist = null;
                
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(source != null)
                {            
                    final Resources res = getResources();
                    if(res != null)
                    {
                        // The expander takes the source's id and name and copies its description,
                        // version, author and category, so the built playlist keeps the source's
                        // metadata and adds the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if(expander != null)
                        {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(typesResId);
                            expander.description = source.description;
                            expander.version = source.version;
                            expander.author = source.author;
                            expander.category = source.category;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel that arrives during addTracks or build
                // throws away the result, even a non-null one.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Error expanding playlist
                else if (playlist == null) 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and loadedPlaylist all get the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null)
                    {
                        // Send a broadcast.
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PREFIX + PLAYLIST_EXPANDED_ACTION);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }   
        
                    // The save runs inside this same intent, so its status, SAVED or ERROR_SAVING,
                    // replaces EXPANDED.
                    if(saveAfter)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if(ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves the static loadedPlaylist, which the last successful load or expand or a
                // setLoadedPlaylist call put there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker thread reaches it, so a
     * cancel can flag work that is still running; every intent, CANCEL included, is then passed on
     * to the IntentService queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if intents are still
                // queued; onDestroy then cancels an active expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }     
}
