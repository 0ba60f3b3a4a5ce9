/*
 * Manages one playlist through an IntentService queue: LOAD parses a file and keeps it only if it
 * is recent enough, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist out. Every step stores a PlaylistStatus both in
 * memory and in private SharedPreferences, which the static helpers read, and every outcome is
 * announced by a broadcast. The shared static mCurrentPlaylist connects the steps, since EXPAND
 * and SAVE read what LOAD or setCurrentPlaylist stored. A CANCEL intent is caught in
 * onStartCommand on the calling thread, where it flags the live tasks and stops the service.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91836_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent compares these action names by exact string; onStartCommand checks CANCEL
	 * before the intent is queued.
	 */
	final static String ACTION_LOAD = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.CANCEL";
	
	/**
	 * These extra keys have no Radio91836 segment, unlike the action and broadcast names.
	 */
	final static String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Every broadcast uses CATEGORY_DEFAULT. LOADED and SAVED include EXTRA_FILENAME, EXPANDED
	 * includes EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR also include EXTRA_STATUS.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Shared by all instances and by static callers, so it survives the service being destroyed.
	 * It is replaced only after a successful LOAD or EXPAND, before the broadcast goes out.
	 */
	private static Playlist mCurrentPlaylist = null;
	
	/**
	 * Volatile because the main thread runs onStartCommand and onDestroy while the worker thread
	 * runs onHandleIntent. mStatus holds the last value given to setStatus and is what broadcasts
	 * report.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile mPlaylistFile;
	private volatile PlaylistExpander mPlaylistExpander;
	/**
	 * Becomes true on a CANCEL intent and stays true for this instance.
	 */
	private volatile boolean mCancelled;
	
	
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio91836_PlaylistManager() {
		super("Radio91836_PlaylistManager");
	}
	
	
	/**
	 * Null until some LOAD, EXPAND or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	
	
	
	/**
	 * Gives back a playlist only for a file that loaded, was not cancelled and is young enough.
	 * Otherwise it returns null, with NOT_FOUND, STALE or ERROR_LOADING set; a load that was only
	 * cancelled leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist newPlaylist = null;
		mPlaylistFile = new PlaylistFile();
		
		if (mPlaylistFile != null) {
			try {
				// The clock is read before loading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				mPlaylistFile.load(this, filename);
				if (!mPlaylistFile.isCancelled() && !mPlaylistFile.hasFailed()) {
					long lastModified = now - mPlaylistFile.timestamp;
					// A maximum of zero or less skips the age test. Example: now 9000000 and
					// timestamp 8500000 give an age of 500000, well under 86400000, so the status
					// is FRESH. An age of 90000000 would be STALE.
					if (maxAgeMillisecs <=0 || (lastModified >= 0 && lastModified <= maxAgeMillisecs)) {
						newPlaylist = mPlaylistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (mPlaylistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnfex) {
				// Kept apart from the general IOException case, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
					
		return newPlaylist;
	}
	
	
	
	/**
	 * Reads back what setStatus stored, usable from any ContextWrapper; it gives UNKNOWN before
	 * the first write. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	
	
	/**
	 * Set the current playlist from outside of {@link Radio91836_PlaylistManager}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}
	
	
	
	/**
	 * A successful write broadcasts SAVED and returns. Every other path, whether from a null
	 * playlist, a null or empty filename, or an IOException, ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			
			// Marking SAVING before the write stops onDestroy from cancelling this file task.
			setStatus(PlaylistStatus.SAVING);
			mPlaylistFile = new PlaylistFile(playlist);
			
			if (mPlaylistFile != null) {
				try {
					mPlaylistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else return;
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * Uses commit(), which writes synchronously, so the stored status is current before the next
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		mStatus = statusValue;
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * The status extra is read from mStatus, so callers set the status first, as each call in this
	 * class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
		
	}
	
	
	/**
	 * These helpers go through the stored status, so no service instance is needed to ask them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	

	
	@Override
	public void onCreate() {
		super.onCreate();
	}




	@Override
	public void onDestroy() {
		
		// Cancellation of the file task is skipped while saving, so a write in progress is not cut
		// off.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistFile != null && (mPlaylistFile.isPending() || mPlaylistFile.isRunning())) mPlaylistFile.state = TaskState.CANCELLED;   
		}
				
		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) mPlaylistExpander.cancel();
		
		
		super.onDestroy();
	}




	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService hands intents to this method one at a time on a single worker thread, so
		// actions never run at once here.
		if (intent != null) {
				
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				
				// Stored before reading, so isLoadingOrExpanding is true throughout the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms equals one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loadPlaylist returns, since a CANCEL from the main thread may
					// have flagged the task meanwhile. Any cancel overrides the result, and a
					// loaded playlist is dropped.
					if (mCancelled || (mPlaylistFile != null && mPlaylistFile.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (tempPlaylist==null) {
							// Receivers learn the reason from EXTRA_STATUS (NOT_FOUND, STALE or
							// ERROR_LOADING).
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
						else {
							if (tempPlaylist != null) {
								// completed successfully the playlist can be used
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								mCurrentPlaylist = tempPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			
			else if (ACTION_EXPAND.equals(action)) {
				
				
				setStatus(PlaylistStatus.EXPANDING);
				// Requires a playlist already set by LOAD or setCurrentPlaylist; without one, the
				// outer else sends ERROR_EXPANDING with neither filename nor id.
				Playlist originalPlaylist = mCurrentPlaylist;
				
				if (originalPlaylist != null) {
					
					// Saved before mCurrentPlaylist can change, so failure broadcasts carry the id
					// of the source playlist.
					String unexpandedPlaylistId = originalPlaylist.getId();
					// Each id must refer to a string-array resource. An absent extra defaults to
					// 0, and getStringArray throws Resources.NotFoundException for it.
					int tracksFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int tracksTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int tracksDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is off for an empty filename. A null filename still enables it, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist tempPlaylist = null;
					// The cancel flag is sampled once, so a cancel already reported here is not
					// reported again as ERROR_EXPANDING.
					final boolean cancelledEarly = mCancelled;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
					}
					else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								mPlaylistExpander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getName());
								if (mPlaylistExpander != null) {
									String[] tracksFiles = resources.getStringArray(tracksFilesResId);
									String[] tracksTitles = resources.getStringArray(tracksTitlesResId);
									String[] tracksDescriptions = resources.getStringArray(tracksDescriptionsResId);
									String[] tracksTypes = resources.getStringArray(tracksTypesResId);					
									tempPlaylist = mPlaylistExpander.setDescription(originalPlaylist.getDescription()).setAuthor(originalPlaylist.getAuthor()).setCreatedDate(originalPlaylist.getCreatedDate()).setType(originalPlaylist.getType())
														.addTracks(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
								}
							}
						}
					}
					
					// A cancel arriving from onStartCommand during build overrides whatever the
					// expander returned.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);					
					}
					else {
						if (tempPlaylist != null) {
							// completed successfully the playlist can be used or saved
							setStatus(PlaylistStatus.EXPANDED);
							if (tempPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								mCurrentPlaylist = tempPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.getId());
								this.sendBroadcast(broadcastIntent);
							}
							// The save follows the EXPANDED broadcast on the same thread, so the
							// status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(tempPlaylist, filename);
							}
						}
						else if (!cancelledEarly) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			}
			
			
			else if (ACTION_SAVE.equals(action)) {
				
				
				// The save uses mCurrentPlaylist as it is now; if it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			}
			
			
			else if (ACTION_CANCEL.equals(action)) {
				
			}
			
		}

	}




	/**
	 * Called on the main thread before queuing, so CANCEL can flag work already running rather
	 * than wait its turn. stopSelf() leads to onDestroy, which cancels any pending tasks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		boolean quit = false;
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				quit = true;
				if (mPlaylistFile != null) mPlaylistFile.state = TaskState.CANCELLED;
				if (mPlaylistExpander != null) mPlaylistExpander.cancel();
			}
		}
		
		if (quit) stopSelf();
		
		return super.onStartCommand(intent, flags, startId);
		
	}

}
