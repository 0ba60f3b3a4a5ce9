/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * caught in onStartCommand on the main thread and reaches the job in progress through the volatile
 * fields. The result is kept in the static currentPlaylist and announced by broadcast, so
 * receivers can fetch it with getCurrentPlaylist. Each status change is also written to private
 * SharedPreferences, which lets other components query progress through readStatus and its
 * helpers. EXPAND builds on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
 * come first, and SAVE likewise writes currentPlaylist.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91811_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared between separate intents.
	 */
	private static Playlist            currentPlaylist;
	private volatile PlaylistFile	   playlistFile;
	private volatile PlaylistExpander  playlistExpander;
	private volatile boolean		   cancelRequested;
	private volatile PlaylistStatus    status         = PlaylistStatus.UNKNOWN;

	public Radio91811_PlaylistManager() {
		super("Radio91811_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylistFile(final String filename,
			final long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can mark the load as cancelled
		// while it runs.
		playlistFile = new PlaylistFile();

		if (playlistFile != null) {

			try {

				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled load sets no status and returns null, so the status stays LOADING
				// for the caller to resolve.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					long age = now - playlistFile.timestamp;

					// A maxAge of zero or less turns the check off. With the one-day default of
					// 86,400,000 ms, a file saved 7,200,000 ms ago is FRESH, while a timestamp
					// later than now makes age negative and gives STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist file exists and has been loaded but it's too old.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// A missing file is told apart from other IO errors, so receivers can choose to
				// build the playlist instead.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		SharedPreferences sp = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		sp = context.getSharedPreferences(
				"com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains("STATUS")) {
				String sStatus = sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sStatus);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio91811_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// While SAVING, the file task is left unflagged. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {

			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action = null;

		if (intent != null) {

			action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
				// With no extra given, the limit defaults to one day.
				long longPeriodMilliSecs = intent.getLongExtra(
						"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null filename is left out of the error broadcast. An empty one is sent with
				// it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylistFile(filename, longPeriodMilliSecs);
				// Both the request flag and the task flags are checked, since a cancel can land at
				// any point during the load.
				if (!cancelRequested) {
					if ((playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylistFile, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist compactPlaylist = currentPlaylist;

				if (compactPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistID = compactPlaylist.getId();

				// These ids name string arrays that are read together as parallel track data, so
				// callers must supply all four.
				int filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");

				boolean saveAfterExpanding = false;

				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				// Captured so that an early cancel sends only one error, since the final branch
				// skips when it is set.
				final boolean cancelledEarly = cancelRequested;
				if (cancelledEarly) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compactPlaylist.getId());
				}

				Resources res = null;

				if (!cancelRequested && compactPlaylist != null) {
					res = getResources();
				}

				if (res != null) {

					// Kept in a field so that CANCEL can call cancel() while build runs.
					playlistExpander = new PlaylistExpander(
							compactPlaylist.getId(), compactPlaylist.getName());

					if (playlistExpander != null) {

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						playlist = playlistExpander
								.setDescription(compactPlaylist.getDescription())
								.setAuthor(compactPlaylist.getAuthor())
								.setCreatedDate(compactPlaylist.getCreatedDate())
								.setType(compactPlaylist.getType())
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}

				// Cancellation wins over a playlist that was still built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent
								.putExtra(
										"com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
										playlist.getId());

						sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast, so receivers get SAVED or ERROR_SAVING
					// afterwards.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelledEarly) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}

		}
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so this is where a
	 * running job can be interrupted.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;

		if (intent != null) {

			action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.CANCEL".equals(action)) {

				cancelRequested = true;

				if (playlistFile != null)
					playlistFile.state = TaskState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips the save and leads to ERROR_SAVING
		// plus an error broadcast, the same as an IOException.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);

			if (playlistFile != null) {

				try {
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
							filename);

					sendBroadcast(broadcastIntent);
					// Returns early so that the shared error steps below run only on failure.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status used in broadcasts and persists it. commit writes at once, so
	 * readStatus in other components sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		SharedPreferences sp = null;
		SharedPreferences.Editor editor = null;

		status = newStatus;

		sp = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager",
				MODE_PRIVATE);

		if (sp != null) {
			editor = sp.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so that receivers can tell which stage failed, such as
	 * ERROR_LOADING or CANCELLED_EXPANDING. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			broadcastIntent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Read the persisted status rather than the instance field, so they work without a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx)) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = null;
		status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = null;
		status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
