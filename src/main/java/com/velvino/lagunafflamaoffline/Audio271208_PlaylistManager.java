/*
 * Runs playlist jobs as an IntentService. LOAD, EXPAND and SAVE requests are handled one at a time
 * on the worker thread, while CANCEL is caught in onStartCommand on the main thread. Each step
 * writes a status to SharedPreferences so that the static readers can query progress from other
 * components without an instance. Results go out as local broadcasts. The last loaded or expanded
 * playlist is kept in a static field, which EXPAND uses as its template and SAVE writes out, so a
 * LOAD or a setCurrentPlaylist call must come before either of them.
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

public class Audio271208_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     * This is the in-memory copy of the value that setStatus also persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field rather than a local so that onStartCommand and onDestroy, on the main
     * thread, can cancel the job that is running. savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist. It is read as the EXPAND template and as the SAVE source.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL in onStartCommand and never cleared here. Once true, it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * Builds a LOAD intent aimed at this service with the filename extra. The caller still has to
     * start it.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.LOAD", null, c, Audio271208_PlaylistManager.class);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the age check
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null unless the load succeeded and passed the age check. If the loader ends
     * cancelled without throwing, the status stays LOADING; if it failed, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null on every path except a fresh, successful load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is captured before loading, so age is measured from the start of the
                // load. Example: with a one-day limit (86,400,000 ms) and a timestamp 90,000,000
                // ms before now, the age exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // was successful

                    long ageInMillis = (now - loader.timestamp);

                    // a playlist older than the allowed age is reported as stale
                    // and not returned

                    if (maxAgeMilliSecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is stored before AudioService is told, so AudioService sees the
                        // updated status.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // make the loaded playlist available to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by putStatus and returns UNKNOWN when no status has been written
     * yet. valueOf would throw if the stored text were not a PlaylistStatus name, but putStatus
     * only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String key = "STATUS";
        SharedPreferences settings = c.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(key)) {
            String name = settings.getString(key, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }


    /**
     * Returns the common start of the action and broadcast names used here. It does not match the
     * extra keys, which lack the Audio271208 segment.
     */
    public static String getPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.";
    }

    /**
     * Lets other components supply the template for EXPAND or the source for SAVE without running
     * a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on to broadcastError, which then leaves out the FILENAME
        // extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Overwrites the loader field with a saving loader. onDestroy does not cancel it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together, so the running service and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }


    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // the new value. setStatus is only called from the worker thread, where blocking
                // is acceptable.
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra comes from the status field, so every caller sets the status first.
     * playlistId is attached only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two below read the persisted status, so they reflect the last step of any
     * instance, even one that has since ended.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio271208_PlaylistManager() { super("Audio271208_PlaylistManager"); }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast depends on it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // let a running save finish, stop a running load
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Writes the state directly, just as CANCEL does in onStartCommand.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // Cancels any pending or running expansion, whatever the status is.
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even bad input briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation takes priority over a loaded result. If loadPlaylist has already
                // passed the playlist to AudioService, a late cancel still reports
                // CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds the current playlist from string-array resources named by the
                // intent.
                Playlist playlist = null;
                Playlist template = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Without a template the job stops with ERROR_EXPANDING and a broadcast that
                // carries no ID.
                template = currentPlaylist;
                if (template != null) {
                    // get playlist id
                    String playlistId = template.id;

                    // get remaining arguments to expand playlist
                    int resIdFiles = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0); // string array resource id
                    int resIdTitles = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0); // string array resource id
                    int resIdDescriptions = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // string array resource id
                    int resIdTrackTypes = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // string array resource id


                    String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion. A null filename is not
                    // caught here, so savePlaylist would report ERROR_SAVING.
                    boolean afterExpansion = "".equals(filename) ? false :
                            intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before the expansion starts ends the job before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources res = this.getResources();
                        if (res != null) {

                            // Stored in the field before the tracks are added, so CANCEL or
                            // onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null) {

                                // unpack raw data
                                String[] files = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);

                                // The expanded playlist takes the template's description, author,
                                // category and version.
                                expander.description = template.description;
                                expander.author = template.author;
                                expander.category = template.category;
                                expander.version = template.version;

                                // get the expanded playlist
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during the expansion throws
                    // away the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // EXPANDED is stored, AudioService is told, receivers are notified, and
                        // only then is currentPlaylist replaced. If saving follows, the stored
                        // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            i.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (afterExpansion)
                            savePlaylist(playlist, filename);
                    } else {
                        // Reached when the resources could not be loaded or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds. When it is null, savePlaylist stores
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can affect a job that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.Audio271208.PlaylistManager.action.CANCEL".equals(action)) {
                // Sets the flag and cancels the live jobs, then stopSelf ends the service, whose
                // onDestroy also cancels them. The intent still goes to super, which queues it,
                // and onHandleIntent does nothing for CANCEL.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
