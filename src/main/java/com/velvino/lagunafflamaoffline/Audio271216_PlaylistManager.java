package com.velvino.lagunafflamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one request at a time on a worker thread. The status is stored in SharedPreferences so
 * other components can read it without binding. Results go out through LocalBroadcastManager, so
 * only receivers in this process get them.
 */
public class Audio271216_PlaylistManager extends IntentService {
    // constants
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public static final String ACTION_PREFIX = "com.velvino.lagunafflamaoffline.Audio271216.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * exact strings.
     */
    public static final String EXTRA_PREFIX = "com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Shared by saveStatus and readStatus; changing it loses the stored status.
     */
    private static final String PREFS_NAME = "com.velvino.lagunafflamaoffline.Audio271216.PlaylistManager"; 
	private static final String PREFS_STATUS = "STATUS";
    /**
     * Used only when a load intent has no age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;	// 1 day
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// member variables
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
	 * the write visible.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this instance, because the service stops itself once its
	 * queue is empty. The expand and save requests read it.
	 */
	private static Playlist currentPlaylist = null;

	static Intent createLoadIntent(
		Context context, 
		String filename
		) {
		Intent intent = null;
		intent = new Intent(
			ACTION_LOAD,
			null, 
			context,
			Audio271216_PlaylistManager.class
			);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
			);
		// 0 turns off the age check in loadPlaylist, which applies only to positive limits.
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L			// no age limit
			);
		return intent;
	}

    // constructors
	public Audio271216_PlaylistManager () { 
		super("Audio271216_PlaylistManager");
	}

	// public methods
	// - inherited methods
    @Override
    public void onCreate() {
        // The service is being created
    	super.onCreate();

    	// set broadcaster
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
	public void onDestroy() {
    	// While saving, playlistLoader holds the loader created by savePlaylist, so it is left
    	// uncancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    		// cancel loading if PlaylistLoader thread may be running
    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                // set loader to Cancelled state
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
            	playlistExpander.cancel();
        	}
    	}
    	super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts the result.
     * @param intent the Intent passed to startService(Intent); its action selects the operation
     * and its extras hold the filename and resource ids.
     */
    protected void onHandleIntent(
    	Intent intent
    	) {
        // Gets data from the incoming Intent
        if (intent != null) {
	    	// method variables
        	String action = intent.getAction();
    	// check action required
    	if (ACTION_LOAD.equals(action)) {
			// set status
			setStatus(PlaylistStatus.LOADING);
            // Loads playlist from local file
    		// get filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			//Gets the maximum age allowed for the cache.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// check filename supplied
			if (filename == null 
				|| "".equals(filename)
				) {
				// no filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				// filename may be null here; the error broadcast then has no filename extra.
				broadcastError(filename, null);
				return;
			}
			// load
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// check for cancel
			if (cancelled 
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())
				) {
				// loader cancelled OR expander cancelled
				// broadcast loading cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist ==null) {
				// playlist not loaded e.g. due to stale file
				// broadcast not loaded 
				Intent localIntent =
	                new Intent();
				// The Intent contains the custom broadcast action for this app.
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				// The Intent contains the DEFAULT category to receive broadcasts
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Add extras
				localIntent.putExtra(EXTRA_STATUS, status.name());
                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcasts the Intent to notify the activity that playlist not loaded
				broadcaster.sendBroadcast(localIntent);
			} else {
	            // broadcast playlist loaded
				if (loadedPlaylist != null) {
					// broadcast loaded
		            Intent localIntent =
		                new Intent();
		            // The Intent contains the custom broadcast action for this app.
		            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            // The Intent contains the DEFAULT category to receive broadcasts
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // set current playlist
		            currentPlaylist = loadedPlaylist;
		            // Add extras
	                localIntent.putExtra(EXTRA_FILENAME, filename);
		            // currentPlaylist is updated before sending, so a receiver calling
		            // getCurrentPlaylist() gets this playlist.
		            localIntent.putExtra(EXTRA_PLAYLIST_ID, (loadedPlaylist.id));
		            // Broadcasts the Intent to notify the activity that playlist is loaded
		            broadcaster.sendBroadcast(localIntent);
				}
			}
    	} else if (ACTION_EXPAND.equals(action)) {
			// set status
			setStatus(PlaylistStatus.EXPANDING);
			// expand playlist
    		// get extras and data
			Playlist current = currentPlaylist;
            // Captured before expanding so error broadcasts can still name the playlist; null when
            // nothing is loaded.
            String playlistId = null;
	        if (current != null) {
		    	playlistId = current.id;
		    } 
            int files = 0;
            int titles = 0;
            int desc = 0;
            int types = 0;
            String filename = "";
            boolean saveAfter = false;
            // A missing extra gives 0, which is never a valid resource id, so getStringArray would
            // throw Resources.NotFoundException.
            files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename reaches savePlaylist, which
            // reports ERROR_SAVING.
            saveAfter = ("".equals(filename)) 
            	? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (current == null) {
				// playlist not found
				// broadcast playlist not expanded 
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (cancelled) {
				// cancelled
				// broadcast expanding cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {
					// Kept in a field so onStartCommand and onDestroy can cancel it.
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
					if (playlistExpander != null) {
						// load playlist arrays
						String[] filesRes = res.getStringArray(files);
						String[] titlesRes = res.getStringArray(titles);
						String[] descRes = res.getStringArray(desc);
						String[] typesRes = res.getStringArray(types);
						// transfer compulsory data
		                playlistExpander.author = current.author;
		                playlistExpander.category = current.category;
		                playlistExpander.version = current.version;
		                playlistExpander.description = current.description;
						// expand the playlist
						expandedPlaylist = playlistExpander.addTracks(filesRes, titlesRes, descRes, typesRes).build();
					}
				}
			}
			// check for cancel again
			if (playlistExpander != null 
				&& playlistExpander.isCancelled()
				) {
				// expander cancelled
				// broadcast cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
	        // broadcast result
			if (expandedPlaylist != null) {
		        // write status to prefs
				setStatus(PlaylistStatus.EXPANDED);
				// notify service
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// broadcast expanded
				if (expandedPlaylist != null) {
					// broadcast expanded
		            Intent localIntent =
		                new Intent();
		            // The Intent contains the custom broadcast action for this app.
		            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            // The Intent contains the DEFAULT category to receive broadcasts
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // set current playlist
		            currentPlaylist = expandedPlaylist;
		            // Add extras
		            localIntent.putExtra(EXTRA_PLAYLIST_ID, (expandedPlaylist.id));
		            // Broadcasts the Intent to notify the activity that playlist is expanded
		            broadcaster.sendBroadcast(localIntent);
				}
                // Runs after the EXPANDED broadcast, so listeners see EXPANDED first and then
                // SAVED or an error.
                if (saveAfter) {
                	savePlaylist(expandedPlaylist, filename);
            	}
			} else {
				// playlist not expanded
				// broadcast playlist not expanded 
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if  (ACTION_SAVE.equals(action)) {
			// set status
			setStatus(PlaylistStatus.SAVING);
	        // save the currently loaded playlist
            // get data from Intent
			Playlist current = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(current, filename);
		} else if  (ACTION_CANCEL.equals(action)) {
	        // cancelling is handled in onStartCommand
		}
        }
    }
    
    /**
     * Called on the main thread even while onHandleIntent is busy on the worker thread, so a
     * cancel must be acted on here. Queued requests only reach onHandleIntent after the current
     * one finishes.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null ) {
        	// method variables
        	String action = intent.getAction();
    	// check action required
	    	if (ACTION_CANCEL.equals(action)) {
				// indicate loading or expanding should stop
	 			cancelled = true;
	            // cancel playlist operation
				if (playlistLoader != null) {
                    // set loader to Cancelled state
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stop service
		    	this.stopSelf(); 
	 		}
        }
        // The super call still queues the intent for onHandleIntent, including ACTION_CANCEL,
        // which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

	// local methods
	/**
	 * Loads a playlist file and returns a Playlist, or null if the file is stale,
	 * missing, could not be read or loading was cancelled.
	 * @param a_filename Filename of the playlist to load.
	 * @param a_maxAgeMillisecs Maximum age of the file; 0 or less for no limit.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(
		String a_filename,
		long a_maxAgeMillisecs
		) {
		// method variables
		Playlist result = null;
			// Stored in the field before reading so a cancel from onStartCommand can reach this
			// loader mid-read.
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				try {
					// record start time
					long timestampStart = System.currentTimeMillis();
					// read from file
					playlistLoader.load(this, a_filename);
					// A cancelled read returns null without changing status; onHandleIntent then
					// reports the cancel. A failed read sets ERROR_LOADING.
					if (playlistLoader.isCancelled() 
						||playlistLoader.hasFailed()
						) {
						// cancelled or failed
						if (playlistLoader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					} else {
					// check result
                    long age = 
                    	timestampStart 
                    	- playlistLoader.timestamp
                    	;
					// The limit applies only when positive; 0 or less disables it. The start time
					// is taken before the read, so slow reads don't count. Example: with
					// 86,400,000 ms and a file stamped 90,000,000 ms before start, the playlist is
					// stale. A negative age, a file stamped after start, is stale too.
					if (a_maxAgeMillisecs > 0 
						&& (age < 0 
							|| age > a_maxAgeMillisecs
							)
						) {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// get result
						result = playlistLoader.getPlaylist(this);
						// set status
						setStatus(PlaylistStatus.FRESH);
						// notify the service
						AudioService.onPlaylistLoaded(result);
					}
					}
				} catch (FileNotFoundException fnf) {
					// FileNotFoundException is a subclass of IOException, so this catch must stay
					// first. A missing file is reported as NOT_FOUND, not ERROR_LOADING.
					result = null;
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ioe) {
					// error with input/output
					ioe.printStackTrace();
					result = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		// check result and status
		return result;
	}

	/**
	 * Saves a playlist file for use by the app.
	 * @param a_filename Filename to use for the playlist. 
	 * @param a_playlist Playlist to be saved. 
	 */
	private void savePlaylist(
		Playlist a_playlist,
		String a_filename
		) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast.
        if (a_playlist != null 
        	&& a_filename != null 
        	&& !"".equals(a_filename)) {
        	// Set again because the expand path arrives here with status EXPANDED.
        	setStatus(PlaylistStatus.SAVING);
        	// Writes playlist to local filestorage
        	playlistLoader = new Playlist.PlaylistLoader(a_playlist);
	        if (playlistLoader == null) {
	        	return;
	        } 
			try {
				// saves the playlist
				playlistLoader.save(this, a_filename);
	        	// write status to prefs
				setStatus(PlaylistStatus.SAVED);
				// broadcast saved
				broadcastPlaylistSaved(a_filename);
			} catch (IOException ioe) {
				// error with input/output
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(a_filename, null);
			}
        } else {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(a_filename, null);        	
        }
	}

	/**
	 * Sets the playlist status and writes it to the Shared Preferences.
	 * @param a_status New status.
	 */
	private void setStatus(PlaylistStatus a_status) {
		// set field
		status = a_status;
		// save to prefs
		saveStatus(PREFS_STATUS, a_status);
	}
	
	private void broadcastPlaylistSaved(
		String a_filename
		) {
		Intent localIntent =
                new Intent();
        // The Intent contains the custom broadcast action for this app.
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // The Intent contains the category to receive broadcasts
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // set extras
        localIntent.putExtra(EXTRA_FILENAME, a_filename);
        // Broadcasts the Intent to notify the activity that playlist is saved
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Broadcasts an error with the current status.
	 * @param a_filename Filename involved, or null.
	 * @param a_playlistId ID of the playlist involved, or null.
	 */
	private void broadcastError(
		String a_filename,
		String a_playlistId
		) {
		// EXTRA_STATUS is always included; the filename and playlist id are added only when
		// non-null.
		Intent localIntent =
                new Intent();
        // The Intent contains the custom broadcast action for this app.
        localIntent.setAction(BROADCAST_ERROR);
        // The Intent contains the category to receive broadcasts
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add state extra
        localIntent.putExtra(
    		EXTRA_STATUS, 
    		status.name()
    		);
        // Add filename extra
        if (a_filename != null) {
            localIntent.putExtra(
            	EXTRA_FILENAME, 
            	a_filename
            	);        	
        }
        // Add ID of missing playlist
        if (a_playlistId != null) {
            localIntent.putExtra(
            	EXTRA_PLAYLIST_ID, 
            	a_playlistId
            	);        	
        }
        // Broadcasts the Intent to notify the activity of the error
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Writes the playlist status to shared preferences without
	 * using the member variable.
	 */
	private void saveStatus(
		String a_key,
		PlaylistStatus a_status
		) {
		// get preferences
		SharedPreferences prefs = 
			getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE
				);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// add key and value
				prefsEditor.putString(
						a_key, 
						a_status.name()
						);
	    		// commit() writes before returning, so the status is stored before the next
	    		// broadcast is sent.
	    		prefsEditor.commit();
			}
		}
	}

	// static methods
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(
		Playlist a_playlist
		) {
		currentPlaylist = a_playlist;
	}

	/**
	 * Checks the status of the PlaylistManager service without accessing the service itself.
	 * @return Playlist loading/expansion status enum.
	 */
	static PlaylistStatus readStatus(
		ContextWrapper a_contextWrapper
		) {
		// set default result
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// get preferences
		SharedPreferences prefs = 
			a_contextWrapper.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE
				);
		// With no stored key the result is UNKNOWN.
		if (prefs != null 
			&& prefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Checks whether the PlaylistManager is loading or expanding a playlist. 
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(
		ContextWrapper a_contextWrapper
		) {
		// get status flag
		PlaylistStatus status = readStatus(a_contextWrapper);
		// return flag
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING
			;
	}

	/**
	 * Checks whether the PlaylistManager is saving or expanding a playlist. 
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(
		ContextWrapper a_contextWrapper
		) {
		// get status flag
		PlaylistStatus status = readStatus(a_contextWrapper);
		// return flag
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING
			;
	}

	/**
	 * Checks whether the PlaylistManager is expanding a playlist. 
	 * @return true if expanding a playlist.
	 */
	static boolean isExpanding(
		ContextWrapper a_contextWrapper
		) {
		return readStatus(a_contextWrapper) == PlaylistStatus.EXPANDING;
	}

}
