/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the work from the intent's action string. Each step records its progress through
 * setStatus. That method keeps the status field and an entry in a private SharedPreferences file
 * in step, so the static readStatus and is* helpers can check progress from other components.
 * Results go out as broadcasts, and the error and not-loaded broadcasts copy the status field, so
 * a status must be set before they are sent. The static currentPlaylist links the actions: LOAD
 * and EXPAND replace it, EXPAND reads it as its source and SAVE writes it out, while CANCEL is
 * acted on in onStartCommand, outside the worker queue.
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
 * on a separate handler thread. The current status is stored in SharedPreferences,
 * so it can be read elsewhere in the application, and results are sent as broadcasts.
 */
public class Radio91833_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers of setCurrentPlaylist. EXPAND and SAVE act on
     * whatever it holds when their intent reaches the worker, and it stays null until a load, an
     * expand or setCurrentPlaylist fills it.
     */
    private static Playlist currentPlaylist; // Held statically for access from other components
    /**
     * The PlaylistFile of the latest load or save, replaced by each one. It is volatile because
     * onStartCommand and onDestroy run on the main thread and mark it cancelled while the worker
     * may be using it.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so once raised it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio91833_PlaylistManager() {
        super("Radio91833_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without failure or cancellation and is young
     * enough; otherwise it returns null and leaves a status saying why. A maxAge of zero or less
     * turns off the age check. With maxAge 86400000 ms, a file stamped 3600000 ms ago is FRESH and
     * read. One stamped 90000000 ms ago is STALE and not read, and so is one stamped in the
     * future, whose age is negative.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        final long tooSoon = maxAge;

        Playlist result = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                final long currentDate = System.currentTimeMillis();
                store.load(this, filename);
                // A load that was cancelled without failing sets no status here; onHandleIntent
                // then sees store.isCancelled and reports CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = currentDate - store.timestamp;
                    if (tooSoon <= 0 || (age >= 0 && age <= tooSoon)) {
                        result = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus from this class's own preferences file, and
     * returns UNKNOWN when no entry exists yet. The stored text is an enum name, which valueOf
     * turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences myPrefs = context.getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager",
                MODE_PRIVATE);
        if (myPrefs != null && myPrefs.contains("STATUS")) {
            String statusStr = myPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio91833_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, and so does an IOException from save. Only success
     * returns early, after committing SAVED and sending PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value. The field is set first so that the broadcasts that follow carry it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences myPrefs = getSharedPreferences("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager", MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is marked cancelled unless a save is under way, so
        // destroying the service does not flag a save. A busy expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        boolean save = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                // MAX_AGE defaults to 86400000 ms, which is 24 hours, when the intent carries
                // none; zero or less disables the age check in loadPlaylist.
                final long tooSoon = intent.getLongExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) { // no file to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // load file
                    playlist = loadPlaylist(filename, tooSoon);
                    // Cancellation outranks the result. A CANCEL that arrived during the load, or
                    // a store or earlier expander marked cancelled, turns even a loaded playlist
                    // into CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist, and the status
                            // stays FRESH. The LOADED broadcast carries only the filename, so
                            // receivers get the playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadIntent);
                        }
                    } else {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left
                        // behind: NOT_FOUND, STALE or ERROR_LOADING. A read that failed without
                        // throwing leaves ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadIntent);
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the shared reference once, so a setCurrentPlaylist call from another
                // thread during expansion does not change the source.
                final Playlist list = currentPlaylist;
                if (list != null) {
                    final String id = list.getId();

                    // Each resource id defaults to 0 when its extra is absent; the four string
                    // arrays are passed to addTracks side by side.
                    final int fileResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeResId = intent.getIntExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING can still be
                    // honoured and savePlaylist then reports ERROR_SAVING; only an empty string
                    // turns saving off.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The flag is captured once, so the later error branch can tell an early
                    // cancel, already broadcast here, from a build that produced nothing.
                    final boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.getId());
                    } else if (list != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Starts a new builder with the source's id and name, then copies
                            // description, author, created date and type before adding the tracks
                            // read from resources.
                            expander = new PlaylistExpander(list.getId(), list.getName());
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] types;

                                files = res.getStringArray(fileResId);
                                titles = res.getStringArray(titleResId);
                                descriptions = res.getStringArray(descriptionResId);
                                types = res.getStringArray(typeResId);
                                playlist = expander
                                        .setDescription(list.getDescription())
                                        .setAuthor(list.getAuthor())
                                        .setCreatedDate(list.getCreatedDate())
                                        .setType(list.getType())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // onStartCommand may cancel the expander while it builds, so its flag is
                    // checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // The status becomes EXPANDED and the shared playlist is replaced before
                        // any save; a follow-up save then moves the status on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledEarly) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME"));
            } else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier intent. The intent still reaches
        // the queue, where onHandleIntent ignores it.
        if (intent != null && "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, after which onDestroy repeats the cancel checks
            // on store and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
