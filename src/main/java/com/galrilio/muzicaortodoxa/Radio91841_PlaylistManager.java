/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. LOAD reads a file through PlaylistFile and
 * publishes the result in the static currentPlaylist. EXPAND rebuilds that playlist through
 * PlaylistExpander, using tracks from string-array resources, and may then save it. SAVE writes
 * currentPlaylist to a file. Every state change goes through setStatus, which also stores it in
 * shared preferences so the static query methods can read progress from any component. A CANCEL
 * intent is acted on in onStartCommand on the calling thread, not through the worker queue.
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

public class Radio91841_PlaylistManager extends IntentService {

    /**
     * Shared across all intents and service instances. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input. An EXPAND or SAVE sent before any successful LOAD or
     * setCurrentPlaylist call therefore finds it null and fails.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread. fileStore holds the latest load or save
     * task so a cancel can reach it.
     */
    private volatile PlaylistFile fileStore = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so once true it makes every later LOAD or
     * EXPAND handled by this service instance report a cancel.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it for the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio91841_PlaylistManager() {
        super("Radio91841_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the status that setStatus committed, so it works from any component that has a
     * context, without binding to the service. Returns UNKNOWN when nothing has been stored yet; a
     * stored name is turned back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager", Context.MODE_PRIVATE);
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
     * Also true during EXPANDING, as isSaving is, so callers treat an expand in progress as busy
     * for both checks.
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

    /**
     * Returns null on cancel, failure, missing file or stale data; the reason is left in the
     * status for the caller to broadcast, except a cancel, which the caller sets itself.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;

        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before load, so age is measured from the start of the read.
                // With the default one-day limit, a file stamped 30 minutes before now has age
                // 1,800,000 ms and is read as FRESH. A file stamped 25 hours ago, or with a
                // timestamp later than now (negative age), is STALE and yields null.
                final long now = System.currentTimeMillis();
                // Load the playlist from the file.
                fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    playlist = null;
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A max age of zero or less turns the age check off, and any loaded file
                    // counts as FRESH.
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
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; in the other order a missing file would be reported as
                // ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile, which replaces fileStore, then announces the
     * result: PLAYLIST_SAVED with the filename on success, otherwise an ERROR broadcast with
     * status ERROR_SAVING. A null playlist or a null or empty filename fails before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // When called from EXPAND the status is EXPANDED at this point. Switching it to SAVING
            // also keeps onDestroy from cancelling fileStore during the write.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved playlist
                    Intent intent = new Intent();
                    intent.setAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates the field and commits the name under STATUS synchronously, so getStatus called
     * elsewhere sees the new value as soon as this returns. Callers must set the status before
     * calling broadcastError, which copies it into the broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name. The filename and playlist id
     * extras are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Broadcast to client.
        Intent intent = new Intent();
        intent.setAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.ERROR");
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
        // A pending or running file task is cancelled unless the status is SAVING. A pending or
        // running expansion is always cancelled.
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
        // Runs on the main thread as the intent arrives, unlike onHandleIntent. A cancel therefore
        // reaches a task already running on the worker thread instead of waiting in the queue
        // behind it.
        if (intent != null && "com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        // The CANCEL intent is still passed on and later reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD ends in one of three broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED with the
            // status explaining why (such as STALE or NOT_FOUND), or ERROR.
            if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the filename from the intent
                final String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; a value of 0 or less disables the
                // age check in loadPlaylist.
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
                    // Checked after loadPlaylist returns, so a cancel that arrived during the read
                    // wins over whatever result it produced. The expander checked here may be left
                    // over from an earlier EXPAND in this instance.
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
                            intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                            intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent_broadcast);
                        } else {
                            // Broadcast loaded playlist.
                            if (playlist != null) {
                                Intent intent_broadcast = new Intent();
                                intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers can fetch it with getCurrentPlaylist; the broadcast
                                // itself carries only the filename.
                                Radio91841_PlaylistManager.currentPlaylist = playlist;
                                intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent_broadcast);
                            }
                        }
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist that keeps the current one's id, name, description,
                // author, created date and type, and adds tracks from four string-array resources
                // named by id extras.
                setStatus(PlaylistStatus.EXPANDING);
                // Get current playlist
                Playlist playlist = Radio91841_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // Expand the current playlist.
                    final String playlist_id = playlist.getId();
                    // Each resource id defaults to 0 when its extra is missing.
                    final int files_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypes_id = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty-string test, because null is not equal
                    // to "". With the save flag set, savePlaylist is still called and reports
                    // ERROR_SAVING.
                    final boolean save_playlist =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // The flag is read once, so the early-cancel report and the later branch agree
                    // even if a CANCEL arrives in between.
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
                                    // All four arrays go together to addTracks; how their entries
                                    // are paired is decided by PlaylistExpander.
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
                        // A cancel that reaches the expander during build ends here, reported with
                        // the original playlist id. currentPlaylist keeps the unexpanded playlist,
                        // since it is replaced only on success.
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
                                intent_broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, as in LOAD; the broadcast
                                // carries only the playlist id.
                                Radio91841_PlaylistManager.currentPlaylist = playlist;
                                intent_broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(intent_broadcast);
                            }
                            // Save the playlist if required.
                            if (save_playlist) {
                                // Runs after the EXPANDED broadcast, so listeners get that first
                                // and then PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // There is no playlist to expand, so the ERROR broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get current playlist
                Playlist playlist = Radio91841_PlaylistManager.currentPlaylist;
                // Get the filename from the intent
                String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Write file
                savePlaylist(playlist, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; it is handled once and for all in onStartCommand().
            }
        }
    }
}
