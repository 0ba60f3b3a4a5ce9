/*
 * Runs playlist LOAD, EXPAND and SAVE jobs for this station one queued intent at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. Each step records its
 * state through setStatus, which keeps it in a field for broadcasts and onDestroy and writes its
 * name to a private preferences file, so the static is* helpers can read progress from any
 * context. The working playlist lives in a static field: LOAD replaces it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is handled on the main thread in onStartCommand,
 * which flags the running file or expander task and sets a flag the worker checks.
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

public class Radio91812_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared by all of them; EXPAND and SAVE
     * work on whatever the last LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * File task of the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile PlaylistFile storage;
    private volatile PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the open neither failed nor was cancelled and the file
     * is young enough; every other path returns null and leaves the reason in status. A
     * maxAgeInMilliseconds of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist loadedPlaylist = null;

        storage = new PlaylistFile();
        if (storage != null) {
            try {
                // The clock is read before the file is opened, so time spent in load is not
                // counted in the file's age.
                long currentTime = System.currentTimeMillis();
                long fileTimestamp;
                storage.load(this, filename);
                // A cancelled open leaves status at LOADING for the caller to report; a failed open
                // sets ERROR_LOADING. Both return null.
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    fileTimestamp = storage.timestamp;
                    long fileAgeInMilliseconds = currentTime - fileTimestamp;
                    // Example: with the default limit of 86,400,000 ms and a file written
                    // 90,000,000 ms ago, the age exceeds the limit, so status becomes STALE and
                    // nothing is read. A timestamp in the future gives a negative age, which is
                    // also STALE unless the limit is zero or less.
                    if (maxAgeInMilliseconds <= 0 ||
                            (fileAgeInMilliseconds >= 0 && fileAgeInMilliseconds <= maxAgeInMilliseconds)) {
                        loadedPlaylist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus, so callers need no running service instance;
     * UNKNOWN when nothing has been stored yet. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist newPl) {
        currentPlaylist = newPl;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early; bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFile(pl);
            if (storage != null) {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Must run before any broadcast that reports status, since broadcastError and the NOT_LOADED
     * intent read the field. commit writes synchronously, so a readStatus call made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Always carries the current status name, but adds the filename and playlist id only when they
     * are non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(
                "com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    public Radio91812_PlaylistManager() {
        super("Radio91812_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The file task is marked cancelled only when status is not SAVING. The expander is
        // cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPl;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeInMillis = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPl = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after the load and wins over a loaded playlist, so a
                    // CANCEL arriving mid-load discards the result and reports CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPl != null) {
                        sendPlaylistLoadedBroadcast(loadedPl, filename);
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent respIntent = new Intent();
                        respIntent.setAction(
                                "com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        respIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                        respIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(respIntent);
                    }
                } else {
                    // Reached when the filename extra is absent (null) or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist from an earlier LOAD or
                // setCurrentPlaylist; when none is set it reports ERROR_EXPANDING with neither
                // filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                expandedPl = getCurrentPlaylist();
                if (expandedPl != null) {
                    // The id is captured now because a successful expansion replaces
                    // currentPlaylist.
                    String currentPlId = expandedPl.getId();

                    // Resource id extras that are missing fall back to 0.
                    int filesTypedArrayResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesTypedArrayResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsTypedArrayResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesTypedArrayResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when filename is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist resultPl;
                    // Snapshot of the flag. When it is already set, expansion is skipped and the
                    // cancel is broadcast here; the final else-if guard keeps an ERROR_EXPANDING
                    // from following that broadcast.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPl.getId());
                        resultPl = null;
                    } else {
                        resultPl = expandPlaylist(expandedPl, filesTypedArrayResId, titlesTypedArrayResId, descriptionsTypedArrayResId, trackTypesTypedArrayResId);
                    }
                    // A CANCEL that arrives during the build reaches the expander, and this check
                    // wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlId);
                    } else if (resultPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        sendPlaylistExpandedBroadcast(resultPl, filename);
                        // Saving happens only after the EXPANDED broadcast, so receivers get both
                        // broadcasts and the status ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPl, filename);
                        }
                    } else if (!cancelledEarly) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                expandedPl = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                savePlaylist(expandedPl, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist that copies id, name, description, author, created date and type from
     * pl and adds tracks from four string-array resources. The expander is stored in its field
     * before resources are read, so a CANCEL can reach it mid-build. Returns null when
     * getResources yields null.
     */
    private Playlist expandPlaylist(Playlist pl,
                                    int filesTypedArrayResId,
                                    int titlesTypedArrayResId,
                                    int descriptionsTypedArrayResId,
                                    int trackTypesTypedArrayResId) {
        Playlist resultPl = null;
        Resources res = getResources();
        if (res != null) {
            expander = new PlaylistExpander(pl.getId(), pl.getName());
            if (expander != null) {
                String[] files = res.getStringArray(filesTypedArrayResId);
                String[] titles = res.getStringArray(titlesTypedArrayResId);
                String[] descriptions = res.getStringArray(descriptionsTypedArrayResId);
                String[] types = res.getStringArray(trackTypesTypedArrayResId);
                resultPl = expander.
                        setDescription(pl.getDescription()).
                        setAuthor(pl.getAuthor()).
                        setCreatedDate(pl.getCreatedDate()).
                        setType(pl.getType()).
                        addTracks(files, titles, descriptions, types).
                        build();
            }
        }
        return resultPl;
    }

    /**
     * The intent carries only the filename, so receivers read the playlist through
     * getCurrentPlaylist; that is why it is stored before sending.
     */
    private void sendPlaylistLoadedBroadcast(Playlist pl, String filename) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // change the values of the current playlist before broadcasting
            setCurrentPlaylist(pl);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Receivers get only the playlist id and read the expanded playlist from the static field set
     * just before sending.
     */
    private void sendPlaylistExpandedBroadcast(Playlist pl, String filename) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // change the values of the current playlist before broadcasting
            currentPlaylist = pl;
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread as the intent arrives, before it is queued, so a CANCEL takes effect
     * while the worker is busy. It is still passed to super, so it is also queued and later
     * reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
