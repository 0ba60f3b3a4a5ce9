package com.galrilio.muzicaortodoxa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for handling operations with playlists, including the following:
 *
 * - Expanding a Playlist from an array of media file IDs, media title IDs and descriptions
 * - Saving a Playlist to a file
 * - Loading a Playlist from a file
 *
 */
public class Radio91846_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD_PLAYLIST = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS";

    // Time that a playlist is considered to be "fresh", as opposed to "stale"
    public static final long DEFAULT_MAX_AGE_MILLISSECS = 60 * 60 * 24 * 1000;    // 1 day in milliseconds
    private static final String PREFS_FILE_NAME = "com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager";
    private static final String CURRENT_STATUS_PREF = "STATUS";

    /**
     * Set only from onStartCommand, which runs on the main thread, and read by the worker thread
     * in onHandleIntent; volatile makes the flag visible across threads. It is never reset, so
     * once a cancel arrives every later load or expand on this instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel a running task.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. Expand and save both read it as their input, so a
     * load or expand has to have set it first.
     */
    private static Playlist currentPlaylist;

    /**
     * Default constructor
     */
    public Radio91846_PlaylistManager() {
        super("Radio91846_PlaylistManager");
    }

    /**
     * Returns the most recently loaded Playlist, or null if no Playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads a Playlist from previously stored file data
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        Playlist thePlaylist = null;

        this.store = new PlaylistFile();

        if (this.store != null) {
            try {
                long now = System.currentTimeMillis();

                this.store.load(this, fileName);

                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    // The time is taken before load, so the age is measured from the moment
                    // loading began. A timestamp later than now gives a negative age, which is
                    // also treated as stale.
                    long playlistAge = (now - this.store.timestamp);
                    // A maxAge of zero or less turns the age check off. With the default of
                    // 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms and
                    // comes out STALE, and no playlist is returned.
                    if (maxAgeInMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        thePlaylist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException eNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    /**
     * Static method used to return the current playlist status. Useful for client
     * applications, which can query it directly instead of having to receive it via a broadcast.
     * @param context The context (e.g. Activity)
     * @return The current status (PlaylistStatus enum)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(CURRENT_STATUS_PREF))) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            retVal = PlaylistStatus.valueOf(prefs.getString(CURRENT_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves a Playlist to persistent storage
    private void savePlaylist(final Playlist thePlaylist, final String fileName) {
        // A null or empty file name, or a null playlist, gives ERROR_SAVING plus an error
        // broadcast rather than an exception.
        if ((thePlaylist != null) && (fileName != null) && (!("".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);

            this.store = new PlaylistFile(thePlaylist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast message that playlist saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Broadcast error message
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            // Broadcast error message
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the status both in memory, for broadcasts, and in shared preferences, so that
     * readStatus and the isXxx helpers can query it without an instance. commit() writes
     * synchronously, so a reader on another thread sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CURRENT_STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcasts an error message
    private void broadcastError(final String fileName, final String playlistID) {
        // Broadcast error message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio91846_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver tells the kind of failure or cancel apart only by this status name, so
        // setStatus has to be called before this method.
        broadcastIntent.putExtra(Radio91846_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Radio91846_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(Radio91846_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);

    }

    /**
     * Static method used to determine if the PlaylistManager is currently expanding a Playlist.
     * Useful for client applications, which can determine this directly instead of
     * receiving it via a broadcast.
     * @param context The current context (e.g. Activity)
     * @return True if the PlaylistManager is working or false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method used to determine if the PlaylistManager is currently loading or
     * expanding a Playlist. Useful for client applications, which can determine this
     * directly instead of having to receive it via a broadcast.
     * @param context The context (e.g. Activity)
     * @return True if the PlaylistManager is working or false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method used to determine if the PlaylistManager is currently saving or
     * expanding a Playlist. Useful for client applications, which can determine this
     * directly instead of receiving it via a broadcast.
     * @param context The context (e.g. Activity)
     * @return True if the PlaylistManager is working or false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so that a partly written file is not produced.
        // Only load and expand tasks are cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
                this.store.state = TaskState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the provided Intent.
     * @param intent Incoming Intent describing the action, filenames, parameters etc.
     *               for this request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Load a Playlist
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, a one-day freshness limit is used. Passing zero or a
            // negative value accepts a file of any age.
            final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISSECS);
            Playlist thePlaylist = null;
            if (fileName != null && !"".equals(fileName)) {
                thePlaylist = loadPlaylist(fileName, maxAgeInMilliSecs);
            } else {
                // Broadcast error message
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Checked after loadPlaylist returns, so a cancel sent during the load discards even a
            // playlist that loaded successfully.
            if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                // Broadcast cancel message
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (thePlaylist != null) {
                // Playlist loaded, broadcast that fact
                if (thePlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is only replaced on a successful load. A stale, missing or
                    // failed load leaves the previous playlist in place.
                    currentPlaylist = thePlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // Broadcast message that playlist was not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is reached for STALE, NOT_FOUND or ERROR_LOADING, the last also for a
                // store that failed without throwing. The status extra says which of these
                // happened.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand a Playlist, given an array of file titles, descriptions, IDs and track types in the /res directory
            final Playlist thePlaylist = currentPlaylist;
            Playlist thePlaylistRet = null;
            // The zero defaults only matter if an extra is missing. getStringArray(0) throws
            // Resources.NotFoundException, so all four resource IDs must be supplied.
            int filesResID = 0;
            int titlesResID = 0;
            int descriptionsResID = 0;
            int trackTypesResID = 0;
            String fileName = "";
            boolean andSave = false;
            if (thePlaylist != null) {
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is only honoured when a non-empty file name was given. A
                // null name still passes this check, and savePlaylist then rejects it.
                if (!"".equals(fileName)) {
                    andSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
            } else {
                // Broadcast error message
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (this.cancelled) {
                // Broadcast cancel message
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, thePlaylist.getId());
            } else if (thePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    final String[] theFiles;
                    final String[] theTitles;
                    final String[] theDescriptions;
                    final String[] theTrackTypes;
                    this.expander = new PlaylistExpander(thePlaylist.getId(), thePlaylist.getName());
                    if (this.expander != null) {
                        theFiles = res.getStringArray(filesResID);
                        theTitles = res.getStringArray(titlesResID);
                        theDescriptions = res.getStringArray(descriptionsResID);
                        theTrackTypes = res.getStringArray(trackTypesResID);
                        // Playlist-level fields are copied from the current playlist, and only the
                        // track list comes from the four resource arrays.
                        thePlaylistRet = this.expander.setDescription(thePlaylist.getDescription())
                                .setCreatedDate(thePlaylist.getCreatedDate())
                                .setAuthor(thePlaylist.getAuthor())
                                .setType(thePlaylist.getType())
                                .addTracks(theFiles, theTitles, theDescriptions, theTrackTypes)
                                .build();
                    }
                }
            }

            // The cancel check happens after build(), so a cancel that arrives during expansion
            // throws away the result. currentPlaylist is then left unchanged.
            if (this.expander != null && this.expander.isCancelled()) {
                // Broadcast cancel message
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, thePlaylist.getId());
                return;
            }

            if (thePlaylistRet != null) {
                // Playlist expanded successfully
                setStatus(PlaylistStatus.EXPANDED);
                // Playlist expanded, broadcast that fact
                if (thePlaylistRet != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before any save, so a later
                    // SAVE action saves the expanded version.
                    currentPlaylist = thePlaylistRet;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistRet.getId());
                    sendBroadcast(broadcastIntent);
                }
                if (andSave) {
                    // A failed save here changes the status to ERROR_SAVING after the EXPANDED
                    // broadcast has already been sent.
                    savePlaylist(thePlaylistRet, fileName);
                }
            } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                // Broadcast error message
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, thePlaylist.getId());
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Save the Playlist to a file
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist savePlaylist = currentPlaylist;
            if (savePlaylist != null) {
                savePlaylist(savePlaylist, fileName);
            } else {
                // Broadcast error message
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Called each time an Intent is sent to the service via startService(). Honors
     * requests to stop the service.
     * @param intent The Intent whose action is being handled
     * @param flags Extra data about this request
     * @param startId A unique ID for this request
     * @return See superclass documentation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // onStartCommand runs on the main thread, before the intent is queued. The cancel
                // therefore reaches a running task right away instead of waiting behind it in the
                // worker queue.
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stop this request
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and queued as well, where
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
