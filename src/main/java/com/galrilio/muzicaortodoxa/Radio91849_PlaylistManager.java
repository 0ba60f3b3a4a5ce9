/*
 * Handles playlist requests one at a time on the IntentService worker thread: LOAD reads a cached
 * playlist file and keeps it only if it is young enough, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. Each
 * outcome goes out as a broadcast with Radio91849 in its action name and is kept as a status both
 * in a volatile field and in private SharedPreferences, which the static helpers read. The working
 * playlist is a static field, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
 * CANCEL takes effect at once in onStartCommand.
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

public class Radio91849_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file holding the STATUS key; readStatus and setStatus must
     * use the same name, and it differs from the Radio91850 manager's name so the two statuses
     * stay apart.
     */
    private static final String PREFS_NAME = "com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager";

    /**
     * Written only on the worker thread through setStatus and read in onDestroy on the main
     * thread, hence volatile. It starts as UNKNOWN in every new instance, whatever status was
     * persisted before.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on a CANCEL intent and never set back to false here, so for the
     * rest of this instance's life every LOAD ends as CANCELLED_LOADING and every EXPAND as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of this class and outlives each one; LOAD and
     * EXPAND replace it on success, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The file task of the latest load or save, kept in a field so the main thread can mark it
     * CANCELLED while the worker is inside load or save.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * The builder from the latest EXPAND; it stays set afterwards, so a cancelled one also makes a
     * later LOAD in this instance report cancellation.
     */
    private volatile PlaylistExpander expander;

    public Radio91849_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super("Radio91849_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    /**
     * Returns null unless the cache loaded without cancel or failure and is young enough. The
     * outcome is left in status as FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
     * leaves status as it was.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();

        if (playlistStore != null)
        {
            // FileNotFoundException has to be caught before its superclass IOException or the
            // second catch would make it unreachable and not compile; this keeps a missing file
            // apart as NOT_FOUND.
            try {
                // The clock is read before load, so age counts from when loading began. After load
                // returns, cancellation and failure come from the store's flags, not from
                // exceptions.
                long currentMillis = System.currentTimeMillis();

                playlistStore.load(this, playlistFileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long lastModifiedTstamp = playlistStore.timestamp;
                    long age = currentMillis - lastModifiedTstamp;
                    // Zero or less turns the age check off; a negative age means a future
                    // timestamp and also counts as stale. With the default 86400000: a file
                    // written 90000000 ms ago is STALE and yields null, while one written 3600000
                    // ms ago is read and marked FRESH.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    { setStatus(PlaylistStatus.STALE); }
                    else
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.hasFailed())
                { setStatus(PlaylistStatus.ERROR_LOADING); }
            }
            catch (FileNotFoundException e)
            { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query it
     * without reaching the service. With no STATUS key it returns UNKNOWN; a stored name matching
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences
                (
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            { status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING
     * with an ERROR broadcast; a successful write sends PLAYLIST_SAVED with the file name instead.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save task in playlistStore lets a CANCEL mark it cancelled; onDestroy
            // leaves it alone while status is SAVING.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) { return; }
            try
            {
                playlistStore.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from falling into the error reporting
                // below, which is reached on bad arguments or an IOException.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }


        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
        return;
    }

    /**
     * Every caller runs on the onHandleIntent worker thread, so the blocking commit does not stall
     * the main thread, and readStatus returns the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
        return;
    }

    /**
     * The status extra is taken from the field at call time, so callers set the status to report
     * first; file name and playlist id are added only when non-null, so receivers must treat both
     * as optional.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) { broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName); }
        if (playlistId != null) { broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(broadcastIntent);

        return;
    }

    /**
     * Reflects the last persisted status, which stays EXPANDING if the service stops before
     * writing another.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, as does the SAVING written by SAVE or by a save after
        // EXPAND.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * Runs on the main thread when the service stops, after the queue drains or after stopSelf
     * from CANCEL. A pending or running store task is marked cancelled unless status is SAVING, so
     * an unfinished save runs on; a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the single worker thread for each queued intent in arrival order, so LOAD, EXPAND
     * and SAVE never overlap and fields left by one intent are seen by the next; a null intent or
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86400000 ms, one day; zero or less disables the age check
                // in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra
                        (
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L
                        );
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation beats the result: the CANCEL flag, a store marked cancelled
                    // during load, or a cancelled expander from an earlier EXPAND all give
                    // CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell an old cache from a missing one.
                            broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.EXPAND".equals(action))
            {
                // Written before the null check, so isExpanding, isLoading and isSaving all read
                // true during the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Captured now so the cancel and error broadcasts below can name the playlist
                    // after playlist has been set to null.
                    final String playlistId = playlist.getId();
                    // All four ids default to 0 when absent; each must name a string array, since
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // cannot resolve.
                    final int filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // Only an empty name rules out the save; a missing name passes, and
                    // savePlaylist then rejects it, so EXPANDED is followed by ERROR_SAVING.
                    final boolean saveAfterExpanding =  (
                            !"".equals(playlistFileName)
                                    && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    );

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                if (expander != null)
                                {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // the loaded playlist's settings are copied into the builder before the tracks are added
                                    playlist = expander
                                            .setDescription(playlist.getDescription())
                                            .setAuthor(playlist.getAuthor())
                                            .setCreatedDate(playlist.getCreatedDate())
                                            .setType(playlist.getType())
                                            .addTracks(fileNames, titles, descriptions, trackTypes)
                                            .build();
                                }
                                else
                                { playlist = null; }
                            }
                            else
                            { playlist = null; }
                        }
                        else
                        { playlist = null; }
                    }

                    // Catches a CANCEL that reached the expander while build ran. When the early
                    // cancel branch already reported, status is CANCELLED_EXPANDING and the check
                    // below keeps ERROR_EXPANDING from being sent as well.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Runs in the same worker pass, so status moves EXPANDED, SAVING, then
                            // SAVED or ERROR_SAVING, each step with its broadcast.
                            if (saveAfterExpanding) { savePlaylist(playlist, playlistFileName); }
                        }
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist the save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio91849_PlaylistManager.currentPlaylist, (playlistFileName));
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.CANCEL".equals(action))
            { /* intent type handled in onStartCommand() */ }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, which is how a CANCEL reaches a
     * LOAD, EXPAND or save still running on the worker. It flags cancellation, marks the file task
     * and expander cancelled and calls stopSelf; the CANCEL intent is still queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistStore != null) { playlistStore.state = TaskState.CANCELLED; }
                if (expander != null) { expander.cancel();}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
