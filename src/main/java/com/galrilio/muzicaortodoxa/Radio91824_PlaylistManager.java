/*
 * Loads, expands and saves a playlist for the 91824 radio on an IntentService worker thread,
 * handling queued intents one by one and broadcasting each outcome. LOAD reads a file through
 * PlaylistFile and accepts it only when its timestamp is within a maximum age. EXPAND builds a new
 * playlist through PlaylistExpander from the current one plus tracks from four string-array
 * resources, then can save it. SAVE writes the current playlist out. Every step stores a
 * PlaylistStatus both in a field and in private SharedPreferences read by the static queries. Its
 * preference name and action strings differ from the 91823 copy, but the extra keys are shared.
 * CANCEL is handled in onStartCommand on the main thread so it can reach a running job.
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

public class Radio91824_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist survives after IntentService stops this instance. EXPAND reads it as
     * input, and it is replaced only by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last status written. Broadcasts read its name, so writeStatus has to come before
     * them. It is volatile because the main thread and the worker thread share these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Points at the PlaylistFile of the latest load or save, which CANCEL and onDestroy can mark
     * cancelled.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so every later LOAD or EXPAND in this instance is treated as
     * cancelled.
     */
    private volatile boolean cancelRequested;

    public Radio91824_PlaylistManager() {
        super("Radio91824_PlaylistManager");
    }

    /**
     * Returns UNKNOWN until writeStatus has stored something. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * This reads preferences, so the answer reflects the last write even if the service is no
     * longer running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running load when the service is torn down. A save is spared by the
        // SAVING check so it can finish writing.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before queueing, so this reaches the job in
            // onHandleIntent. The CANCEL intent is still queued via super and ignored when it
            // reaches the worker.
            if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (fileStore != null)
                    fileStore.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // The limit is in milliseconds with a default of 86400000, which is 24 hours. Zero
                // or less disables the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Tested after loadPlaylist returns, since CANCEL may arrive during the load.
                    // A leftover expander from a cancelled EXPAND also makes this branch fail.
                    if (!cancelRequested && (fileStore == null || !fileStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already stored why nothing came back: NOT_FOUND,
                            // STALE, ERROR_LOADING, or FRESH with a null read. That status is
                            // forwarded in the STATUS extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // The filename is null or empty, so no file is touched.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    // Kept up front so every cancel or error broadcast below can name the playlist
                    // even when the build yields nothing.
                    String expandedPlaylistName = playlistToExpand.getId();
                    // Each missing id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // Only an empty filename is ruled out here; a null one reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))
                        savePlaylist = true;
                    // The flag is captured before building so that an early cancellation, already
                    // broadcast, is not reported a second time as ERROR_EXPANDING.
                    final boolean cancelledEarly = cancelRequested;
                    if (cancelledEarly) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlistToExpand.getId(),
                                    playlistToExpand.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The result keeps the current playlist's id, name, description,
                                // author, creation date and type, then appends tracks built from the
                                // four parallel resource arrays.
                                expandedPlaylist = expander.setDescription(
                                        playlistToExpand.getDescription())
                                        .setAuthor(playlistToExpand.getAuthor())
                                        .setCreatedDate(playlistToExpand.getCreatedDate())
                                        .setType(playlistToExpand.getType())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel arriving mid-build takes priority, and any playlist the build
                    // produced is discarded.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistName);
                    } else {
                        if (expandedPlaylist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist becomes current before the broadcast, so
                                // receivers see it through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // This runs after PLAYLIST_EXPANDED is sent, so PLAYLIST_SAVED, or an
                            // ERROR with ERROR_SAVING, always arrives second.
                            if (savePlaylist)
                                savePlaylist(expandedPlaylist, filename);
                        } else if (!cancelledEarly) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistName);
                        }
                    }
                } else {
                    // No current playlist exists, so the ERROR broadcast has neither a filename
                    // nor a playlist id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the playlist that is current when the intent is handled; savePlaylist sets
                // SAVING once more.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME"));
            } else if ("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Gives back a playlist only when the load neither fails nor is cancelled and the file is
     * young enough. Other paths write their status and return null, apart from cancellation, which
     * keeps LOADING for onHandleIntent to overwrite.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before load, so reading time is not counted as file age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // Only a failed load writes ERROR_LOADING. A cancelled load, even one that
                    // also reports failure, returns null with LOADING still recorded.
                    if (fileStore.hasFailed())
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with now 10000 and timestamp 4000 the age is 6000. maxAge 5000
                // makes it STALE with null returned, while maxAge 0 reads it anyway. A future
                // timestamp gives a negative age, treated as stale unless maxAge is zero or less.
                long age = now - fileStore.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = fileStore.readPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                } else {
                    writeStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException exception) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast carrying the filename. Only a completed save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Storing the save task here lets CANCEL mark it, while onDestroy leaves it alone
            // because the status is SAVING.
            fileStore = new PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                success = true;
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        if (!success) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then commits to preferences synchronously, so readStatus right after this
     * call returns the new value.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager",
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
     * STATUS carries the field's current value, so callers write the specific error status before
     * calling this. The filename and id extras are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
}
