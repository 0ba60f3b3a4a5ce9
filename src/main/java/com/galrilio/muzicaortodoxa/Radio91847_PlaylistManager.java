/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the cached playlist with tracks taken from
 * four string-array resources, and SAVE writes the cached playlist to a file, with outcomes
 * reported by broadcast. A static cached playlist links the actions, so EXPAND and SAVE have
 * something to work on only after a successful LOAD or EXPAND, or a setCachedPlaylist call.
 * setStatus keeps the status in a field and also writes it to private SharedPreferences, so the
 * static readStatus helpers can see progress from any context. CANCEL skips the queue in
 * onStartCommand and flags the running file task and expander.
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
 * Actions are matched against names containing Radio91847, while every extra key shares one prefix
 * without it, so callers build extras the same way for either manager.
 */
public class Radio91847_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance and is shared by every start; LOAD and EXPAND
     * fill it, and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name into the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever task last ran, a load or a save, so CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by CANCEL and checked by the worker before expanding and after
     * loading.
     */
    private volatile boolean cancelled;

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCachedPlaylist is called.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Only a fresh, successfully read file yields a playlist; a missing file gives NOT_FOUND, a
     * failure ERROR_LOADING and an old file STALE, all returning null.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // determine the age of the file in milliseconds
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // ensure that loading is not cancelled or ended due to an error
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // determine the age of the playlist file
                    long playlistFileAgeMillis = nowMillis - playlistFile.timestamp;

                    // check if the playlist file is too old
                    if (maxAgeMillis > 0 && (playlistFileAgeMillis < 0
                            || playlistFileAgeMillis > maxAgeMillis)) {
                        // Example: with the default limit of 86,400,000 ms and a file stamped 25
                        // hours ago, the age is 90,000,000 ms, so the file counts as STALE; a
                        // timestamp in the future gives a negative age and is stale too, and a
                        // limit of 0 or less turns the check off.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set even if readPlaylist returns null, and the caller then
                        // sends PLAYLIST_NOT_LOADED carrying FRESH.
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException handler because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // A load that was cancelled without failing writes no status here, leaving LOADING for
        // onHandleIntent to replace with CANCELLED_LOADING.
        return playlist;
    }

    /**
     * Reads the value that setStatus persists, so the preferences name and the STATUS key must
     * match the ones used there; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string names no
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCachedPlaylist(final Playlist playlist) {
        Radio91847_PlaylistManager.cachedPlaylist = playlist;
    }


    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // determine whether we need to create a playlist file
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field makes the save task the one that CANCEL targets; onDestroy
            // leaves it alone while the status is SAVING.
            this.playlistFile = new PlaylistFile(playlist);

            if (this.playlistFile == null) {
                return;
            }

            try {
                // write playlist data into file
                playlistFile.save(this, filename);
                // Status is stored before the broadcast, so a receiver calling readStatus already
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                // notify the client about the existance of a playlist that has been saved locally
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcast);

                // Returning here keeps the success path from falling through to the failure report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // notify the client about the failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        // If the filename was null, the error broadcast simply has no FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name under STATUS; commit writes synchronously,
     * so the value is stored before any broadcast the caller sends next.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus before this to report the
     * right reason.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        // notify the client about the failure
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            broadcast.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(broadcast);
    }


    /**
     * These helpers read only the persisted status, so they work without a service instance and
     * return whatever status was stored last.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Radio91847_PlaylistManager() {
        super("Radio91847_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The file task is cancelled only when the status is not SAVING, so an unfinished save is left
     * to complete while a pending or running load is stopped.
     */
    @Override
    public void onDestroy() {

        // stop loading or saving the playlist file
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }

        // stop expanding the playlist
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Actions run one after another on the worker thread; intents with no action or an unknown one
     * do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();


            if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; an explicit 0
                // disables the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                // ensure a filename has been specified
                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillis);

                    // Cancellation is checked before the result because a cancelled load also
                    // returns null; an expander cancelled during an earlier EXPAND also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // the file is missing, too old or could not be read
                        Intent broadcast = new Intent();
                        // The STATUS extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING,
                        // or FRESH when reading produced nothing.
                        broadcast.setAction(
                                "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // notify the client about the successfully loaded local playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is cached before the broadcast, since the intent carries
                        // only the filename and receivers fetch the playlist through
                        // getCachedPlaylist.
                        setCachedPlaylist(playlist);
                        broadcast.putExtra(
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist left by an earlier LOAD, EXPAND or
                // setCachedPlaylist.
                final Playlist playlist = getCachedPlaylist();

                if (playlist != null) {
                    // Captured from the original playlist so cancel and failure broadcasts name it
                    // even when no new playlist is built.
                    String playlistId = playlist.getId();

                    // All four ids default to 0, which names no resource, so callers must supply
                    // each one or getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    // expand the playlist
                    Playlist newPlaylist = null;

                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                playlistExpander = new PlaylistExpander(
                                        playlist.getId(),
                                        playlist.getName());

                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander copies the original metadata, then adds tracks
                                    // built from the four arrays before build produces the new
                                    // playlist.
                                    newPlaylist = playlistExpander
                                            .setDescription(playlist.getDescription())
                                            .setAuthor(playlist.getAuthor())
                                            .setType(playlist.getType())
                                            .setCreatedDate(playlist.getCreatedDate())
                                            .addTracks(
                                                    files,
                                                    titles,
                                                    descriptions,
                                                    trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The cancel test comes before the result test, so a build that still returned
                    // a playlist after cancellation is reported as cancelled.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        // the task got stopped
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the client about the successfully expanded playlist
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The new playlist replaces the cache before the broadcast, so
                            // receivers and a later SAVE see the expanded version.
                            setCachedPlaylist(newPlaylist);

                            broadcast.putExtra(
                                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    newPlaylist,
                                    filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // there was a failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The CANCELLED_EXPANDING test above keeps the early-cancel path from
                        // sending a second, error broadcast here.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With nothing cached there is no id or filename to report.
                    broadcastError(null, null);
                }


            }
            // SAVE writes whatever playlist is cached at this moment; savePlaylist sets SAVING
            // again and handles a null cache as ERROR_SAVING.
            if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                savePlaylist(
                        getCachedPlaylist(),
                        filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread instead of being queued, so it can reach
            // work that is already running. stopSelf then ends the service at once, dropping
            // intents still queued.
            if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.CANCEL".equals(action)) {
                // Once set, this flag stays true for the rest of this service instance's life.
                cancelled = true;

                if (playlistFile != null) {
                    // notify the playlist file handler about the cancellation
                    playlistFile.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    // notify the playlist expander about the cancellation
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass also queues the CANCEL intent for onHandleIntent, where no branch matches
        // it and it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
