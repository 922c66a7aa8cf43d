/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, picking the job
 * from the intent's action string and reporting each outcome as a local broadcast. Status is held
 * in a field and also written to private SharedPreferences under "STATUS", so the static helpers
 * such as isLoading can read it from any context. The current playlist sits in a static field
 * shared across service instances: a successful load or expand replaces it, and SAVE and EXPAND
 * work on whatever it holds. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service.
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

public class Audio271190_PlaylistManager extends IntentService {
	/**
	 * Volatile because it is assigned on the worker thread (loadPlaylist, savePlaylist) and read
	 * on the main thread by onStartCommand and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so any LOAD or EXPAND this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before them for the status extra to be right.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
	 * other classes.
	 */
	private static Playlist currentPlaylist;
	
	public Audio271190_PlaylistManager() {
		super("Audio271190_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service. A max age of 0 turns off the age check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.LOAD", null,
				context, Audio271190_PlaylistManager.class);
		intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. Every case
	 * except cancel sets its own status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field before loading starts, so a CANCEL arriving meanwhile can mark this
		// loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled loader leaves status at LOADING here; the caller detects the cancel
				// and sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved data at load start. Example: timestamp 1,000 and startTime
					// 5,000 give 4,000 ms, which passes a one-day limit of 86,400,000. A timestamp
					// later than startTime gives a negative value, which fails unless maxAgeMillis
					// is 0 or less.
					long duration = startTime - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (duration >= 0 && duration <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller runs its cancel check.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	
	// -----------------------------------------------------------------------
	// Static API
	// -----------------------------------------------------------------------
	
	public static String getPrefix() {
		return "com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too. These helpers read the
	 * persisted status, not the field, so they work without a service instance.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager", Context.MODE_PRIVATE);
		
	    if (prefs != null && prefs.contains("STATUS")) {
	        // A stored string that names no PlaylistStatus constant makes valueOf throw
	        // IllegalArgumentException; a missing key gives UNKNOWN.
	        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
	}
	
	// -----------------------------------------------------------------------
	// Private API
	// -----------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so after a save onDestroy and CANCEL act on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and broadcast below, which run only on bad
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// -----------------------------------------------------------------------
	// Status methods
	// -----------------------------------------------------------------------
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then the same value is persisted for getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	// -----------------------------------------------------------------------
	// Broadcast methods
	// -----------------------------------------------------------------------

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so the caller must already have set the failure status.
		broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// -----------------------------------------------------------------------
	// Handlers
	// -----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running; otherwise a pending or running loader
		// is marked CANCELLED, and a pending or running expander is cancelled below.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			Intent broadcastIntent;
			
			if ("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.LOAD".equals(action)) {
				// -----------------------------------------------------------
				// Load a playlist from a file
				// -----------------------------------------------------------
				
				Playlist playlist = null;
				
				// Persisted before the filename check so isLoading reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing. Intents from
				// buildLoadIntent always carry 0, meaning no limit.
				long maxAge = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails at once; broadcastError leaves out the
				// filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loadPlaylist, so a cancel during or before the load discards the
				// result and leaves currentPlaylist unchanged.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist set for the failure: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.EXPAND".equals(action)) {
				// -----------------------------------------------------------
				// Expand the current playlist using the given resource arrays
				// -----------------------------------------------------------
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Use the current playlist
				Playlist newPlaylist = currentPlaylist;
				
				if (newPlaylist != null) {
					final String playlistId = newPlaylist.id;
					// Each id defaults to 0 when its extra is missing; 0 is not a valid resource,
					// so getStringArray would throw Resources.NotFoundException.
					final int fileResourceId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResourceId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResourceId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
			        // A null filename passes the empty-string test, so with the flag set
			        // savePlaylist still runs and ends in ERROR_SAVING.
			        final boolean saveAfterExpanding = !"".equals(filename) &&
			                intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
						return;
					} else if (newPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before the arrays are read, so a CANCEL can
							// reach it while tracks are built.
							expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(fileResourceId);
								String[] titles = res.getStringArray(titleResourceId);
								String[] descriptions = res.getStringArray(descriptionResourceId);
								String[] trackTypes = res.getStringArray(trackTypeResourceId);
								
								// Copies the metadata so the expanded playlist keeps the same
								// description, author, category and version.
								expander.description = newPlaylist.description;
								expander.author = newPlaylist.author;
								expander.category = newPlaylist.category;
								expander.version = newPlaylist.version;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion throws away the built playlist and leaves
					// currentPlaylist unchanged.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, and the save below writes this
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
		                    savePlaylist(playlist, filename);
		                }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.SAVE".equals(action)) {
				// -----------------------------------------------------------
				// Save a playlist to a file
				// -----------------------------------------------------------
				
				final String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
				
				// savePlaylist sets SAVING again when its input is valid; a null current playlist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// We use the current playlist
				Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
			} else if ("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.CANCEL".equals(action)) {
				// -----------------------------------------------------------
				// Cancel a playlist operation
				// -----------------------------------------------------------
				
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy, so
	 * cancelling must act here. The CANCEL intent still goes on to super and reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.velvino.lagunafflamaoffline.Audio271190.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
