/*
 * Runs playlist load, expand and save jobs for one station, handling one intent at a time on the
 * IntentService worker thread and reporting each outcome by broadcast. Every step stores a
 * PlaylistStatus in a field and in a private SharedPreferences file, so static helpers can answer
 * from any context whether a job is loading, saving or expanding. A successful load or expand
 * replaces the static current playlist, which later expand and save jobs read, and an expand can
 * chain straight into a save. A cancel intent is caught in onStartCommand on the main thread. It
 * marks the active file task and expander cancelled, sets a flag that the worker checks, and stops
 * the service.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fields below belong to the instance except currentPlaylist; the volatile ones are written by
 * onStartCommand on the main thread and read by onHandleIntent on the worker thread.
 */
public class Radio91837_PlaylistManager extends IntentService {
	/**
	 * Evaluated in int arithmetic as 86,400,000, which fits in an int before widening to long; it
	 * is the default maximum file age for a load.
	 */
	private static final long MS_DAY = 1000 * 60 * 60 * 24;
	/**
	 * The preference file name carries this class's station part, so each manager keeps its own
	 * stored status; the EXTRA_ keys below are shared by both managers while the ACTION_ names are
	 * not.
	 */
	static final String PREFS_NAME = "com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";
	static final String ACTION_LOAD =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_ERROR =
			"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.ERROR";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives a service instance; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio91837_PlaylistManager() {
		super("Radio91837_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh;
	 * other paths return null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}
		try {
			// The time is taken before load, so time spent loading does not count toward the
			// file's age.
			long timeNow = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {  // Not cancelled or aborted.
				// With the default age, a timestamp 90,000,000 ms before timeNow gives diff
				// 90,000,000 > 86,400,000, so the file is STALE; a timestamp after timeNow gives a
				// negative diff, also STALE.
				long diff = timeNow - playlistFile.timestamp;
				if ((maxAgeMs <= 0)  // Ignore expiration.
						|| ((diff >= 0) && (diff <= maxAgeMs))) {  // Expiration OK.
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	/**
	 * Reads what setStatus persisted, so a component can query it without a reference to the
	 * service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS)) {
			value = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end with
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = (p == null) || (filename == null) || ("".equals(filename));
		if (!error) {
			// Set here as well as by ACTION_SAVE because the expand path reaches this method with
			// status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(p);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction(ACTION_PLAYLIST_SAVED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(msg);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the value once this returns;
	 * broadcasts read the field, so this must run before broadcastError.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(KEY_STATUS, value.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(msg);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A PlaylistFile is flagged cancelled only while status is not SAVING, so a running save is
	 * left unflagged; a pending or running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
				(playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		};
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so load, expand and save never overlap
	 * within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MS_DAY);
			boolean error = (filename == null) || ("".equals(filename));
			if (!error) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The flags are checked before the result, so even a fresh playlist is discarded
				// as CANCELLED_LOADING when a cancel arrived during the load.
				if (cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(msg);
					}
				} else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist; the receiver
					// gets that status in EXTRA_STATUS.
					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msg);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist the last load or expand stored; with none, it
			// fails at once with ERROR_EXPANDING and no playlist ID.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.getId();
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals is false for null, so a missing filename still follows the save flag
				// and then fails in savePlaylist with ERROR_SAVING; only an empty string turns
				// saving off.
				boolean save = ("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				// Captured once so the branches below agree on whether the cancel came before
				// expansion began.
				final boolean cancelledEarly = cancelled;
				if (cancelledEarly) {
					// No expanded playlist; the ERROR_EXPANDING branch below skips this case.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlist.getId(), playlist.getName());
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies ID, name, description, author, created date and type from the
							// current playlist, then adds tracks from the four string arrays read
							// by resource ID.
							newPlaylist = expander.setDescription(playlist.getDescription())
									.setAuthor(playlist.getAuthor())
									.setCreatedDate(playlist.getCreatedDate())
									.setType(playlist.getType())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during build wins over a non-null result, so the new playlist is
				// dropped and currentPlaylist is kept.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the expanded playlist.
						currentPlaylist = newPlaylist;
						msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
						sendBroadcast(msg);
					}
					// Status then runs EXPANDED, SAVING, then SAVED or ERROR_SAVING, all on this
					// worker thread.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else if (!cancelledEarly) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Currently do nothing here.
		}
	}

	/**
	 * IntentService would queue a cancel behind the running job, so it is handled here on the main
	 * thread, where it can reach the job onHandleIntent is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Override default onStartCommand() to enable cancelling.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Read by the worker after loadPlaylist returns and before expansion starts.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf causes onDestroy at once, so intents still queued are dropped. The intent
			// is still passed to super, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
