/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It reports
 * progress as a status stored in shared preferences and results as local broadcasts.
 * onHandleIntent picks a branch by action: load goes through loadPlaylist, expand builds a new
 * playlist from string-array resources, and save goes through savePlaylist, each recording status
 * through setStatus before broadcasting. The static currentPlaylist is the shared state: a
 * successful load or expand replaces it, while expand and save read it, so one of those must
 * succeed first. Cancel requests are acted on in onStartCommand by setting flags that the running
 * work checks.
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

public class Audio271161_PlaylistManager extends IntentService {

	/**
	 * The load, save and expand actions each select a branch in onHandleIntent; the cancel action
	 * is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_TASKS = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Saving is skipped only for an empty file name; a null name still asks to save, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds the persisted status under KEY_STATUS; getPrefsName returns this name with a trailing
	 * dot.
	 */
	private static final String PREFS_NAME = "com.velvino.lagunafflamaoffline.Audio271161.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it is shared by every instance and the static accessors, and it outlives the
	 * service, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, kept in step with the preference by setStatus and read by
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio271161_PlaylistManager() {
		super("Audio271161_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio271161_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero means a saved file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
	 * set for the stale, missing, unreadable and failed cases. A cancelled read leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// && binds tighter than ||, so maxAge <= 0 accepts any age. Example: with
					// maxAge of one day and a timestamp 1000 ms before now, age is 1000 and the
					// playlist is accepted. A timestamp later than now gives a negative age, which
					// is treated as stale.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored. valueOf needs an exact enum name, which
	 * saveStatus provides by writing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio271161_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistStore so that onStartCommand can reach it, although onDestroy leaves
			// it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(fileName);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so the static readers in other components see the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish its write; a pending or running expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the file name check, so a bad request moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra: the default max age is one day. createLoadIntent
				// always passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
						DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Any of the three cancel signals overrides whatever status loadPlaylist set and
				// is reported as CANCELLED_LOADING.
				if (cancelled
						|| playlistStore != null && playlistStore.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist == null) {
					Intent intentReturn = new Intent();
					intentReturn.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentReturn.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a cancelled read.
					intentReturn.putExtra(EXTRA_STATUS, status.name());
					intentReturn.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentReturn);
					return;
				}

				if (playlist != null) {
					Intent intentReturn = new Intent();
					intentReturn.setAction(BROADCAST_PLAYLIST_LOADED);
					intentReturn.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					intentReturn.putExtra(EXTRA_FILENAME, fileName);
					intentReturn
							.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentReturn);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Work on a snapshot, the static playlist may be replaced meanwhile
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// For example, a null name with the save extra true gives true, and savePlaylist
				// then fails on the null name.
				final boolean save = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the source id and name and, below, its description,
						// author, category and version; only the tracks come from the resource
						// arrays.
						playlistExpander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.name);
						String[] filePaths = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						if (playlistExpander != null) {
							filePaths = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.version = sourcePlaylist.version;
							// The four arrays are passed to addTracks side by side, and build
							// produces the expanded playlist.
							playlist = playlistExpander
									.addTracks(filePaths, titles,
											descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked first, so a cancelled expand never replaces
				// currentPlaylist, even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is handed the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent intentReturn = new Intent();
						intentReturn
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentReturn.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before saving, so a later save action also writes the expanded
						// playlist.
						currentPlaylist = playlist;
						intentReturn.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(intentReturn);
					}
					// Runs after the expanded broadcast; savePlaylist moves the status from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL_TASKS.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the calling thread because onHandleIntent takes intents one at a
			// time, so a cancel queued behind a running task would only reach it after that task
			// had ended.
			if (ACTION_CANCEL_TASKS.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The loader is cancelled by setting its state directly, the expander through
					// cancel().
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy, which follows, cancels any pending or running expander again and,
				// unless the status is SAVING, the loader as well.
				stopSelf();
			}
		}
		// The superclass queues every intent, the cancel one included, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
