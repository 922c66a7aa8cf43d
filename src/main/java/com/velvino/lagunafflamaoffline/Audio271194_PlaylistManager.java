/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome with local broadcasts. onHandleIntent switches on the intent action: LOAD reads a
 * file through loadPlaylist with an age check, EXPAND builds a new playlist from four string-array
 * resources and may then save it, and SAVE writes currentPlaylist to a file. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can query it through the static is* helpers without a service instance. CANCEL is acted on in
 * onStartCommand, which flags the running loader or expander while the worker thread is still
 * busy.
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

public class Audio271194_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, but the extra keys below are full
	 * literals that do not use it, so receivers must read extras with these exact keys.
	 */
	private static final String packagePrefix = "com.velvino.lagunafflamaoffline.Audio271194.PlaylistManager.";
	
	private static final String PLAYLISTMANAGER_EXTRA_FILENAME              = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
	private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID          = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID         = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID   = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID   = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID           = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING  = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS     = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLISTMANAGER_EXTRA_STATUS                = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
	
	private static final String PLAYLISTMANAGER_ACTION_LOAD   = packagePrefix + "action.LOAD";
	private static final String PLAYLISTMANAGER_ACTION_EXPAND = packagePrefix + "action.EXPAND";
	private static final String PLAYLISTMANAGER_ACTION_SAVE   = packagePrefix + "action.SAVE";
	private static final String PLAYLISTMANAGER_ACTION_CANCEL = packagePrefix + "action.CANCEL";
	
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED     = packagePrefix + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED      = packagePrefix + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED   = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_BROADCAST_ERROR               = packagePrefix + "broadcast.ERROR";
	
	/**
	 * Preferences file that holds a single entry, the STATUS key, which setStatus writes and
	 * readStatus reads.
	 */
	private static final String SHARED_PREFS_PLAYLISTMANAGER                 = "com.velvino.lagunafflamaoffline.Audio271194.PlaylistManager";
	private static final String SHARED_PREFS_PLAYLISTMANAGER_KEY_STATUS      = "STATUS";
	
	public static String getPackagePrefix() {
    	return packagePrefix;
    }

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before
     * widening to long. It is used only when a LOAD intent has no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared by every request and by
	 * the package-level getter and setter.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio271194_PlaylistManager() {
		super("Audio271194_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as saving because an expand request can end with a save. The value comes
	 * from preferences, not from a running instance.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * EXPANDING also counts as loading, so callers waiting on either state see the expand too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio271194_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the save created by savePlaylist and is left to
		// finish. Otherwise, a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling queued intents one at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			boolean loaded = false;
			Playlist loadedPlaylist = null;
			String loadedFilename = null;
			if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				
				loadedFilename = filename;
				
				// A missing or empty filename ends the request with ERROR_LOADING. For a null
				// name, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadedFilename, null);
					return;
				}
				
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns null in every case except FRESH.
				Playlist loadedFromFileFinal = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after loading, so even a successful load is discarded
				// and reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadedFilename, null);
					return;
				}
				
				if (loadedFromFileFinal != null) {
					loaded = true;
					loadedPlaylist = loadedFromFileFinal;
				}
				
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // currentPlaylist is replaced before the broadcast is sent, so receivers that
	                // call getCurrentPlaylist see the new playlist. The status stays FRESH.
	                currentPlaylist = loadedPlaylist;
    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, loadedFilename);
    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} else {
					if (!loaded) {
						Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
	    				// apart, since each of these leaves loadPlaylist returning null.
	    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, loadedFilename);
	    					
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    				return;
					}
				}
			} else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left,
				// and fails with ERROR_EXPANDING if there is none.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each resource id defaults to 0 when absent, so callers must supply all four for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				
				// An empty filename turns off the save. A null filename does not, but savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				// This flag is checked before any work starts. A cancel that arrives during the
				// build is caught by the expander check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descArray = resources.getStringArray(descriptionsResId);
							String[] typesArray = resources.getStringArray(trackTypesResId);
							
							// The expander takes its four metadata fields from the current playlist.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.version = playlist.version;
							
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descArray, typesArray).build();
						}
					}
				}
				
				// onStartCommand can cancel the expander while addTracks or build runs. The result
				// is then dropped and currentPlaylist is kept.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// With saveAfter, the status then moves on from EXPANDED to SAVING and then SAVED
				// or ERROR_SAVING, and a SAVED or ERROR broadcast follows the EXPANDED one.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist. currentPlaylist is
					// replaced only afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent broadcastIntent = new Intent();
   					broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
   					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   					
    				currentPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);

					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME));
			} else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// The cancel work already ran in onStartCommand. The queued copy of the intent
				// only reaches here afterwards.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
		// reaches the job that is currently running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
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
		// Every intent, CANCEL included, is passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started, not from when reading finished.
				final long t = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load that has not failed returns null with the status still LOADING.
				// The caller then sees the cancel and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long age = t - loader.timestamp;
				// A max age of 0 or less skips the check. With 86,400,000 and a timestamp
				// 90,000,000 ms before t, the age is over the limit and the result is STALE. A
				// negative age, meaning a timestamp later than t, is also STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}									
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws. The error broadcast carries the
		// filename when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the preferences in step. Every status change goes through here so that
	 * readStatus in other components matches.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREFS_PLAYLISTMANAGER_KEY_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it parses the enum name
	 * stored by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SHARED_PREFS_PLAYLISTMANAGER_KEY_STATUS)) {
				String val = sp.getString(SHARED_PREFS_PLAYLISTMANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(val);
			}
		}
		return status;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included, but filename and playlist id are added only when
		// non-null, so receivers must treat both as optional.
		broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String sp_key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(sp_key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus returns sees
				// the new value.
				spe.commit();
			}
		}
	}
	
	/**
	 * Builds a LOAD intent that targets this service. Because it always sets the max age, the
	 * one-day default applies only to LOAD intents built some other way.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio271194_PlaylistManager.class);
		intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
