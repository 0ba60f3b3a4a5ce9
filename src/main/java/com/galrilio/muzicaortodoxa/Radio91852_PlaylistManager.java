/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND rebuilds the current playlist with tracks from four string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. Every status change is kept in a
 * field and in this class's own SharedPreferences file, which the static query methods read.
 * Outcomes are broadcast. The working playlist sits in a static field shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is acted on at once on the main
 * thread in onStartCommand, setting flags the worker checks after loading and around expanding.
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

public class Radio91852_PlaylistManager extends IntentService {
    /**
     * Returns the playlist last stored by a successful LOAD or EXPAND or by setCurrentPlaylist; it
     * is null until one of those has run in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Static, so it outlives each service instance. It is set before the matching broadcast, so
     * receivers see the new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread marks this store cancelled in onStartCommand and onDestroy
     * while the worker may be using it; a fresh PlaylistFile replaces it on each load and save.
     */
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value given to setStatus, which broadcastError and the not-loaded
     * broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so later LOAD and EXPAND
     * intents on this instance end as cancelled. An EXPAND with no current playlist still ends as
     * ERROR_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio91852_PlaylistManager() {
        super("Radio91852_PlaylistManager");
    }

    /**
     * Yields the playlist only when loading is neither cancelled nor failed and the file is young
     * enough; otherwise it yields null with the reason left in status. A limit of zero or less
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before load, so time spent loading does not count toward the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {  // not cancelled or hard failure
                    long ageMillisecs = now - playlistStore.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // With a limit of 86,400,000 ms, a file saved 90,000,000 ms ago is over it, so
                    // the result is STALE and null.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {  // not too old
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass; a missing file thus becomes NOT_FOUND rather than a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any component check progress from its own context. It returns UNKNOWN when no status
     * has been stored yet; setStatus stores status.name(), which valueOf maps back to the
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = null;
        sharedPreferences = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, or it records ERROR_SAVING and
     * broadcasts an error carrying any filename given. On success the status moves from SAVING to
     * SAVED and a PLAYLIST_SAVED broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called after this returns already sees the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor editor = null;
        sharedPreferences = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field as it stands, so callers set the status first. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These read the persisted status rather than the field, so they answer from any context
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save under way is not cancelled when the service is destroyed; under any other status,
        // a pending or running store is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.isPending()) || playlistStore.isRunning()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if ((playlistExpander.isPending()) || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Called on IntentService's single worker thread one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap here. CANCEL is acted on in onStartCommand, so its branch below does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String playlistId;
        Playlist expandedPlaylist;
        boolean saveAfterExpanding;
        long steadyMaxAgeMillisecs;

        if (intent != null) {
            action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000, well inside int range. It is the age limit
                // used when the intent has no MAX_AGE_MILLISECS extra.
                long millisecsPerDay = 24 * 60 * 60 * 1000;  // 24 hrs/day, 60 min/hr, 60 sec/min, 1000 msec/sec
                steadyMaxAgeMillisecs = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsPerDay);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, steadyMaxAgeMillisecs);
                    // Any cancellation overrides the result: the CANCEL flag, a cancelled store,
                    // or a cancelled expander left by an earlier EXPAND each yield
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so getCurrentPlaylist already returns it to
                            // receivers; status remains FRESH from loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status at this point is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist.
                        notloadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                        notloadedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notloadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                expandedPlaylist = null;
                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist_local = currentPlaylist;
                if (currentPlaylist_local != null) {
                    playlistId = currentPlaylist_local.getId();
                    // The ids must name string-array resources. The default 0 names none, and
                    // getStringArray would throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // True only when the SAVE_AFTER_EXPANDING extra is true and the filename is
                    // not "". A null filename passes this test, so with the flag set, savePlaylist
                    // receives null and records ERROR_SAVING after a successful expansion.
                    saveAfterExpanding = (("".equals(filename) || !intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true);

                    // A CANCEL received before this intent ran stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist_local.getId());
                    } else if (currentPlaylist_local != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistExpander(currentPlaylist_local.getId(), currentPlaylist_local.getName());
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The new playlist keeps the current playlist's id, name,
                                // description, author, date and type, and takes its tracks from
                                // the four resource arrays.
                                expandedPlaylist = playlistExpander
                                        .setDescription(currentPlaylist_local.getDescription())
                                        .setAuthor(currentPlaylist_local.getAuthor())
                                        .setCreatedDate(currentPlaylist_local.getCreatedDate())
                                        .setType(currentPlaylist_local.getType())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build()
                                ;
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the PLAYLIST_EXPANDED broadcast so its receivers read the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            this.sendBroadcast(expandedIntent);
                        }
                        // The optional save follows the EXPANDED broadcast and moves status to
                        // SAVING, then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // The status test keeps an early cancel from being overwritten with
                        // ERROR_EXPANDING and avoids a second error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist validates its inputs, so a SAVE with no current playlist or no
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME"));
            } else if ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before super queues the intent, so a CANCEL
     * acts even while the worker is busy with an earlier intent. It flags the instance, cancels
     * any store and expander, and asks the service to stop; the intent still goes to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && ("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
