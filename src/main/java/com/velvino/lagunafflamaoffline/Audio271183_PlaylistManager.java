/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static helpers without binding to the service. A successful load or
 * expand stores its result in the static currentPlaylist, which a later expand or save reads.
 * Expand and save therefore depend on an earlier load or on setCurrentPlaylist.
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

public class Audio271183_PlaylistManager extends IntentService {
 static final String BROADCAST_ERROR = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.broadcast.ERROR";
 static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.broadcast.PLAYLIST_LOADED";
 static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.broadcast.PLAYLIST_SAVED";
 static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 static final String ACTION_LOAD = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.action.LOAD";
 static final String ACTION_EXPAND = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.action.EXPAND";
 static final String ACTION_SAVE = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.action.SAVE";
 static final String ACTION_CANCEL = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.action.CANCEL";
 static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager.";
 /**
  * Set only by a cancel intent and never reset, so once set, every later load or expand handled by
  * this service instance ends as cancelled.
  */
 private volatile boolean cancelled;
 /**
  * Mirrors the last value written by setStatus; the error and not-loaded broadcasts copy this
  * field, so each path sets its status before broadcasting.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private LocalBroadcastManager broadcastManager;
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistExpander expander;
 /**
  * Static, so it outlives any single service instance; written by a successful load, a successful
  * expand or setCurrentPlaylist, and read by expand and save.
  */
 private static Playlist currentPlaylist;

 public static String getActionPrefix() {
  return ACTION_PREFIX;
 }

 /**
  * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads whatever
  * its timestamp.
  */
 static Intent createLoadIntent(Context context, String filename) {
  Intent intent = new Intent(ACTION_LOAD, null, context, Audio271183_PlaylistManager.class);
  intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
  intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return intent;
 }

