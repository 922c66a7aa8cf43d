/*
 * An IntentService that loads, expands and saves one shared playlist in the background, and
 * reports each outcome through local broadcasts. onHandleIntent handles the LOAD, EXPAND and SAVE
 * intents one at a time on the worker thread. A CANCEL intent is caught earlier, on the main
 * thread, in onStartCommand, which sets volatile flags and cancels the live loader or expander.
 * Each status change goes to a field and to private SharedPreferences, so static helpers such as
 * isLoading can check progress from any ContextWrapper. Expansion starts from the static current
 * playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio271203_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so callers of getCurrentPlaylist can reach it and it can outlive one service
    * instance. A LOAD or EXPAND replaces it only on success.
    */
   private static Playlist currentPlaylist;
   /**
    * Holds the loader used by the latest load or save. It is volatile because onStartCommand and
    * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistFileTask;
   private volatile Playlist.PlaylistExpander expandTask;
   /**
    * Set by a CANCEL intent and never cleared in this instance. onHandleIntent checks it before it
    * reports a load or starts an expansion.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the value that setStatus persists. It supplies the STATUS extra in broadcasts and
    * lets onDestroy spare a save that is still running.
    */
   private volatile PlaylistStatus status;

   /**
    * Sets the maximum age to 0, which loadPlaylist treats as no limit. So a file saved long ago
    * still loads, unlike an intent with no age extra, which gets a one-day limit.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.LOAD", null, context, Audio271203_PlaylistManager.class);
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Reads the same preference file that saveStatus writes, so it returns the latest status set
      // by any instance in this process.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // Enum.valueOf needs the stored string to match a constant name exactly.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * This prefix starts the action and broadcast strings but not the extra keys, which lack the
    * Audio271203 segment.
    */
   public static String getPrefix() {
      return "com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.";
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts here and in isSaving, so during an expansion both report busy.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   public Audio271203_PlaylistManager() {
      super("Audio271203_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running load is stopped by setting its state field directly. The condition excludes
      // SAVING, so destroying the service during a save does not mark that loader cancelled.
      if(this.status != PlaylistStatus.SAVING && this.playlistFileTask != null && (this.playlistFileTask.isPending() || this.playlistFileTask.isRunning())) {
         this.playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
         this.expandTask.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so an empty filename briefly
            // shows LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
            // Without the extra, the age limit is one day.
            long maxAgeMillis = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // A loaded playlist is dropped if a CANCEL arrived or either task reports
               // cancelled. The status then becomes CANCELLED_LOADING in place of a result
               // broadcast.
               if(!this.cancelled && (this.playlistFileTask == null || !this.playlistFileTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist for later EXPAND or SAVE intents.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     // Status here is normally STALE, NOT_FOUND or ERROR_LOADING. Receivers tell
                     // these cases apart by the STATUS extra.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     notLoadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            if("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Takes a local copy of the static field, so a concurrent setCurrentPlaylist cannot
               // swap the source partway through.
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  boolean saveAfterExpanding = false;
                  // Each of the four string arrays is named by a resource id extra, and any
                  // missing extra defaults to 0.
                  int filesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
                  // Saving is requested only when the flag is true and the filename is not the
                  // empty string. savePlaylist rejects a null filename on its own.
                  if(!"".equals(filename) && intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  Playlist expanded = null;
                  // Checked before any resources are read, so an earlier CANCEL skips building
                  // altogether.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else {
                     if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                           // The expander gets the source id and name, and the lines below copy
                           // the rest of the metadata, so the expanded playlist keeps the identity
                           // of the source.
                           this.expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                           if(this.expandTask != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              Playlist.PlaylistExpander expander = this.expandTask;
                              expander.description = source.description;
                              expander.author = source.author;
                              expander.category = source.category;
                              expander.version = source.version;
                              // The four arrays go in side by side; addTracks decides how they
                              // pair up.
                              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                           }
                        }
                     }
                  }

                  // Cancellation takes priority over a result: if a CANCEL arrives during
                  // addTracks, a playlist that was built is still discarded.
                  if(this.expandTask != null && this.expandTask.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told before the broadcast goes out and before
                     // currentPlaylist is replaced.
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     // The save runs after the EXPANDED broadcast, so the status moves from
                     // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }

                  return;
               }

               // Reached only when no current playlist exists, so the error carries neither a
               // filename nor a playlist id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else if("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever the static field holds now. A null playlist leads to ERROR_SAVING
               // in savePlaylist.
               Playlist playlist = currentPlaylist;
               String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
               this.savePlaylist(playlist, filename);
            } else {
               "com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.CANCEL".equals(action);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so cancellation
      // reaches a job that is already running. super still queues the intent, and onHandleIntent
      // takes no action for CANCEL.
      if(intent != null && "com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFileTask != null) {
            this.playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expandTask != null) {
            this.expandTask.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.playlistFileTask = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.playlistFileTask != null) {
         try {
            // The time is taken before load, so time spent reading the file does not count toward
            // its age.
            long now = System.currentTimeMillis();
            this.playlistFileTask.load(this, filename);
            // A failure sets ERROR_LOADING. A cancellation leaves status at LOADING, and
            // onHandleIntent reports it with its own checks.
            if(this.playlistFileTask.isCancelled() || this.playlistFileTask.hasFailed()) {
               if(this.playlistFileTask.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // For example, with the one-day default of 86,400,000 and a file saved two days
            // earlier, age is 172,800,000, which is over the limit, so the status is STALE. A
            // timestamp ahead of the clock gives a negative age, which is also STALE.
            long age = now - this.playlistFileTask.timestamp;
            // a non-positive maximum age accepts the file however old it is
            if(maxAgeMillis > 0L) {
               if(age < 0L || age > maxAgeMillis) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }

            // The playlist is built only after the age check passes, so a stale file is never
            // turned into a playlist.
            playlist = this.playlistFileTask.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * A null playlist, a null or empty filename and an IOException all end at ERROR_SAVING, with an
    * error broadcast that carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Stored in the shared field, where onDestroy sees it but leaves it running because the
         // status is SAVING.
         this.playlistFileTask = new Playlist.PlaylistLoader(playlist);
         if(this.playlistFileTask != null) {
            try {
               this.playlistFileTask.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so getStatus sees the new value as soon as setStatus
            // returns.
            editor.commit();
         }
      }

   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The STATUS extra comes from the current field, so callers call setStatus before
    * broadcastError, as each one here does.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.velvino.lagunafflamaoffline.Audio271203.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", this.status.name());
      // Filename and playlist id are optional extras. For example, an expansion error carries only
      // the playlist id.
      if(filename != null) {
         intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }
}
