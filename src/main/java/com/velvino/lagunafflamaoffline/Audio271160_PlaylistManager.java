/*
 * Runs playlist work on the IntentService worker thread. LOAD, EXPAND, SAVE and CANCEL intents are
 * routed by onHandleIntent to three jobs: reading a playlist file, building an expanded playlist
 * from string-array resources, or writing the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static helpers can
 * report progress from any context. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist links the jobs: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271160_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives the service instance. IntentService stops itself once its
	 * queue is empty, and the next request's new instance still sees the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last stored under "STATUS". Broadcasts take their STATUS extra from this
	 * field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance.
	 */
	private volatile boolean cancelled;


	public Audio271160_PlaylistManager() {
		super("Audio271160_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result =
				new Intent("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.LOAD", null, context, Audio271160_PlaylistManager.class);
		result.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	/**
	 * Returns null on cancel, failed read, stale file or I/O error. A cancelled read leaves the
	 * status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result;
		PlaylistStatus errorStatus;

		result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// The clock is read before the load, so the age compares the file's timestamp with the
			// moment the read began.
			long millisecsSinceEpoch  = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
			long ageMilliSecs = millisecsSinceEpoch - playlistLoader.timestamp;
			// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before the start
			// give age 90,000,000, which exceeds maxAge, so the result is STALE. A timestamp in
			// the future gives a negative age and is also stale.
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(result);
			return result;

		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;

		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return result;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN if none was ever stored.
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
				context.getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName =
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	/**
	 * Matches the start of the action and broadcast strings used here, but not the extra keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Input is validated before the write. On success the status becomes SAVED and PLAYLIST_SAVED
	 * is sent; bad input or an IOException gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * All status changes pass through here, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus("STATUS", status);
	}

	/**
	 * STATUS is taken from the current field, so callers set the status first. Filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use broadcastManager, so they depend on this having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the status is SAVING, the loader is left alone so a file write in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the service is restarted.
		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist;

			// LOADING is stored first, so isLoadingOrExpanding reports true to other components
			// during the read.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			// After a cancel, the result is CANCELLED_LOADING with an ERROR broadcast, not
			// PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaced before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {
				// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		if ("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist playlist;

			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist must
			// come first.
			Playlist rawPlaylist = currentPlaylist;
			if (rawPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept for the error broadcasts sent later in this branch.
			String rawPlaylistId = rawPlaylist.id;

			int fileNamesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titleNamesResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypeResId = intent.getIntExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String expandedPlaylistFilename = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
			// A save needs the flag set and a filename other than the empty string. A null
			// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			boolean savePlaylist = !"".equals(expandedPlaylistFilename);
			savePlaylist = savePlaylist && intent.getBooleanExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
				return;
			} else if (rawPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander takes the raw playlist's id, name and metadata, so the expanded
					// playlist keeps the same id.
					playlistExpander =
							new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
					if (playlistExpander != null) {
						String[] fileNames = resources.getStringArray(fileNamesResId);
						String[] titleNames = resources.getStringArray(titleNamesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypeResId);

						playlistExpander.description = rawPlaylist.description;
						playlistExpander.version = rawPlaylist.version;
						playlistExpander.author = rawPlaylist.author;
						playlistExpander.category = rawPlaylist.category;
						playlist =
								playlistExpander.addTracks(fileNames, titleNames, descriptions, trackTypes).build();
					}
				}
			}

			// onStartCommand can cancel the expander while addTracks runs, so this is checked
			// before anything is published.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The callback receives the expanded playlist, which is also published
				// below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// A later SAVE writes this expanded playlist, not the one originally loaded.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so the stored status moves from
				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (savePlaylist) savePlaylist(playlist, expandedPlaylistFilename);

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, rawPlaylistId);
			}
			return;
		}

		if ("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is stored before the playlist is read; savePlaylist stores it again before
			// writing.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
			return;
		}

		// cancelling is handled in onStartCommand
		if ("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be inside onHandleIntent, and the
		// volatile flags carry the cancel across. The CANCEL intent is still queued by super and
		// later ignored by onHandleIntent.
		if (intent != null && "com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so any ContextWrapper can query it without the
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so every status change blocks the calling thread until the
	 * preference is saved.
	 */
	private void storeStatus(String pref, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences("com.velvino.lagunafflamaoffline.Audio271160.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(pref, statusValue.name());
		editor.commit();
	}

}
