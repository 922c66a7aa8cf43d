/*
 * Runs playlist work as an Android IntentService: callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents, and results come back as local broadcasts carrying a filename, a playlist id or
 * a status name. onHandleIntent handles intents one at a time on a worker thread. onStartCommand
 * also catches CANCEL on the main thread, so it can flag the loader or expander that is running at
 * that moment. Every status change goes through setStatus, which keeps the status in a field and
 * in private SharedPreferences, so static helpers such as isLoadingOrExpanding can check progress
 * from outside the service. The playlist last loaded or expanded sits in a static field that the
 * expand and save actions read.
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

/*
    Audio271159_PlaylistManager.java
    Loads, expands and saves playlist files.
*/

public class Audio271159_PlaylistManager extends IntentService {

    // broadcast intent actions
    public static final String BROADCAST_PLAYLIST_LOADED          = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED        = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED      = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED           = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                    = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.broadcast.ERROR";

    // intent actions
    public static final String ACTION_LOAD                        = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL                      = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND                      = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                        = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager.action.SAVE";

    // extras
    public static final String EXTRA_FILENAME                     = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
    /**
     * Value in milliseconds. Zero or a negative value turns off the age check in loadPlaylist, and
     * a load intent without this extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MSECS                = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID                 = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID           = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; when true, the expanded playlist is
     * written to that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID                  = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    public static final String EXTRA_STATUS                       = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";

    // current playlist
    private static Playlist currentPlaylist                       = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     * broadcastError copies its current name into every error it sends.
     */
    private volatile PlaylistStatus status                        = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // playlist loader
    private volatile boolean cancelled                            = false;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile         = null;

    // playlist expander
    private volatile Playlist.PlaylistExpander expander           = null;

    /**
     * Private preferences file. setStatus writes the status here under PREF_STATUS and getStatus
     * reads it back.
     */
    private static final String PREF_FILE_NAME = "com.velvino.lagunafflamaoffline.Audio271159.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Get the name of the preferences for this class
    public static String getPreferencesName() {
        return PREF_FILE_NAME + ".";
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process. The loaded and expanded broadcast helpers set it just before they send.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service. A
     * stored name must match a PlaylistStatus constant, since valueOf rejects any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return (status);
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271159_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return (intent);
    }

    /**
     * These checks report whatever status was last written to preferences. That value stays in
     * place after the service stops, until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return (expanding);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return (loadingOrExpanding);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return (savingOrExpanding);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Audio271159_PlaylistManager() {
        super("Audio271159_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding is true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading because a cancel arrives on the main thread while the
                    // load runs. The expander test also catches a cancel left on an expander from
                    // an earlier EXPAND in this same instance. A cancelled load gets
                    // CANCELLED_LOADING and an error broadcast instead of the not-loaded one.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached when no playlist came back and nothing was cancelled. EXTRA_STATUS tells
                // receivers why: STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist currentPlaylist = Audio271159_PlaylistManager.getCurrentPlaylist();
                // Expansion copies id, name and properties from the playlist of an earlier load or
                // expand. With none, there is nothing to build from.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = ((currentPlaylist != null) ? currentPlaylist.id : null);
                // All four resource ids must be supplied. The default 0 names no resource, so
                // getStringArray cannot resolve it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename gives null here, which passes this test. savePlaylist then
                // rejects it and reports ERROR_SAVING after the expanded broadcast.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that came in before expansion began skips the resource work entirely.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before any work starts, so a cancel arriving in
                        // onStartCommand can reach this expander during addTracks and build.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // carry the playlist's properties over to the expanded playlist
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.author = currentPlaylist.author;
                            expander.version = currentPlaylist.version;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that landed while the tracks were being added or the playlist
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Order matters here. The status becomes EXPANDED and AudioService is told
                    // first. The broadcast then makes the result the current playlist, and only
                    // after that does an optional save move the status on to SAVING and SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is reached, not when it was
                // sent. savePlaylist sets SAVING again itself because the expand path calls it
                // directly.
                savePlaylist(Audio271159_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // Because intents are queued, CANCEL gets here only after every earlier intent has
            // finished. The real cancelling already happened in onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                // cancel in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent is delivered, even while the worker thread
        // is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class sets the flag back to false, so later intents in the same
                // instance also see it.
                cancelled = true;
                if (playlistFile != null) {
                    // The loader is cancelled through its state field, while the expander has its
                    // own cancel method.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a save in progress is not cut off when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&  (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Loads the file, then judges its age by the loader's timestamp. Only a fresh playlist is
     * returned and passed to AudioService. Every other outcome returns null and leaves its reason
     * in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())	{
                    long age = now - playlistFile.timestamp;
                    // Example: maxAge is 86,400,000 (one day) and the timestamp is two hours
                    // before now, so age is 7,200,000, which is FRESH. A timestamp three days old
                    // is STALE. So is a timestamp later than now, because its age is negative.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)	{
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Every path ends in exactly one broadcast: a successful write sends PLAYLIST_SAVED and
     * returns early, and anything else falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy checks this saving loader
            // instead of an earlier one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist or filename is missing or empty, or when the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field must be set before any broadcastError call, because that method reads the status
     * from it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
     * the new one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null. The expand errors pass
     * only an id, while load and save errors pass only a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after setStatus reads the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

}
