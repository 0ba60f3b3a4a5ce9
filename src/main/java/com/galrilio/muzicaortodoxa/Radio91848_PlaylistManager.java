/*
 * Runs playlist work one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND rebuilds the cached playlist with tracks taken from four
 * string-array resources, and SAVE writes the cached playlist to a file, with results announced by
 * broadcast. The actions share a static cached playlist, so EXPAND and SAVE need an earlier
 * successful LOAD or EXPAND, or a setCachedPlaylist call. Each status change goes through
 * setStatus, which stores it in a field and in private SharedPreferences that the static
 * readStatus helpers read from any context. CANCEL is handled outside the queue in onStartCommand
 * and flags the active file task and expander.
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
 * Action names contain Radio91848 and the preferences use their own name, but the extra keys share
 * one prefix with no number in it.
 */
public class Radio91848_PlaylistManager extends IntentService {

    /**
     * Static, so it is kept across service instances; LOAD and EXPAND store into it, and EXPAND
     * and SAVE read from it.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Volatile since the worker thread writes it and onDestroy reads it on the main thread; error
     * and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Points at the last load or save task, which CANCEL and onDestroy mark as cancelled from the
     * main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Written by CANCEL on the main thread and read by the worker before expanding and after
     * loading.
     */
    private volatile boolean cancelled;

    /**
     * Gives null until a LOAD or EXPAND succeeds or setCachedPlaylist stores a playlist.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns a playlist only when loading was neither cancelled nor failed and the file is fresh
     * enough. Every path except a cancel, which the caller reports, records its outcome through
     * setStatus.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        // A new file task is stored in the field before loading, so a CANCEL arriving meanwhile
        // can mark this very task.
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
                        // Example: with the default limit of 86,400,000 ms and a file written 30
                        // hours ago, the age is 108,000,000 ms, above the limit, so STALE is set
                        // and null returned; a negative age, meaning a future timestamp, is stale
                        // as well, and a limit of 0 or less skips the test.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is stored even when readPlaylist yields null; onHandleIntent then
                        // broadcasts PLAYLIST_NOT_LOADED with FRESH as the reason.
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Listed ahead of IOException because FileNotFoundException is its subclass and
                // would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // After a cancel that did not fail, the status is still LOADING, and onHandleIntent
        // replaces it with CANCELLED_LOADING.
        return playlist;
    }

    /**
     * Uses the same preferences name and STATUS key as setStatus; when nothing has been stored yet
     * the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // PlaylistStatus.valueOf throws IllegalArgumentException when the stored text matches
            // no constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCachedPlaylist(final Playlist playlist) {
        Radio91848_PlaylistManager.cachedPlaylist = playlist;
    }


    /**
     * Saves the playlist and sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or
     * an IOException leads to ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // determine whether we need to create a playlist file
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the save task in the field lets CANCEL reach it, while onDestroy skips it as
            // long as the status is SAVING.
            this.playlistFile = new PlaylistFile(playlist);

            if (this.playlistFile == null) {
                return;
            }

            try {
                // write playlist data into file
                playlistFile.save(this, filename);
                // The status is persisted before the broadcast, so a receiver calling readStatus
                // already gets SAVED.
                setStatus(PlaylistStatus.SAVED);

                // notify the client about the existance of a playlist that has been saved locally
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcast);

                // The early return keeps a successful save from reaching the failure report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // notify the client about the failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename just leaves the FILENAME extra out of the error broadcast.
        broadcastError(filename, null);
    }

    /**
     * Sets the field, then stores the name under STATUS; commit is synchronous, so the stored
     * value is in place before the caller's next broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager",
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
     * Puts the current status name in the intent, so the caller must set the failure status first.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        // notify the client about the failure
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.ERROR");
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
     * These checks rely only on the persisted status, so they need no service instance and report
     * the last stored status.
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
     * The string is the name IntentService gives its worker thread.
     */
    public Radio91848_PlaylistManager() {
        super("Radio91848_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Skipping the file task while the status is SAVING lets a save in progress finish, whereas a
     * pending or running load is marked cancelled.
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
     * Each action runs to completion on the worker thread before the next queued intent; an absent
     * or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();


            if ("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Unless the caller sets it, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; passing 0 switches the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                // ensure a filename has been specified
                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillis);

                    // The cancel check must precede the null check, since a cancelled load also
                    // returns null; an expander cancelled in an earlier EXPAND also triggers it.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // the file is missing, too old or could not be read
                        Intent broadcast = new Intent();
                        // Receivers learn the reason from the STATUS extra: NOT_FOUND, STALE,
                        // ERROR_LOADING, or FRESH when nothing could be read.
                        broadcast.setAction(
                                "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
                                "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cached ahead of the broadcast because the intent holds only the
                        // filename; receivers get the playlist through getCachedPlaylist.
                        setCachedPlaylist(playlist);
                        broadcast.putExtra(
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename fails at once, without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever playlist the cache holds, placed there by LOAD,
                // EXPAND or setCachedPlaylist.
                final Playlist playlist = getCachedPlaylist();

                if (playlist != null) {
                    // Taken from the original so cancel and error broadcasts can name the playlist
                    // even when no new one is built.
                    String playlistId = playlist.getId();

                    // Each id defaults to 0, which matches no resource, so every one must be
                    // supplied or getStringArray throws Resources.NotFoundException.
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
                    // A null filename passes the empty-string test, so with the flag true
                    // savePlaylist still runs and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    // expand the playlist
                    Playlist newPlaylist = null;

                    // A CANCEL received before this point means no expander is built.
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

                                    // The expander takes the original description, author, type
                                    // and creation date, adds tracks from the four arrays, and
                                    // build returns the new playlist.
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

                    // Cancellation is tested first, so even a playlist returned after a cancel is
                    // reported as cancelled, not expanded.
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
                                    "com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The cache is updated before the broadcast, so receivers and any
                            // later SAVE get the expanded playlist.
                            setCachedPlaylist(newPlaylist);

                            broadcast.putExtra(
                                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The save follows the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    newPlaylist,
                                    filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // there was a failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The CANCELLED_EXPANDING test above stops an early cancel from also being
                        // reported here as a failure.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No cached playlist means there is no id or filename to add to the error.
                    broadcastError(null, null);
                }


            }
            // SAVE uses the playlist cached right now; savePlaylist sets SAVING again and turns a
            // null cache into ERROR_SAVING.
            if ("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.SAVE".equals(action)) {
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

            // CANCEL is acted on here on the main thread, ahead of the queue, so running work can
            // observe it. stopSelf ends the service at once, dropping intents still queued.
            if ("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in the service sets this back to false, so it stays true for the
                // remaining life of this instance.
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

        // The superclass still queues the CANCEL intent for onHandleIntent, which has no branch
        // for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
