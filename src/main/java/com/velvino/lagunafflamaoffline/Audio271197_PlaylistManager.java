/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker, one
 * intent at a time, and reports each outcome as a local broadcast. A load reads a playlist file,
 * can reject it as too old, and publishes it as the shared current playlist. An expand rebuilds
 * that current playlist with tracks listed in string-array resources and may then save it, while a
 * save writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * instance and in shared preferences, so other components can query progress through the static
 * readers. A cancel request is acted on as soon as it arrives, on the main thread, by flagging and
 * cancelling the active loader or expander.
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

public class Audio271197_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with this path followed by "PlaylistManager.", so a
	 * caller can match every action and broadcast through getActionPrefix().
	 */
	private static final String	PACKAGE_PATH				= "com.velvino.lagunafflamaoffline.Audio271197.";
	private static final String	ACTION_PREFIX				= PACKAGE_PATH
																	+ "PlaylistManager.";
	private static final String	ACTION_LOAD					= ACTION_PREFIX
																	+ "action.LOAD";
	private static final String	ACTION_EXPAND				= ACTION_PREFIX
																	+ "action.EXPAND";
	private static final String	ACTION_SAVE					= ACTION_PREFIX
																	+ "action.SAVE";
	private static final String	ACTION_CANCEL				= ACTION_PREFIX
																	+ "action.CANCEL";
	private static final String	BROADCAST_PREFIX			= ACTION_PREFIX
																	+ "broadcast.";
	private static final String	BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX
																	+ "PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX
																	+ "PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX
																	+ "PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX
																	+ "PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR				= BROADCAST_PREFIX
																	+ "ERROR";

	// extras don't carry the "Audio271197." part
	private static final String	EXTRA_PREFIX				= "com.velvino.lagunafflamaoffline."
																	+ "PlaylistManager.extra.";
	private static final String	EXTRA_FILENAME				= EXTRA_PREFIX
																	+ "FILENAME";
	private static final String	EXTRA_FILES_RES_ID			= EXTRA_PREFIX
																	+ "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID			= EXTRA_PREFIX
																	+ "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX
																	+ "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX
																	+ "TRACK_TYPES_RES_ID";
	private static final String	EXTRA_STATUS				= EXTRA_PREFIX
																	+ "STATUS";
	private static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX
																	+ "PLAYLIST_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX
																	+ "SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX
																	+ "MAX_AGE_MILLISECS";

	/**
	 * Status is kept in its own preferences file under a single key, stored as the enum constant's
	 * name.
	 */
	private static final String SHARED_PREFS_NAME			= PACKAGE_PATH
																	+ "PlaylistManager";
	private static final String	SHARED_PREFS_STATUS			= "STATUS";

	// currently loaded playlist
	private static Playlist		currentPlaylist				= null;

	/**
	 * Instance copy of the last status set, which is written into error and not-loaded broadcasts;
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus			status						= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager	broadcastManager	= null;

	public Audio271197_PlaylistManager() {
		super("Audio271197_PlaylistManager");
	}

	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These readers use the stored status rather than the instance field, so they work from any
	 * component. Loading counts EXPANDING as well as LOADING, and busy counts SAVING and
	 * EXPANDING, so EXPANDING is reported by all three.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(final ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it is shared by every caller and outlives a single service instance; a successful
	 * load or expand replaces it.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio271197_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio271197_PlaylistManager.currentPlaylist = p;
	}

   /**
    * Builds a load request with a max age of 0, which skips the freshness check; an intent without
    * that extra gets the one-day default read in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context ctx, final String filename) {
   	Intent intent = new Intent(Audio271197_PlaylistManager.ACTION_LOAD, null, ctx,
				Audio271197_PlaylistManager.class);
		intent.putExtra(Audio271197_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 means don't bother checking how old the file is
		intent.putExtra(Audio271197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
   };

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent reaches
		// the service, so it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops work that is still pending or running when the service is torn down: the loader is
	 * marked cancelled unless a save is in progress, so a save can finish writing, while an active
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// don't cancel saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader	loader	= null;

	/**
	 * @param filename
	 *            Filename of file to load
	 * @param maxAge
	 *            (If zero, file age is irrelevant, otherwise only load the file
	 *            if it's newer than the specified number of milliseconds.)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading started. Example: maxAge 86,400,000 and a file
				// stamped 90,000,000 ms before start gives fileAge 90,000,000, so the status is
				// STALE and null is returned; a timestamp later than start gives a negative age
				// and is also stale.
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent sees the cancelled loader
				// and records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// see if it's too old
					long fileAge = start - loader.timestamp;
					if (maxAge > 0L
							&& (fileAge < 0L || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// it's fresh
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// let AudioService know about the new playlist
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// not a problem
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file was missing, failed, stale or cancelled; the status set above tells
		// these apart.
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string is turned back into a
	 * constant with valueOf, so it must be the exact name written by saveStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences stateSettings = contextWrapper.getSharedPreferences(
				Audio271197_PlaylistManager.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (stateSettings != null && stateSettings.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(stateSettings.getString(
					Audio271197_PlaylistManager.SHARED_PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(Audio271197_PlaylistManager.SHARED_PREFS_STATUS,
				status);
	}

	private void saveStatus(final String prefName,
			final PlaylistStatus newStatus) {
		SharedPreferences stateSettings = getSharedPreferences(
				Audio271197_PlaylistManager.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();
			if (editor != null) {
				editor.putString(prefName, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Every failure kind shares this one action; receivers tell them apart by the status extra,
	 * which carries the status set just before the call.
	 */
	private void broadcastError(final String filename, final String playlistId) {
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

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(final Playlist pl, final String filename) {
		// Missing or empty inputs fail at once with ERROR_SAVING and an error broadcast, without
		// touching any file.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onStartCommand cancel this save, while onDestroy leaves it
			// alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private volatile Playlist.PlaylistExpander	expander	= null;

	/**
	 * Set only by a cancel request in onStartCommand and never cleared in this class, so once set,
	 * any later load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean						cancelled		= false;

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so the load, expand and
		// save branches never overlap within one service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio271197_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio271197_PlaylistManager.EXTRA_FILENAME);
				// Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent
						.getLongExtra(
								Audio271197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a cancelled load is reported as
					// CANCELLED_LOADING even if loadPlaylist produced a playlist.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						// Reached for missing, failed or stale files; the status extra says which.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (p != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = p;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME,
									filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if (Audio271197_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist, so a load must have succeeded
				// first.
				Playlist origPlaylist = currentPlaylist, newPlaylist = null;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = origPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesId = intent
							.getIntExtra(
									Audio271197_PlaylistManager.EXTRA_FILES_RES_ID,
									0), titlesId = intent
							.getIntExtra(
									Audio271197_PlaylistManager.EXTRA_TITLES_RES_ID,
									0), descId = intent
							.getIntExtra(
									Audio271197_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0), trackTypesId = intent
							.getIntExtra(
									Audio271197_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					final String filename = intent
							.getStringExtra(Audio271197_PlaylistManager.EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty; a null filename
					// passes this test and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											Audio271197_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);
					// A cancel that arrived before expansion started stops here without building
					// anything, and the return skips the final status handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the original id and name and the copied
							// author, description, category and version; only the tracks come from
							// the four resource arrays, passed in matching order.
							expander = new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesId), titles = res
										.getStringArray(titlesId), descriptions = res
										.getStringArray(descId), trackTypes = res
										.getStringArray(trackTypesId);

								// carry the playlist's details over to the expanded one
								expander.author = origPlaylist.author;
								expander.description = origPlaylist.description;
								expander.category = origPlaylist.category;
								expander.version = origPlaylist.version;
								newPlaylist = expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// Order matters: cancellation wins over a null result, which wins over
					// success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// notify AudioService that the playlist was expanded
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting and before the optional save, which
							// writes newPlaylist rather than the shared field.
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (Audio271197_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Status moves to SAVING here, and savePlaylist then sets SAVING again or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(Audio271197_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Audio271197_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// actually handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent. The cancel intent is still
	 * passed on to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& Audio271197_PlaylistManager.ACTION_CANCEL
							.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Asks the system to stop the service once the active work has been flagged as
				// cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

};