 /**
  * Returns UNKNOWN when no status has been stored yet; a stored string must match a constant name,
  * because valueOf throws otherwise.
  */
 static PlaylistStatus getStatus(ContextWrapper context) {
  PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences preferences = context.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager",
   Context.MODE_PRIVATE);
  if (preferences != null && preferences.contains("STATUS")) {
   playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
    PlaylistStatus.UNKNOWN.name()));
  }
  return playlistStatus;
 }

 static boolean isSaving(ContextWrapper context) {
  boolean flag = false;
  PlaylistStatus status = getStatus(context);
  // EXPANDING counts here and in isLoading, so during an expand both isSaving and isLoading report
  // true.
  if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
   flag = true;
  }
  return flag;
 }

 static boolean isLoading(ContextWrapper context) {
  boolean flag = false;
  PlaylistStatus status = getStatus(context);
  if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
   flag = true;
  }
  return flag;
 }
 static boolean isExpanding(ContextWrapper context) {
  return getStatus(context) == PlaylistStatus.EXPANDING;
 }
 static Playlist getCurrentPlaylist() {
  return currentPlaylist;
 }
 public Audio271183_PlaylistManager() {
  super("Audio271183_PlaylistManager");
 }
 @Override
 public void onCreate() {
  super.onCreate();
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy() {
  // A loader still pending or running is cancelled unless a save is in progress, so a save is left
  // to finish; an active expander is always cancelled.
  if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if (expander != null && (expander.isPending() || expander.isRunning())) {
   expander.cancel();
  }

  super.onDestroy();
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  // Cancellation is handled here so it takes effect while a queued intent is still being processed
  if (intent != null) {
   String action = intent.getAction();
   if (ACTION_CANCEL.equals(action)) {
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
  // The cancel intent is still handed to the superclass, so it is queued and later reaches
  // onHandleIntent, where it does nothing.
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 protected void onHandleIntent(Intent intent) {
  if (intent != null) {
   String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
    // Without this extra the max age is one day; createLoadIntent always supplies 0.
    long maxAgeMillis = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
     DateUtils.DAY_IN_MILLIS);
    if (filename == null || "".equals(filename)) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
     return;
    }
    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    // Checked after loading returns, because a cancel can arrive while the file is being read; the
    // expander field may still hold one from an earlier expand in this instance, and if that was
    // cancelled this load also reports cancelled.
    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
     setStatus(PlaylistStatus.CANCELLED_LOADING);
     broadcastError(filename, null);
     return;
    }
    if (playlist != null) {
     if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(
       BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory("android.intent.category.DEFAULT");
      // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see the new
      // playlist.
      currentPlaylist = playlist;
      broadcast.putExtra(
       "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
      broadcast.putExtra(
       "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(broadcast);
     }
    } else {
     Intent broadcast = new Intent();
     broadcast.setAction(
      BROADCAST_PLAYLIST_NOT_LOADED);
     broadcast.addCategory("android.intent.category.DEFAULT");
     // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
     broadcast.putExtra(
      "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
     broadcast.putExtra(
      "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
     broadcastManager.sendBroadcast(broadcast);
    }
   } else if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist playlist = currentPlaylist;
    if (playlist == null) {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
     return;
    }
    String playlistId = playlist.id;
    // All four resource ids must be supplied, because 0 is not a valid resource id and
    // getStringArray would throw for it.
    int files_res_id = intent.getIntExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
    int titles_res_id = intent.getIntExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
    int descriptions_res_id = intent.getIntExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
     0);
    int track_types_res_id = intent.getIntExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
     0);
    String saveFilename = intent.getStringExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
    boolean save_after_expanding = false;
    // A missing filename gives null, which is not equal to "", so the save flag is still read;
    // savePlaylist then rejects the null name with ERROR_SAVING.
    if (!"".equals(saveFilename)) {
     save_after_expanding = intent.getBooleanExtra(
      "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      false);
    }
    Playlist expandedPlaylist = null;
    if (cancelled) {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, playlist.id);
     expandedPlaylist = null;
     return;
    } else if (playlist != null) {
     Resources res = getResources();
     if (res != null) {
      // The expander starts from the current playlist's id and name, and the metadata fields are
      // copied over before the tracks are added.
      expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      if (expander != null) {
       String[] files = res.getStringArray(files_res_id);
       String[] titles = res.getStringArray(titles_res_id);
       String[] descriptions = res.getStringArray(descriptions_res_id);
       String[] track_types = res.getStringArray(track_types_res_id);
       expander.description = playlist.description;
       expander.author = playlist.author;
       expander.category = playlist.category;
       expander.version = playlist.version;
       expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
      }
     }
    }
    // Catches a cancel sent from onStartCommand while tracks were being added, which the check on
    // cancelled above cannot see.
    if (expander != null && expander.isCancelled()) {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, playlistId);
     return;
    }
    if (expandedPlaylist != null) {
     setStatus(PlaylistStatus.EXPANDED);
     // AudioService is told about the expanded playlist before any receiver of the broadcast.
     AudioService.onPlaylistExpanded(expandedPlaylist);
     if (expandedPlaylist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(
       BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      broadcast.putExtra(
       "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID",
       expandedPlaylist.id);
      broadcastManager.sendBroadcast(broadcast);
     }
     // On this path the status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
     if (save_after_expanding) {
      savePlaylist(expandedPlaylist, saveFilename);
      return;
     }
    } else {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, playlistId);
     return;
    }
   } else if (ACTION_SAVE.equals(action)) {
    setStatus(PlaylistStatus.SAVING);
    // Saves whatever currentPlaylist holds; when it is null, savePlaylist sets ERROR_SAVING and
    // sends an error broadcast.
    savePlaylist(currentPlaylist, intent.getStringExtra(
     "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME"));
   } else if (ACTION_CANCEL.equals(action)) {
    // already handled in onStartCommand
   }
  }
 }
 /**
  * Returns a playlist only in the fresh case and null otherwise; the status it leaves tells the
  * caller why, as NOT_FOUND, STALE or ERROR_LOADING. A cancel without failure leaves the status at
  * LOADING.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillis) {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
   try {
    // The time is taken before the read, so age runs from the start of the load. Example: with
    // maxAgeMillis 500 and a timestamp 1000 ms before now, age is 1000, which is over 500, so the
    // result is STALE.
    long now = System.currentTimeMillis();
    loader.load(this, filename);
    // A cancelled load that did not fail keeps LOADING here; onHandleIntent then sees the
    // cancelled loader and sets CANCELLED_LOADING.
    if (loader.isCancelled() || loader.hasFailed()) {
     if (loader.hasFailed()) {
      setStatus(PlaylistStatus.ERROR_LOADING);
     }
     return playlist;
    }
    long age = now - loader.timestamp;

    // A negative age means the stored timestamp is later than now, and that also counts as stale
    // whenever a max age is set.
    if (maxAgeMillis > 0L  &&  ( age < 0L  ||  age > maxAgeMillis ) ) {
     setStatus(PlaylistStatus.STALE);
     return playlist;
    } else {
     playlist = loader.getPlaylist(this);
     setStatus(PlaylistStatus.FRESH);
     // AudioService is told before the loaded broadcast goes out, and before onHandleIntent stores
     // currentPlaylist.
     AudioService.onPlaylistLoaded(playlist);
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
 private void savePlaylist(Playlist playlist, String filename) {
  if (playlist == null || filename == null || "".equals(filename)) {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   return;
  }
  setStatus(PlaylistStatus.SAVING);
  // Replaces the loader field with one that wraps the playlist to save, and onDestroy skips
  // cancelling it while the status is SAVING.
  loader = new Playlist.PlaylistLoader(playlist);
  if (loader == null) {
   return;
  }
  try {
   loader.save(this, filename);
  } catch (IOException e) {
   e.printStackTrace();
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
   return;
  }
  setStatus(PlaylistStatus.SAVED);
  broadcastPlaylistSaved(filename);
 }
 /**
  * The field is updated first and then persisted, so broadcasts sent by this thread and static
  * readers in other components agree on the value.
  */
 private void setStatus(final PlaylistStatus status) {
  this.status = status;
  saveStatus("STATUS", status);
 }
 private void saveStatus(final String key, final PlaylistStatus status) {
  SharedPreferences preferences = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271183.PlaylistManager",
   Context.MODE_PRIVATE);
  if (preferences != null) {
   SharedPreferences.Editor editor = preferences.edit();
   if (editor != null) {
    editor.putString(key, status.name());
    // commit writes synchronously on the worker thread, so the stored status is current once
    // setStatus returns.
    editor.commit();
   }
  }
 }
 private void broadcastError(final String filename, final String playlistId) {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory("android.intent.category.DEFAULT");
  intent.putExtra(
   "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
  // The filename and playlist id extras are added only when they are non-null, so receivers must
  // expect either one to be missing.
  if (filename != null) {
   intent.putExtra(
    "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
  }
  if (playlistId != null) {
   intent.putExtra(
    "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID",
    playlistId);
  }
  broadcastManager.sendBroadcast(intent);
 }
 private void broadcastPlaylistSaved(final String filename) {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_PLAYLIST_SAVED);
  intent.addCategory("android.intent.category.DEFAULT");
  // The filename here is never null or empty, because savePlaylist calls this only after its null
  // and empty checks pass.
  intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
  broadcastManager.sendBroadcast(intent);
 }
 /**
  * Lets another component supply the playlist that expand and save will use without running a load
  * first.
  */
 static void setCurrentPlaylist(final Playlist playlist) {
  currentPlaylist = playlist;
 }
}
