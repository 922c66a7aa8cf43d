/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can answer from any component without a service instance. A
 * loaded or expanded playlist is kept in a static field; ACTION_EXPAND starts from it and
 * ACTION_SAVE writes it out, so both act only on what an earlier load, expand or
 * setCurrentPlaylist stored there. Cancel requests skip the queue in onStartCommand and flag the
 * active loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio271213_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
	"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_EXPAND =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.action.EXPAND";
	/**
	 * The four resource-id extras name string-array resources that ACTION_EXPAND reads the new
	 * tracks from, one array each for files, titles, descriptions and track types.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Names the preferences file that holds the persisted status, and is also the base of
	 * getActionPrefix.
	 */
	public static final String SHARED_PREFS_NAME =
			"com.velvino.lagunafflamaoffline.Audio271213.PlaylistManager";
	public static final String SHARED_PREF_KEY_STATUS =
			"STATUS";

	/**
	 * The max age is set to 0, and loadPlaylist only checks age when it is above 0, so a file
	 * loaded through this intent is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String p_fileName)
	{
		Intent intent = new Intent(ACTION_LOAD,
								   null,
								   context,
								   Audio271213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
						p_fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
						0L);
		return intent;
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it after a load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	private          LocalBroadcastManager        broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once true it stays true for the life of this instance.
	 */
	private volatile boolean                      cancelled;
	private volatile PlaylistStatus               status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy, on another thread, can
	 * mark the running load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;

	public Audio271213_PlaylistManager()
	{
		super("Audio271213_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough; the reason for a
	 * null result is left in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAgeMilliSecs)
	{
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if(fileHandler != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				fileHandler.load(this,
								p_filename);
				if(! fileHandler.isCancelled() &&
						! fileHandler.hasFailed())
				{
					long fileAge = now -
									fileHandler.timestamp;
					// Example: with a max age of one day (86,400,000 ms) and a file stamped two
					// days earlier, fileAge is 172,800,000, so STALE is set and null returned; a
					// timestamp in the future gives a negative age and is also stale.
					if(p_maxAgeMilliSecs > 0 &&
							(fileAge < 0 ||
							 fileAge > p_maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// On this path AudioService is notified and the status is FRESH before
					// onHandleIntent decides whether to broadcast the load.
					playlist = fileHandler.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any component; with no stored
	 * value it returns UNKNOWN. The stored string must name a PlaylistStatus constant, since
	 * valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(SHARED_PREFS_NAME,
												   MODE_PRIVATE);
		if(settings != null &&
			settings.contains(SHARED_PREF_KEY_STATUS))
		{
			String statusString = settings.getString(SHARED_PREF_KEY_STATUS,
											   PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return SHARED_PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast carrying the filename; an IOException from save ends the same way after printing
	 * the stack trace. Only a successful save returns early, with SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist,
							  String p_filename)
	{
		if(playlist != null &&
			p_filename != null &&
			! "".equals(p_filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if(fileHandler == null)
			{
				return;
			}
			try
			{
				fileHandler.save(this,
								p_filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(p_filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename,
					   null);
	}

	/**
	 * Writes the status through with commit, which blocks until it is stored, so readStatus in
	 * another component sees the change before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(SHARED_PREF_KEY_STATUS,
					  this.status);
	}

	private void broadcastPlaylistSaved(String p_filename)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME,
							  p_filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings =
				getSharedPreferences(SHARED_PREFS_NAME,
										   MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling; the
	 * filename and playlist-id extras are added only when non-null.
	 */
	private void broadcastError(String p_filename,
								String p_playlistId)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS,
							  status.name());
		if(p_filename != null)
		{
			statusIntent.putExtra(EXTRA_FILENAME,
								  p_filename);
		}
		if(p_playlistId != null)
		{
			statusIntent.putExtra(EXTRA_PLAYLIST_ID,
								  p_playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load or expansion still pending or running is cancelled as the service goes away, but the
	 * loader is left alone while saving so the file write can finish.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING &&
			fileHandler != null &&
			(fileHandler.isPending() ||
			 fileHandler.isRunning()))
		{
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null &&
				(expander.isPending() ||
				 expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/** @noinspection SimplifiableIfStatement*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// Each branch first sets an in-progress status, so isLoadingOrExpanding and
			// isSavingOrExpanding report it while the worker runs.
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
								   null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading returns, so a cancel that arrives mid-load overrides the
				// result: status becomes CANCELLED_LOADING and no loaded broadcast is sent, even
				// if loadPlaylist already set FRESH.
				if(cancelled ||
						(fileHandler != null &&
								fileHandler.isCancelled()) ||
					(expander != null &&
						expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,
								   null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a loaded, uncancelled playlist replaces the static current
						// playlist; a failed load leaves the previous one in place.
						currentPlaylist = playlist;
						statusIntent.putExtra(EXTRA_FILENAME,
											  filename);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID,
											  playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
				else
				{
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					statusIntent.putExtra(EXTRA_STATUS,
										  status.name());
					statusIntent.putExtra(EXTRA_FILENAME,
										  filename);
					broadcastManager.sendBroadcast(statusIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String originalPlaylistId = null;
				Playlist expanded = null;
				// Expansion starts from the static playlist; if none was loaded or set, it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist startingPlaylist = currentPlaylist;

				if(startingPlaylist != null)
				{
					originalPlaylistId = startingPlaylist.id;

					/* Ids of the string-array resources to expand the playlist from. */

					int filesIdsId = intent.getIntExtra(EXTRA_FILES_RES_ID,
														0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
													  0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
															0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
														  0);
					String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra gives null, which is not equal to "", so the
					// boolean extra alone decides; savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean saveAfterExpand = ! "".equals(saveAfterFilename) &&
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   startingPlaylist.id);
						return;
					}
					else if(startingPlaylist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(
									startingPlaylist.id,
									startingPlaylist.name);
							if(expander != null)
							{
								// The resource ids default to 0 when absent, and getStringArray
								// throws Resources.NotFoundException for an id that names no
								// array, so callers supply all four ids.
								final String[] files =
										resources.getStringArray(filesIdsId);
								final String[] titles =
										resources.getStringArray(titlesId);
								final String[] descriptions =
										resources.getStringArray(descriptionsId);
								final String[] trackTypeStrings =
										resources.getStringArray(trackTypesId);
								// The expanded playlist keeps the starting playlist's description,
								// author, category and version.
								expander.description =
										startingPlaylist.description;
								expander.author =
										startingPlaylist.author;
								expander.category =
										startingPlaylist.category;
								expander.version =
										startingPlaylist.version;
								expanded = expander.addTracks(files,
														   titles,
														   descriptions,
														   trackTypeStrings)
														   .build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while
					// addTracks runs; a cancel takes priority over any playlist it built.
					if(expander != null &&
							expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   originalPlaylistId);
						return;
					}
					if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, not the starting one.
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null)
						{
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							statusIntent.putExtra(EXTRA_PLAYLIST_ID,
												  expanded.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
						// The save runs only after currentPlaylist is updated and the expanded
						// broadcast is sent; a failed save leaves status at ERROR_SAVING but the
						// expanded playlist stays current.
						if(saveAfterExpand)
						{
							savePlaylist(expanded,
										 saveAfterFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
									   originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
								   null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again on its valid path; setting it here as well means
				// a rejected filename still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,
							 filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel takes effect while another request is still being handled. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, where nothing is done with it.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId)
	{
		if(intent != null)
		{
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if(fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// pending or running expander, and for the loader unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,
									flags,
									startId);
	}
}
