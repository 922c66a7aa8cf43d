/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the most recently loaded or expanded playlist in a static field and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus twice: once in a volatile
 * field and once in private SharedPreferences, so other components can poll progress through the
 * static readStatus helpers. LOAD reads a file and checks its age, and EXPAND builds a new
 * playlist from the current one plus resource string arrays, optionally saving it. SAVE writes the
 * current playlist, and CANCEL is intercepted on the main thread in onStartCommand.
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

public class Audio271189_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance. EXPAND and SAVE read it, so a LOAD or
   * setCurrentPlaylist must come first or they end with an error status.
   */
  private static Playlist sharedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile com.velvino.lagunafflamaoffline.Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * This class only ever sets it to true. After a CANCEL, every later LOAD or EXPAND handled by
   * the same instance reports a cancelled status.
   */
  private volatile boolean cancelled;
  
  public Audio271189_PlaylistManager() {
    super("Audio271189_PlaylistManager");
    // Starts as UNKNOWN in memory only; the persisted value stays unchanged until the first
    // setStatus call.
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The current status name tells receivers which operation failed. The filename and playlist id
   * extras are added only when non-null, so receivers must cope with their absence.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A max age of 0 disables the freshness check in loadPlaylist, so this intent accepts the file
   * whatever its timestamp. An intent without the extra falls back to a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.LOAD", (android.net.Uri) null, context, Audio271189_PlaylistManager.class);
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix() {
    return "com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, while isSavingOrExpanding counts EXPANDING but not LOADING.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns the playlist only when the load succeeded and the file is fresh enough; otherwise it
   * returns null and leaves the reason in status. Example: with maxAgeMillis of one day
   * (86,400,000), a file stamped 2 hours before the call has age 7,200,000 and is FRESH. A
   * 25-hour-old file is STALE, and a timestamp in the future gives a negative age and is STALE
   * unless maxAgeMillis is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if ((this.loader != null)) try {
      long msecSinceEpochAtStart = System.currentTimeMillis();
      this.loader.load(this, filename);
      playlist = null;
      // Returns null; a failed load sets ERROR_LOADING, a cancelled one leaves the status unchanged.
      if (this.loader.isCancelled() || this.loader.hasFailed()) {
        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      long age = msecSinceEpochAtStart - this.loader.timestamp;
      if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
        Playlist loadedPlaylist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores sharedPlaylist and sends
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(loadedPlaylist);
        return loadedPlaylist;
      }
      setStatus(PlaylistStatus.STALE);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }  catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the value written by writeStatus, so it reflects the last status set by any instance of
   * the service, including one already destroyed. It returns UNKNOWN when nothing has been stored,
   * and the prefs name must match the one in writeStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String prefsName = "com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager";
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      String key = "STATUS";
      if (prefs.contains(key))
      {
        String enumString = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(enumString);
      }
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  
  /**
   * Updates memory and prefs together, so the in-memory status and the polled status agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", this.status);
  }
  
  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise
   * this.loader is replaced by a saving loader, which onDestroy leaves alone because status is
   * SAVING at that point.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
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
  }
  
  private void writeStatus(String key, PlaylistStatus status) {
    String prefsName = "com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager";
    android.content.SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null) {
      android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so the stored status is in place
        // before any broadcast that follows.
        prefsEdit.commit();
      }
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader is not cancelled while status is SAVING, so an in-progress save can finish; only
    // loads are cut short here.
    if ((this.status != PlaylistStatus.SAVING)
        && (this.loader != null)
        && (loader.isPending() || loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null)
        && (expander.isPending() || expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if ("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      boolean failed = false;
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loadPlaylist returns, so a cancel that arrived during the load turns even
        // a successful result into CANCELLED_LOADING, and the playlist is neither stored nor
        // broadcast.
        if (this.cancelled || (loader != null && loader.isCancelled())
            || (this.expander != null && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING); failed = true;
          broadcastError(filename, null);
        }
        if (failed) return;
        if (playlist != null) {
          Intent outgoingIntent = new Intent();
          outgoingIntent.setAction("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.broadcast.PLAYLIST_LOADED");
          outgoingIntent.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
          // playlist.
          sharedPlaylist = playlist;
          outgoingIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
          outgoingIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(outgoingIntent);
        } else {
          Intent outgoingIntent = new Intent();
          outgoingIntent.setAction("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          outgoingIntent.addCategory("android.intent.category.DEFAULT");
          // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
          outgoingIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
          outgoingIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(outgoingIntent);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if ("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = sharedPlaylist;
      if (sourcePlaylist != null) {
        String parentPlaylistId = sourcePlaylist.id;
        Playlist playlist = null;
        int filesArrayResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesArrayResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrArrayResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesArrayResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
        // Saving needs the boolean extra set to true and a filename that is not empty. A null
        // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expanded playlist is built from the source's id and name, and the four fields
            // below copy the rest of its metadata.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (expander != null) {
              String[] fileNames = resources.getStringArray(filesArrayResId);
              String[] titles = resources.getStringArray(titlesArrayResId);
              String[] descriptions = resources.getStringArray(descrArrayResId);
              String[] types = resources.getStringArray(typesArrayResId);
              this.expander.author = sourcePlaylist.author;
              this.expander.category = sourcePlaylist.category;
              this.expander.description = sourcePlaylist.description;
              this.expander.version = sourcePlaylist.version;
              playlist = this.expander.addTracks(fileNames, titles, descriptions, types).build();
            }
          }
        }
        // Cancellation is checked after the build, so a cancel during expansion discards the
        // result and sharedPlaylist keeps the source.
        if (expander != null && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parentPlaylistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist, not the source one.
          AudioService.onPlaylistExpanded(playlist);
          Intent outgoingIntent = new Intent();
          outgoingIntent.setAction("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          outgoingIntent.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = playlist;
          outgoingIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(outgoingIntent);
          // Runs after the EXPANDED broadcast, so the status moves EXPANDED, then SAVING, then
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(playlist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, parentPlaylistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.SAVE".equals(action)) {
      // savePlaylist sets SAVING again, or switches to ERROR_SAVING when there is no current
      // playlist or no filename.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
      Playlist playlist = sharedPlaylist;
      savePlaylist(playlist, filename);
    } else if ("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.CANCEL".equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before super queues the intent, so a cancel takes effect while a
    // long load or expansion is still running on the worker. The CANCEL intent is still queued and
    // does nothing in onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.velvino.lagunafflamaoffline.Audio271189.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        // Stopping the service leads to onDestroy, which repeats its own checks on the loader and
        // expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
