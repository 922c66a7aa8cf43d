/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can query progress through the static helpers, and reports its outcome by local broadcast. Load
 * publishes its result as the static currentPlaylist, which expand and save then read, so those
 * two actions act on nothing until a load or setCurrentPlaylist has filled it. Cancel intents are
 * intercepted in onStartCommand on the main thread, which flags the volatile fields that the
 * worker thread checks.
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

public class Audio271170_PlaylistManager extends IntentService
{	
	static final String ACTION_PREFIX =
			"com.velvino.lagunafflamaoffline.Audio271170.PlaylistManager.";
	
	static final String PREFS_NAME =
			"com.velvino.lagunafflamaoffline.Audio271170.PlaylistManager";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_PREFIX =
			"com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * A boolean extra despite lacking the EXTRA_ name; expand only honours it when the filename
	 * extra is not the empty string.
	 */
	static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives this service instance: load and expand replace it, setCurrentPlaylist
	 * sets it from outside, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to IntentService becomes the worker thread's name.
	 */
	public Audio271170_PlaylistManager()
	{
		super("Audio271170_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist tests age only when maxAge
	 * > 0; a load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio271170_PlaylistManager.ACTION_LOAD, null,
									context, Audio271170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;	
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error. A failed open sets ERROR_LOADING; a
	 * cancelled one sets no status itself, so the status stays at what the caller set, normally
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{	    
		Playlist pl = null;
		long now;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try 
			{
				// Taken before the load so the age is measured against when loading started.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if ((this.loader.isCancelled() == true) ||
					(this.loader.hasFailed() == true))
				{
					if (this.loader.hasFailed() == true)
						setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}

				// A saved playlist older than the allowed age is not used
				if (maxAge > 0L)
				{
					// Example: with maxAge 86400000 (24 h) and a timestamp 25 h old, diff is
					// 90000000, so the playlist is STALE. A negative diff, meaning a timestamp
					// later than now, also counts as stale.
					long diff = now - this.loader.timestamp;
					if ((diff < 0L) ||
						(diff > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return pl;
					}					
				}
				
				// AudioService is told about the playlist before onHandleIntent sends its loaded
				// broadcast.
				pl = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf( sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save will use without going through a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;	
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * carrying that filename.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
			return;
		}
					
				setStatus(PlaylistStatus.SAVING);
					
				// Stored in this.loader so cancel and onDestroy can see it, although onDestroy
				// leaves the loader alone while status is SAVING.
				this.loader = new Playlist.PlaylistLoader(pl);			
					
				if (loader != null)
				{		        
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					}
					catch (IOException e)
					{
						e.printStackTrace();						
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);	
					}
				}
	}
	
	/**
	 * Broadcasts read the field, while the static isLoading, isSaving and isExpanding read the
	 * preference, so both must stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);			
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
	    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    if (sp != null)
	    {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a status read from another component right after
				// sees the new value.
				editor.commit();
			}
	    }		
	}

	private void broadcastError(String filename, String playlistId)
	{	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);		
	}
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING also counts as loading, and in isSaving also as saving, because an expand can
		// end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cut short: the loader is only marked cancelled when status is not
		// SAVING.
		if ((status != PlaylistStatus.SAVING) &&
			(this.loader != null) &&
			((this.loader.isPending() == true) ||
			 (this.loader.isRunning() == true)))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null)
		{
			if ((this.expander.isPending() == true) ||
				(this.expander.isRunning() == true))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{			
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{			
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// disables the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null &&
					!"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					
					// Checked after loading because a cancel arrives on the main thread while
					// loadPlaylist runs; a cancel wins even if a playlist was read.
					if ((cancelled == true) ||
						((loader != null) &&
						 (loader.isCancelled() == true)) ||
						((expander != null) &&
						 (expander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (pl != null)
					{
						if (pl != null)
						{
							Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = pl;
							brIntent.putExtra(EXTRA_FILENAME, filename);
							brIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(brIntent);
						}
					}
					else
					{
						Intent brIntent = new Intent();
						brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						brIntent.putExtra(EXTRA_STATUS, status.name());
						brIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(brIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				}		
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);				
				
				// Snapshot of the shared playlist; the expansion works from it even if
				// currentPlaylist changes meanwhile.
				Playlist originalPl = currentPlaylist;

				if (originalPl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
				else
				{				
					final String originalPlId = originalPl.id;					
					// All four resource-id extras must be given: a missing one reads as 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: extraFilename "out.pls" with the flag true saves; "" never saves; a
					// null filename with the flag true reaches savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(extraFilename) == false) &&
					                                    (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) == true));
										
					Playlist expandedPl = null;
					
					// A cancel that arrived before expansion starts stops it without reading any
					// resources.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPl.id);						
						return;
					}
					else if (originalPl != null)
					{				
						Resources resources = getResources();
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						if (resources != null)
						{
							// Grab lists stored locally
					        this.expander = new Playlist.PlaylistExpander(originalPl.id, originalPl.name);
					        
					        if (this.expander != null)
							{								
								files = resources.getStringArray(filesResId);                
								titles = resources.getStringArray(titlesResId);                
								descriptions = resources.getStringArray(descriptionsResId);				
								trackTypes = resources.getStringArray(trackTypesResId);

								// The id and name go to the constructor; the remaining metadata is
								// copied so the expanded playlist keeps the original's details.
								expander.description = originalPl.description;
								expander.category = originalPl.category;
								expander.author = originalPl.author;
								expander.version = originalPl.version;
								
								expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled from the main thread while tracks were
					// being added, so its flag is checked after building.
					if (expander != null &&
						expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlId);						
					}
					else
					{
						if (expandedPl != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the expanded playlist, which also replaces
							// currentPlaylist just below.
							AudioService.onPlaylistExpanded(expandedPl);
							
							if (expandedPl != null)
							{
								Intent brIntent = new Intent();
								brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								brIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the loaded playlist, so a later ACTION_SAVE writes the
								// expanded one.
								currentPlaylist = expandedPl;
								brIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
								broadcastManager.sendBroadcast(brIntent);
							}
							
							// Runs after the expanded broadcast, and its SAVING then SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							if (saveAfterExpanding == true)
								savePlaylist(expandedPl, extraFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlId);	
						}			
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no currentPlaylist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Acting here rather than in onHandleIntent matters because the worker thread handles
			// intents one at a time and would only reach a cancel after the current job finished.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				
				if (loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stops the service, so onDestroy also runs its own cancellation of the loader and
				// expander.
				stopSelf();
			} 
		}		
		
		// The super call queues every intent, cancel included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
