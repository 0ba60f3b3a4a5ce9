/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the active playlist in a static field shared by every instance and caller. Each
 * request records its progress through setStatus, which writes both a volatile field and a private
 * preferences file, so static helpers such as readStatus, isLoading and isSaving can answer from
 * any context. Results go out as broadcasts carrying the file name, status or playlist id as
 * extras. A CANCEL intent is caught in onStartCommand on the main thread, which sets the cancelled
 * flag and marks the current loader or expander cancelled; onHandleIntent checks those marks after
 * the work returns.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91829_PlaylistManager extends IntentService {
	
	// the currently active playlist
	private static Playlist currentPlaylist = null;
	// and ... how to load or save it
	private volatile PlaylistFile loader;
	/**
	 * Volatile like the loader and the cancel flag, because onStartCommand and onDestroy read and
	 * cancel these on the main thread while the worker thread assigns them.
	 */
	private volatile PlaylistExpander expander;
	// has the current service been cancelled ?
	private volatile boolean cancelled = false;
	
	/**
	 * onDestroy reads this to spare a save in progress, and broadcastError and the not-loaded
	 * broadcast send its name; the persisted copy is what the static helpers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// static getter
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// a constructor is required, and must call the super <IntentService> constructor with a name for the worker thread
	
	public Radio91829_PlaylistManager() {
		super(Radio91829_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough; every other outcome returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistFile();
		if (loader ==  null) return null;
	
		try {
			// The clock is read before loading, so the time the load itself takes is not added to
			// the file's age.
			long timestamp = System.currentTimeMillis();
			
			loader.load(this, aFilename);
			if (!loader.isCancelled()	&& !loader.hasFailed()) {	// unless cancelled or failed
			
				// Check file aMaxAgeMillis 
				
				long ageFileMillis = timestamp - loader.timestamp;
				
				// A non-positive limit turns the check off. With the one-day default of 86400000
				// ms, a file stamped 90000000 ms before the load gives STALE and null; a negative
				// age, with the stamp in the future, also counts as stale.
				if (aMaxAgeMillis <= 0 
					|| (ageFileMillis >= 0
						&& ageFileMillis <= aMaxAgeMillis)) {
					
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper aContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager", MODE_PRIVATE);
		String sStatus;
		if (prefs != null
			&& prefs.contains("STATUS")) {
			sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}
	
	
	// static setter
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	
	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast without
	 * any write. It replaces loader, so after this call onDestroy sees the save's PlaylistFile.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist == null
			|| aFilename == null
			|| "".equals(aFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
	
		// Set before writing, so onDestroy, which checks for SAVING, leaves the write running.
		setStatus(PlaylistStatus.SAVING);
	
		loader = new PlaylistFile(aPlaylist);
		if (loader == null) return;
		
		try {
			loader.save(this, aFilename);
			setStatus(PlaylistStatus.SAVED);
	
			// Launch an intent for broadcasting the fact the the playlist has been saved
			
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", aFilename);
			sendBroadcast(savedIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so readStatus in another component sees
	 * the new value once this returns. The preferences name and the STATUS key must match
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers set the error status first; the file name and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null) {
			errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", aFilename);
		}
		if (aPlaylistId != null) {
			errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, so a stored EXPANDING makes
	 * isExpanding, isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus readStatus = readStatus(aContext);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper aContext) {
		PlaylistStatus readStatus = readStatus(aContext);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by writing its state field directly, while the expander check
		// below runs regardless of status.
		if (status != PlaylistStatus.SAVING) { // a save in progress is not interrupted
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					// loader.isCancelled() == true will be reported on onHandleIntent() later
					loader.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				// expander.isCancelled() == true will be reported on onHandleIntent() later
				expander.cancel();
		}

		super.onDestroy();
	}
	

	// Handler for background intents
	
	@Override
	protected void onHandleIntent(Intent anIntent) {		
		// Each branch sets a working status first, so components polling readStatus see it while
		// the work runs. An unrecognised action does nothing.
		if (anIntent == null) return;
		
		String action = anIntent.getAction();
		
		
		// LOADING
		
		
		if ("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = anIntent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
			// A missing extra gives the one-day default; passing zero or a negative value accepts
			// a file of any age.
			long maxAgeMilliseconds = anIntent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null
				|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
			
			// Check if cancelled
			
			if (cancelled
				|| (loader != null
					&& loader.isCancelled())
				|| (expander != null
					&& expander.isCancelled())
				) {
				// A cancel outranks a null result, so a load cut off by onStartCommand or
				// onDestroy reports CANCELLED_LOADING rather than NOT_LOADED. A cancelled expander
				// left from an earlier request on this instance also leads here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlistLoaded == null) {
				// Launch an intent for broadcasting the fact that no playlist is available
				
				Intent broadcastNotLoadedIntent = new Intent();
				broadcastNotLoadedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcastNotLoadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
				broadcastNotLoadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastNotLoadedIntent);
			}
			else {				
				if (playlistLoaded != null) {
					// Launch an intent for broadcasting the fact the the playlist has been loaded
					
					Intent broadcastLoadedIntent = new Intent();
					broadcastLoadedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver that calls getCurrentPlaylist gets the
					// new playlist. Status stays FRESH.
					currentPlaylist = playlistLoaded;
					
					broadcastLoadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastLoadedIntent);
				}
			}
		}
		
		
		// EXPANSION
		
		
		else if ("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.action.EXPAND".equals(action)) {
			// Rebuilds the current playlist from its id, name, description, author, repeat mode
			// and type, adds tracks from four string-array resources named by id extras, then
			// makes the result current and can save it.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlistForExpansion = currentPlaylist;
			Playlist playlistExpanded = null;
			
			if (playlistForExpansion == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlistForExpansion.getId();
			
			// playlist creation params
			
			Resources r = null;
			// Each resource id defaults to 0 when its extra is missing.
			int files_res_id = anIntent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
			int titles_res_id = anIntent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions_res_id = anIntent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int track_types_res_id = anIntent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			boolean doSave = false;
			String filename = anIntent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
			// A missing file name also passes this test, and if SAVE_AFTER_EXPANDING is true,
			// savePlaylist later reports ERROR_SAVING for the null name.
			if (!"".equals(filename))
				doSave = anIntent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Copied once so the last branch can tell an early cancel, which has already been
			// reported here, from a build that returned null.
			final boolean cancelledEarly = cancelled;
			if (cancelledEarly) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, 
								playlistForExpansion != null ? playlistForExpansion.getId() : null);
			}
			
			// Check if resources no longer available
			
			else if (playlistForExpansion != null)
				r = getResources();
			// r stays null when the request was cancelled, so no builder is created and the error
			// branch below is skipped.
			if (r != null) {
				
				// Kept in the field so onStartCommand and onDestroy can cancel it while build runs
				// on this thread.
				expander = new PlaylistExpander(playlistForExpansion.getId(), playlistForExpansion.getName());
				if (expander != null) {
				
					String[]		files = 		r.getStringArray(files_res_id);
					String[]		titles = 		r.getStringArray(titles_res_id);
					String[]		descriptions = 	r.getStringArray(descriptions_res_id);
					String[]		track_types = 	r.getStringArray(track_types_res_id);
					
					playlistExpanded = expander.setDescription(playlistForExpansion.getDescription())
											.setAuthor(playlistForExpansion.getAuthor())
											.setRepeatMode(playlistForExpansion.getRepeatMode())
											.setType(playlistForExpansion.getType())
											.addTracks(files, titles, descriptions, track_types)
										.build();
				}
			}

			// Check if cancelled
			
			if (expander != null
				&& expander.isCancelled()) {
				// A cancel that arrives during build is seen here; the built result is discarded
				// and currentPlaylist keeps the playlist as it was before expansion.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlistExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (playlistExpanded != null) {
					// Launch an intent for broadcasting the fact the the playlist has been expanded
					
					Intent broadcastExpandedIntent = new Intent();
					broadcastExpandedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlistExpanded;
					
					broadcastExpandedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.getId());
					sendBroadcast(broadcastExpandedIntent);
				}
				
				// The save runs after the EXPANDED broadcast, so status then moves to SAVING and
				// on to SAVED or ERROR_SAVING, each with its own broadcast.
				if (doSave) savePlaylist(playlistExpanded, filename);
			}
			else if (!cancelledEarly) {
				// Reached when build gave null without a cancel. The early-cancel case is excluded
				// because it was already broadcast above.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		
		// PERSISTING / SAVING
		
		
		else if ("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlistForSave = currentPlaylist;
			String filename = anIntent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
			
			// Saves whatever playlist is current when this request runs; savePlaylist itself
			// handles a null playlist or name.
			savePlaylist(playlistForSave, filename);
		}
		else if ("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.action.CANCEL".equals(action)) {
			// ignored here, Cancellation action is already handled by onStartCommand()
		}
	}
	
	
	// receives the cancel request at once, outside the worker thread
	@Override
	public int onStartCommand(Intent aCancelIntent, int aFlags, int aStartId) {
		// Runs on the main thread for each start, before the intent is handed to super and queued,
		// so a cancel reaches work already running instead of waiting behind it. The flag is never
		// cleared, so any later LOAD or EXPAND handled by this instance also reports a cancel.
		if (aCancelIntent != null) {
			String action = aCancelIntent.getAction();
			if ("com.galrilio.muzicaortodoxa.Radio91829.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					if (loader != null) {
						loader.state = TaskState.CANCELLED;
					}
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which marks a pending or running loader or expander
				// cancelled again.
				stopSelf();
			}
		}
		return super.onStartCommand(aCancelIntent, aFlags, aStartId);
	}
}
