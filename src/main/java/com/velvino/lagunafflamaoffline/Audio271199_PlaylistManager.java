/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService, one
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers let other components poll progress without binding to the service. LOAD reads
 * a playlist file into the static loadedPlaylist, EXPAND builds a new playlist from it plus
 * string-array resources and replaces it, and SAVE writes it to a file. EXPAND and SAVE therefore
 * need loadedPlaylist to be set first, by a LOAD, an EXPAND or setLoadedPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread, marking the current loader or expander cancelled while
 * the worker may still be busy.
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

public class Audio271199_PlaylistManager extends IntentService 
{
    /**
     * Action and broadcast names share this prefix; extra keys use EXTRA_PREFIX, which is a
     * different string.
     */
    public static String getActionPrefix() { return "com.velvino.lagunafflamaoffline.Audio271199.PlaylistManager."; }
    
	/**
	 * Key under which writeStatus stores the status name and readStatus reads it back.
	 */
	public static final String STATUS_KEY = "STATUS";
	
    static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
    
    static final String EXTRA_PREFIX = 
		"com.velvino.lagunafflamaoffline.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    public static final String BROADCAST_PREFIX = Audio271199_PlaylistManager.getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = 
    	BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    	BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS always, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the caller
     * of broadcastError passes a non-null value.
     */
    public static final String BROADCAST_ERROR =
    	BROADCAST_PREFIX + "ERROR";
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a playlist of any age; without
     * this extra onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
		Intent intent = new Intent(Audio271199_PlaylistManager.ACTION_LOAD,
				null, c, Audio271199_PlaylistManager.class);
		
		long maxAgeMillis = 0; // don't care how old the playlist is
		
