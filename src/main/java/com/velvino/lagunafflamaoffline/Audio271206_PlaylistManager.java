/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping progress
 * as a PlaylistStatus that is stored both in a field and in private SharedPreferences so other
 * components can query it through the static helpers. Requests arrive as LOAD, EXPAND and SAVE
 * intents. CANCEL is handled on the main thread in onStartCommand, which sets the cancelled flag
 * and cancels the loader or expander held in the volatile fields. The static currentPlaylist links
 * the steps: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so they need an earlier
 * LOAD or setCurrentPlaylist. Each outcome is reported as a local broadcast carrying a filename,
 * playlist id or status name.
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

public class Audio271206_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance within the process; it is replaced only by a
	 * successful LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	// ref to PlaylistLoader being used in background thread for loading playlists
	// so we can cancel, if requested
	private volatile Playlist.PlaylistLoader fileLoader;

	// ref to PlaylistExpander being used in background thread for expanding playlists
	// so we can cancel, if requested
	private volatile Playlist.PlaylistExpander expander;
	
	// ref to broadcast manager to send private broadcasts within our app
	private LocalBroadcastManager broadcastManager;
	
	// track status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// whether user has cancelled
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread, where onHandleIntent runs the requests
	 * one at a time.
	 */
	public Audio271206_PlaylistManager() {
		super("Audio271206_PlaylistManager");
	}

	///////////////////////////////////////////////////////////////////////////////

    // methods for starting the service

    // keeps logic for how representative actions call the service in one place
    static Intent createLoadIntent(Context ctx, String filename) {
        // The max age is set to 0, which makes loadPlaylist skip the age check; an intent with no
        // such extra gets DAY_IN_MILLIS from onHandleIntent instead.
        Intent intent = new Intent(
            "com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.LOAD", null, ctx, Audio271206_PlaylistManager.class);
        intent.putExtra(
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
            "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	///////////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null unless the header reads and passes the age check. A cancelled header read
		// sets no status, so LOADING from onHandleIntent remains; a failed one sets ERROR_LOADING.
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();

			if (fileLoader != null) {
				try {
					// The time is taken before the read, so the age is measured from when the load
					// started.
					long currentTimeMillis = System.currentTimeMillis();
					fileLoader.load(this, filename);
					// A cancelled or failed read yields no playlist; only a failure changes the
					// status here.
					boolean needLoading = (fileLoader.isCancelled()||fileLoader.hasFailed());
					if (!needLoading) {
						// Example: with maxAge of DAY_IN_MILLIS (86,400,000) and a timestamp two
						// hours old, the age is 7,200,000, so the playlist is FRESH. A timestamp
						// in the future gives a negative age, which counts as STALE unless maxAge
						// is 0 or less.
						long ageMilliseconds = currentTimeMillis - fileLoader.timestamp;
						if (maxAgeMilliseconds <= 0
								|| (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
							playlist = fileLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores currentPlaylist
							// and broadcasts PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (java.io.FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (java.io.IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string must be a PlaylistStatus
	 * constant name, since valueOf accepts only those.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    /**
     * Every action and broadcast action string in this class begins with this prefix. The extra
     * keys do not, because they lack the Audio271206 segment.
     */
    public static String getActionPrefix() {
		return "com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.";
	}

	/**
	 * Lets another component provide the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as ERROR_SAVING, and the error broadcast then
		// carries no filename when it is null.
		if(null==playlist || null==filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is kept in fileLoader so that CANCEL can reach it. onDestroy
			// leaves it running while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if(null == fileLoader) return;
			
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below, which only an IOException reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts and the check in onDestroy. The preference
	 * copy is what readStatus and the static helpers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	///////////////////////////////////////////////////////////////////////////////
	
	// functions called as result of receiving action intents in onHandleIntent
	// (called on background thread):
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after setStatus sees the new value; on
	 * the worker thread this blocking is acceptable.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads the status field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			localIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			localIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	// helpers
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it can be called from any component holding a context, not only
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	///////////////////////////////////////////////////////////////////////////////
	
	// Intent service methods...

	@Override
	public void onCreate() {
		// broadcastManager is set here, before any onHandleIntent call, so the broadcast helpers
		// can use it.
		super.onCreate();
	    // Get a handle to the broadcast manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is cancelled by setting its state directly, while the expander has its own cancel
	 * method. Only work that is running or pending is touched.
	 */
	@Override
	public void onDestroy() {
		// cancel anything that might be running; a running save is left alone
		if (status != PlaylistStatus.SAVING
				&& null != fileLoader
				&& (fileLoader.isRunning() || fileLoader
						.isPending())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// NOTE: This is called on a background thread
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.LOAD".equals(action)) {
				// Playlist Manager Load
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
				// Intents without the extra default to one day. createLoadIntent always passes 0,
				// which disables the age check.
				long ms = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, ms);

					// The expander checked here may be left over from an earlier EXPAND on this
					// instance. cancelled is never cleared, so after a CANCEL every later request
					// on this instance takes the cancel branch.
					if (!cancelled
							&& (null == fileLoader || !fileLoader.isCancelled())
							&& (null == expander || !expander
									.isCancelled())) {
						// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						if (null == playlist) {
							Intent localIntent = new Intent();
							localIntent
									.setAction("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(
									"com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra(
									"com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(localIntent);
						} else if (null != playlist) {
							Intent localIntent = new Intent();
							localIntent
									.setAction("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers can read it
							// with getCurrentPlaylist.
							Audio271206_PlaylistManager.currentPlaylist = playlist;
							// add filename and playlist id so receiving
							// activity can decide if it is stale
							localIntent
									.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
							localIntent
									.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// This overrides any status that loadPlaylist set, and currentPlaylist is
						// left unchanged even when a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND builds on whatever playlist is current, so it cannot start without one.
				Playlist oldPlaylist = Audio271206_PlaylistManager.currentPlaylist;
				if (null == oldPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
				String oldPlaylistId = oldPlaylist.id;
				
				// get resource ids
				int filesId = intent
						.getIntExtra(
								"com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesId = intent
						.getIntExtra(
								"com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsId = intent
						.getIntExtra(
								"com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesId = intent
						.getIntExtra(
								"com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				// only save if save is true and filename is not empty
				String filename = intent.getStringExtra(
						"com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
				// Only an empty filename blocks saving. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// The flag is checked once, before building; a cancel that arrives during the
				// build is caught by the isCancelled check after it.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (null != oldPlaylist) {
						Resources resources = this.getResources();
						if (null != resources) {
							// A new expander is made for each request. The description, version,
							// author and category are copied from the old playlist before
							// build().
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.name);
							if (null != expander) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] trackTypes = resources
										.getStringArray(trackTypesId);

								expander.description = oldPlaylist.description;
								expander.version = oldPlaylist.version;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;

								playlist = expander.addTracks(
												files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
				}
				// expander.cancel from onStartCommand or onDestroy can land while build runs; any
				// result built then is discarded here.
				if (null != this.expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else {
					if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is swapped just below.
						AudioService.onPlaylistExpanded(playlist);

						if (null != playlist) {
							Intent localIntent = new Intent();
							localIntent
									.setAction("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio271206_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(
									"com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// The save uses the newly expanded playlist, which is already current, and
						// a failure changes the status from EXPANDED to ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// This branch is reached when build returned null or getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				}
			} else if ("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist turns this SAVING into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, so a CANCEL takes effect while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvino.lagunafflamaoffline.Audio271206.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// cancel anything that might be running
				if (null != fileLoader) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// The running request stops at its next cancellation check, not at once.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
