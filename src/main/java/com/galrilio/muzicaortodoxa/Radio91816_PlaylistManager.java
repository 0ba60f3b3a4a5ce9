package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one queued
 * intent at a time. Progress goes to shared preferences and results go out as broadcasts.
 * Cancellation goes through onStartCommand, which runs on the main thread before the intent is
 * queued, so it can reach work that is already running.
 */
public class Radio91816_PlaylistManager extends IntentService
{
	// Intent actions, as Strings.
    public static final String ACTION_LOAD = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.action.CANCEL";
    
    static final String BROADCAST_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = "com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager.broadcast.ERROR";
    
	// Extra names.
	public static final String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so every instance and caller in the process shares it. Load and expand replace it
	 * only on success, and always before their success broadcast, so receivers calling getPlaylist
	 * see the new value.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because the worker thread writes them and onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// Accessor to the current playlist.
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	// Sets the current playlist.
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Reads the current status of the PlaylistManager service, from the given context.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// If nothing was ever written, the result is UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored text is not the name of a PlaylistStatus
		// constant.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusStr);
		}
		return retval;
	}
	
	/**
	 * Static check to determine if the PlaylistManager service is busy:
	 * tells if a playlist expansion is currently underway.
	 * 
	 * @param context	The context to use for probing.
	 * 
	 * @return	{@code true} if the service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static check to determine if the PlaylistManager service is busy:
	 * tells if a playlist loading or expansion is currently underway.
	 *
	 * @param context	The context to use for probing.
	 * 
	 * @return	{@code true} if the service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static check to determine if the PlaylistManager service is busy:
	 * tells if a playlist saving or expansion is currently underway.
	 *
	 * @param context	The context to use for probing.
	 * 
	 * @return	{@code true} if the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Persists the current status of the PlaylistManager service, to shared prefs.
	private void writeStatus(PlaylistStatus streamStatus)
	{
		// The field is set before persisting because broadcastError and the NOT_LOADED broadcast
		// read it to fill EXTRA_STATUS. Call this before either of them.
		this.status = streamStatus;
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91816.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", streamStatus.name());
				// commit is synchronous, so the static checks see the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
    }
	
	// Broadcasts an ERROR with one of the error status messages + eventual filename and/or playlist id.
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	sendBroadcast(intent);
	}
	
	// Explicit constructor for the IntentService.
	public Radio91816_PlaylistManager()
	{
		super("Radio91816_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	// Load from the given file, taking into account the date constraint.
	private Playlist loadPlaylist(String filename, long timestamp)
	{
		Playlist retval = null;
		
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before load, so slow reading does not add to the computed age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// The timestamp parameter is a maximum age in milliseconds. For example, with
					// a limit of 86,400,000 and a file stamped 90,000,000 ms ago, the file is
					// STALE and null is returned.
					long age = now - playlistFile.timestamp;
					// A limit of zero or less turns the age test off. A negative age (stamp in the
					// future) counts as stale. If the load failed, ERROR_LOADING is written below;
					// the caller reports a cancel.
					if (timestamp <= 0 || (age >= 0 && age <= timestamp)) // load if test is disabled, or everything is ok.
					{
						retval = playlistFile.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
					else
					{
						writeStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	// Saves the given playlist to the given file.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			
			try
			{
				playlistFile.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	
		// A file operation is left alone while SAVING, so a save already in progress can still
		// finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&  playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = TaskState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
    	
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) // Loading
            {
            	writeStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is one day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which
            	// fits in an int before widening to long.
            	long maxAge = 24 * 3600 * 1000; // 1 day
            	maxAge = intent.getLongExtra(EXTRA_MAX_AGE, maxAge);
            	// Check if filename is valid.
            	if (filename == null || "".equals(filename))
            	{
            		writeStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		// Cancel flags are checked only after loading returns, so a cancelled load
            		// reports CANCELLED_LOADING instead of NOT_LOADED.
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Did the user will to cancel by then ? 
            		boolean halt = cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled());
            		if (halt)
            		{
            			writeStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		}
            		else
            		{
            			// Notify playlist loaded or failed loading.
            			if (playlist == null)
            			{
                    		Intent bIntent = new Intent();
        					bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
            				// or ERROR_LOADING, also after a failed load.
            				bIntent.putExtra(EXTRA_STATUS, status.name());
            				bIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(bIntent);
            			}
            			else if (playlist != null)
            			{
                    		Intent bIntent = new Intent();
        					bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = playlist;
            				bIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(bIntent);
            			}
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) // Expanding
            {
            	writeStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	String playlistId = null;
            	// This takes a snapshot, so a setPlaylist call during expansion does not change
            	// the base used here.
            	Playlist savedPlaylist = currentPlaylist;
            	
            	if (savedPlaylist != null)
            	{
            		playlistId = savedPlaylist.getId();
                	// Resource ids default to 0. getStringArray(0) throws
                	// Resources.NotFoundException, so callers must supply all four ids.
                	int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A missing filename (null) does not block mustSave. In that case savePlaylist
                	// reports ERROR_SAVING.
                	boolean mustSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	                	
                	// Did the user will to cancel by then ? 
            		boolean halt = cancelled;
            		
            		if (halt)
            		{
            			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, savedPlaylist.getId());
            		}
            		else if (savedPlaylist != null)
            		{
            			Resources resources = getResources();
            			if (resources != null)
            			{
            				String[] files = null;
            				String[] titles = null;
            				String[] descriptions = null;
            				String[] trackTypes = null;
            				expander = new PlaylistExpander(savedPlaylist.getId(), savedPlaylist.getName());
                			if (expander != null)
                			{
                    			// The four arrays are passed as given; addTracks receives them
                    			// unchanged.
                    			files = resources.getStringArray(filesResId);
                    			titles = resources.getStringArray(titlesResId);
                    			descriptions = resources.getStringArray(descriptionsResId);
                    			trackTypes = resources.getStringArray(trackTypesResId);
                    			playlist = expander.setDescription(savedPlaylist.getDescription()).setAuthor(savedPlaylist.getAuthor())
                    				.setCreatedDate(savedPlaylist.getCreatedDate()).setType(savedPlaylist.getType())
                    				.addTracks(files, titles, descriptions, trackTypes)
                    				.build();
                			}
            			}
            			
            		}
            		
            		// Cancellation wins over both success and failure. If expansion never started,
            		// the error path handles it.
            		if (halt)
            		{
            			// Cancellation was already reported above.
            		}
            		else if (expander != null && expander.isCancelled())
            		{
            			writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            		else if (playlist == null)
            		{
            			writeStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            		else
            		{
            			writeStatus(PlaylistStatus.EXPANDED);
            			
            			// Notify playlist expanded
            			if (playlist != null)
            			{
                    		Intent bIntent = new Intent();
            				bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The expanded playlist replaces the current one, so a later
            				// ACTION_SAVE writes the expanded version.
            				currentPlaylist = playlist;
            				bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            				sendBroadcast(bIntent);
            			}

            			// The save runs after the EXPANDED broadcast, so listeners hear of the
            			// expansion before the save result.
            			if (mustSave)
            				savePlaylist(playlist, filename);
            		}
            	}
            	else
            	{
            		writeStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) // Saving
            {
            	// SAVING is written before the call so that onDestroy will not cancel the file
            	// write.
            	writeStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) // Cancelling
            {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Interpret action.
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        
			// Only cancel is acted on here. Its queued copy reaches onHandleIntent, which ignores
			// it.
			if (ACTION_CANCEL.equals(action))
			{
            	// No shown code ever resets this flag, so every later load or expand on this
            	// instance reports cancelled.
            	cancelled = true;
		    	if (playlistFile != null)
		    		playlistFile.state = TaskState.CANCELLED;
		    	if (expander != null)
		    		expander.cancel();
		        // This stops the service once the current intent returns; onDestroy then cancels
		        // any pending work.
		        stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
