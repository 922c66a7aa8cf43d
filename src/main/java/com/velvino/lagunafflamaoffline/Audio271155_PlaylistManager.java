/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one intent at a time on the IntentService worker
 * thread, sharing their result through a static current playlist. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components read
 * progress through getStatus and the is... helpers without binding. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or failing status. CANCEL is acted on in
 * onStartCommand on the main thread while a job may be running: it flags the current loader and
 * expander and calls stopSelf, and the worker checks those flags after each step.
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

public class Audio271155_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * The latest loader and expander are kept so the main thread can cancel them; each new job
     * replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    public Audio271155_PlaylistManager() {
        super("Audio271155_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, unlike
     * the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.LOAD", null, context, Audio271155_PlaylistManager.class);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, and when the file is stale, missing or
     * unreadable; all but the cancelled case change the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader per call, stored in the field so onStartCommand and onDestroy can mark it
        // cancelled.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The time is taken before loading; the loader's timestamp is subtracted
                // afterwards to get the file's age.
                long age = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(this.loader.isCancelled() || this.loader.hasFailed()) {
                    if(this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                age -= this.loader.timestamp;
                // maxAge 0 or less turns the check off; a negative age (a timestamp in the future)
                // also counts as stale. E.g. maxAge of one day and a file 25 hours old give STALE
                // and null, without getPlaylist being called.
                if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, so it is told even of a load that then ends as
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status setStatus stored, so it answers from any context even when no service
     * instance exists; UNKNOWN when nothing was stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix of this service's action and broadcast names; the extra keys use a different prefix
     * without Audio271155.
     */
    public static String getNamePrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING, then SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field, where onStartCommand can still mark it cancelled,
            // though onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }

    }

    /**
     * Every change is written through to preferences so getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatusPref("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the write is done; all setStatus calls come from
                // onHandleIntent on the worker thread, not the main thread.
                editor.commit();
            }
        }

    }

    /**
     * Carries the current status name, so setStatus must run first for receivers to get the right
     * failure; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last job even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the manager needs a Context; every broadcast method relies on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked CANCELLED on shutdown, but the loader is left alone while the
        // status is SAVING, since a save loader also sits in this field.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any checks so isLoadingOrExpanding reports true for the
                // whole job.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day is treated as stale.
                long maxAge = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the job as ERROR_LOADING without reading any
                // file.
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load and overrides its result: even a loaded
                // playlist is dropped and reported as CANCELLED_LOADING, and currentPlaylist keeps
                // its old value.
                if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on success, so a failed or stale load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null without cancellation, e.g. STALE,
                // NOT_FOUND or ERROR_LOADING; the status extra tells receivers which.
                Intent broadcast = new Intent();
                broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } else if("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left behind; with none it
                // fails at once as ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if(source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = source.id;
                // All four array resource ids must be supplied: the default 0 is not a valid
                // resource id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so SAVE_AFTER_EXPANDING is honoured and
                // savePlaylist then reports ERROR_SAVING; only an empty string turns saving off.
                if(!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expanded;
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    expanded = null;
                    return;
                } else {
                    if(source == null) {
                        expanded = null;
                    } else {
                        Resources resources = this.getResources();
                        if(resources == null) {
                            expanded = null;
                        } else {
                            // The expander takes id and name here and description, version, author
                            // and category from the source below; the tracks come from the four
                            // string arrays.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if(this.expander == null) {
                                expanded = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = source.description;
                                this.expander.version = source.version;
                                this.expander.author = source.author;
                                this.expander.category = source.category;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during the build still discards the result as
                // CANCELLED_EXPANDING, before AudioService or currentPlaylist see it.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if(expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out, and currentPlaylist is
                    // replaced so a later SAVE writes the expanded list.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs in the same job, so the status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; SAVE writes whatever
                // currentPlaylist holds and fails with ERROR_SAVING when it is null.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else {
                if("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.CANCEL".equals(action)) {
                    // cancellation is handled in onStartCommand
                }

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so CANCEL takes effect while a job is still
        // running on the worker; every intent, CANCEL included, is still passed to super, which
        // queues it for onHandleIntent.
        if(intent != null) {
            String action = intent.getAction();
            if("com.velvino.lagunafflamaoffline.Audio271155.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    // Setting the state directly is how the loader learns of cancellation; the
                    // isCancelled checks in loadPlaylist and onHandleIntent then see it.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf with no start id stops the service regardless of other starts, which
                // leads to onDestroy; the job in progress learns of it through the flags set
                // above.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
