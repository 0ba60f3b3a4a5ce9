/*
 * Handles playlist requests one intent at a time on the IntentService worker thread and reports
 * each result by broadcast. LOAD fills the static currentPlaylist from a file read by
 * PlaylistFile. EXPAND replaces that playlist with one built by PlaylistExpander from string-array
 * resources, optionally saving it afterwards. SAVE writes currentPlaylist out. Each step records
 * its status through setStatus into shared preferences, so the static query methods can report
 * progress from any component. CANCEL is handled at arrival in onStartCommand, not by the worker.
 */
package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91842_PlaylistManager extends IntentService {

    /**
     * One value for the whole process. LOAD and EXPAND overwrite it on success, and EXPAND and
     * SAVE take their input from it, so either fails if no playlist has been loaded or set yet.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because they are written on the main thread by onStartCommand and
     * onDestroy and read on the worker thread by onHandleIntent. fileStore is whichever load or
     * save task ran last.
     */
    private volatile PlaylistFile fileStore = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Only a CANCEL intent sets this and nothing resets it, so every later LOAD or EXPAND in the
     * same service instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value given to setStatus; broadcastError puts its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio91842_PlaylistManager() {
        super("Radio91842_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads back the name that setStatus committed, giving UNKNOWN when nothing has been stored.
     * Callers need only a context, not a binding to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both this and isSaving return true, so an expand in progress counts as busy
     * for both.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;

        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // Captured before the read, so age counts from when loading began. Example with
                // max age one day: a timestamp two hours old gives age 7,200,000 ms, which is
                // within the limit, so the file is read and FRESH. A timestamp in the future gives
                // a negative age and is treated as STALE, returning null.
                final long now = System.currentTimeMillis();
                // Load the playlist from the file.
                fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    playlist = null;
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Zero or a negative max age skips the freshness test entirely.
                    if (max_age_ms > 0l) {
                        long age = now - fileStore.timestamp;
                        if (age < 0l || age > max_age_ms) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = fileStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException catch sits before the IOException catch because it is
                // the subclass; reversing them would turn NOT_FOUND into ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Creates a new PlaylistFile for the playlist, which replaces fileStore, and writes it.
     * Success sends PLAYLIST_SAVED with the filename; an IOException, a null playlist, or a null
     * or empty filename sends ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Needed for the EXPAND path, which arrives here with status EXPANDED. While the
            // status is SAVING, onDestroy leaves fileStore uncancelled.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved playlist
                    Intent intent = new Intent();
                    intent.setAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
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
     * The commit is synchronous, so a getStatus call made after this returns sees the new value.
     * broadcastError copies the field, so the status must be set before it is called.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always has the status name. Filename and playlist id are included only
     * when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Broadcast to client.
        Intent intent = new Intent();
        intent.setAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.ERROR");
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, a pending or running file task is cancelled unless a save
        // is in progress. Any pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread as soon as the intent arrives, so a task already running
        // on the worker thread can be stopped instead of the cancel queueing behind it.
        if (intent != null && "com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Kill this service
            stopSelf();
        } // else Intent is NULL, or it is not a Cancel Intent.
        // Passing the intent on means the CANCEL also reaches onHandleIntent later, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (its STATUS extra says why,
            // e.g. STALE or NOT_FOUND) or ERROR.
            if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the filename from the intent
                final String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; 0 or less means no limit.
                final long max_age_ms =
                        intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // Load the playlist
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_ms);
                    // This test follows the load, so a cancel during the read overrides its
                    // result. The expander tested here can be one left over from an earlier EXPAND
                    // in this instance.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Broadcast that the playlist was not loaded
                            Intent intent_broadcast = new Intent();
                            intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                            intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent_broadcast);
                        } else {
                            // Broadcast loaded playlist.
                            if (playlist != null) {
                                Intent intent_broadcast = new Intent();
                                intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver can read it with
                                // getCurrentPlaylist; only the filename travels in the broadcast.
                                Radio91842_PlaylistManager.currentPlaylist = playlist;
                                intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent_broadcast);
                            }
                        }
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND copies the current playlist's id, name, description, author, created date
                // and type into a new playlist and adds tracks from four string-array resources
                // whose ids come in extras.
                setStatus(PlaylistStatus.EXPANDING);
                // Get current playlist
                Playlist playlist = Radio91842_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // Expand the current playlist.
                    final String playlist_id = playlist.getId();
                    // Each id defaults to 0 when its extra is absent.
                    final int files_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypes_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // A null filename is not equal to "", so it passes this test; if the flag is
                    // also set, savePlaylist is called and reports ERROR_SAVING.
                    final boolean save_playlist =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Reading the flag once keeps the early report and the later branch consistent
                    // if a CANCEL arrives meanwhile.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.getId());
                        playlist = null;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                if (expander != null) {
                                    // All four arrays go to addTracks together, and
                                    // PlaylistExpander decides how their entries combine.
                                    String[] files = resources.getStringArray(files_id);
                                    String[] titles = resources.getStringArray(titles_id);
                                    String[] descriptions = resources.getStringArray(descriptions_id);
                                    String[] trackTypes = resources.getStringArray(trackTypes_id);

                                    playlist = expander.setDescription(playlist.getDescription())
                                            .setAuthor(playlist.getAuthor())
                                            .setCreatedDate(playlist.getCreatedDate())
                                            .setType(playlist.getType())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Check if the expansion has been cancelled.
                    if (expander != null && expander.isCancelled()) {
                        // A cancel caught by the expander during build is reported with the
                        // original id. currentPlaylist stays unexpanded, because it is replaced
                        // only in the success branch.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist_id);
                    } else {
                        if (cancelledEarly) {
                            // Already reported as CANCELLED_EXPANDING above.
                        } else if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlist_id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Broadcast expanded playlist.
                            if (playlist != null) {
                                Intent intent_broadcast = new Intent();
                                intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As in LOAD, the static is set before sending; the broadcast
                                // carries only the playlist id.
                                Radio91842_PlaylistManager.currentPlaylist = playlist;
                                intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(intent_broadcast);
                            }
                            // Save the playlist if required.
                            if (save_playlist) {
                                // Happens after the EXPANDED broadcast, so listeners see that
                                // first and then PLAYLIST_SAVED or ERROR with ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // No current playlist exists, so the ERROR broadcast has neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist as it stands; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get current playlist
                Playlist playlist = Radio91842_PlaylistManager.currentPlaylist;
                // Get the filename from the intent
                String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Write file
                savePlaylist(playlist, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; it is handled once and for all in onStartCommand().
            }
        }
    }
}
