/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from string-array resources,
 * and SAVE writes the current playlist to a file, each ending in a broadcast. Every step passes
 * through setStatus, which keeps the status in a field and commits it to private
 * SharedPreferences, so readStatus and the is... helpers work from any component. The static
 * currentPlaylist links the actions, so LOAD or setCurrentPlaylist must fill it before EXPAND or
 * SAVE can succeed. CANCEL is acted on in onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio91825_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to mark it cancelled.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL intent and never reset by this class, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is what EXPAND and SAVE operate on; only
     * LOAD, EXPAND and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    public Radio91825_PlaylistManager() {
        super("Radio91825_PlaylistManager");
        // Stays UNKNOWN in memory until the first setStatus call; the persisted value is untouched
        // here.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise returns null
	 * and leaves the reason in status (NOT_FOUND, ERROR_LOADING or STALE). If the task is still
	 * running without having failed, no status is set here and LOADING from the caller remains.
	 */
	private Playlist loadPlaylist(String filename, long validityPeriodMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading so a CANCEL arriving meanwhile can mark this task
		// cancelled.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before load is called, so the age is measured from when this request
				// began.
				long currentTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isRunning() && !playlistFile.hasFailed()) {
					long fileAge = currentTimestamp - playlistFile.timestamp;
					// A period of zero or less disables the age check. Example with the 86400000
					// ms default: a file stamped 90000000 ms ago gives fileAge 90000000, over the
					// limit, so STALE and null; a timestamp in the future gives a negative age and
					// is also stale.
					if (validityPeriodMillisecs <= 0 || (fileAge >= 0 && fileAge <= validityPeriodMillisecs)) {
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
		}
		return playlist;
	}

	/**
	 * Reads the committed status rather than the live field, so it needs no instance of the
	 * service; with no STATUS key it returns UNKNOWN, and a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager", Context.MODE_PRIVATE); 
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error broadcast
     * whose filename extra is omitted when null. Otherwise status is SAVING during the write,
     * which onDestroy checks, then SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so a later CANCEL targets this save task instead of an earlier load.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before the commit, and callers set status before broadcastError, which
     * reads the field. commit writes synchronously, so readStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        Radio91825_PlaylistManager service = this;
        SharedPreferences preferences = service.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status name; filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

	/**
	 * True only while the committed status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Used to tell whether a load or an expansion is under way, judged from the committed status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running file task is marked cancelled unless the status is SAVING, so a save in
     * progress is not marked cancelled by shutdown; the expander is cancelled when pending or
     * running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread, so the
     * actions never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so a missing filename still moves through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a caller can pass zero or less to accept
                // a file of any age.
                final long validityPeriodMillisecs = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, validityPeriodMillisecs);
					// A cancel seen through the flag, the file task or the expander yields
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its
					// old value.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on this successful path.
								currentPlaylist = playlist;
								broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left in status, e.g. STALE or
							// NOT_FOUND, so receivers can tell an old file from a missing one.
							broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on currentPlaylist; with none, it falls to ERROR_EXPANDING and the error
                // broadcast omits the playlist id because it is still null.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // A missing extra yields 0, which getStringArray cannot resolve; it throws
                    // Resources.NotFoundException, which is not caught in this method.
                    final int filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off here; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Snapshot taken once, so the final error branch can tell an early cancel,
					// already broadcast, from a failed expansion and avoid a second error
					// broadcast.
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building so a CANCEL during the build
							// can reach it through expander.cancel.
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies name, description, author and created date from the
								// current playlist and adds tracks from the four parallel resource
								// arrays; build gives the playlist that replaces the current one.
								playlist = expander
										.setName(playlist.getName())
										.setDescription(playlist.getDescription())
										.setAuthor(playlist.getAuthor())
										.setCreatedDate(playlist.getCreatedDate())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancelled expander wins over any built result: the status becomes
					// CANCELLED_EXPANDING, using the id captured before expansion.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers of PLAYLIST_EXPANDED read
                            // the expanded playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, so the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledEarly) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
     * already running on the worker thread. The intent still goes to super, so it is also queued
     * and later ignored by onHandleIntent; stopSelf asks the service to stop, leading to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
