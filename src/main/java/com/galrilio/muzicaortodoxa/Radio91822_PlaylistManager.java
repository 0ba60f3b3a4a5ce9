/*
 * Runs playlist work requested by intents on one background thread: LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. The playlist that was loaded or
 * expanded stays in a static field, which is where EXPAND and SAVE take their input, so they need
 * an earlier successful LOAD or EXPAND. Every step stores its PlaylistStatus in a field and in
 * private SharedPreferences, which the static is* helpers read back. Results go out as broadcasts.
 * A CANCEL intent is handled in onStartCommand before it is queued and flags the running task.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio91822_PlaylistManager extends IntentService {

    /**
     * File task for the current load or save, replaced on each loadPlaylist and savePlaylist call.
     * It is volatile because onStartCommand and onDestroy, on the main thread, read and change it
     * while the worker thread uses it.
     */
    private volatile PlaylistFile store;

    /**
     * Expander for the latest EXPAND request. It stays set afterwards, so the cancel checks of
     * later LOAD and EXPAND requests also consult it.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared. Once true, later LOAD requests in this instance
     * report cancellation, as do EXPAND requests that find a current playlist.
     */
    private volatile boolean cancelled;

    /**
     * Last status given to setStatus, copied by name into the STATUS extra of error and NOT_LOADED
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across requests: LOAD and EXPAND set it before their success broadcast, EXPAND reads
     * it as its source, and SAVE writes it out. Being static, it outlives each service instance
     * within the process.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio91822_PlaylistManager() {
        super("Radio91822_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels an unfinished expander and file task when the service is torn down. The file task is
     * spared while the status is SAVING, so a running save is not flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
                this.store.state = TaskState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before queuing, so a CANCEL reaches a task the worker thread is
     * still running. The CANCEL intent is still passed to super and later arrives at
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread for one intent at a time, so requests never overlap within one
     * instance. Each branch sets the status before broadcasting, because the broadcasts carry the
     * current status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // The default limit is 86,400,000 ms, one day. Zero or below disables the age
                // check in loadPlaylist.
                final long max_age = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename is reported as ERROR_LOADING without loading; the
                // FILENAME extra is added only when the name is not null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age);
                    // Checked after loading finishes, so a playlist read just before a CANCEL is
                    // dropped, and CANCELLED_LOADING overrides the status set by loadPlaylist.
                    if (cancelled || (this.store != null && this.store.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // can read it at once with getCurrentPlaylist; the status here is
                                // FRESH.
                                Radio91822_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries the reason loadPlaylist left, for example
                            // STALE or NOT_FOUND.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND starts from the current playlist. With none, it reports ERROR_EXPANDING
                // with no FILENAME or PLAYLIST_ID extra.
                final Playlist parsed = Radio91822_PlaylistManager.getCurrentPlaylist();
                String parsedID = null;
                if (parsed != null) {
                    parsedID = parsed.getId();
                    // Each of these resource IDs defaults to 0, which names no resource, so
                    // callers must supply all four string-array IDs.
                    final int files = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descr = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int types = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a requested save still runs
                    // and savePlaylist reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Read once so that the early check and the error branch below agree. A CANCEL
                    // during the build shows up through expander.isCancelled().
                    final boolean cancelledEarly = this.cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsed.getId());
                    } else {
                        if (parsed != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // A new expander is made per request, carrying the current
                                // playlist's id, name, description, author, type and creation
                                // date. The four resource arrays are added together before build()
                                // returns the result.
                                this.expander = new PlaylistExpander(parsed.getId(),parsed.getName());
                                if (this.expander != null) {
                                    String[] filenames = res.getStringArray(files);
                                    String[] titles2 = res.getStringArray(titles);
                                    String[] descriptions = res.getStringArray(descr);
                                    String[] track_types = res.getStringArray(types);
                                    playlist = this.expander.setDescription(parsed.getDescription())
                                            .setAuthor(parsed.getAuthor())
                                            .setType(parsed.getType())
                                            .setCreatedDate(parsed.getCreatedDate())
                                            .addTracks(filenames, titles2, descriptions, track_types)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancelled expander is reported first, then a built playlist. A null result
                    // becomes ERROR_EXPANDING only when there was no early cancel, since that case
                    // has already sent its ERROR broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedID);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio91822_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, and savePlaylist moves
                            // the status through SAVING to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelledEarly) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parsedID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                final Playlist currentPlaylist = Radio91822_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if ("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * commit() stores the value before returning, so it is persisted before any broadcast that
     * follows. The preferences name and key must match readStatus.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        final SharedPreferences settings = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Yields UNKNOWN until a status has been written. The stored text must name a PlaylistStatus
     * constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = ctx.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                rc = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rc;
    }

    /**
     * Uses the persisted value, so it works from any context and shows the last status written,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is written as soon as a SAVE action starts, before its input is checked.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only for a load that was neither cancelled nor failed and is fresh
     * enough; otherwise it returns null and records the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.store = new PlaylistFile();
        if (this.store != null) {
            try {
                // The clock is read before load, so loading time is not counted. With the one-day
                // default, a file stamped 25 hours earlier has age 90,000,000 > 86,400,000 and
                // becomes STALE without being read. A future timestamp gives a negative age and is
                // stale too.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long age = now - this.store.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!this.store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns early after the SAVED broadcast. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the task in the field lets onStartCommand mark it cancelled, while onDestroy
            // skips it because the status is SAVING.
            this.store = new PlaylistFile(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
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
     * STATUS comes from the field, so callers set the status first. Load and save errors pass a
     * filename and expand errors a playlist id, and each extra is added only when it is not null.
     */
    private void broadcastError(String filename, String parsed_id) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        }
        if (parsed_id != null) {
            broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", parsed_id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Read and written both here and by other classes in the package.
     */
    static Playlist getCurrentPlaylist() {
        return Radio91822_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio91822_PlaylistManager.currentPlaylist = playlist;
    }

}
