/*
 * Handles playlist work for one radio station on an IntentService worker thread. LOAD reads a
 * stored playlist file and checks its age. EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist out. The loaded or expanded
 * playlist sits in a static field reached through getCurrentPlaylist and setCurrentPlaylist. Every
 * step persists its status in private SharedPreferences for readStatus and the is… helpers, and
 * results go out as CATEGORY_DEFAULT broadcasts. CANCEL is handled in onStartCommand on the main
 * thread, flagging the running file task and expander while the worker is busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio91820_PlaylistManager extends IntentService {
    /**
     * Action strings carry this station's segment, so intents for another station's manager never
     * match here, while the EXTRA keys below have none.
     */
    private static final String ACTION_LOAD = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.CANCEL";

    /**
     * Also the payload key on outgoing LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; absent, onHandleIntent uses one day (86,400,000 ms), and zero or less
     * disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts, so receivers can recover
     * the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.ERROR";
    /**
     * Private SharedPreferences file holding the last status under STATUS_PROPERTY; written by
     * setStatus, read by readStatus.
     */
    private static final String PREFERENCE_FILE = "com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager";
    private static final String STATUS_PROPERTY = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared across the process: LOAD and
     * EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Only onStartCommand sets this and nothing clears it, so after a CANCEL every later LOAD or
     * EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * IntentService names its worker thread with this string.
     */
    public Radio91820_PlaylistManager() {
        super("Radio91820_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the playlist only when the file loads, is not cancelled and is fresh enough;
     * otherwise null, after recording NOT_FOUND, STALE or ERROR_LOADING, or with status unchanged
     * on cancel. The PlaylistFile goes into store before reading so a mid-read CANCEL can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        store = new PlaylistFile();
        if (store == null) {
            return result;
        }
        try {
            // capture current time before reading the file
            long now = System.currentTimeMillis();

            // load the file
            store.load(this, filename);
            // Cancellation can come from onStartCommand or onDestroy while load runs. A cancelled
            // load sets no status here; the caller turns this into CANCELLED_LOADING.
            if (store.isCancelled() || store.hasFailed()) {
                if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            // check the time
            long age = now - store.timestamp;
            // Default maxAge 86,400,000: a file stamped one hour ago has age 3,600,000 and is
            // FRESH; 25 hours ago gives 90,000,000 and STALE; a stamp 5,000 ms ahead gives −5,000,
            // also STALE. A maxAge of 0 reads the file at any age.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                // success
                result = store.readPlaylist(this);
                // FRESH is recorded even when readPlaylist returns null, so the caller then
                // reports NOT_LOADED with status FRESH.
                setStatus(PlaylistStatus.FRESH);
            } else {
                // too old
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException ignore) {
            // This catch must precede the IOException one since FileNotFoundException is its
            // subclass; reversed, the code does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Any other read failure is printed and ends as ERROR_LOADING with a null result.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns the status last persisted by setStatus, letting callers check progress without a
     * service instance; UNKNOWN when nothing is stored. A stored string naming no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (preferences != null) {
            // check saved status
            if (preferences.contains(STATUS_PROPERTY)) {
                // success
                s = PlaylistStatus.valueOf(preferences.getString(STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;
    }

    /**
     * Setting null here makes the next EXPAND end in ERROR_EXPANDING and the next SAVE in
     * ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio91820_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistFile and sends SAVED with the filename, or
     * ERROR_SAVING via broadcastError. SAVING is recorded before the write because onDestroy
     * checks it to leave file access alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or null or empty filename is refused before any file work; the error
        // broadcast omits a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing store here means a CANCEL during the save flags this writer, not an earlier
        // reader.
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preference write because broadcastError and the NOT_LOADED
     * broadcast read it, so failure statuses must be set before those are sent. commit is
     * synchronous, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS_PROPERTY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers record the failure status first; filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * even with no service instance alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread when the service stops, including after stopSelf from a CANCEL.
     */
    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // cancel file access
            if (store != null) {
                // Only a pending or running file task is flagged; a finished one keeps its state.
                if (store.isPending() || store.isRunning()) {
                    store.state = TaskState.CANCELLED;
                }
            }
        }

        // cancel expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled regardless of status, even while a save follows an
            // expansion.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch records an
     * in-progress status first so readStatus callers see LOADING, EXPANDING or SAVING during the
     * work. A null or unknown action matches nothing and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Intent broadcast;
        String filename;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age means one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist because CANCEL sets these flags from the main thread
            // during the read; a cancel seen here overrides the status loadPlaylist recorded.
            if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is swapped before broadcasting, so receivers calling
                // getCurrentPlaylist get the new one.
                setCurrentPlaylist(p);

                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } else {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is NOT_FOUND, STALE, ERROR_LOADING, or FRESH when the read produced
                // no playlist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs the playlist left by an earlier LOAD or setCurrentPlaylist; without it
            // the request fails at once with no id in the error.
            Playlist p = getCurrentPlaylist();
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = p.getId();
            // Missing resource extras default to id 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename skips the flag and nothing is saved; a null filename
            // passes this test and reads the flag, and when the flag is true savePlaylist ends in
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename);
            if (saveAfterExpanding) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
            }

            Playlist result = null;

            // A CANCEL that came in before the build ends the request here with no expander
            // created.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.getId());
                return;
            } else if (p != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building so onStartCommand or onDestroy can
                    // cancel it mid-build. It takes the current playlist's id and name, passes on
                    // its author, type, description and created date, and adds tracks from the
                    // four resource arrays.
                    expander = new PlaylistExpander(p.getId(), p.getName());
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        result = expander
                                .setAuthor(p.getAuthor())
                                .setType(p.getType())
                                .setDescription(p.getDescription())
                                .setCreatedDate(p.getCreatedDate())
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // check again for cancellation
            if ((expander != null && expander.isCancelled())) {
                // Checked before using the result, so a cancelled build never replaces the shared
                // playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (result != null) {
                // success
                setStatus(PlaylistStatus.EXPANDED);

                if (result != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one before receivers are told.
                    setCurrentPlaylist(result);

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.getId());
                    sendBroadcast(broadcast);
                }

                // save expanded playlist where requested
                if (saveAfterExpanding) {
                    // The save happens inside this same call, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(result, filename);
                }
            } else {
                // error expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when resources are null or build returns null; the error carries the
                // source playlist id.
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist records SAVING again and runs its own checks, ending in ERROR_SAVING
            // when no playlist has been loaded or expanded.
            setStatus(PlaylistStatus.SAVING);

            Playlist p = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is how CANCEL reaches a task the
     * worker is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // catch and handle the cancel messages here so that we can do it even if the service thread is busy
            // with another task
            if (ACTION_CANCEL.equals(action)) {
                // Flags are set before stopSelf so the worker sees them when its current step
                // returns.
                cancelRequested = true;

                // cancel file access
                if (store != null) {
                    // Unlike onDestroy, this flags the file task even during a save.
                    store.state = TaskState.CANCELLED;
                }

                // cancel expansion
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop this service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
