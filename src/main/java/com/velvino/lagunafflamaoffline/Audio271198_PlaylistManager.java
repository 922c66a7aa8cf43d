/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job from the
 * intent action in onHandleIntent. A load reads a file through a PlaylistLoader and can reject it
 * by age. An expand builds a new playlist from the static current playlist plus tracks from
 * string-array resources, and can then save it. A save writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, where other components
 * read it through the static helpers, and reports its outcome by local broadcast. A cancel intent
 * is caught in onStartCommand on the main thread so that it can stop the job in progress.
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

public class Audio271198_PlaylistManager extends IntentService {
  
  /**
   * Holds the loader from the most recent load or save, replaced on each call. It is volatile
   * because onStartCommand and onDestroy read it on the main thread while the worker thread
   * assigns it.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the life of this service
   * instance and makes every later load or expand report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist; expand and save take their source playlist from it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status written to preferences; the error and not-loaded broadcasts
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static final String PLAYLIST_MANAGER_PREFS_NAME = "com.velvino.lagunafflamaoffline.Audio271198.PlaylistManager";
  
  private static final String PREF_STATUS_KEY = "STATUS";
  
  public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271198.PlaylistManager.";
  public static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
  
  public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
  
  public static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  public Audio271198_PlaylistManager() {
    super("Audio271198_PlaylistManager");
  }

  public static String getActionPrefix() {
    return PLAYLIST_MANAGER_ACTION_PREFIX;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
   * this extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    Intent i = null;
    i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio271198_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, fileName);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }
  
  /**
   * Returns null when the playlist is missing, unreadable, stale, cancelled or failed. Status
   * records which case, except cancelled without an exception, where status is left
   * unchanged.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    storage = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (storage != null) {
      try {
        // The time is taken before load runs, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        storage.load(this, fileName);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          // For example, with a max age of 86,400,000 and a timestamp two days before now, the age
          // is 172,800,000, which exceeds the limit and gives STALE.
          long ageMillis = now - storage.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist only on the FRESH path.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null or empty file name or a null playlist ends in ERROR_SAVING plus an error broadcast.
   * Otherwise the playlist is wrapped in a new loader, which becomes storage so that onDestroy can
   * see it.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage != null) {
        try {
          storage.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(i);
  }
  
  /**
   * Every status change goes to both places, so the field used in broadcasts and the value read by
   * readStatus stay the same.
   */
  private void setStatus(final PlaylistStatus theStatus) {
    this.status = theStatus;
    writeStatus(PREF_STATUS_KEY, theStatus);
  }
  
  private void writeStatus(final String key, final PlaylistStatus theStatus) {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, theStatus.name());
        // commit writes synchronously, so once setStatus returns, readStatus in another component
        // sees the new value.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * The status name lets receivers tell which failure or cancellation happened; the file name and
   * playlist id are added only when known.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * @return true if the manager is expanding a playlist
   */
  static boolean isExpanding(final ContextWrapper callingContext) {
    return readStatus(callingContext) == PlaylistStatus.EXPANDING;
  }

  /**
   * @return true if the manager is loading or expanding a playlist
   */
  static boolean isLoading(final ContextWrapper callingContext) {
    boolean result = false;
    PlaylistStatus current = readStatus(callingContext);
    result = (current == PlaylistStatus.LOADING || 
                current == PlaylistStatus.EXPANDING);
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(final ContextWrapper callingContext) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = callingContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
    PlaylistStatus current = readStatus(callingContext);
    return (current == PlaylistStatus.SAVING || 
              current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before the first onHandleIntent, so the
    // helper methods can rely on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While a save is in progress its loader is left running so a write is not interrupted; a
    // running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isRunning() || storage.isPending())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over a result, so a playlist that loaded fully is still discarded if
          // a cancel arrived; the check includes an expander left cancelled by an earlier expand.
          if (cancelled || (storage != null && storage.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent messageIntent = new Intent();
              messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static is updated before the broadcast goes out, so receivers that call
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              messageIntent.putExtra(EXTRA_FILENAME, fileName);
              messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(messageIntent);
            }
          } else {
            // Reached for NOT_FOUND, STALE and ERROR_LOADING; the status extra tells them apart.
            final Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_STATUS, status.name());
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(messageIntent);
          }
        } else {
          // A missing or empty file name is treated as a load error without touching storage.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Snapshot of the static so the rest of the expand works on one source even if the static
        // is replaced meanwhile.
        final Playlist srcPlaylist = currentPlaylist;
        String playlistId = null;
        if (srcPlaylist != null) {
          playlistId = srcPlaylist.id;
          // Each of the four IDs must name a string-array resource; an absent extra gives 0, and
          // getStringArray rejects it with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes the empty check because "".equals(null) is false; savePlaylist
          // then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) && 
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // A cancel received before this point aborts the expand before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;
          } else {
            if (srcPlaylist != null) {
              final Resources resources = getResources();
              if (resources != null) {
                // The expander is built from the source id and name; the remaining metadata is
                // copied field by field, so the expanded playlist keeps the source's identity.
                expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                if (expander != null) {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId); 
                  final String[] descriptions = resources.getStringArray(descriptionsResId); 
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = srcPlaylist.description;
                  expander.author = srcPlaylist.author;
                  expander.category = srcPlaylist.category;
                  expander.version = srcPlaylist.version;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation during addTracks or build is reported even if a playlist was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, not the source one.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent messageIntent = new Intent();
              messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as the current one, so a later save
              // writes the expanded version.
              currentPlaylist = playlist;
              messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(messageIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers see that first, and the
            // final status becomes SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Without a current playlist, for example when no load has succeeded, there is nothing
          // to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current when this intent is handled; the intent carries only
        // the file name.
        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread while onHandleIntent may be busy, which is why
    // cancellation is signalled here through the volatile fields rather than queued.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, and onDestroy then cancels any loader or expander still running
      // or pending.
      stopSelf();
    }
    // The cancel intent is still passed on to be queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
