/*
 * Serves playlist requests in order on the IntentService worker thread: LOAD reads a cached
 * playlist file and accepts it within a maximum age, EXPAND rebuilds the current playlist with
 * tracks drawn from four string-array resources, and SAVE writes the current playlist out. Results
 * are broadcast with Radio91850 in the action name, and each status is held in a volatile field
 * and persisted in private SharedPreferences for the static query helpers. The playlist being
 * worked on lives in a static field, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on immediately in onStartCommand.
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

public class Radio91850_PlaylistManager extends IntentService
{
    /**
     * Preferences file for the STATUS key, shared by readStatus and setStatus; it is distinct from
     * the Radio91849 manager's so each keeps its own status.
     */
    private static final String PREFS_NAME = "com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager";

    /**
     * Only setStatus writes it, on the worker thread, while onDestroy reads it on the main thread,
     * which is why it is volatile. A new instance starts at UNKNOWN regardless of the persisted
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets it, on CANCEL, and nothing here clears it, so later LOAD and EXPAND
     * intents in the same instance all end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static and therefore common to every instance of this class; successful LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The latest load or save task, held here so onStartCommand and onDestroy can mark it
     * CANCELLED while the worker is still using it.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * The latest EXPAND's builder; since it stays set, a cancelled one also turns a later LOAD in
     * this instance into CANCELLED_LOADING.
     */
    private volatile PlaylistExpander expander;

    public Radio91850_PlaylistManager()
    {
        // This name is used for the IntentService worker thread.
        super("Radio91850_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    /**
     * Yields a playlist only for an uncancelled, unfailed load within the age limit. Otherwise it
     * returns null, with the reason left in status. A cancelled load does not change status, and
     * a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();

        if (playlistStore != null)
        {
            // The FileNotFoundException catch must precede the IOException catch, because it is a
            // subclass and would otherwise be unreachable and fail to compile; missing files thus
            // get NOT_FOUND.
            try {
                // Age is measured from the start of loading. Cancellation and failure during load
                // are read afterwards from the store's flags rather than caught.
                long currentMillis = System.currentTimeMillis();

                playlistStore.load(this, playlistFileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long lastModifiedTstamp = playlistStore.timestamp;
                    long age = currentMillis - lastModifiedTstamp;
                    // A non-positive limit skips the check, and a negative age from a future
                    // timestamp is stale. Example with limit 86400000: age 90000000 gives STALE
                    // and null; age 3600000 reads the playlist and gives FRESH.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    { setStatus(PlaylistStatus.STALE); }
                    else
                    {
                        // Reading happens only after the age check passes, so a stale file is not
                        // parsed.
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
     * Lets any component with a context see the status without holding the service. No STATUS key
     * gives UNKNOWN, and a stored name that is no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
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
     * Null playlist or a null or empty name skips writing and reports ERROR_SAVING through an
     * ERROR broadcast; success reports PLAYLIST_SAVED carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // As the new playlistStore, the save can be marked cancelled by a CANCEL, but
            // onDestroy spares it while status is SAVING.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) { return; }
            try
            {
                playlistStore.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastIntent);

                // Without this return a successful save would continue into the error reporting
                // meant for bad arguments and IOException.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
        return;
    }

    /**
     * Called only from code running inside onHandleIntent, so the write happens on the worker
     * thread and readStatus sees the value as soon as this returns.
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
                editor.commit(); // saved to persistent storage synchronously
            }
        }
        return;
    }

    /**
     * Puts the current field status into the extra, so the caller's setStatus must come first. The
     * file name and id extras appear only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) { broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName); }
        if (playlistId != null) { broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(broadcastIntent);

        return;
    }

    /**
     * Reads the persisted value, which remains EXPANDING if the service stops before another
     * status is written.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // True for EXPANDING as well as LOADING.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // True for EXPANDING as well, and for SAVING from either SAVE or a save after EXPAND.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * Main-thread callback when the service stops, after the queue empties or a CANCEL's stopSelf.
     * The store task is marked cancelled if pending or running, except while status is SAVING; a
     * pending or running expander is cancelled.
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
     * Each queued intent is handled here on one worker thread in arrival order, so requests never
     * overlap and each sees the fields the previous one left; null intents and unknown actions are
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day; a non-positive value means no age limit.
                long maxAgeMillis = intent.getLongExtra
                        (
                                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L
                        );
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Any sign of cancellation, whether the CANCEL flag, a store cancelled during
                    // load or an earlier expander left cancelled, overrides the loaded result and
                    // gives CANCELLED_LOADING.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as current before broadcasting, so a receiver can fetch
                                // it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The reason comes from what loadPlaylist left in status, for example
                            // STALE versus NOT_FOUND.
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
                    // A null or empty name never reaches storage and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.EXPAND".equals(action))
            {
                // Set before anything else, so all three static query helpers report true
                // throughout the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept aside so later broadcasts can still carry the id once playlist has been
                    // nulled.
                    final String playlistId = playlist.getId();
                    // Missing ids default to 0; each must resolve to a string array, since
                    // Resources.getStringArray throws Resources.NotFoundException otherwise.
                    final int filesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // Only an empty name blocks the save; an absent one gets through and
                    // savePlaylist turns it into ERROR_SAVING right after the EXPANDED broadcast.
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

                    // Detects a CANCEL delivered to the expander during build. The status test in
                    // the else branch stops the early cancel path from also reporting
                    // ERROR_EXPANDING.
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
                                broadcastIntent.setAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Same worker pass, so status runs EXPANDED, SAVING, then SAVED or
                            // ERROR_SAVING, broadcasting at each end.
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
            else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.SAVE".equals(action))
            {
                // A null current playlist makes this end as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio91850_PlaylistManager.currentPlaylist, (playlistFileName));
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.CANCEL".equals(action))
            { /* intent type handled in onStartCommand() */ }
        }
    }

    /**
     * Executes on the main thread before super hands the intent to the worker queue, so a CANCEL
     * reaches work already running there. It flags cancellation, cancels the file task and
     * expander and calls stopSelf; the queued CANCEL is then a no-op in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.CANCEL".equals(action))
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
