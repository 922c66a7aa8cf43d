/*
 * Runs playlist work on the background thread of an Android IntentService: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Callers start it with intents whose actions and extras are defined below, and it reports back
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getters without binding to
 * the service. The loaded or expanded playlist is kept in a static field shared by every instance
 * and by callers. A cancel intent is handled on the main thread while the worker may still be
 * running.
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

public class Audio271158_PlaylistManager extends IntentService {
	/**
	 * Action strings are built on a common prefix so that callers can match any of this service's
	 * actions or broadcasts by that prefix.
	 */
	private static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271158.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Public so that receivers can register with LocalBroadcastManager for these actions; every
	 * one is sent with CATEGORY_DEFAULT.
	 */
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of the private preferences file and the key under which the status enum's name() is
	 * stored.
	 */
	public static final String PREFS_PLAYLIST_MAN = "com.velvino.lagunafflamaoffline.Audio271158.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast read this field, so
	 * setStatus must run before they do.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread by a cancel intent and read by the worker thread; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives a single service instance; load and expand replace it only
	 * on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
	 * whichever loader or expander the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public Audio271158_PlaylistManager() {
		super("Audio271158_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus (ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(Audio271158_PlaylistManager.PREFS_PLAYLIST_MAN, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audio271158_PlaylistManager.PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(Audio271158_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoadingOrExpanding (ContextWrapper cw) {
		boolean isLoadingOrExpading = false;
		PlaylistStatus status = getStatus(cw);
		isLoadingOrExpading = (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpading;
	}

	static boolean isExpanding (ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper cw) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
		isSavingOrExpanding = (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age loads.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio271158_PlaylistManager.class);
		i.putExtra(Audio271158_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio271158_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the load succeeds and passes the age check; every other path
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				long now = new java.util.Date().getTime();
				playlistLoader.load(this, filename);

				// A cancelled load sets no status here, which leaves LOADING in place for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// A positive maxAgeMs marks older (or future-dated) playlists as stale
					long age = now - playlistLoader.timestamp;
					// Example with the 86,400,000 ms default: a file stamped 90,000,000 ms before
					// now gives age > maxAgeMs, so it is STALE and null is returned.
					if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent stores
						// it and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename up front with ERROR_SAVING; otherwise
	 * it wraps the playlist in a new loader and writes it, broadcasting either saved or error.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(Audio271158_PlaylistManager.PREFS_STATUS, status);
	}

	/**
	 * Carries the current status name, plus the filename and playlist id when they are not null,
	 * so one receiver can tell load, expand and save failures apart.
	 */
	private void broadcastError (String filename, String idProposedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio271158_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio271158_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (idProposedPlaylist != null) {
			intent.putExtra(Audio271158_PlaylistManager.EXTRA_PLAYLIST_ID, idProposedPlaylist);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio271158_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a component that calls getStatus right after a broadcast
	 * sees the new value.
	 */
	private void saveStatusPreference (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio271158_PlaylistManager.PREFS_PLAYLIST_MAN, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, which
		// relies on this manager to send its broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel action is intercepted here on the main thread, before super queues it; the
		// queued copy later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Asks the service to stop once the queue drains; work that is already running only
			// sees the cancel flags set above.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy () {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio271158_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the default is one day (24 * 60 * 60 * 1000 = 86,400,000 ms);
				// createLoadIntent sends 0 instead.
				final long maxAgeMs = intent.getLongExtra(Audio271158_PlaylistManager.EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// A cancel that arrives during the load wins even if a playlist came back, and
					// the result is then dropped.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
								if (playlist != null) {
									Intent broadcast = new Intent();
									broadcast.setAction(BCAST_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);

									// The playlist is stored before the broadcast is sent, so a
									// receiver that calls getCurrentPlaylist gets the new one.
									currentPlaylist = playlist;

									broadcast.putExtra(Audio271158_PlaylistManager.EXTRA_FILENAME, filename);
									broadcast.putExtra(Audio271158_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader was cancelled.
						broadcast.putExtra(Audio271158_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast.putExtra(Audio271158_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current static playlist; if nothing has been loaded or
				// set, it fails with ERROR_EXPANDING and sends no filename or id.
				Playlist p = currentPlaylist;
				Playlist expanded = null;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String id = p.id;
					// Resource ids default to 0, so the caller must send all four array ids; the
					// arrays are passed to the expander together.
					int filesResId = intent.getIntExtra(Audio271158_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio271158_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio271158_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio271158_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio271158_PlaylistManager.EXTRA_FILENAME);
					// An empty filename always turns saving off, while a null filename keeps the
					// flag and then fails inside savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio271158_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before the expander was built ends the request here and
					// reports the source playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;

					} else if (p == null) {
					} else {
						Resources ress = getResources();
						if (ress == null) {
						} else {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander == null) {
							} else {
								String[] files = ress.getStringArray(filesResId);
								String[] titles = ress.getStringArray(titlesResId);
								String[] descriptions = ress.getStringArray(descriptionsResId);
								String[] trackTypes = ress.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source's description, author,
								// category and version.
								playlistExpander.description = p.description;
								playlistExpander.author = p.author;
								playlistExpander.category = p.category;
								playlistExpander.version = p.version;

								// Builds the new playlist under the source's id and name, with the
								// resource tracks added.
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

									// AudioService hears about the expanded playlist before it
									// replaces the current one and before the broadcast.
									AudioService.onPlaylistExpanded(expanded);

									if (expanded != null) {
										Intent broadcast = new Intent();
										broadcast.setAction(Audio271158_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);

										currentPlaylist = expanded;

										broadcast.putExtra(Audio271158_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
										broadcastManager.sendBroadcast(broadcast);
									}
									// The save runs only after the expanded broadcast, so
									// receivers get EXPANDED first and then SAVED or an error.
									if (saveAfterExpanding) {
										savePlaylist(expanded, filename);
									}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);

					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, so a save queued after a load or expand
				// writes that result.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Audio271158_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
}
