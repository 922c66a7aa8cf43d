/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks
 * built from four string-array resources, and saves it, handling one intent at a time on its
 * worker thread. Each step records a PlaylistStatus in the status field and in a private
 * SharedPreferences file, so static helpers such as readStatus and isLoading can report progress
 * to other components. Results go out as local broadcasts carrying a file name, playlist id or
 * status name. EXPAND and SAVE act on the static loadedPlaylist, so a successful LOAD or a call to
 * setLoadedPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the current loader and expander so the worker sees it when it checks.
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

public class Audio271178_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is replaced only by a successful load or
   * expand, or by setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing here resets it to false, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
   * it for their status extra.
   */
  private volatile PlaylistStatus status;
  /**
   * Replaced on each load and save; onDestroy and a CANCEL intent mark its state CANCELLED.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;

  public Audio271178_PlaylistManager()
  {
    super("Audio271178_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds an explicit LOAD intent for this service with the file name, so loadPlaylist skips the
   * age check for it.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.LOAD", null, context, Audio271178_PlaylistManager.class);
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null for stale, missing, unreadable, failed or cancelled loads. A failed load sets
   * ERROR_LOADING; a cancelled one sets no status here, so LOADING from the caller stays in place.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // now is taken before load runs, so the time spent reading does not count towards the
        // stored playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before now gives an age
          // over the limit, so STALE is set and null returned; a timestamp after now gives a
          // negative age, which is stale too.
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts the stored playlist whatever its age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Only this branch yields a playlist; AudioService hears of it here, before the caller
          // stores it in loadedPlaylist and broadcasts.
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is told apart from other read failures so receivers can react to it
        // separately.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
   * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
    {
      String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(name);
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isSaving, so both report true while an expand runs.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public static String getPackagePrefix()
  {
    return "com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
   * null playlist, a null or empty name, or an IOException from save all end in ERROR_SAVING and
   * an ERROR broadcast with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // While status is SAVING, onDestroy leaves the loader alone, so a save in progress is not
      // marked cancelled.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        if (false)
          throw (IOException) null;
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Keeps the field and the stored preference in step; every status change in this class goes
   * through here.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    writePreference("STATUS", playlistStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Stores the enum name, the form readStatus turns back with valueOf. commit writes
   * synchronously, so the new status is on disk before the worker goes on.
   */
  private void writePreference(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so each relies on onCreate having run, which the
    // framework does before delivering any intent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Receivers tell failure kinds apart by the status extra, such as ERROR_LOADING,
   * CANCELLED_EXPANDING or ERROR_SAVING.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running load is marked cancelled unless a save is under way; a pending or
    // running expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, so only onStartCommand on the main thread can change the volatile
    // fields while an intent is handled here.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is written before the file name is checked, so readers see a load begin even if
        // it fails at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
        // The default is one day. createLoadIntent always overrides it with 0.
        long maxAgeMillis = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // A cancel may arrive while loadPlaylist runs; the service flag, the loader state or the
        // expander state being cancelled all lead to CANCELLED_LOADING instead of a loaded or
        // not-loaded broadcast.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before sending so receivers calling getLoadedPlaylist see the playlist named in
            // the broadcast.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on this snapshot of loadedPlaylist; with nothing loaded or set it fails
        // at once.
        Playlist current = loadedPlaylist;
        if (current == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = current.id;
        boolean saveAfterExpanding = false;
        // Each id names a string-array resource; a missing extra gives 0, which matches no
        // resource, and getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
        // A null file name still passes this test, and savePlaylist then rejects it with
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded = null;
        // A CANCEL that arrived before this point skips the resource reads and the build.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist keeps the current playlist's id, name, description, author,
              // category and version. Its tracks come from the four parallel arrays.
              this.expander.description = current.description;
              this.expander.author = current.author;
              this.expander.category = current.category;
              this.expander.version = current.version;
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after build, so a cancel during expansion discards the result: nothing is
        // published, broadcast as expanded or saved.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // The optional save comes last, after loadedPlaylist is replaced and the broadcast sent,
          // so the final status is SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = expanded;
          expandedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
        }
        else
        {
          // Reached when no Resources were available, so no expansion ran.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.SAVE".equals(action))
      {
        // Set here as well as in savePlaylist so a null loadedPlaylist still passes through SAVING
        // before ending as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are handled in onStartCommand
      "com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread for each start request before the intent is queued, so CANCEL acts at
   * once instead of waiting behind the intent being handled. The CANCEL intent still goes to super
   * and is queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.velvino.lagunafflamaoffline.Audio271178.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
