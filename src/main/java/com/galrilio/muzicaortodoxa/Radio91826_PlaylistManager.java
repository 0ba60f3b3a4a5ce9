/*
 * Serves LOAD, EXPAND and SAVE intents on the IntentService worker thread: it reads a playlist
 * file and rejects one that is too old, rebuilds the current playlist with tracks from
 * string-array resources, and writes the current playlist to a file, announcing each outcome by
 * broadcast. Status goes through setStatus into a field and a private SharedPreferences file, so
 * static helpers report progress without a service instance. The static currentPlaylist carries
 * the result of LOAD or setCurrentPlaylist into EXPAND and SAVE. CANCEL takes effect in
 * onStartCommand by flagging and cancelling active tasks, then stopping the service.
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
public class Radio91826_PlaylistManager extends IntentService {

    /**
     * Holds the last status set; read by broadcastError, by the PLAYLIST_NOT_LOADED broadcast and
     * by onDestroy to spare a running save.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile so the main thread sees the task the worker thread last assigned when it marks it
     * cancelled.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Raised only by a CANCEL in onStartCommand and not cleared afterwards within this instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and kept after the service stops; EXPAND and SAVE read it, LOAD,
     * EXPAND and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;

    public Radio91826_PlaylistManager() {
        super("Radio91826_PlaylistManager");
        // Only the field starts at UNKNOWN; the committed status keeps whatever value was last
        // written.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Gives back a playlist only for a loaded, non-failed, young-enough file, else null with
	 * status NOT_FOUND, ERROR_LOADING or STALE. A task still running or marked failed after load
	 * both count as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long validityPeriodMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand or onDestroy can mark this load cancelled while it
		// runs.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is counted from the start of the request.
				long currentTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isRunning() && !playlistFile.hasFailed()) {
					long fileAge = currentTimestamp - playlistFile.timestamp;
					// Zero or a negative period accepts any age. With a one-hour period of 3600000
					// ms, a file stamped 1800000 ms ago is FRESH and one stamped 5400000 ms ago is
					// STALE; a future timestamp gives a negative age and counts as stale.
					if (validityPeriodMillisecs <= 0 || (fileAge >= 0 && fileAge <= validityPeriodMillisecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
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
	 * Reads the status from preferences, so it reflects the last commit by any instance; absent
	 * key gives UNKNOWN, and an unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager", Context.MODE_PRIVATE); 
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * Seeds the playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or null or empty filename with ERROR_SAVING and an error broadcast.
     * Otherwise marks SAVING while writing, then SAVED and a PLAYLIST_SAVED broadcast with the
     * filename, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites the field, so a later cancel targets this save rather than an earlier load.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field changes first, then the name is committed synchronously; callers rely on this
     * order because broadcastError reads the field right after.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        Radio91826_PlaylistManager service = this;
        SharedPreferences preferences = service.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status under the ERROR action, attaching filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.ERROR");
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
	 * Judged from the committed status, so a caller needs only a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * True for LOADING or EXPANDING as last committed.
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
     * Leaves a save alone by skipping the file task while status is SAVING; otherwise a pending or
     * running file task is marked cancelled, as is an active expander.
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
     * Called on the worker thread for one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.LOAD".equals(action)) {
                // Marked before validation, so a null or empty filename goes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                final long validityPeriodMillisecs = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, validityPeriodMillisecs);
					// Any sign of cancellation, from the flag or either task, turns even a
					// successful read into CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the current
								// playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Passes the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers know why nothing loaded.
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
            } else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.EXPAND".equals(action)) {
                // Requires currentPlaylist; without one the result is ERROR_EXPANDING with no
                // playlist id extra.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // Absent extras give 0; getStringArray then throws
                    // Resources.NotFoundException, which nothing here catches.
                    final int filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null one still enables it and then
                    // fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Read once so the final branch knows an early cancel was already broadcast
					// and does not report ERROR_EXPANDING as well.
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Published in the field before the build so CANCEL can stop it
							// midway.
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Builds a new playlist carrying the old metadata plus tracks from
								// the four parallel arrays read above.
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
					// Cancellation during the build takes priority over a built playlist and
					// reports the id captured before expansion.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers reading getCurrentPlaylist see
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // Saves synchronously after the EXPANDED broadcast, so status then moves
                        // to SAVING and then SAVED or ERROR_SAVING.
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
            } else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.SAVE".equals(action)) {
                // A null currentPlaylist or filename ends as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles CANCEL on the main thread as soon as it is delivered, reaching work running on the
     * worker thread; the intent is still passed to super and later ignored by onHandleIntent, and
     * stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
