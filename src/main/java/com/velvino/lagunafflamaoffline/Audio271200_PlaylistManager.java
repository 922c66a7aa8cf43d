/*
 * Runs playlist work on an IntentService's background thread. A LOAD intent reads a playlist file
 * and checks its age, an EXPAND intent builds a fuller playlist from the held current playlist
 * plus four string-array resources, and a SAVE intent writes the current playlist to a file. Each
 * step records its progress as a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Results
 * go out as local broadcasts carrying the file name, playlist id or status name. A CANCEL intent
 * is acted on in onStartCommand by flagging the running loader or expander.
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
 * An {@link IntentService} subclass for managing song playlists.
 */
public class Audio271200_PlaylistManager extends IntentService
{
    /**
     * Latest status, mirrored into preferences by setStatus; broadcastError and the not-loaded
     * broadcast read its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is only ever set to true here.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy, on another thread, can reach the work
     * in progress and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives each service instance and links the actions: a successful load sets
     * it, expansion reads and then replaces it, and a plain save writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_EXPAND = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.action.SAVE";

    /**
     * Preferences file holding the status under the STATUS key; readStatus opens the same file
     * from any context.
     */
    private static final String PREFERENCES_NAME = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velvino.lagunafflamaoffline.Audio271200.PlaylistManager.broadcast.ERROR";

    /**
     * Ids of string-array resources handed to the expander; when an extra is absent, getIntExtra
     * yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";

    /**
     * IntentService needs a no-argument constructor so the system can create it; the string names
     * its worker thread.
     */
    public Audio271200_PlaylistManager()
    {
        super("Audio271200_PlaylistManager");
    }

    /**
     * Keeps the field and the stored copy in step; assigning the field directly would leave
     * readStatus callers with the old value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * The enum is stored by name and commit writes synchronously, so readStatus sees the new value
     * once setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored name
     * back into the constant, and throws IllegalArgumentException for a string that names no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(STATUS)))
        {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
     * file name, or an IOException all end in ERROR_SAVING with an error broadcast; success sets
     * SAVED and broadcasts the file name. Storing the loader in the field lets onDestroy see it,
     * and onDestroy leaves a loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                // save may throw IOException, so SAVED is set and broadcast only after it returns
                // normally.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the error status and broadcast below from also running
                // after a successful save.
                return;
            }
            catch (IOException io)
            {
                io.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the read neither failed nor was cancelled and the age check passes. A
     * cancelled read leaves the status LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // The new loader goes into the field before loading starts, so a CANCEL arriving during
        // the read marks this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so the age is measured from the start of the
                // read to the timestamp stored in the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                //Is it fresh ?
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    //Check age.
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with the default of one day (86400000 ms) and a timestamp 2 hours
                    // old, ageMillisecs is 7200000 and the result is FRESH; at 25 hours old it is
                    // STALE, and a timestamp in the future gives a negative age, also STALE. A
                    // maximum of 0, as createLoadIntent sends, accepts any age.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                    {
                        // Only a playlist that passes the age check is built and handed to
                        // AudioService; in every other case the method returns null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sent only by savePlaylist, after a save that returned normally.
     */
    private void broadcastSaved(String filename)
    {
        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultBroadcast);
    }

    /**
     * The status extra always comes from the current field, so callers set the error status first.
     * The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        //Broadcast error.
        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction(BROADCAST_ERROR);
        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            resultBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(resultBroadcast);
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, which turns off the
     * age check so any readable saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These checks read the committed preferences rather than the field, so they work from any
     * context and report the last status stored, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Adds a trailing dot, so the returned value differs from the file name that putStatus and
     * readStatus open.
     */
    public static String getPreferencesName()
    {
        return PREFERENCES_NAME + ".";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched here because it needs the service as a context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On teardown, a loader that is still pending or running is marked CANCELLED unless a save
        // is under way, so a save is allowed to finish; an expansion still pending or running is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander!= null && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService passes intents here one at a time on its worker thread, so the actions
        // never overlap; a CANCEL is acted on earlier, in onStartCommand.
        if (intent != null)
        {
            final String action = intent.getAction();

            /* Load playlist. */
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the parameters are checked, so isLoadingOrExpanding
                // turns true as soon as this intent is handled.
                setStatus(PlaylistStatus.LOADING);

                //Get params; the maximum age defaults to one day.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                //If bad params, nothing we can do.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //Broadcast error.
                    broadcastError(filename, null);
                    return;
                }

                //Load the playlist.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, whatever it produced: the service-wide flag
                // or a cancelled loader or expander turns the outcome into CANCELLED_LOADING with
                // an error broadcast, even when a playlist was read.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    //Broadcast error.
                    broadcastError(filename, null);
                    return;

                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent resultBroadcast = new Intent();
                        resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so a receiver can
                        // call getCurrentPlaylist and get this playlist.
                        currentPlaylist = playlist;
                        resultBroadcast.putExtra(EXTRA_FILENAME, filename);
                        resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultBroadcast);
                    }

                    return;
                }
                else
                {
                    Intent resultBroadcast = new Intent();
                    resultBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    resultBroadcast.putExtra(EXTRA_STATUS, status.name());
                    resultBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultBroadcast);
                }
            }

            /* Expand.
             */
            if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored even when there is nothing to expand; the final else branch
                // then replaces it with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                //Ready to expand ?
                Playlist currentPlaylist = Audio271200_PlaylistManager.currentPlaylist;
                // The static field is copied into a local first, so the whole expansion works on
                // one playlist even if setCurrentPlaylist is called meanwhile.
                if (currentPlaylist != null)
                {
                    String playlistID = currentPlaylist.id;

                    //Get params for expansion.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    //Save after expanding ?
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string. A null
                    // name passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    //Expand playlist.
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point skips the expansion entirely and reports
                    // the current playlist's id.
                    if (cancelled)
                    {
                        //pre-cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast error.
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        // getStringArray throws Resources.NotFoundException for an id with no such
                        // array, which includes the 0 that a missing extra yields.
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander goes into the field before any work starts, so a CANCEL
                            // or onDestroy can reach it while it runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                //Load audio info.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                //Expand
                                expander.author = currentPlaylist.author;
                                expander.version = currentPlaylist.version;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    //Was cancelled ?
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // A cancelled expander wins over any built result, so nothing is broadcast
                        // or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast error.
                        broadcastError(null, playlistID);
                        return;
                    }

                    //Broadcast results to pick them up.
                    if (expandedPlaylist != null)
                    {
                        // The order is status, AudioService, static field, broadcast, then the
                        // optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. The static field is replaced with it
                        // just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //Broadcast the expanded playlist.
                        if (expandedPlaylist != null)
                        {
                            Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio271200_PlaylistManager.currentPlaylist = expandedPlaylist;
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultBroadcast);
                        }

                        //Save after expanding.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //Broadcast error.
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    //Broadcast error.
                    broadcastError(null, null);
                }
            }

            /* Save playlist. */
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                //Save.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            /* Cancel.
             */
            if (ACTION_CANCEL.equals(action))
            {
                //Nothing; cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags take effect while an earlier intent is still being handled on the worker
                // thread.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, and onHandleIntent then returns without
        // doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
