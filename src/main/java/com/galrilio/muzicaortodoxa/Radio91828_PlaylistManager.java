/*
 * Serves queued requests to load, expand or save a playlist as a background IntentService,
 * handling one intent at a time on a worker thread and broadcasting each result. A load reads a
 * PlaylistFile and refuses it when its timestamp falls outside a maximum age. An expand builds a
 * new playlist from the held one plus four string-array resources, optionally followed by a save.
 * A save writes the held playlist through a fresh PlaylistFile. The held playlist is static and
 * persists across instances, while each status is mirrored into shared preferences for the static
 * query methods. A cancel request takes effect on delivery rather than in the queue.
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

public class Radio91828_PlaylistManager extends IntentService {

    /**
     * Most recent status from setStatus; broadcastError and the not-loaded broadcast include it.
     * The fields are volatile since the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both touch them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File task of the latest load or save, held so a cancel or onDestroy can set its state to
     * CANCELLED while it runs.
     */
    private volatile PlaylistFile cache;
    /**
     * Expander of the latest EXPAND, held so a cancel or onDestroy can call cancel on it
     * mid-build.
     */
    private volatile PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent and never lowered in this class, so any LOAD or EXPAND this
     * instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static holder that survives the service instance; written by a successful load or expand and
     * by setPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Radio91828_PlaylistManager() {
        // IntentService takes this name for its worker thread.
        super(Radio91828_PlaylistManager.class.getSimpleName());
    }

    static Playlist getPlaylist() { return currentPlaylist; }

    /**
     * Yields a playlist only for a file that loads and is within the age limit; otherwise null,
     * with NOT_FOUND, STALE or ERROR_LOADING in status. On a cancelled load it returns null and
     * leaves status at LOADING, which onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        cache = new PlaylistFile();
        if (cache != null) {
            try {
                // this may throw an exception
                long now = System.currentTimeMillis();
                // now is captured before loading, so load time is not counted as file age.
                cache.load(this, filename);
                
                // don't parse the file while it is loading or saving
                if (cache.isCancelled()) return null;
                if (cache.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
                
                // check whether a max age has been set
                // and the timestamp is within limits
                long age = now - cache.timestamp;
                // Example: with a limit of 3,600,000 ms (one hour) and a file stamped 5,400,000 ms
                // ago, age exceeds the limit, so status becomes STALE and nothing is parsed. A
                // timestamp ahead of now gives a negative age and is stale too. A limit of 0 or
                // below disables the test.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = cache.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; a missing file is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Query from any context for the status last persisted by setStatus, or UNKNOWN if none was
     * stored. valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }
        return status;
    }

    /**
     * Direct replacement of the held playlist, which EXPAND and SAVE then operate on.
     */
    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Invalid arguments (null playlist, null or empty filename) and an IOException during save
     * both fall through to ERROR_SAVING plus an error broadcast. The success path sets SAVED,
     * broadcasts, and returns before that tail.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the new file in cache exposes it to a CANCEL; onDestroy does not touch it
            // while status is SAVING.
            cache = new PlaylistFile(playlist);
            if (cache == null) {
                return;
            }
            try {
                // this may throw an exception if an IO error occurs
                cache.save(this, filename);
                // finally broadcast the save
                setStatus(PlaylistStatus.SAVED);
                Intent out = new Intent();
                out.setAction(BROADCAST_PLAYLIST_SAVED);
                out.addCategory(Intent.CATEGORY_DEFAULT);
                out.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(out);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Order matters: broadcastError sends the status field, so it must already read
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Keeps the field and the STATUS preference in step. commit is synchronous, so the value is
     * stored by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // write status to preferences so that it can be read back by getStatus()
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts the current status name, adding filename and playlist id only when non-null;
     * callers set the status immediately before.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent out = new Intent();
        out.setAction(BROADCAST_ERROR);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) out.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(out);
    }
    
    /**
     * These read the stored preference, not this instance, so they still answer after the service
     * has finished.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless status is SAVING, a running or pending file task is marked CANCELLED; an active
     * expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        // cancel any pending loading/expanding task
        if (status != PlaylistStatus.SAVING && cache != null && (cache.isRunning() || cache.isPending())) 
            cache.state = TaskState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) 
            expander.cancel();
        super.onDestroy();
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onHandleIntent(Intent intent) {
        // Executes on the worker thread, one intent per call; each action records a starting
        // status, runs, and broadcasts the result.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is tested first, so even a returned playlist is reported as
                    // CANCELLED_LOADING once a cancel has been seen.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // broadcast errors
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // signal a playlist was not loaded
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist, for example STALE or NOT_FOUND.
                        out.putExtra(EXTRA_STATUS, status.name());
                        out.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(out);
                    } else {
                        // broadcast the loaded playlist
                        if (playlist != null) {
                            // The held playlist changes only on this successful path; otherwise
                            // the previous one stays.
                            Intent out = new Intent();
                            out.setAction(BROADCAST_PLAYLIST_LOADED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the loaded playlist for later use
                            currentPlaylist = playlist;
                            out.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(out);
                        }
                    }
                } else {
                    // Null or empty filenames are rejected without a load attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setPlaylist cannot change the playlist partway
                // through the expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.getId();
                    // resource ids of the arrays used for expanding
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives id 0; getStringArray throws
                    // Resources.NotFoundException for an id that names no resource.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the chained save; a null one passes this
                    // check and the chained savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Read once so the reporting after the build matches the branch chosen here.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if (current != null) {
                        // fetch resources
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before the build starts, so onStartCommand can
                            // cancel it while it runs.
                            expander = new PlaylistExpander(current.getId(), current.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // build the expanded playlist from the current one and the resource arrays
                                expanded = expander.setAuthor(current.getAuthor())
                                        .setCreatedDate(current.getCreatedDate())
                                        .setDescription(current.getDescription())
                                        .setType(current.getType())
                                        .addTracks(files, titles, descrs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Expander cancellation is checked before any other outcome, so a build
                    // interrupted by cancel reports CANCELLED_EXPANDING even with a result in
                    // hand.
                    boolean cancelledExpanding = expander != null && expander.isCancelled();
                    // broadcast errors
                    if (cancelledExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cancelledEarly) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Set before the broadcast and before any chained save, which advances
                        // status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // now broadcast the expanded playlist
                        if (expanded != null) {
                            Intent out = new Intent();
                            out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the expanded playlist for later use
                            currentPlaylist = expanded;
                            out.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(out);
                        }
                        // chain SAVE activity from here
                        if (saveAfterExpanding) savePlaylist(expanded, filename);
                    }
                } else {
                    // Nothing held to expand, so the error broadcast has no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Redundant with the SAVING set inside savePlaylist; a null held playlist leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each delivered intent before it is queued, so CANCEL
        // reaches the running task immediately. The intent is still handed to super, and
        // onHandleIntent later skips it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // let the service stop
                cancelled = true;
                if (cache != null) cache.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                // Requests shutdown; onDestroy then runs its own cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Preferences file for the STATUS key, named for this class.
     */
    private static final String PREFS_NAME = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager";

    // Available actions 
    private static final String ACTION_LOAD = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.LOAD";
    /**
     * The prefix in these action and broadcast names is specific to this class.
     */
    private static final String ACTION_EXPAND = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys have no class-specific part, unlike the actions and broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";


    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, applied when a LOAD carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;
    
}
