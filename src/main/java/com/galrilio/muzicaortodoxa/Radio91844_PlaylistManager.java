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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio91844_PlaylistManager extends IntentService {
	// Action names
	private static final String ACTION_LOAD = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.LOAD";
	/**
	 * Action strings carry this manager's own prefix, so intents for one manager never reach the
	 * other; the extra keys below have no such prefix and are shared by both managers.
	 */
	private static final String ACTION_EXPAND = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.CANCEL";

	// Broadcast events
	private static final String EVENT_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EVENT_ERROR = "com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";

	// Default max age for the saved playlist (value in milliseconds)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // default: 1 day

	// Variables and objects
	private static Playlist currentPlaylist = null; // the current playlist
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistFile playlistFile = null; // the file containing
														// the currently loaded
														// playlist
	private volatile PlaylistExpander playlistExpander = null; // the object
																// used to
																// expand the
																// playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the
																		// current
																		// status
																		// of
																		// this
																		// manager
	private volatile boolean cancelled = false; // the status of the cancel
												// action

	public Radio91844_PlaylistManager() {
		// This names the worker thread on which every queued intent is handled one at a time.
		super("Radio91844_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist; null if no playlist is currently set
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from file.
	 * 
	 * @param filename
	 *            the filename without path
	 * @param maxPlaylistAge
	 *            the maximum age of the file in milliseconds; 0 or less for
	 *            no limit
	 * @return the loaded playlist; null if the file doesn't exist, is too old
	 *         or loading the file from disk was not successful
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The age is measured from before the load starts, so a slow read does not make
				// the file look older.
				long startTime = System.currentTimeMillis();

				// Loads the saved file
				playlistFile.load(this, filename);
				// If the load is cancelled, the status stays LOADING; if it fails, the status
				// becomes ERROR_LOADING. In both cases null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Check if the file is too old
					long playlistAge = startTime - playlistFile.timestamp;
					// A negative age, meaning the timestamp is later than now, counts as stale.
					// For example, with a max of 86,400,000 and a file written 90,000,000 ms
					// earlier, the file is STALE.
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						// The file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The file is newer or the max age is not set, so load
						// the playlist from this file
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This must be caught before IOException, because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the saved status of this manager.
	 * 
	 * @param context
	 *            the application context
	 * @return the status of this manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is specific to this manager and the key is "STATUS", so the static
		// checks below can read the last status without a service instance.
		SharedPreferences prefs = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must match a PlaylistStatus constant name, as written by setStatus.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param p
	 *            the playlist to be set
	 */
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves a playlist to file.
	 * 
	 * @param p
	 *            the playlist to be saved
	 * @param filename
	 *            the filename without path
	 */
	private void savePlaylist(Playlist p, String filename) {
		// If the playlist is not null and has a filename provided...
		if (p != null && filename != null && !"".equals(filename)) {
			// Write the playlist to file
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loading task in playlistFile; onDestroy spares it only while the
			// status is SAVING.
			playlistFile = new PlaylistFile(p);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(EVENT_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// This is reached when the playlist is null, the filename is null or empty, or save threw
		// an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status.
	 * 
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a later readStatus sees the new value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred.
	 * 
	 * @param filename
	 *            the associated filename
	 * @param playlistId
	 *            the id of the associated playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(EVENT_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status current at call time, so callers must call setStatus first.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * Checks the saved status of this manager.
	 * 
	 * @return true if the status is EXPANDING; false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the saved status of this manager.
	 * 
	 * @return true if the status is LOADING or EXPANDING; false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the saved status of this manager.
	 * 
	 * @return true if the status is SAVING or EXPANDING; false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancels the file task unless a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}

		// Cancels the expansion of the playlist
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; a value of 0 or less turns off the age check.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// If the filename is not valid, broadcast an error
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked only after the load returns. The cancelled flag is
					// never reset within this service instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Check if the user pressed Cancel
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						// Broadcast the successful result
						if (p != null) {
							Intent loaded = new Intent();
							loaded.setAction(EVENT_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance and
							// is read by getPlaylist.
							currentPlaylist = p;
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					}
					else {
						// Broadcast that the playlist is not available
						Intent notLoaded = new Intent();
						notLoaded.setAction(EVENT_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist current = currentPlaylist;
				Playlist p = null;
				String playlistId = null;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = current.getId();

					// Get the additional resources
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check if the user pressed Cancel
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
					}
					else if (current != null) {
						// Expand the playlist with its data and the additional
						// resources
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(current.getId(), current.getName());
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The description, author, creation date and type are set first,
								// then the tracks from the resource arrays, in that order.
								p = playlistExpander
										.setDescription(current.getDescription())
										.setAuthor(current.getAuthor())
										.setCreatedDate(current.getCreatedDate())
										.setType(current.getType())
										.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check if the user pressed Cancel
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						// Broadcast the successful result and save if
						// requested
						setStatus(PlaylistStatus.EXPANDED);

						if (p != null) {
							Intent expanded = new Intent();
							expanded.setAction(EVENT_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							expanded.putExtra(EXTRA_PLAYLIST_ID, p.getId());
							sendBroadcast(expanded);
						}

						// Saving happens after the expanded broadcast, so listeners hear of the
						// expansion before any save result.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Broadcast that an error has occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Get the filename without path
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if the cancel action was invoked, in this case set a variable
		// and cancel the asynchronous task currently running
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs before the intent is queued, so a cancel reaches running work at
			// once instead of waiting behind it.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and handled later as a no-op.
		return super.onStartCommand(intent, flags, startId);
	};
}
