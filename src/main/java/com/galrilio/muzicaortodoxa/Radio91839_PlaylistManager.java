/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, while CANCEL intents are caught first in onStartCommand on the main thread and flagged
 * through volatile fields. The current playlist lives in a static field. Callers fill it with
 * setPlaylist or a successful LOAD, EXPAND replaces it with a copy built from string-array
 * resources, and SAVE writes it out. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can query progress from any context. Each
 * outcome is also announced by a broadcast whose action names it.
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

public class Radio91839_PlaylistManager extends IntentService {

	/**
	 * Shared between the worker thread and static callers; EXPAND and SAVE act on whatever it
	 * holds when they run, and it stays null until setPlaylist or a successful LOAD fills it.
	 */
	private static Playlist playlist;

	/**
	 * Volatile so that a CANCEL handled on the main thread sees the file task or expander the
	 * worker thread created and can flag it mid-operation.
	 */
	private volatile PlaylistFile fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * The last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it to report the reason for the outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this instance reports a cancel.
	 */
	private volatile boolean cancelled;

	public Radio91839_PlaylistManager() {
		super("Radio91839_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
	 * written here tells these cases apart, except a cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		fileStore = new PlaylistFile();

		if (fileStore != null) {
			try {
				// The clock is read before load, so the age counts from when the request began
				// rather than after the read finished.
				long now = System.currentTimeMillis();

				fileStore.load(this, filename);

				// If the load was cancelled but did not fail, neither branch writes a status,
				// leaving LOADING for onHandleIntent to replace with CANCELLED_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long fileAge = now - fileStore.timestamp;

					// A max age of zero or less turns off the age check. With the default of
					// 86400000 ms (24 hours), a file stamped 90000000 ms before now is STALE, and
					// a timestamp later than now gives a negative age, which is also STALE.
					if (max_age_millisecs <= 0
							|| (fileAge >= 0 && fileAge <= max_age_millisecs)) {
						// Only a fresh file is parsed; a stale one is never read, so the method
						// returns null.
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND; any other read error falls to the
				// IOException branch as ERROR_LOADING. This catch must come first because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so that other components can query progress without binding;
	 * returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Supplies the playlist that a later EXPAND or SAVE works on, overwriting whatever a LOAD or
	 * EXPAND left there.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio91839_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast.
	 * Otherwise the status moves to SAVING and the playlist is written through a new PlaylistFile.
	 * Success announces PLAYLIST_SAVED with the filename; an IOException gives ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets a CANCEL or onDestroy reach this save task; onDestroy
			// leaves it alone while the status is SAVING.
			fileStore = new PlaylistFile(playlist);

			if (fileStore == null) {
				return;
			}

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The in-memory status is updated first so that broadcastError, called right after, reports
	 * the new value. It is then committed synchronously, so the static helpers see it before the
	 * next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every failure and cancel path sends this one ERROR broadcast. The STATUS extra is always
	 * present and tells receivers which case occurred; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {

		Intent intent = new Intent();

		intent.setAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlist_id != null) {
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers report only the last committed value, which stays in place after the service
	 * stops until another request writes a new one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// On destroy a running or pending file task is cancelled unless a save is in progress, so
		// a write under way is left to finish; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null
				&& (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = TaskState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so a missing or empty
				// filename still goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
				final long max_age_millisecs = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist lastLoadedPlaylist = loadPlaylist(filename, max_age_millisecs);

					// A cancel outranks the load result: even when a playlist was read, a CANCEL
					// that arrived meanwhile gives CANCELLED_LOADING and that playlist is never
					// stored.
					if (cancelled
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (lastLoadedPlaylist != null) {
						if (lastLoadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getPlaylist gets the new one; the stored status
							// stays FRESH.
							Radio91839_PlaylistManager.playlist = lastLoadedPlaylist;

							broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Tells receivers why nothing was loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;

				// Expansion starts from whatever playlist is currently held; with none, the
				// request ends in ERROR_EXPANDING and an ERROR broadcast without ids.
				final Playlist oldPlaylist = Radio91839_PlaylistManager.playlist;

				if (oldPlaylist != null) {
					final String old_playlist_id = oldPlaylist.getId();

					// Each ID defaults to 0 when the extra is absent and is passed straight to
					// getStringArray, so all four extras must name string-array resources.
					final int files_res_id =
							intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id =
							intent.getIntExtra(
									"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id =
							intent.getIntExtra(
									"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id =
							intent.getIntExtra(
									"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so the save flag is still read and
					// savePlaylist then reports ERROR_SAVING; only an empty filename rules out the
					// save.
					if (!"".equals(filename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(
										"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					final Playlist expandedPlaylist;

					// The flag is read once so the early check and the later reporting agree even
					// if a CANCEL lands in between, which keeps CANCELLED_EXPANDING from being
					// reported twice.
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());

						expandedPlaylist = null;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						expandedPlaylist = res != null ? expand(oldPlaylist, res,
								files_res_id, titles_res_id, descriptions_res_id, track_types_res_id)
								: null;
					} else {
						expandedPlaylist = null;
					}

					// A cancel that arrived during expand marks the expander cancelled, and that
					// outcome takes precedence over whatever build returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist_id);
					} else if (cancelledEarly) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers see it through getPlaylist,
							// and before the optional save, which writes this same playlist.
							Radio91839_PlaylistManager.playlist = expandedPlaylist;

							broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());

							sendBroadcast(broadcastIntent);
						}

						// With a save, the status moves on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, and each outcome gets its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is currently held; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio91839_PlaylistManager.playlist,
						intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME"));
			} else if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still being handled on the worker thread. Every intent, CANCEL included,
	 * still goes to super and reaches onHandleIntent, which ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A fresh expander is created from the old playlist's id and name, and its description, type,
	 * author and created date are copied over. Tracks are then added from the four string arrays
	 * and the result is built. The expander is stored in the field before the arrays are read, so
	 * a CANCEL arriving during the build can reach it.
	 */
	private Playlist expand(Playlist oldPlaylist, Resources res, int files_res_id, int titles_res_id,
								   int descriptions_res_id, int track_types_res_id) {
		Playlist expandedPlaylist = null;

		expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());

		if (expander != null) {
			final String[] files = res.getStringArray(files_res_id);
			final String[] titles = res.getStringArray(titles_res_id);
			final String[] descriptions = res.getStringArray(descriptions_res_id);
			final String[] track_types = res.getStringArray(track_types_res_id);

			expandedPlaylist =
					expander.setDescription(oldPlaylist.getDescription()).setType(oldPlaylist.getType())
							.setAuthor(oldPlaylist.getAuthor()).setCreatedDate(oldPlaylist.getCreatedDate())
							.addTracks(files, titles, descriptions, track_types).build();
		}

		return expandedPlaylist;
	}
}
