/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks read from string-array resources, and saving a playlist to a file.
 * Each job records its progress as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers such as isExpanding can query it from any ContextWrapper
 * without a service instance. Results go out as local broadcasts that carry a filename, a playlist
 * ID or a status name. The loaded or expanded playlist is kept in a static field that other code
 * reads through getCurrentPlaylist. A CANCEL intent is handled in onStartCommand and flags the
 * active loader or expander.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.lagunafflamaoffline.Playlist.PlaylistExpander;
import com.velvino.lagunafflamaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271179_PlaylistManager extends IntentService
{
    /**
     * Action strings all share getPrefix(), so onHandleIntent and onStartCommand match them with
     * equals against the same values that createLoadIntent builds.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    /**
     * Broadcast actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";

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

    private static final String EXTRA_STATUS =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the prefix's trailing dot to form the preferences file name, for example
     * "...Audio271179.PlaylistManager." becomes "...Audio271179.PlaylistManager".
     */
    private static final String PREFS_NAME = getPrefix().substring(0,
            getPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Read by broadcastError and the not-loaded broadcast to report why a job ended; setStatus
     * keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it and
     * the loader and expander references are volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance of the service and outlives any single one; load
     * and expand replace it only on success.
     */
    private static Playlist currentPlaylist;

    public Audio271179_PlaylistManager()
    {
        super("Audio271179_PlaylistManager");
    }

    public static String getPrefix()
    {
        return "com.velvino.lagunafflamaoffline.Audio271179.PlaylistManager.";
    }

    /**
     * Each of these checks reads the status from SharedPreferences rather than the field, so it
     * reflects the last job of any instance; with no stored value it sees UNKNOWN and returns
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus ps = readStatus(context);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus ps = readStatus(context);
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio271179_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set in onCreate because the broadcaster needs the service context, and every broadcast
        // method depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        Intent response;
        Resources res;
        String filename, action, playlistId;
        boolean expand;
        int filesArrayId, titlesArrayId, descArrayId, typeArrayId;
        String[] trackNames, trackTitles, trackDescriptions, trackTypes;

        if (intent != null)
        {
            action = intent.getAction();
            // LOAD path: loadPlaylist sets the detailed status, and the checks below choose which
            // of three broadcasts to send.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (1000 * 60 * 60 * 24)); // default of 1 day
                // An absent or empty filename ends the job with ERROR_LOADING and an error
                // broadcast with no filename extra when it was null.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over the load result, including a cancelled
                    // expander left from an earlier expand job, and reports CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status name in the
                        // extra tells receivers which of these happened.
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(response);
                    }
                    else
                    {
                        // Playlist successfully loaded:  broadcast loaded intent.
                        if (playlist != null)
                        {
                            response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(response);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so a LOAD must have succeeded (or
                // setCurrentPlaylist been called) first; otherwise the job reports
                // ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    playlistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent; 0 is not a valid
                    // resource ID, so getStringArray below would throw
                    // Resources.NotFoundException.
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expanding; a null filename leaves
                    // the flag as sent, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename))
                        expand = false;
                    else
                        expand = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the job here with
                    // CANCELLED_EXPANDING and no expansion.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else
                    {
                        if (playlist == null)
                            playlist = null;
                        else
                        {
                            res = getResources();
                            if (res == null)
                                playlist = null;
                            else
                            {
                                // The expander is built with the source playlist's id and name, so
                                // the expanded playlist keeps them and receivers can match it by
                                // ID.
                                expander = new PlaylistExpander(playlist.id, playlist.name);
                                if (expander == null)
                                    playlist = null;
                                else
                                {
                                    // The four arrays are passed together to addTracks, which
                                    // pairs them into tracks.
                                    trackNames = res.getStringArray(filesArrayId);
                                    trackTitles = res.getStringArray(titlesArrayId);
                                    trackDescriptions = res.getStringArray(descArrayId);
                                    trackTypes = res.getStringArray(typeArrayId);
                                    // The expanded playlist keeps the source's description, author,
                                    // category and version.
                                    expander.description = (playlist.description);
                                    expander.author = (playlist.author);
                                    expander.category = (playlist.category);
                                    expander.version = (playlist.version);
                                    playlist = expander.addTracks(trackNames, trackTitles,
                                            trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Uses playlistId saved before expansion, because the playlist variable may be
                    // the expanded result or null by now.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Status becomes EXPANDED before the service callback, so an
                            // isExpanding check made during the callback returns false.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist is replaced only
                            // after this call.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(response);
                            }

                            // Saving runs on the same worker thread after the expanded broadcast,
                            // changing the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (expand)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes the static playlist; savePlaylist handles a null playlist or
                // filename by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread, so it can reach a job already running in
            // onHandleIntent; marking the loader CANCELLED and cancelling the expander let that
            // job stop and be reported as cancelled.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService for queuing;
        // onHandleIntent has no branch for CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is left alone so that destroying the service does not mark an
        // in-progress save as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if ((loader.isPending()) || (loader.isRunning()))
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
            expander.cancel();
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSaved);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while filename and playlist ID are added only when
        // known, so receivers must allow for either extra being absent.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy acts on this saving loader
            // rather than the one used for loading.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    // On success the status becomes SAVED and a saved broadcast names the file; an
                    // IOException instead gives ERROR_SAVING and an error broadcast.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        long currentEpoch, ageMillisecs;
        Playlist playlist = null;

        // Returns null when the load is cancelled, fails, is stale or the file is missing. A
        // cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the file's age is measured from when
                // loading started.
                currentEpoch = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled loader skips both branches, leaving the status at LOADING and the
                // result null; onHandleIntent then reports the cancellation.
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    ageMillisecs = currentEpoch - loader.timestamp;
                    // With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // is STALE, as is a timestamp in the future (negative age); max age 0 accepts
                    // any timestamp.
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart through the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The field and the preference are written together so that the broadcast status and the
        // static readers agree.
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String preferenceName, PlaylistStatus status)
    {
        SharedPreferences prefs = null;
        SharedPreferences.Editor prefsEditor = null;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(preferenceName, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next broadcast goes out.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The status is stored as an enum name; a stored string that is not a PlaylistStatus
        // constant would make valueOf throw IllegalArgumentException.
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }
}
