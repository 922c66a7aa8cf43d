/*
 * Runs playlist jobs (load, expand and save) one at a time on an IntentService worker thread,
 * selected by the intent action, and reports each outcome as a local broadcast. Every state change
 * goes through setStatus, which stores the status in the instance field and in shared preferences,
 * so the static isLoading, isExpanding and isBusySaving checks can read it without a running
 * instance. The static currentPlaylist is shared by all jobs: LOAD and EXPAND replace it just
 * before their success broadcast, and EXPAND and SAVE read it as their input. A CANCEL intent is
 * handled on the main thread in onStartCommand and stops work through volatile flags that the
 * worker checks after each step.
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

public class Audio271218_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns the expander and loader while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;

    public Audio271218_PlaylistManager() {
        super("Audio271218_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting the stored
     * playlist whatever its age.
     */
    static Intent loadIntent(Context context, String playlistPath) {
        Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.action.LOAD", null, context, Audio271218_PlaylistManager.class);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", playlistPath);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. For a
     * cancelled loader the status is left as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus status;
        Playlist p = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age of the stored playlist is measured from this moment. For example, a
                // loader timestamp 5000 ms earlier gives a loadTime of 5000, which is fresh under
                // the one-day default of 86400000 ms.
                long processingStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // A timestamp later than processingStart gives a negative loadTime, which
                    // counts as stale unless the max age is non-positive.
                    long loadTime = processingStart - this.loader.timestamp;
                    // A non-positive max age accepts the stored playlist regardless of its age
                    if (maxAgeMillis <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillis)) {
                        p = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides which broadcast to send.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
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

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        // Reads the value that storeStatus writes under the same preference file name and key. The
        // stored strings are enum names, so valueOf maps them back to a constant.
        SharedPreferences prefs = cw.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Returns the prefix shared by this class's action and broadcast names; the extras use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    private void savePlaylist(Playlist p, String filepath) {
        if (p == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }

        // Set before the loader is created so isBusySaving reports true while the save runs.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(p);
        if (this.loader != null) {
            try {
                this.loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filepath);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filepath, null);
            }
        }
    }

    /**
     * Every status change passes through here so the field used by the broadcasts and the stored
     * value read by readStatus stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastError(String filepath, String id) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Takes the current status field, so callers must call setStatus before this to report the
        // right reason.
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filepath != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filepath);
        }
        if (id != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filepath);
        this.broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                e.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isBusySaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless the service is
        // saving, so a save already under way is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p;
            String id;
            String action = intent.getAction();
            // A CANCEL intent also reaches this method through onStartCommand, but it matches none
            // of the actions here and does nothing.
            if ("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filepath = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                // The one-day default is used when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filepath, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that was loaded, and
                // already passed to AudioService, is still reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filepath, null);
                } else if (loadedPlaylist != null) {
                    broadcastLoaded(filepath, loadedPlaylist);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filepath);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; without
                // one it fails at once.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = currentPlaylist.id;
                // The four resource ids default to 0, so the caller has to supply every one with a
                // string array for the expansion to succeed.
                int filesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filepath = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                // A null path passes this check and reads the flag, and savePlaylist then reports
                // ERROR_SAVING for that missing path.
                if (!"".equals(filepath)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    saveAfterExpanding = false;
                }
                p = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            this.expander.author = currentPlaylist.author;
                            this.expander.description = currentPlaylist.description;
                            this.expander.category = currentPlaylist.category;
                            this.expander.version = currentPlaylist.version;
                            // The four arrays are passed in matching order to addTracks, and build
                            // returns the expanded playlist. It keeps the id, name and metadata
                            // copied from the current playlist.
                            p = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Uses the id captured before expansion, so the error names the playlist that
                    // was being expanded.
                    broadcastError(null, id);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist p. broadcastExpanded then makes p
                    // current.
                    AudioService.onPlaylistExpanded(p);
                    broadcastExpanded(p);
                    if (saveAfterExpanding) {
                        // Saving comes after the EXPANDED broadcast, so listeners learn of the
                        // expansion before any save result arrives.
                        savePlaylist(p, filepath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes out whatever playlist is current. A null playlist or a missing path
                // ends as ERROR_SAVING with an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    private void broadcastLoaded(String filepath, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the one named in the broadcast.
            currentPlaylist = loadedPlaylist;
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filepath);
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent would not see it
        // until the running job finished. The flags set here are read by the worker as it moves
        // through its steps.
        if (!(intent == null || !"com.velvino.lagunafflamaoffline.Audio271218.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        // Every intent, including CANCEL, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
