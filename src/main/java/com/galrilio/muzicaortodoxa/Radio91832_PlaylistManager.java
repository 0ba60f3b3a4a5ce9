/*
 * Handles playlist load, save and expand requests in turn on the IntentService worker thread and
 * announces every result with a broadcast intent. onHandleIntent branches on the action: a load
 * reads a PlaylistFile and rejects one older than the allowed age, an expand feeds four
 * string-array resources to a PlaylistExpander to build a new Playlist, and a save writes the
 * current playlist through a fresh PlaylistFile. The static currentPlaylist carries a playlist
 * between requests, being replaced by a successful load or expand and read by save and expand.
 * setStatus keeps the status field and a private preferences entry in step, and cancel requests
 * are handled in onStartCommand on the main thread.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results by broadcast.
 */
public class Radio91832_PlaylistManager extends IntentService {

    /**
     * Static, so one value is shared by every instance in the process and survives the service
     * being destroyed; load, expand and setCurrentPlaylist write it, while save, expand and
     * getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast put its name in
     * the STATUS extra, and onDestroy uses it to skip cancelling a save.
     */
    private volatile  PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    /**
     * Task of the most recent load or save; loadPlaylist and savePlaylist each create a new one,
     * and onStartCommand and onDestroy can set its state to CANCELLED.
     */
    private volatile    PlaylistFile        store;
    private volatile  PlaylistExpander    expander;
    /**
     * Set on the main thread by a cancel and read on the worker thread, which is why it is
     * volatile; it is never reset, so it holds until this instance is destroyed.
     */
    private volatile    boolean             cancelled;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio91832_PlaylistManager() {
        super("Radio91832_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled or failed, and is fresh
     * enough; otherwise returns null with the reason left in status. A failed load sets
     * ERROR_LOADING; after cancellation status is left unchanged for the caller to report.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        this.store = new PlaylistFile();
        if(this.store != null)
        {
            try
            {
                // Recorded before loading so the age reflects the file's stamp, not how long the
                // load took.
                final long start = System.currentTimeMillis();
                this.store.load(this, filename);
                // isCancelled is tested before hasFailed, so a cancelled load is left for
                // onHandleIntent to report as CANCELLED_LOADING.
                if(this.store.isCancelled())
                    ;
                else if(this.store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else
                {
                    // Make sure store is not too old

                    final long age = start - this.store.timestamp;
                    // maxAgeMillis of zero or less skips the check; otherwise age must lie in
                    // 0..maxAgeMillis, so with a limit of 86400000 a file stamped 3600000 ms
                    // before start is FRESH and one stamped after start is STALE.
                    if(    maxAgeMillis <= 0L
                            || ( age >= 0L && age <= maxAgeMillis ))
                    {
                        // The playlist is read only once the age test passes, so a stale file is
                        // not parsed.
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // As FileNotFoundException extends IOException, it has to be caught before the
                // general case to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores the value in the field and commits it synchronously to a private preferences file, so
     * getStatus from any component sees it once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // Save status in member

        this.status = status;

        // Persist status in shared preferences

        final SharedPreferences prefs =
                this.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; if the stored string is not a
     * PlaylistStatus name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager", MODE_PRIVATE);
        if(    prefs != null
                && prefs.contains("STATUS"))
            sts =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return sts;
    }

    /**
     * Like the two helpers below, this reads the committed preference rather than the field, so it
     * works without a reference to the service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus sts = getStatus(contextWrapper);
        return    PlaylistStatus.LOADING   == sts
                || PlaylistStatus.EXPANDING == sts;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus sts = getStatus(contextWrapper);
        return    PlaylistStatus.SAVING    == sts
                || PlaylistStatus.EXPANDING == sts;
    }

    /**
     * A null playlist, for example before any load or expand has succeeded, or a null or empty
     * name sets ERROR_SAVING and sends ERROR without writing.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Save playlist

        if(    playlist == null
                || filename == null
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing store with the save task lets a cancel or onDestroy reach it while the
            // write runs.
            this.store = new PlaylistFile(playlist);
            if(this.store != null)
            {
                try
                {
                    this.store.save(this, filename);
                    // SAVED is committed before the broadcast goes out, so a receiver querying
                    // getStatus sees the final value.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify client that playlist was saved

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.galrilio.muzicaortodoxa"
                            + ".Radio91832.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galrilio.muzicaortodoxa"
                            + ".PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcast);
                }
                catch (final IOException e)
                {
                    // Notify client that an error occurred

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so the caller sets the status first; FILENAME and
     * PLAYLIST_ID appear only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // Notify client that an error occurred

        final Intent broadcast = new Intent();
        broadcast.setAction("com.galrilio.muzicaortodoxa"
                + ".Radio91832.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // These extra keys have no Radio91832 segment, while the action strings do.
        broadcast.putExtra("com.galrilio.muzicaortodoxa"
                + ".PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
            broadcast.putExtra("com.galrilio.muzicaortodoxa"
                    + ".PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.galrilio.muzicaortodoxa"
                    + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Called on the main thread when the service ends, also after stopSelf from a cancel. A
     * pending or running store is cancelled only if status is not SAVING, so an ongoing write is
     * allowed to finish; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if(    this.status != PlaylistStatus.SAVING
                && this.store != null
                && (   this.store.isPending()
                || this.store.isRunning()))
        {
            this.store.state = TaskState.CANCELLED;
        }
        if(    this.expander != null
                && (   this.expander.isPending()
                || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the load, save and expand actions in the background thread
     * with the parameters given in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio91832_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Committed first so isLoadingOrExpanding is true for the whole load, and briefly
                // before ERROR_LOADING when the name is invalid.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa"
                                + ".PlaylistManager.extra.FILENAME");
                // Missing extra means a limit of 86400000 ms, 24 hours; zero or less means any age
                // is accepted.
                final long maxAgeMillis =
                        intent.getLongExtra("com.galrilio.muzicaortodoxa"
                                + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null name produces ERROR without a FILENAME extra; an empty name produces it
                // with an empty FILENAME.
                if(    filename == null
                        || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load specified playlist

                    final Playlist playlist =
                            this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so even a playlist read just before a cancel
                    // gives CANCELLED_LOADING and does not replace currentPlaylist.
                    if(    this.cancelled
                            || (this.store != null && this.store.isCancelled())
                            || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // Notify client that playlist has been loaded

                        if(playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.galrilio.muzicaortodoxa"
                                    + ".Radio91832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast names only the file, so currentPlaylist is set before
                            // sending for receivers that call getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.galrilio.muzicaortodoxa"
                                    + ".PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Notify client that playlist has not been loaded

                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.galrilio.muzicaortodoxa"
                                + ".Radio91832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason the load returned nothing, such as NOT_FOUND or
                        // STALE, as left by loadPlaylist.
                        broadcast.putExtra("com.galrilio.muzicaortodoxa"
                                + ".PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.galrilio.muzicaortodoxa"
                                + ".PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                }
            }
            else if (Radio91832_PlaylistManager.ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra("com.galrilio.muzicaortodoxa"
                                + ".PlaylistManager.extra.FILENAME");

                // Uses the static currentPlaylist, so without an earlier load, expand or
                // setCurrentPlaylist the save ends in ERROR_SAVING; savePlaylist repeats the
                // SAVING status.
                savePlaylist(this.currentPlaylist, filename);
            }
            else if (Radio91832_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // Committed before any check, so the three status helpers all report expanding
                // while this runs.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expand current playlist to a new playlist based on track info

                final Playlist oldPlaylist = this.currentPlaylist;
                if(oldPlaylist != null)
                {

                    // Read expansion parameters from the intent

                    String              playlistId          = oldPlaylist.getId();
                    // Each id is 0 when its extra is absent; 0 is not a resource id, so
                    // getStringArray below throws Resources.NotFoundException, uncaught here, and
                    // callers must supply all four string-array ids.
                    final int           filesResId          =
                            intent.getIntExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int           namesResId          =
                            intent.getIntExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int           descrsResId         =
                            intent.getIntExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int           trackTypesResId             =
                            intent.getIntExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String        filename            =
                            intent.getStringExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.FILENAME");
                    // Because "".equals(null) is false, a missing name with the flag set still
                    // enables the save, which savePlaylist then fails with ERROR_SAVING after
                    // PLAYLIST_EXPANDED is sent.
                    boolean             saveAfterExpanding  =
                            (   ! ("".equals(filename))
                                    && intent.getBooleanExtra("com.galrilio.muzicaortodoxa"
                                            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    // Expand tracks into new playlist

                    Playlist newPlaylist = null;
                    // Read once: if already set, the build is skipped, and the snapshot later
                    // stops a second, ERROR_EXPANDING broadcast for this request.
                    final boolean cancelledEarly = this.cancelled;
                    if(cancelledEarly)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                    }
                    else if(oldPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // Stored in the field before work starts so a cancel can reach it
                            // mid-build. The result keeps the old playlist's id, name,
                            // description, author, created date and type, with tracks from the
                            // four resource arrays.
                            this.expander =
                                    new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
                            if(this.expander != null)
                            {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] names         = resources.getStringArray(namesResId);
                                final String[] descriptions   = resources.getStringArray(descrsResId);
                                final String[] tracktypes   = resources.getStringArray(trackTypesResId);
                                newPlaylist =
                                        this.expander
                                                .setDescription(oldPlaylist.getDescription())
                                                .setAuthor(oldPlaylist.getAuthor())
                                                .setCreatedDate(oldPlaylist.getCreatedDate())
                                                .setType(oldPlaylist.getType())
                                                .addTracks(files, names, descriptions, tracktypes)
                                                .build();
                            }
                        }
                    }

                    // Broadcast result

                    if(    this.expander != null
                            && this.expander.isCancelled())
                    {
                        // A cancelled expander takes precedence over any playlist it built, so the
                        // request reports CANCELLED_EXPANDING and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // If a save follows, the final status is SAVED or ERROR_SAVING, and its
                        // broadcast arrives after PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify client that new playlist has been created

                        if(newPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.galrilio.muzicaortodoxa"
                                    + ".Radio91832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending; the PLAYLIST_ID extra is
                            // the new playlist's id, which it took from the old playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.galrilio.muzicaortodoxa"
                                    + ".PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            this.sendBroadcast(broadcast);
                        }

                        // Save playlist after expanding if requested

                        if(saveAfterExpanding)
                            this.savePlaylist(newPlaylist, filename);
                    }
                    else if(!cancelledEarly)
                    {
                        // Reached, with no cancel, when resources or the expander were unavailable
                        // or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist means nothing to expand; ERROR is sent with neither file
                    // name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio91832_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Handle a command sent to this service. A cancel action stops any
     * running task and the service itself.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Executes on the main thread for each start request, before the superclass queues it, so
        // a cancel can act while the worker is still busy with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio91832_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Flag and task states are all set because onHandleIntent tests the flag and each
                // task's cancelled state at different stages.
                this.cancelled = true;
                if(this.store != null)
                    this.store.state = TaskState.CANCELLED;
                if(this.expander != null)
                    this.expander.cancel();
                // stopSelf ends the service at once, so intents still queued are dropped with the
                // work they follow; the cancel intent is passed on, and onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        // The superclass queues the intent for the worker thread and returns the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only way to reach the private static playlist from outside; the loaded and expanded
     * broadcasts carry just a file name or id.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Allows package code to set the playlist that later save and expand requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Intents must use these exact action strings; onHandleIntent checks all four, and
     * onStartCommand handles CANCEL.
     */
    private static final String ACTION_LOAD = "com.galrilio.muzicaortodoxa"
            + ".Radio91832.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galrilio.muzicaortodoxa"
            + ".Radio91832.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galrilio.muzicaortodoxa"
            + ".Radio91832.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.galrilio.muzicaortodoxa"
            + ".Radio91832.PlaylistManager.action.CANCEL";
}
