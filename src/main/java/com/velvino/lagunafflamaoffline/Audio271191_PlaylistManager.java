/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status stored in
 * SharedPreferences. A load reads a file with PlaylistLoader and rejects it as stale if it is too
 * old; otherwise it hands the playlist to AudioService and keeps it as the static current
 * playlist. An expand builds a new playlist from the current one plus string-array resources with
 * PlaylistExpander, and can then save it; a save writes the current playlist to a file. A cancel
 * intent is handled on the main thread in onStartCommand, which sets a flag and cancels the loader
 * and expander; the worker checks these once its work returns. Static helpers let other components
 * read the stored status and the current playlist without a service instance.
 */
package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for planning work on the Playlist.
 */
public class Audio271191_PlaylistManager extends IntentService {

    /**
     * These request actions go to onHandleIntent. Each one, like the broadcast actions below,
     * starts with the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.action.CANCEL";

    /**
     * These are result broadcasts, sent only through LocalBroadcastManager, so only receivers in
     * this process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, without the Audio271191 part.
     */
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
     * This SharedPreferences file holds a single key, PREF_STATUS, which stores the status enum by
     * name.
     */
    private static final String PREFS_NAME = "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day. Used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * This field is static, so it outlives any one service instance; the static accessors and
     * successful loads and expands read or replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the latest status in memory; setStatus also stores it, so readers outside the service
     * see the same value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both the worker thread and the main thread (onStartCommand, onDestroy) touch these, which is
     * why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared in the shown code, so it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast methods can
     * use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio271191_PlaylistManager() {
        super("Audio271191_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c,
                Audio271191_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns off the staleness check in loadPlaylist, because that check runs only
        // when maxAgeMillis > 0. The one-day default therefore does not apply to intents built
        // here.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * read without an exception leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began. For example, a timestamp two days old with the one-day default gives
                // 172800000 > 86400000, which is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // A negative age counts as stale too.
                    if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        // not stopped in the meantime, so set the playlist
                        p = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must be the name of a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271191.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE writes and ACTION_EXPAND builds on.
     */
    static void setCurrentPlaylist(Playlist playlistToUse) {
        currentPlaylist = playlistToUse;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename skips the save and goes straight to ERROR_SAVING,
        // and the error broadcast carries the filename only when it is not null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader because the loader does the writing. Storing it
            // in the shared field while the status is SAVING is what lets onDestroy leave a
            // running save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // The status is written to preferences on every change, so the static is* helpers see
        // progress from any component.
        saveStatus(PREF_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failing status first; every caller
        // does this just before the call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless a save is in progress, stop the loader if it is busy.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty-name request also
                // passes through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is reported even if the load succeeded, because any of the three
                    // cancel signals takes priority over the result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            // broadcast the new playlist
                            if (p != null) {
                                Intent pI = new Intent();
                                pI.setAction(ACTION_PLAYLIST_LOADED);
                                pI.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes the shared current one only on this success
                                // path, after loadPlaylist has already notified AudioService.
                                currentPlaylist = p;
                                pI.putExtra(EXTRA_FILENAME, filename);
                                pI.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(pI);
                            }
                        } else {
                            Intent errorI = new Intent();
                            errorI.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorI.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the field set by loadPlaylist: NOT_FOUND, ERROR_LOADING or
                            // STALE.
                            errorI.putExtra(EXTRA_STATUS, status.name());
                            errorI.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(errorI);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion starts from whichever playlist is current when the intent is handled;
                // if none is set, the request ends in ERROR_EXPANDING with no ids in the
                // broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Each resource extra must name a string-array resource. An absent extra gives
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename not to be empty. A missing
                    // filename (null) still passes the empty check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = ((!"".equals(newFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked once before the expander is built, and the
                    // expander's own cancel state is checked after the tracks are added.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    // The metadata is copied over so the expanded playlist keeps
                                    // the same description, author, category and version.
                                    expander.description = (oldPlaylist.description);
                                    expander.author = (oldPlaylist.author);
                                    expander.category = (oldPlaylist.category);
                                    expander.version = (oldPlaylist.version);
                                    // The new playlist keeps the old id and name, so listeners see
                                    // the same playlist id after expanding.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            // EXPANDED is stored first, AudioService is notified, then the current
                            // playlist is replaced and broadcast. An optional save afterwards
                            // overwrites the status with SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                // broadcast the new playlist
                                Intent pI = new Intent();
                                pI.setAction(ACTION_PLAYLIST_EXPANDED);
                                pI.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                pI.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(pI);
                            }
                            if (save) {
                                savePlaylist(newPlaylist, newFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here, and savePlaylist stores it again. If no playlist is
                // current, the result is ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly; loadPlaylist and onHandleIntent read it
                    // back through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService and queued;
        // onHandleIntent does nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
