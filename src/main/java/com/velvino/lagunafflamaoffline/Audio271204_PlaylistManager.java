/*
 * Runs playlist loading, expansion and saving as queued background requests, and records progress
 * as a PlaylistStatus both in a volatile field and in private shared preferences so that other
 * components can poll it through the static readers. onHandleIntent handles the LOAD, EXPAND and
 * SAVE actions one at a time on the worker thread. onStartCommand catches CANCEL on the main
 * thread and flags the loader and expander that the running request keeps in fields. Outcomes go
 * to AudioService and out as local broadcasts, and successful loads and expansions replace the
 * static current playlist that EXPAND and SAVE read.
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

public class Audio271204_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus, and is the STATUS extra sent in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance; it is written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent; the LOAD and EXPAND paths check it to report a
     * cancelled outcome instead of their result.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status so callers without the service instance can query it; missing
     * preferences or an absent key give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271204.PlaylistManager", Context.MODE_PRIVATE);

        if (settings == null)
            return status;
        if (!settings.contains("STATUS"))
            return status;
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271204.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio271204_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reflects the last committed status, so after a finished load this reads FRESH, STALE or an
     * error and returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio271204_PlaylistManager.class);

        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Updates the field first, then commits synchronously, so a poller in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271204.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only for a successful read that passes the age check. For example, with
     * the 86,400,000 ms default, a file stamped two hours earlier (age 7,200,000) is FRESH, while
     * one stamped 25 hours earlier, or stamped in the future (negative age), is STALE and yields
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader(); // kept in the field so that a cancel request can reach it
        if (loader == null)
            return playlist;
        try {
            // Taken before the read, so the age is measured from the start of the request.
            long nowmillis = System.currentTimeMillis();

            loader.load(this, filename);
            // On a cancelled or failed read, null is returned. The status stays LOADING after a
            // cancel and becomes ERROR_LOADING after a failure.
            if (!loader.isCancelled() && !loader.hasFailed()) { // loading succeeded
                long agemillis = nowmillis - loader.timestamp;

                if ((maxAgeMillisec <= 0) || ((agemillis >= 0) && (agemillis <= maxAgeMillisec))) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // its subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null or empty filename, or no playlist, ends in ERROR_SAVING with an error broadcast; an
     * IOException from the save falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy will not mark this save's
        // loader as cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist); // kept in the field so that a cancel request can reach it
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();

        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    public Audio271204_PlaylistManager() {
        super("Audio271204_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load has its loader state
        // forced to CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work in progress
     * instead of waiting behind it. The CANCEL intent is still handed to super; onHandleIntent
     * later matches none of its branches and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID ) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent == null)
            return;
        action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
            // The 24-hour default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
            // extra is absent.
            long maxage = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxage);

            // Checked after the load returns: any cancel flag overrides the status loadPlaylist
            // set. A null playlist without cancellation covers the STALE, NOT_FOUND and
            // ERROR_LOADING cases, which the not-loaded broadcast reports through its status.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                    broadcastPlaylistNotLoaded(filename);
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String filename;
            boolean save;
            // A local snapshot of the static, so a concurrent setCurrentPlaylist cannot swap the
            // base halfway through expansion.
            Playlist basePlaylist = currentPlaylist;
            Playlist playlist = null;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so the error broadcasts below can name the base playlist.
            String playlistID = basePlaylist.id;

            // Each resource ID defaults to 0 when its extra is absent.
            int filesResID = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
            // Saving needs a filename that is not the empty string and the SAVE_AFTER_EXPANDING
            // flag. A null filename passes the first test, and savePlaylist then ends in
            // ERROR_SAVING.
            save = !"".equals(filename);
            save = save && intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else
                if (basePlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String files[] = res.getStringArray(filesResID);
                            String titles[] = res.getStringArray(titlesResID);
                            String descriptions[] = res.getStringArray(descriptionsResID);
                            String trackTypes[] = res.getStringArray(trackTypesResID);

                            // Copies the base playlist's metadata so the built playlist keeps it.
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            expander.version = basePlaylist.version;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            // A cancel that arrived during addTracks or build is reported in place of the built
            // playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            }
            else
                if (playlist != null) {
                    // In order: the status becomes EXPANDED, AudioService is told, the broadcast
                    // replaces currentPlaylist, and an optional save then moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, not the base one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                        broadcastPlaylistExpanded(playlist, playlist.id);
                    if (save)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Stores the playlist as current before sending, so a receiver calling getCurrentPlaylist sees
     * the new one.
     */
    private void broadcastPlaylistLoaded(Playlist broadcastedPlaylist, String filename) {
        Intent i = new Intent();

        if (broadcastedPlaylist != null) {
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = broadcastedPlaylist;
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", broadcastedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Includes the status so receivers can tell a stale file from a missing or unreadable one.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();

        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Replaces the current playlist with the expanded one before sending, and the broadcast
     * carries the expanded playlist's own ID.
     */
    private void broadcastPlaylistExpanded(Playlist broadcastedPlaylist, String basePlaylistID) {
        Intent i = new Intent();

        if (broadcastedPlaylist != null) {
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = broadcastedPlaylist;
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", broadcastedPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }
}
