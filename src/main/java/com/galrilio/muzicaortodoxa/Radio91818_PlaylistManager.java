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
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * handling queued intents one at a time, and records each step's status in shared preferences so
 * other components can poll it.
 */
public class Radio91818_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD	=
			"com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.galrilio.muzicaortodoxa.Radio91818" +
					".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.galrilio.muzicaortodoxa.Radio91818" +
					".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.galrilio.muzicaortodoxa.Radio91818" +
					".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.galrilio.muzicaortodoxa.Radio91818" +
					".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.galrilio.muzicaortodoxa.Radio91818" +
					".PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.galrilio.muzicaortodoxa" +
					".PlaylistManager.extra.STATUS";
	/**
	 * Preferences file name that holds the status; readStatus and setStatus must use the same name
	 * or pollers will only ever see UNKNOWN.
	 */
	private static final String STATUS_FILE =
			"com.galrilio.muzicaortodoxa" +
					".Radio91818.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so one playlist is shared by every caller in the process; LOAD and EXPAND replace it
	 * only on success.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile. Nothing resets it to false, so once set it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Static methods */

	/**
	 * Getter for the current playlist
	 * @return The current playlist, as loaded, expanded or created.
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Setter for the current playlist
	 * @param playlist The new current playlist
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static method to check if Playlist manager is currently loading or expanding
	 * @param context Context in which the action happens (e.g., Activity)
	 * @return True/false depending on the status
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so the result also holds
		// after the service has been destroyed, and may describe the last run rather than a live
		// one.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static method to check if Playlist manager is currently expanding
	 * @param context Context in which the action happens (e.g., Activity)
	 * @return True/false depending on the status
	 */

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is currently saving or expanding.
	 * @param context Context in which call is made (e.g., Activity)
	 * @return True if the service is saving or expanding.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets Playlist Manager's current status
	 * @param context Context in which call is made
	 * @return Current status (assuming it was saved). UNKNOWN if
	 * no status data was found.
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_FILE,
				Context.MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN. A stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String status_str = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status =
					PlaylistStatus.valueOf(status_str);
		}
		return status;
	}

	/**
	 * Creates a PlaylistManager object.
	 *
	 */

	public Radio91818_PlaylistManager() {
		super("Radio91818_PlaylistManager");
	}

	/**
	 * System creates the service's Intent Service
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Loads a playlist from the file system
	 * @param filename Name of the file (no path)
	 * @param max_age Maximum age of the file in milliseconds; 0 or less accepts any age
	 * @return A Playlist reconstructed from the configuration in the file,
	 * if the file is available and correct. Null otherwise.
	 */

	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long time;
				// The time is taken before load, so a long read does not add to the computed age.
				time = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When load ends cancelled without throwing, the status stays as it was, LOADING
				// when called from onHandleIntent, and null is returned. A failed load without an
				// exception is reported as ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = (time - playlistFile.timestamp);
					// A zero or negative max_age accepts any age. A negative age, meaning a file
					// timestamp in the future, also counts as stale. For example, with a one-day
					// limit of 86400000 ms, a file 90000000 ms old is STALE.
					if (max_age > 0 && (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file
	 * @param playlist Playlist being saved
	 * @param filename Name of the file (no path)
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist is reported as ERROR_SAVING, with the
		// filename in the broadcast if there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of Playlist Manager.
	 * @param status New status.
	 * Besides setting the local variable, it saves
	 * the new status to the shared preferences, where
	 * readStatus() finds it.
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast message with info about an error and its context
	 * @param filename (Optional) Information about the filename involved
	 * @param playlist_id (Optional) information about the playlist if
	 * the error occurred within its context.
	 */

	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that is current at the time of the call, so setStatus must come before
		// broadcastError for the broadcast to carry the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	/**
	 * Handles the Intent containing an action.
	 * @param intent The passed Intent, containing an action, and data
	 * relevant to its execution.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86400000 ms, the default age limit when the caller gives
				// none. This fits in int arithmetic before it is widened to long.
				final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
				long max_age_millis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								MILLIS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millis);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status extra tells receivers why loading failed, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS,
									status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlist_id = currentPlaylist.getId();
					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException on the worker thread.
					int files_res_id =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean do_save = false;
					// A null filename passes this check. If the save flag is set, savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						do_save =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist;
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					} else if (currentPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								playlist = playlistExpander
										.setAuthor(currentPlaylist.getAuthor())
										.setType(currentPlaylist.getType())
										.setDescription(currentPlaylist.getDescription())
										.setCreatedDate(currentPlaylist.getCreatedDate())
										.addTracks(files, titles, descriptions, track_types)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// This also catches a cancel that arrives while build() is running, so its
					// result is discarded and not published.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						// Saving only happens after the EXPANDED broadcast, so receivers may see
						// EXPANDED before SAVING or SAVED.
						if (do_save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelledEarly) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Persists the current static playlist. If no playlist is loaded, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand() */
			}
		}
	}

	/**
	 * Upon start, if the Intent's action is ACTION_CANCEL, cancels the ongoing
	 * action, if any.
	 * @param intent Intent passed to the Service on a start request
	 * @param flags Additional specific processing suggestions. Ignored.
	 * @param startID Identifier given to this job by the start request. Ignored.
	 * @return Result code of the superclass.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}

	/**
	 * Cancels loading, expanding, or saving, as possible.
	 */

	@Override
	public void onDestroy() {
		// A save already in progress is not interrupted, so a file is not left partly written.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) { /* possibly still loading or saving */
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			/* still running */
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
