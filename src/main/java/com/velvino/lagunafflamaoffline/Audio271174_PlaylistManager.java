/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in a field and
 * in private shared preferences, so other components can poll progress through the static readers
 * without binding to the service. Outcomes go out as local broadcasts that carry filename,
 * playlist id or status extras. A loaded or expanded playlist is kept in a static field and handed
 * to AudioService, and EXPAND and SAVE work on that field, so a load or setCurrentPlaylist must
 * come first. CANCEL is acted on in onStartCommand on the main thread by flagging the running
 * loader or expander.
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

public class Audio271174_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * that onHandleIntent started on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and not cleared anywhere here, so later LOAD and EXPAND requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the persisted status, read by the broadcasts to fill their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is written by a successful load or
     * expand and by setCurrentPlaylist, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio271174_PlaylistManager() {
        super("Audio271174_PlaylistManager");
    }

    /**
     * The action, broadcast and preference strings below all begin with this prefix but are
     * written out in full.
     */
    public static String getActionPrefix() {
        return "com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.";
    }

    /**
     * Writes the status to preferences as well as the field so readStatus can see it from any
     * Context; commit writes synchronously, so a reader polling right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatusPref("STATUS", status);
    }

    /**
     * Returns the playlist, or null with the reason left in status; the static current playlist is
     * not set here, because onHandleIntent first checks for cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before the load, so the time the load takes is not counted in
                // the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader leaves the status as the caller set it.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive max age rejects files that are older or dated in the future.
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: with a max age of 86400000 and a file dated 90000000 ms ago, age exceeds
                // maxAge and the file is STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set before AudioService is told, so a status read from that callback
                // already shows the load as done.
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast, the same end as a failed write.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the loader field lets onDestroy see it, and onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the current field, so every caller sets the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so the answer holds without the service running; a status left
     * at LOADING stays there until the next write.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra falls back to one day.
        final Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.LOAD", null, context, Audio271174_PlaylistManager.class);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void writeStatusPref(final String key, final PlaylistStatus playlistStatus) {
        // The file name must match the one readStatus opens, or the status written here would
        // never be read.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio271174_PlaylistManager.currentPlaylist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException for any stored text that is not a
            // PlaylistStatus constant name.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio271174_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast path finds the manager
        // set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save in progress is allowed to finish;
        // the expander is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before reading extras so pollers see the request as soon as it
                // is picked up.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel from any of three sources (the flag, the loader, or an expander
                    // left from an earlier EXPAND) discards the result, even a playlist that
                    // loaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The static playlist changes only after the cancel check, so a
                                // cancelled load leaves the previous playlist in place.
                                Audio271174_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                            // LOADING when the loader cancelled.
                            broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on the same playlist even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audio271174_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    Playlist expanded = null;
                    // Each of the four resource ids defaults to 0 when absent; the four arrays are
                    // read as parallel lists of files, titles, descriptions and track types.
                    final int filesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                    final boolean saveRequested = intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A null filename passes this test, since "".equals(null) is false; with
                    // SAVE_AFTER_EXPANDING true it reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && saveRequested;
                    // Checked before any resource work, so a cancel seen here costs no loading.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current one's id, name, description,
                            // category, author and version and gains the tracks from the arrays.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.version = currentPlaylist.version;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result, so an expansion cancelled after build still
                    // ends as CANCELLED_EXPANDING and the static playlist is not replaced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast goes out and
                        // before the static field is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Audio271174_PlaylistManager.currentPlaylist = expanded;
                            broadcast.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // When saving follows, the status moves EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING, with a separate broadcast at each end.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is in the static field; a null playlist or missing filename ends
                // as ERROR_SAVING inside savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio271174_PlaylistManager.currentPlaylist, intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancellation is handled in onStartCommand.
                "com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here on the main thread rather than queued, so a CANCEL reaches work already
        // running through the volatile fields instead of waiting behind it.
        if (intent != null && "com.velvino.lagunafflamaoffline.Audio271174.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf without a start id asks the service to stop, which leads to onDestroy
            // repeating the cancel checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