		intent.putExtra(Audio271199_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio271199_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		
		return intent;
    }
	/**
	 * These helpers read the persisted status, so code outside the service can check its work; all
	 * return false while the status is UNKNOWN because none has been written yet.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string must be a PlaylistStatus
	 * constant name, as writeStatus always writes name(), or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
        // Get the status from the preferences	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
		// Must use the same preferences file name as writeStatus, or the status written by the
		// service would never be seen here.
		SharedPreferences sp = c.getSharedPreferences(
	    	"com.velvino.lagunafflamaoffline.Audio271199.PlaylistManager", Context.MODE_PRIVATE);
	    if (sp != null)
	    {
	    	if (sp.contains(STATUS_KEY))
	    	{
	    		String statusStr = sp.getString(
	    			STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(statusStr);
	    	}
	    }
	    return status;
	}
    
    /**
     * Returns null when cancelled, failed, stale, not found or on an I/O error. On cancel the
     * status stays as the caller left it (LOADING); on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(
    	final String filename, 
    	final long maxAgeMillis)
    {
    	Playlist p = null;
    	
    	// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
    	// cancelled from the main thread while the load runs here.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
	    	long ageMillis = 0;
	    	try
	    	{
	    		long nowMillis = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (loader.isCancelled() || loader.hasFailed())
		    	{
		    		// nothing was loaded; only a failed load sets a status (ERROR_LOADING)
		    		if (loader.hasFailed())
		    		{
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    	}
		    	else
		    	{	    	
			        long loadedMillis = loader.timestamp;
			    	// With the default max age of 86,400,000 ms, a playlist stamped 90,000,000 ms
			    	// before nowMillis is STALE and one stamped 3,600,000 ms before is FRESH; a
			    	// timestamp later than nowMillis gives a negative age, which counts as stale
			    	// unless maxAgeMillis is 0 or less.
			    	ageMillis = nowMillis - loadedMillis;
		    		if (maxAgeMillis <= 0
		    		|| (ageMillis >= 0 && ageMillis <= maxAgeMillis))
		    		{		    			
				    	p = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);

		            	// AudioService is told of the new playlist before the caller sends
		            	// PLAYLIST_LOADED.
		            	AudioService.onPlaylistLoaded(p);
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}
	    	}
	    	catch (FileNotFoundException fnfe)
	    	{
	    		// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
	    		// rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException ioe)
	    	{
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
        	    	
    	return p;
    }
    
    // the playlist most recently loaded or expanded by this manager
    private static Playlist loadedPlaylist = null;
    /**
     * Receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED read the playlist through this getter,
     * since those broadcasts carry only its id.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setLoadedPlaylist(Playlist p)
    {
    	loadedPlaylist = p;
    }
    
    private void savePlaylist(
    	final Playlist playlist, 
    	final String filename)
    {
    	// Null or empty input reports ERROR_SAVING without creating a loader, so nothing is
    	// written.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);	
        	broadcastError(filename, null);
    	}
    	else
    	{
        	setStatus(PlaylistStatus.SAVING);	
        	
        	// loader to be able to cancel
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null)
        	{
        		try
		    	{
			    	loader.save(this, filename);
			    	// SAVED and the saved broadcast follow only a save that returned without an
			    	// IOException.
			    	setStatus(PlaylistStatus.SAVED);
			        
			    	broadcastPlaylistSaved(filename);
		    	}
	    		catch (IOException ioe)
		    	{
			    	ioe.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
	    		}
        	}
    	}
    }
    
    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile;
     * setStatus keeps it equal to the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Every status change goes through here so the value used in broadcasts and the value seen by
     * readStatus stay the same.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
		writeStatus(STATUS_KEY, status);
    }
    
	/**
	 * Set by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	
    public Audio271199_PlaylistManager() 
    {
        super("Audio271199_PlaylistManager");
    }
    /**
     * Replaced on the worker thread for each job and read on the main thread when cancelling,
     * hence volatile.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	    
	@Override
	public void onCreate()
	{
		super.onCreate();
        // LocalBroadcastManager keeps every broadcast of this service inside the app's own
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * An active load is cancelled here, but a loader running while the status is SAVING is left in
     * its current state.
     */
    @Override
    public void onDestroy()
    {
    	// only cancel the loader if it is loading or saving
    	if  (status != PlaylistStatus.SAVING && loader != null
    	&& (loader.isPending() || loader.isRunning()))
    	{
    		// so the loader immediately has state cancel
    		// and can immediately stop loading/saving
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// only cancel the expander if it is expanding
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		// so the expander immediately has state cancel
    		// and can immediately stop expanding
    		expander.cancel();
    	}
    	super.onDestroy();
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
	 * expander even while onHandleIntent is busy with an earlier intent; the CANCEL is still
	 * passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (loader != null)
    			{
    				// so the loader immediately has state cancel
    				// and can immediately stop loading/saving
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				// so the expander immediately has state cancel
    				// and can immediately stop expanding
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	    
	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// Persisted first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = 
            		intent.getStringExtra(EXTRA_FILENAME);

            	// 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic within int range
            	// before widening to long; used only when the intent has no max-age extra.
            	final long oneDayInMilliseconds = 1000 * 60 * 60 * 24; // 24 hours	
            	final long defaultMaxAgeMillis = oneDayInMilliseconds;
            	final long maxAgeMillis = 
            		intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
            	
               	if (filename == null || "".equals(filename))
            	{
		        	setStatus(PlaylistStatus.ERROR_LOADING);	
               		broadcastError(filename, null);
            	}
            	else
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked before the null result because a cancelled load also
                	// returns null and must report CANCELLED_LOADING through BROADCAST_ERROR
                	// rather than PLAYLIST_NOT_LOADED.
                	if (cancelled
                	|| (loader != null && loader.isCancelled())
                	|| (expander != null && expander.isCancelled()))
                	{
                		// loading was cancelled
            	    	setStatus(PlaylistStatus.CANCELLED_LOADING);	
                		broadcastError(filename, null);
                	}
                	else if (playlist == null)
                	{
                		// EXTRA_STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                		Intent b = new Intent();
            	    	b.setAction(Audio271199_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            	    	b.addCategory(Intent.CATEGORY_DEFAULT);
            	    	b.putExtra(EXTRA_STATUS, status.name());
            	    	b.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(b);
                	}
            		else 
            		{
                		if (playlist != null)
                		{
	                    	Intent b = new Intent();
	                    	b.setAction(Audio271199_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                    	b.addCategory(Intent.CATEGORY_DEFAULT);
	                    	
	                    	// Stored before the broadcast is sent so a receiver calling
	                    	// getLoadedPlaylist sees this playlist.
	                    	loadedPlaylist = playlist;	                    	
	                    	
	                    	b.putExtra(EXTRA_FILENAME, filename);
	                    	b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(b);
                		}
            		}
            	}
        	}
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);	

            	Playlist p = null;
            	
        		// get the loaded playlist
        		p = loadedPlaylist; 
        		// Without a current playlist the expansion fails before any extras are read.
        		if (p == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = null;
        		
        		int filesResId = 0;
        		int titlesResId = 0;
        		int descriptionsResId = 0;
        		int trackTypesResId = 0;
        		String filename = null;
           		boolean saveAfterExpanding = false;
        		
        		if (p != null)
        		{
	        		playlistId = p.id;
	        		
	                // Missing resource-id extras default to 0, and every id is passed to
	                // getStringArray, so callers must supply all four as string-array resources;
	                // getStringArray throws Resources.NotFoundException for an id it cannot find.
	                filesResId = 
	            		intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	                titlesResId = 
	            		intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	                descriptionsResId = 
	            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	                trackTypesResId = 
	            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	                filename = 
                		intent.getStringExtra(EXTRA_FILENAME);
	                // With filename "" the save is skipped whatever the flag says; a null filename
	                // passes this test, and savePlaylist then reports ERROR_SAVING.
	                saveAfterExpanding = 
	                	(!"".equals(filename) 
	                	&& intent.getBooleanExtra(
	                		EXTRA_SAVE_AFTER_EXPANDING, false));
        		}
            	
        		Playlist expanded = null;
        		
            	// A CANCEL that arrived before this point stops the expansion before any resources
            	// are read.
            	if (cancelled)
            	{
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
	            	broadcastError(null, (p == null) ? null : p.id);
	            	return;
            	}
            	else if (p != null)
            	{	            	
                	Resources res = getResources();
                	if (res != null)
                	{
                    	// Kept in the field so a CANCEL handled on the main thread can reach it
                    	// during addTracks or build.
                    	expander = 
                    		new Playlist.PlaylistExpander(p.id, p.name);
                    	if (expander != null)
                    	{                    		
		                	String[] files = res.getStringArray(filesResId);            	
		                	String[] titles = res.getStringArray(titlesResId);            	            	
		                	String[] descriptions = res.getStringArray(descriptionsResId);
		                	String[] trackTypes = res.getStringArray(trackTypesResId);
		                	
		                	// The expanded playlist takes its description, author, category and version
		                	// from the loaded one.
		                	expander.description = p.description;
		                	expander.author = p.author;
		                	expander.category = p.category;
		                	expander.version = p.version;
		                	
	    	                expanded = 
			                	expander.addTracks(
			            			files, titles, descriptions, trackTypes)
			                	.build();
                   		}
                	}
            	}
            	
        		// Checked before the null test so a cancelled expansion reports
        		// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        		if  (expander != null && expander.isCancelled())
            	{
            		// expanding was cancelled
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
	            	broadcastError(null, playlistId);
            	}
            	else
            	{
                	if (expanded == null)
                	{
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);	
		            	broadcastError(null, playlistId);
                	}
                	else
                	{
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
		            	// AudioService is notified before the broadcast, as with loading.
		            	AudioService.onPlaylistExpanded(expanded);
	                	
	                	if (expanded != null)
	                	{
	            	    	Intent b = new Intent();
	            	    	b.setAction(Audio271199_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	            	    	b.addCategory(Intent.CATEGORY_DEFAULT);
	            	    	
	                    	// Replaces the loaded playlist before broadcasting, so later SAVE and
	                    	// EXPAND intents work on the expanded one.
	                    	loadedPlaylist = expanded;
	                    	
	            	    	b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	            	    	broadcastManager.sendBroadcast(b);
	                	}
	                	
	                	// The save runs at once on this worker thread, and its SAVING then SAVED
	                	// or ERROR_SAVING statuses overwrite EXPANDED.
	                	if (saveAfterExpanding)
	                	{
		                	savePlaylist(expanded, filename);
	                	}
                	}
            	}
            } 
            else if (ACTION_SAVE.equals(action))
            {
            	// Saves whatever loadedPlaylist holds when this intent is handled; a null playlist
            	// or filename ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
        		Playlist p = loadedPlaylist; 
            	
            	String filename = 
            		intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// don't broadcast
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent b = new Intent();
    	b.setAction(Audio271199_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	b.addCategory(Intent.CATEGORY_DEFAULT);
    	b.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(b);    
    }
    
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(
	    	"com.velvino.lagunafflamaoffline.Audio271199.PlaylistManager", MODE_PRIVATE);	    	
	    if (sp != null)
	    {
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null)
	    	{
	    		String statusStr = status.name();
	    		editor.putString(key, statusStr);            	
        		// commit writes before returning, on the worker thread, so the stored status is in
        		// place before the broadcast that follows it.
        		editor.commit();
	    	}
	    }
	}
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent b = new Intent();
    	b.setAction(Audio271199_PlaylistManager.BROADCAST_ERROR);
    	b.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field, so every caller sets the error status with setStatus before
    	// calling this method.
    	b.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) 
    	{ 
    		b.putExtra(EXTRA_FILENAME, filename);         	
    	}
    	if (playlistId != null) 
    	{ 
    		b.putExtra(EXTRA_PLAYLIST_ID, playlistId);         	
    	}
		broadcastManager.sendBroadcast(b);
    }
}
