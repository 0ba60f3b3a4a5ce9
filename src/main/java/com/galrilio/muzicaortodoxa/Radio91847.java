/*
 * Shows one radio station's track list and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop saves the list, unbinds the services and unregisters the
 * receivers. The list comes either straight from resource arrays or through the
 * Radio91847_PlaylistManager service. In the manager path, loadPlaylist asks for the saved JSON
 * copy, a PLAYLIST_NOT_LOADED reply leads to expandPlaylist, and the LOADED or EXPANDED reply
 * hands the list over through the manager's static cached playlist. Taps, the context menu and the
 * control buttons end in intents to the audio service, whose broadcasts update the title, seek
 * bar, time text and play/pause buttons only while it is playing this activity's list. Shuffle and
 * repeat choices go to shared preferences and to the list and service, and track info is fetched
 * by a background task started when its progress dialog is prepared.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * onClick serves the play, pause and stop buttons wired in onCreate, and also switches on the
 * prev, next, shuffle and repeat view ids. The playlist, the bound services and the receivers
 * below are shared fields that the lifecycle methods set up and tear down.
 */
public class Radio91847 extends SherlockListActivity
    implements View.OnClickListener {

    // ---- Constants ----

    /** Dialog showing track info. */
    protected final static int DIALOG_TRACK_INFO = 2;

    /** Dialog showing progress while retrieving track info. */
    protected final static int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFemale = true;

    /**
     * Joined with playlistUrl to form the playlist name, both in expandPlaylist and in the
     * non-expandable branch of onCreate, so both paths give the list the same name.
     */
    protected final static String baseUrl = "Radio91847/";

    private final static String playlistUrl = "radio_playlist_457519_412595_91847";

    // ---- Saved state ----

    /** Theme index used for the action bar. */
    int themeIndex = -1;

    /** Player type preference. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast for showing brief messages. */
    private Toast toast = null;

    /** Are we bound to audio service? */
    boolean serviceConnected = false;

    /** Is a connection request active? */
    private boolean bindRequested = false;

    /** Can we set item as ringtone? */
    private boolean ringtoneEnabled = true;

    /** Can we set item as notification sound? */
    private boolean notificationEnabled = true;

    /** Can we set item as alarm sound? */
    private boolean alarmEnabled = true;

    /** Is the "Share" option enabled? */
    private boolean shareEnabled = true;

    /** Is the "Share" menu item showing? */
    private boolean shareVisible = true;

    boolean restored = false;

    /** Handler for scheduling work on main thread. */
    private final Handler handler = new Handler();

    /** Last screen rotation. */
    private int lastRotation = -1;

    /** Are we retaining instance? */
    private boolean retainingInstance;

    /** Saved list view state. */
    private Parcelable listState;

    /** Start playing the first track when the activity is first created. */
    boolean initialTrackPending;

    /** Theme-related state and helper methods. */
    private static ThemeHelper themeHelper = new ThemeHelper();

    // ---- Temporary state ----

    /** Track whose info is being retrieved. */
    AudioItem gettingTrackInfo;

    /** Task used to get track info. */
    TrackInfoTask trackInfoTask;

    /** Flag indicating that playlist could be expanded. */
    private boolean playlistExpandable;

    /** Number of rows to skip at beginning of list. */
    private int positionOffset;

    /** Refresh menu item. */
    private MenuItem refreshItem;

    /** Should we start to refresh progress when refresh action is ready? */
    private boolean refreshInProgress;

    /** Do we need a refresh action? */
    private boolean needRefreshAction;

    /** Background task cancelled when the activity stops. */
    private CacheSyncTask cacheSyncTask;

    // ---- Resources ----

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Stop button. */
    private ImageButton stopButton;

    // ---- Temporary Track Info ----

    /** Track info dialog state. */
    int trackInfoScrollY;

    /** Track info dialog state. */
    String trackInfoTitle;

    /** Track info dialog state. */
    String trackInfoAlbum;

    /** Track info dialog state. */
    String trackInfoArtist;

    /** Track info dialog state. */
    String trackInfoYear;

    /** Track info dialog state. */
    String trackInfoShoutcast;

    /** Track info dialog state. */
    String trackInfoDescription;

    /** Is track info dialog currently showing? */
    boolean showingTrackInfo;

    /** Handle for track info view. */
    private View trackInfoView;

    // ---- Receivers ----

    /** Broadcast receiver for state-related intents from audio service. */
    private Radio91847.AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for intents from the SetRingtoneService. */
    private Radio91847.SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for intents from the playlist manager. */
    private Radio91847.PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast receiver for intents from the audio cache service. */
    private Radio91847.AudioCacheServiceReceiver cacheServiceReceiver;

    // ---- User Interface ----

    /** TextView showing track title. */
    private TextView trackTitleView;

    /** Background image view. */
    private ImageView frostingView;

    /** Current playlist. */
    Playlist playlist;

    /** Pending load. */
    PendingLoad pendingLoad;

    /** Handle for seek bar. */
    SeekBar seekBar;

    /** Handle for track time view. */
    TextView timeCurrent;

    /** Progress timer for updating elapsed time. */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable10(this));

    /** Whether the blink shows the time next. */
    boolean blinkVisible;

    /** Runnable for updating progress timer. */
    Runnable progressUpdater = new ProgressUpdateRunnable7(this);

    /** Current status text. */
    String statusText;

    // ---- Audio Service Fields ----

    /** Audio service. */
    AudioService audioService;

    boolean started;

    // ---- Audio Cache Service Fields ----

    /** Audio cache service. */
    AudioCacheService audioCacheService;

    /** Set while the audio cache service is bound. */
    boolean cacheBound;

    // ---- Audio Service Connection ----

    /** Connection object for connecting to audio service. */
    private ServiceConnection audioConnection =
        new AudioServiceConnection6 (this);

    // ---- Audio Cache Service Connection ----

    /** Connection object for connecting to audio cache service. */
    private ServiceConnection cacheConnection =
        new CacheServiceConnection15 (this);

    // ---- Broadcast Receivers ----

    /** BroadcastReceiver for SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals (action)) {
                // Nothing to do here
            }
            else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals (action)) {
                // Nothing to do here
            }
        }

    }

    // ---- Intent Handling ----

    /**
     * Formats track information as it will be displayed in the UI.
     * @param track to format
     * @return formatted string
     */
    private String formatTrackTitle (AudioItem track) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
        // plus a space and the URI when isUriShared is set. The result is then formatted into
        // R.string.listening_to. A null track formats an empty string.
        String title = "";
        if (track != null) {
            title = track.getTitle();

            // Show artist, album and year after the title
            if (title != null && title.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String track_number = track.getYear();
                // Each part counts only when it is non-null and non-empty, so an empty artist
                // string is treated exactly like a missing one and adds no separator.
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveTrack = ((track_number != null) && (track_number.length() > 0));

                // If any of them are present, show anything that exists.
                if (haveArtist || haveAlbum || haveTrack) {
                    title = title + " (";
                    // comma records that a part was already written, so each later part is
                    // preceded by a comma and a space. Example: no artist, album "Best" and year
                    // "1999" give "Song (Best, 1999)"; only the year gives "Song (1999)".
                    boolean comma = false;
                    if (haveArtist) {
                        title = title + artist;
                        comma = true;
                    }
                    if (haveAlbum) {
                        if (comma) title = title + ", ";
                        comma = true;
                        title = title + album;
                    }
                    if (haveTrack) {
                        if (comma) title = title + ", ";
                        title = title + track_number;
                    }
                    title = title + ")";
                }

                // Append the location if the item asks for it.
                if (track.isUriShared()) {
                    // The space goes in only when there is text before the URI; in this branch the
                    // title is known to be non-empty, so the space is always added.
                    if (title.length() > 0) title += " ";
                    title += track.getUri();
                }
            }
            else {
                // With no title the URI stands in, and isUriShared is not applied, so the URI is not
                // added twice.
                String location = track.getUri();
                title = ((location == null) ||
                         (location.length() <= 0))
                    ? "" : (track.getUri());
            }
        }
        // The built text, possibly empty, is substituted into the listening_to resource format, so
        // callers get the framed phrase rather than the bare title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets selected track as system ringtone.
     *
     * @param position of selected track
     * @param type ringtone type
     */
    private void setAsRingtone (int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, a non-stream item, then device support for the ringtone type. The first failure
        // shows a long toast, and no service is started.
        boolean good = Environment.MEDIA_MOUNTED.equals
            (Environment.getExternalStorageState());
        if (good) {
            if (playlist != null) {
                // An out-of-range position gives null here, which is reported as
                // could-not-get-selected-item rather than throwing.
                AudioItem audioItem = playlist.isValidIndex (position)
                    ? playlist.getItem (position) : null;
                if (audioItem != null) {
                    if (audioItem.getTrackType().isStream()) {
                        // Only local files are supported
                        Toast.makeText
                            (this,
                                getString
                                (R.string.unable_to_set_live_stream,
                                    typeName (type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only TYPE_RINGTONE depends on telephony. Notification and alarm sounds
                        // pass on any device, including one where isSupportedPhone is false.
                        if (isSupportedPhone() ||
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Kick off the task
                            Intent intent =
                                    new Intent(Radio91847.this, SetRingtoneService.class);
                            // The service gets the item itself, the playlist folder and the type
                            // in one intent. SetRingtoneReceiver is registered for its
                            // RINGTONE_SET and ERROR actions.
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            // Ringtones are not supported on devices without telephony
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    typeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the PlaylistManager service.
     * @param maxAge Maximum age for use of existing saved playlists
     */
    private void loadPlaylist (long maxAge) {
        // Load the playlist
        Intent intent = new Intent ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.LOAD", null,
            Radio91847.this, Radio91847_PlaylistManager.class);
        // The manager reads the list from this JSON file. Its reply arrives as PLAYLIST_LOADED, or
        // as PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver calls expandPlaylist to build
        // the list from resources.
        intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
            "Radio91847_playlist.json");
        // maxAge is in milliseconds. onCreate and onRestart pass 86400000 (24 hours), and onCreate
        // passes 0 instead when a track info request is being restored.
        intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService (intent);
    }

    /**
     * Does nothing for a null list. The first call creates the adapter; later calls only swap the
     * playlist into the existing adapter, so the ListView keeps the same adapter object.
     */
    void refreshList (ListView list) {
        if (list != null) {
            // Set or recreate the list adapter
            if (this.getListAdapter () == null) {
                // Create new list
                setListAdapter (new PlaylistAdapter (this, playlist,
                    // list item layout
                    R.layout.audio_list_row_radio91847));
            }
            else {
                // Reset list
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter ();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // savePreferences writes listIndex and listTop. With nothing saved yet, both
                // default to 0, which puts row 0 at the top edge.
                int index = prefs.getInt ("listIndex", 0);
                int top = prefs.getInt ("listTop", 0);
                getListView ().setSelectionFromTop (index, top);
            }

            // Play first track, if this was a fresh instance
            if (initialTrackPending && (playlist != null) && (audioService != null)) {
                // Runs at most once per fresh instance, because the flag is cleared whether or not
                // a track starts. Track 0 starts only when the service asks to start, or is idle with a
                // different list loaded, so an existing session is not replaced.
                boolean track_loaded =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldStartPlaying() ||
                        (audioService.isIdle() && !track_loaded)) {
                    playTrack(0);
                }
                initialTrackPending = false;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     * @param mode new mode to set
     * @param message optional message (null or empty string if no message)
     */
    private void setPlaylistMode (PlaylistMode mode, String message) {
        // Update current playlist
        if (playlist != null) {
            // The mode is set on this list and on the service's list, since the service may hold a
            // different Playlist object from the one this screen shows.
            playlist.setPlaylistMode(mode);
        }

        // Update service
        Playlist audioList = (audioService != null)
            ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.setPlaylistMode (mode);
        }

        // Set preference to use for new playlists
        SharedPreferences prefs =
            getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the shared AudioActivity preferences file, as the
                // enum name so that it can be parsed back with valueOf.
                editor.putString
                    ("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the toast appears.
                editor.commit();
            }
        }

        // Inform user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode.
     * @param mode new mode to set
     * @param message optional message (null or empty string if no message)
     */
    private void setRepeatMode (RepeatMode mode, String message) {
        // Update the service
        if (audioService != null) {
            // The service takes the repeat mode through its own setter, unlike setPlaylistMode,
            // which changes the mode on the service's list instead.
            audioService.setRepeatMode (mode);
        }

        // Update current playlist
        if (playlist != null) {
            playlist.setRepeatMode (mode);
        }

        // Set preference to use for new playlists
        SharedPreferences prefs =
            getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getPlaybackMode reads this key back. The repeat indicator cycles from it, and
                // PlaylistManagerReceiver applies it to every loaded or expanded list.
                editor.putString
                    ("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Inform user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gets the repeat mode saved by setRepeatMode, OFF if none was saved.
     * @return repeat mode
     */
    RepeatMode getPlaybackMode() {
        // valueOf needs a RepeatMode constant name. setRepeatMode is the only writer of this key
        // in this class and stores mode.name(), so its values parse back.
        return RepeatMode.valueOf (getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
            .getString ("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Null or empty messages show nothing. Reusing one Toast replaces the text of a toast already
     * on screen instead of queueing a new toast for each message.
     */
    private void showToast (String message) {
        // The toast is reused for every message
        if (message != null && message.length() > 0) {
            if (toast == null)  {
                toast = Toast.makeText
                    (Radio91847.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the play and pause buttons.
     * @param isPlaying which button to show
     */
    void updatePlayButtons (boolean isPlaying) {
        // Update visibility of play/pause buttons
        boolean showPlay = isPlaying && isPlayingThisPlaylist();
        // Each button is looked up lazily and cached, and a failed lookup is retried on the next
        // call.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility (showPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility (showPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether the given URI has a cached copy.
     * @param uri item location
     * @return whether the cached file exists
     */
    boolean isCached (String uri) {
        // Short-circuiting means getFilePath is never called without a bound cache service or with
        // a null or empty URI. With the service unbound this returns false, so onCreateContextMenu
        // offers the download entries instead of delete.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the selected track.
     */
    private void playTrack(int position) {
        // position is a playlist index. onListItemClick and the context menu pass indexes that
        // already include positionOffset, and the cache receiver passes one from indexOfUri. The
        // index is made current first, so the highlight moves even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex (position);
        }
        AudioItem audioItem =
            ((AudioItem) getListAdapter().getItem (position));

        // Nothing is sent when the adapter has no item at this position or when the service is not
        // bound yet.
        if ((audioItem != null) && (audioService != null)) {

            // Tell the service to use the new list
            audioService.setPlaylist (playlist);
            audioService.refresh();

            // Autoplay is switched off before the play intent, which names the track to start
            // through TRACK_INDEX.
            audioService.setAutoPlay (false);

            // Notify the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null,
                Radio91847.this, audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view matters: updateNowPlaying writes the now-playing text
            // only when trackTitleView is null, so this makes the new track's title appear.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind, and bindRequested is set so that
            // onStart does not issue a second bind. When bound, the display is refreshed at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the filtered playlist to be used for audio playback.
     * @param filteredList playlist used by audio service
     */
    private void applyPlaylist (Playlist filteredList) {
        // Nothing happens unless both the service and filteredList exist. When the service has no
        // list yet, the inner checks are skipped and filteredList is simply handed to it.
        if ((audioService != null) && (filteredList != null)) {

            Playlist audioList = audioService.getPlaylist();

            if (audioList != null) {

                Playlist.prepareComparison();

                // If the service is playing a list that is neither this activity's list nor
                // filteredList, it is left alone. The early return also skips setPlaylist and
                // refresh.
                if (!audioList.matches(playlist)) {
                    if (!audioList.isSamePlaylist(filteredList)) {
                        // The currently running playlist was something else,
                        // leave it running.
                        return;
                    }

                    // Example: index 3 of the service's list still holds the item the service is
                    // playing, so 3 is kept. If the index is -1 or now holds another item, the
                    // playing item is looked up in filteredList, first with indexOf and then by
                    // URI. When it is not found, newPos stays -1 and filteredList keeps its own
                    // current index.
                    int newPos = audioList.getCurrentIndex();

                    // Keep the current position if it still holds the
                    // current track. Otherwise, look for the current track.
                    if ((newPos == -1) || !AudioItem.isSame
                            (audioList.getItem (newPos), audioService.getCurrentItem())) {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            newPos = filteredList.indexOf (curTrack);
                            if (newPos == -1) {
                                newPos = filteredList.indexOfUri (curTrack.getUri());
                            }
                        }
                        else {
                            newPos = -1;
                        }
                    }
                    if (filteredList.isValidIndex (newPos)) {
                        filteredList.setCurrentIndex (newPos);
                    }
                }

                // Copying the service's player state, for example Paused, lets the new list report
                // the same state once the service switches to it. This runs whether or not the
                // lists matched.
                filteredList.setPlayerState (audioService.getState());
            }

            // Specify new playlist
            audioService.setPlaylist (filteredList);
            // Tell the service to use the new list
            audioService.refresh();
        }
    }

    /**
     * Updates the visual display of the elapsed time as text.
     */
    void setTimeText (String timeText) {
        // Update time controls
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById (R.id.time_current);
        // The time view is looked up once and cached; onStop does not clear it, unlike
        // trackTitleView and seekBar.
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Converts ringtone type to a display string.
     * @param type Ringtone type
     * @return string describing ringtone type
     */
    private String typeName (int type) {
        String name = null;
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException. The
        // callers in this class pass only those three RingtoneManager constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString (R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Updates the status text.
     * @param trackTitle new track title
     */
    private void setTrackTitle (String trackTitle) {
        // statusText is stored before the view is touched, so onSaveInstanceState keeps the text
        // even when the view could not be found. The receivers also compare new text against it.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Makes the time view visible and stops the blink that runs while paused.
     */
    private void showTimeView () {
        // Both the timer and the cached time view must exist. setTimeText is what looks the view
        // up, so calls made before it has run change nothing.
        if ((progressTimer != null) && (timeCurrent != null)) {
            progressTimer.stop();
            timeCurrent.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and elapsed time.
     */
    private void resetSeekBar() {
        // Zeroes the bar and the text together, so the two agree after a stop.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops timer for progress updates.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) progressTimer.stop();
    }

    /**
     * Calls for expansion of playlist items.
     */
    final void expandPlaylist() {
        // The intent's resource extras carry the track files, titles, descriptions and types. The
        // playlist below is built without setResources and only sets the name, modes and owner for
        // the manager to fill.
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio91847_PlaylistManager.class);

        // This local playlist shadows the field. The field keeps its old list until
        // PlaylistManagerReceiver takes the manager's cached list on PLAYLIST_EXPANDED. Repeat is
        // OFF here and is replaced by the saved repeat mode at that point.
        Playlist playlist = new PlaylistExpander (this).setName(baseUrl + playlistUrl)
                        .setLoadMode (PlaylistLoadMode.AUTOMATIC).setPlaylistMode (getPlaylistMode())
                        .setRepeatMode (RepeatMode.OFF)
                        .setOwner (getClass().getName()).build();

        if (playlist != null) {
            // Set the static playlist
            Radio91847_PlaylistManager.setCachedPlaylist(playlist);

            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio91847_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio91847_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio91847_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio91847_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91847_playlist.json");
            // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON
            // file that loadPlaylist reads.
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService (intent);
            // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
            // with status ERROR_EXPANDING, or until onStop hides it.
            showRefreshProgress();
        }
        else {
            // When the builder returns null, nothing is sent to the manager, and the list is
            // redrawn with whatever playlist is already held.
            Toast.makeText (Radio91847.this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            refreshList (getListView());
        }
    }

    /**
     * Gets the best available playlist mode setting.
     * Looks through the current playlist and audio service.
     * @return playlist mode
     */
    final PlaylistMode getPlaylistMode() {
        // Initial guess
        PlaylistMode mode = null;

        // Precedence is this activity's list, then the service, then SEQUENTIAL when neither
        // exists. The shuffle indicator toggles on this value, so with no list and no bound
        // service a tap turns shuffle on.
        if (mode == null) {

            // See if there is a current playlist
            if (playlist != null) {
                // Use current list's mode if available
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                // See if there is an audio service
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves scroll position of playlist.
     */
    private void savePreferences() {
        // Save scroll position
        int index = getListView().getFirstVisiblePosition();
        View indexView = getListView().getChildAt(0);
        int offset = (indexView == null) ? 0 : indexView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt ("listIndex", index);
                editor.putInt ("listTop", offset);

                // Player state and current index are written only when a list exists, under
                // playerState and currentTrack.
                if (playlist != null) {
                    editor.putString
                        ("playerState", playlist.getPlayerState().name());
                    editor.putInt
                        ("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Checks whether the audio service is playing this activity's playlist.
     * @return whether this playlist is the service's playlist
     */
    final boolean isPlayingThisPlaylist() {
        // AudioServiceReceiver, updateNowPlaying and updatePlayButtons all check this, so
        // broadcasts about another station's list do not change this screen. A null service or a
        // null list gives false.
        return  (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist (audioService.getPlaylist()));
    }

    /**
     * Determines if this phone *can* work properly with ringtone API.
     * (False if this device has no telephony.)
     * @return whether this phone works with ringtone API
     */
    private boolean isSupportedPhone () {
        // A null TelephonyManager counts as supported; only PHONE_TYPE_NONE turns ringtone support
        // off.
        TelephonyManager tm
            = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType () !=
            TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates shareable intent for currently playing track.
     */
    private Intent createShareIntent () {
        // Convenience variable
        AudioItem playInfo;

        // Get current track
        String trackTitle = "";
        // Text precedence is the service's now-playing text, unless it is empty or equal to
        // no_track, plus the URI when the item allows sharing it. Next comes this list's selected
        // item through formatTrackTitle, and last the station name. The first branch is taken
        // whenever the service has a current track, whichever list it plays.
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                    !nowPlaying.equals (getString (R.string.no_track))) {
                trackTitle =
                    getString(R.string.listening_to, nowPlaying);
            }

            playInfo = audioService.getCurrentItem();
            if (playInfo != null) {
                // Example: now-playing text equal to no_track leaves trackTitle empty, so a shared
                // URI is added without a leading space and becomes the whole text.
                if (playInfo.isUriShared()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle = trackTitle + playInfo.getUri();
                }
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // No track currently playing, use the selected one
            trackTitle = formatTrackTitle(playlist.getCurrentItem());
        }

        // Fall back to the theme title
        if (trackTitle.length() == 0) {
            // Reached when no earlier source gave any text, for example with no current track and
            // no selected index.
            trackTitle = getString(R.string.listening_to,
                UiHelper.getStationName(Radio91847.this, themeIndex));
        }

        // Return the configured intent
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
        return share;
    }

    /**
     * Replaces the refresh button by a progress indicator.
     */
    private void showRefreshProgress() {
        // Before the options menu is built, refreshItem is null and the request is only
        // remembered. onCreateOptionsMenu calls this again once it has the item, and that call
        // clears the flag.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            // Start animation when the refresh action is ready
            refreshInProgress = true;
        }
    }

    /**
     * Replaces the progress indicator with a refresh button.
     */
    final void hideRefreshProgress() {
        // Hide progress indicator
        if (refreshItem != null) {
            // Passing null removes the progress layout, so the item shows its normal icon again.
            refreshItem.setActionView(null);
        }

        refreshInProgress = false;
    }

    /**
     * Shows the progress of the current track, if it belongs
     * to this playlist.
     */
    final void updateNowPlaying () {
        // Acts only while the service plays this activity's list, so another station's progress is
        // not shown here.
        if ((audioService != null) && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show current time
                int timeValue = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (timeValue != -1) {
                    setTimeText (TimeFormatter.format (timeValue));
                }
                else {
                    setTimeText ("0:00");
                }

                // While playing, progressUpdater is posted to run once on the main thread after
                // 1000 ms.
                if (audioService.isPlaying() && (timeCurrent != null)) {
                    timeCurrent.postDelayed (progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons are updated in both branches, including when the service has no current
            // track.
            updatePlayButtons (audioService.isPlaying());
        }
    }

    /**
     * Writes current playlist to JSON file.
     */
    final void savePlaylist () {
        // The manager takes the list from its static cache, so setCachedPlaylist must run before
        // startService; the intent carries only the file name. The PLAYLIST_SAVED reply changes
        // nothing on screen.
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.action.SAVE", null,
            Radio91847.this, Radio91847_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
            "Radio91847_playlist.json");
        Radio91847_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates UI based on changes to audio service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();

            // Only react to events for this playlist
            if (isPlayingThisPlaylist ()) {
                if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals (action)) {
                    // STATE must hold a PlayerState constant name, since valueOf below parses it.
                    String state =
                        intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.STATE");
                    int playerType =
                        intent.getIntExtra
                            ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(state)) {
                        // Preparing shows the pause button and resets the progress before the
                        // track has a duration.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            showTimeView();
                            if (seekBar != null)
                                seekBar.setProgress (0);
                            setTimeText ("0:00");

                            break;
                        case Playing:
                            // The seek bar spans the track, in milliseconds like its progress.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            // Later POSITION_CHANGED progress values are measured against this
                            // maximum.
                            if ((seekBar != null) && (audioService != null))
                                seekBar.setMax (audioService.getDuration());
                            // Update the time display
                            updateNowPlaying();
                            updatePlayButtons (true);
                            showTimeView();
                            break;
                        // Paused starts the progress timer, which was built with BlinkRunnable10.
                        // showTimeView stops it again on Preparing, Playing or Stopped.
                        case Paused:
                            updatePlayButtons (false);
                            progressTimer.start();
                            break;
                        // Stopped clears the title unless it currently shows no_track, so that
                        // message survives a stop. A null statusText leaves the title alone.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons (false);
                            showTimeView();

                            if ((statusText != null) &&
                                    !statusText.equals (getString (R.string.no_track)))
                                setTrackTitle ("");
                            break;
                        default:
                            break;
                    }

                    // Redraw the highlight, regardless
                    BaseAdapter adapter =
                        (BaseAdapter) getListAdapter ();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                    // The bar and the text take the same SEEK_POSITION value; without a seek bar,
                    // only the text moves. A missing extra reads as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra
                            ("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress (seekPosition);

                        // Update time controls
                        setTimeText
                            (TimeFormatter.format (seekPosition));
                    }
                    else {
                        // No seek bar
                        int seekPosition = intent.getIntExtra
                            ("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        // Update time controls
                        setTimeText
                            (TimeFormatter.format (seekPosition));
                    }
                }

                else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update status text
                    String nowPlayingText =
                        intent.getStringExtra
                            ("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. Example: while Stopped with
                    // statusText "Song", a new text "Next" becomes an empty string, so the cleared
                    // title stays cleared. If statusText is already no_track, "Next" is shown.
                    if ((nowPlayingText == null) ||
                            (nowPlayingText.length() == 0)) {
                        nowPlayingText =
                            getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                             (audioService.getState() == PlayerState.Stopped)) {
                        // Avoid clobbering stop message
                        if ((statusText != null) &&
                                !statusText.equals (getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle (nowPlayingText);
                }

                else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                }

                else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals (action)) {
                    // A missing ERROR_MESSAGE extra leaves the title as it is.
                    String errorMessage =
                        intent.getStringExtra
                            ("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle (errorMessage);
                    }
                }

            }

        }

    }

    /**
     * Receiver for audio cache service broadcasts: shows how a download goes in the title line,
     * plays a track downloaded to be played, and redraws the list, whose rows show what is cached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            // Messages use the matching item's title when the URI is in this list, and the raw URI
            // otherwise. With no list or no FROM_URI extra, index stays -1.
            String fromUri = intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            int index = ((playlist != null) && (fromUri != null)) ? playlist.indexOfUri (fromUri) : -1;
            String title = (index != -1) ? playlist.getItem (index).getTitle() : fromUri;
            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals (action)) {
                setTrackTitle (getString (R.string.downloading, title));
            }
            else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals (action) ||
                     "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
                setTrackTitle (getString (R.string.downloaded, title));
                // Playback starts only for items in this list and only when AUTOPLAY is true. The
                // DOWNLOAD intent from the preload-and-play menu entry sets AUTOPLAY true; the
                // plain download entry sets it false.
                if ((index != -1) &&
                        intent.getBooleanExtra ("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                    playTrack (index);
                }
            }
            else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals (action)) {
                // Errors carry their text in the FILE extra; an empty or missing one keeps the
                // current title.
                String error = intent.getStringExtra ("com.galrilio.muzicaortodoxa.extra.FILE");
                if ((error != null) && (error.length() > 0)) {
                    setTrackTitle (error);
                }
            }
            // Every action redraws the list, including DELETED, which has no branch above.
            BaseAdapter adapter = (BaseAdapter) getListAdapter ();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Updates playlist and UI based on broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();

            // shouldPlay is computed before the playlist field is replaced. isSamePlaylist therefore
            // compares the service's list with the list this screen showed before the load. Moving
            // it below the assignment would compare against the new list instead.
            if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // Hand the new list to the service only if it is
                // already using this playlist (or none)
                boolean shouldPlay =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded or expanded list gets the repeat mode saved by setRepeatMode and the
                // mode from getPlaylistMode.
                RepeatMode repeatMode = getPlaybackMode();
                PlaylistMode shuffleMode = getPlaylistMode();

                // getCachedPlaylist is the manager's static hand-off; a null result leaves the
                // current list and the screen unchanged.
                Playlist list =
                    Radio91847_PlaylistManager.getCachedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode (shuffleMode);
                    // applyPlaylist runs before refreshList, so a current index moved to the
                    // service's playing item is in place when the list is drawn and the initial
                    // track is picked.
                    applyPlaylist(playlist);
                    refreshList(getListView());

                    // The freshly loaded list is written back to the same JSON file right away.
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist (playlist);
                        audioService.refresh();
                    }

                    // updateNowPlaying runs only in the LOADED case; the EXPANDED case below does
                    // not call it.
                    updateNowPlaying();

                    // Blink the time display while paused
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() ==
                            PlayerState.Paused))
                        progressTimer.start();
                }

            } else if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals (action)) {
                // No saved copy was usable, so the list is built from the resource arrays instead,
                // and the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals (action)) {
                // These are the same steps as PLAYLIST_LOADED, except that nothing is saved here
                // and updateNowPlaying is not called. expandPlaylist already set
                // SAVE_AFTER_EXPANDING on its request.
                boolean shouldPlay =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getPlaybackMode();
                PlaylistMode shuffleMode = getPlaylistMode();
                Playlist list =
                    Radio91847_PlaylistManager.getCachedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode (shuffleMode);
                    applyPlaylist(playlist);
                    refreshList(getListView());

                    if (shouldPlay) {
                        audioService.setPlaylist (playlist);
                        audioService.refresh();
                    }
                }

                // The spinner is hidden even when the manager handed back no list.
                hideRefreshProgress();
            } else if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                // No status to update
            } else if ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.ERROR"
                        .equals (action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect:
                // it stops the spinner that expandPlaylist started.
                final String statusValue =
                    intent.getStringExtra
                        ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---- Activity Overrides ----

    @Override
    protected void onActivityResult (int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        // The tracker is told before super, which by default finishes the activity.
        ActivityTracker.onBackPressed (this);
        super.onBackPressed ();
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            switch (target.getId()) {
                case R.id.play:
                    // Play hands the service this list and starts the list's current index, or
                    // index 0 when there is no list. The PLAYER_TYPE value equals the one sent
                    // when binding in onStart.
                    if (audioService != null) {
                        // Tell the service to use the new list
                        audioService.setPlaylist (playlist);
                        audioService.refresh();

                        // Notify the audio service
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio91847.this, audioService.getClass());
                        intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra
                            ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    // Pause and stop go to the service whatever list it is playing.
                    if (audioService != null) {
                        Intent intent = new Intent (audioService.getPauseAction(), null,
                            Radio91847.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // Stop button stops current track
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio91847.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, it moves to the previous track itself.
                    // Otherwise only this list's current index moves and the highlight is redrawn;
                    // nothing plays.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio91847.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        // Redraw the highlight, regardless
                        BaseAdapter adapter =
                            (BaseAdapter) getListAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as prev, with a MANUAL advance on the local list.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio91847.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        // Redraw the highlight, regardless
                        BaseAdapter adapter =
                            (BaseAdapter) getListAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with
                    // a toast.
                    if (getPlaylistMode() ==
                            PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode
                            (PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // stored preference rather than from the list's own mode.
                    switch (getPlaybackMode()) {
                        case OFF:
                            // now repeat current song
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // now repeat all songs
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // now repeat is off
                            setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * onCreateContextMenu stores the adapter row as the item id and the action as the group id, so
     * the playlist index is the row plus positionOffset. Example: row 2 with positionOffset 0 acts
     * on index 2. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        // Find the selected item
        int position = item.getItemId();
        if (position != -1) {
            position += positionOffset;

            switch (item.getGroupId()) {
                case 14: {
                    // Play
                    playTrack (position);
                }
                break;
                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Acts only when the service holds this list and the row is its current
                        // item; a pause on any other row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent (position)) {
                            audioService.refresh();
                            audioService.setAutoPlay (false);

                            // Tell audio service to pause
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio91847.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent (position)) {
                            audioService.refresh();
                            audioService.setAutoPlay (false);

                            // Tell audio service to stop
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio91847.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18: {
                    if ((audioService != null) && (playlist != null)) {

                        // For the current row of the list the service holds, the track is released
                        // and its cache progress reset. For any other row, only the cache progress
                        // is reset, and only while the cache service is bound. The list is redrawn
                        // only when something changed.
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent (position)) {
                            audioService.refresh();
                            audioService.setAutoPlay (false);
                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                audioCacheService
                                    .setProgress
                                        (playlist.getUriAt (position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                .setProgress
                                    (playlist.getUriAt (position), 0);
                            updateList = true;
                        }

                        // Redraw the list
                        if (updateList) {
                            BaseAdapter adapter =
                                (BaseAdapter) getListAdapter ();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 1: {
                    // Ringtone
                    if (ringtoneEnabled) {
                        // setAsRingtone repeats the storage, item and telephony checks before
                        // anything is sent.
                        setAsRingtone (position,
                            RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        setAsRingtone (position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        setAsRingtone (position,
                            RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
                case 4: {
                    // Share
                    if (shareEnabled) {

                        Intent share;
                        if (playlist != null) {

                            // The share text comes from formatTrackTitle, with the station name
                            // when that text is empty. A missing list or item is reported by
                            // toast, and no activity starts.
                            AudioItem audioItem = playlist.getItem (position);
                            if (audioItem != null) {
                                String text = formatTrackTitle (audioItem);

                                // Fall back to the theme title
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        UiHelper.getStationName(Radio91847.this, themeIndex));
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                share = null;
                            }

                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            share = null;
                        }

                        if (share != null) {
                            startActivity (share);
                        }
                    }
                }
                break;
                case 15: {
                    // Skip to
                    playTrack (position);
                }
                break;
                case 6: {
                    // Show track info
                    if (playlist != null) {
                        // gettingTrackInfo must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch task.
                        AudioItem audioItem = playlist.getItem (position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isStream();
                            gettingTrackInfo = audioItem;
                            showDialog(Radio91847.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem (position);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without it the request is
                            // dropped.
                            audioCacheService.cancelDownload (audioItem.getUri());
                        }
                    }
                }
                break;

                case 19: {
                    // Delete cached copy
                    if (playlist != null) {
                        // With the cache service bound, the copy is deleted directly. Otherwise a
                        // DELETE intent carrying the URI starts the service to do it.
                        AudioItem audioItem = playlist.getItem (position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .deleteCached (audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent
                                    ("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                                intent.putExtra
                                    ("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                startService (intent);
                            }
                        }
                    }
                }
                break;

                case 12: {
                    // Make available offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (position);
                        // Only cacheable, non-stream items are downloaded. The intent path sets
                        // AUTOPLAY false, so the receiver does not start playback when the
                        // download completes.
                        if ((audioItem != null) &&
                            audioItem.isCacheable() &&
                            !audioItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download
                                    (audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent
                                    ("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                                intent.putExtra
                                    ("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra
                                    ("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService (intent);
                            }
                        }
                    }
                }
                break;

                case 11: {
                    // Preload and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (position);
                        // Same as the plain download but with AUTOPLAY true, so
                        // AudioCacheServiceReceiver calls playTrack when DOWNLOADED or
                        // ALREADY_IN_CACHE arrives for an item of this list.
                        if ((audioItem != null) &&
                            audioItem.isCacheable() &&
                            !audioItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download
                                    (audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent
                                    ("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                                intent.putExtra
                                    ("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra ("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Set up controls
        ViewStub controlStub =
            (ViewStub) findViewById (R.id.music_controls);
        if (controlStub != null) {
            // The stub is inflated before the lookups below, so views from the radio_controls
            // layout are in the hierarchy when findViewById runs. NO_ID keeps the inflated
            // layout's own id.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView)
                    controlView.findViewById(R.id.track_title);
                if (textView != null) {

                    // A parse failure is swallowed, and the title keeps its layout color.
                    try {
                        textView.setTextColor
                            (ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {

                    }
                }
            }
        }

        // Each button is looked up only if it is not cached yet, and it gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set action bar background
        if (themeIndex == -1)
            themeIndex = UiHelper.getThemeId(this);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar (actionBar, false,
                themeHelper.lookup (this, "list"));
            UiHelper.applyTheme (this, actionBar, themeIndex);
        }

        ListView thisListView = getListView();

        // Long-pressing a row builds the menu in onCreateContextMenu.
        registerForContextMenu (thisListView);

        // Set background frosting
        View background = findViewById(R.id.background_frosting);
        if (background != null)
            background.setBackgroundColor(0x7f333333);

        boolean trackInfoPending;
        // When restoring, trackInfoPending is true if a fetch was in progress (gettingTrackInfo
        // was saved) or if the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean
                ("ShowingTrackInfo");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable
                ("GettingTrackInfo");
            trackInfoPending = (gettingTrackInfo != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString
                ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString
                ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString
                ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString
                ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString
                ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString
                ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt
                ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString
                ("StatusText");
            // A restored status text is put back on screen at once.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean
                ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean
                ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean
                ("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // Only a fresh start, with no saved state, plays a track automatically. refreshList clears
        // the flag the first time it runs with both a list and a bound service.
        initialTrackPending = (savedInstanceState == null);

        // When the manager is idle, an expandable list is loaded from its saved JSON copy and gets
        // a refresh action. Otherwise the list is built here from the four resource arrays and
        // drawn at once.
        if (!Radio91847_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean saved =
                Playlist.isExpandable(this,
                    R.array.Radio91847_track_types, R.array.Radio91847_track_files);
            playlistExpandable = saved;
            if (saved) {
                needRefreshAction = true;
                // maxAge is 0 instead of 86400000 (24 hours) while track info is being restored.
                loadPlaylist ((showingTrackInfo ||
                               trackInfoPending)
                    ? 0L : 86400000L);
            }
            else {
                // don't show a refresh control
                playlist = new PlaylistExpander(this).setName(baseUrl + playlistUrl)
                    .setResources(this, R.array.Radio91847_track_files,
                        R.array.Radio91847_track_titles,
                        R.array.Radio91847_track_descriptions,
                        R.array.Radio91847_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode()).setRepeatMode (RepeatMode.OFF)
                    .setOwner (getClass().getName()).build();
                refreshList (thisListView);
            }
        }
        else {
            // When the manager is already loading or expanding, its reply will set the list. The
            // flags are computed here only on a fresh start, since restored state already carried
            // them.
            if (savedInstanceState == null) {
                boolean saved =
                    Playlist.isExpandable(this,
                        R.array.Radio91847_track_types, R.array.Radio91847_track_files);
                playlistExpandable = saved;
                needRefreshAction = saved;
            }

            // An expansion in progress shows the spinner now, or once the menu exists.
            if (Radio91847_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Activity tracking
        ActivityTracker.onCreate(this);

        WindowHelper.applySettings (this);

        WindowManager wm = (WindowManager)getSystemService (WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu
        (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The items added below store the adapter row, not this offset position;
        // onContextItemSelected adds positionOffset again.
        int position = adapterMenuInfo.position + positionOffset;

        if ((playlist != null) && playlist.isValidIndex (position)) {
            AudioItem audioItem = playlist.getItem (position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Group 6: track info
                menu.add (6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, while notification, alarm and share depend only
            // on their flags. These entries are added even when the row's item is null.
            if (ringtoneEnabled && isSupportedPhone()) {
                menu.add (1, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add (2, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add (3, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_share);
            }

            // Cacheable non-stream items get the delete entry when a cached file exists, and the
            // two download entries otherwise. isCached is false while the cache service is
            // unbound.
            if ((audioItem != null) && audioItem.isCacheable() &&
                    !audioItem.getTrackType().isStream()) {
                if (isCached (audioItem.getUri())) {
                    menu.add (19, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add (11, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_cache_and_play);
                    menu.add (12, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * The framework creates each managed dialog once per id and reuses it; onPrepareDialog fills
     * its content before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 0:
                result = DialogFactory.create(Radio91847.this);
                break;
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new Radio91847TrackInfoOkListener(this))
                .setOnCancelListener(new Radio91847TrackInfoCancelListener(this))
                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Shows indeterminate progress while the fetch task runs; cancelling goes to
                // Radio91847ProgressCancelListener.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage
                    (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                    (new Radio91847ProgressCancelListener(this));
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share intent is built once, when the menu is created, from the state at that moment.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {

                    // Set file with share history to the provider and
                    // set the share intent.
                    shareActionProvider.setShareHistoryFileName
                        ("share_history.xml");
                    shareActionProvider.setShareIntent (createShareIntent());
                }
            }
        }
        else {
            menu.removeItem (R.id.share);
        }

        // The default menu is inflated after the share item is handled. refreshItem is kept only
        // when a refresh action is needed, and a deferred spinner request starts now.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem =
                menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        final AudioService service = audioService;

        // Associated cleanup tasks
        if (trackInfoTask != null) {
            // The track info task is cancelled with interruption, and the references to it and its
            // item are dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        // Clearing the frosting view's drawables releases them along with the activity.
        if (frostingView != null) {
            frostingView.setImageDrawable (null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The adapter position becomes a playlist index; a negative result is ignored.
        int index = position + positionOffset;
        if (index >= 0) {
            playTrack (index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio91847.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the list from resources
                // through the manager.
                savePreferences();
                expandPlaylist();
                result = true;
                break;
            case R.id.share: {
                startActivity(createShareIntent());
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode (PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a list exists; without one, result stays false.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:

                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                result = true;
                break;
        }

        // Items that leave result false, such as the shuffle entries or repeat entries with no
        // playlist, are offered to UiHelper.handleOptionsItem and then to super. Anything handled
        // reports true.
        if ((result == false) && !UiHelper.handleOptionsItem(this, item)) {
            result = super.onOptionsItemSelected(item);
        }
        else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause (this);
        super.onPause();

        // Saves the scroll position, which refreshList reads back, together with the player state,
        // on every pause.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The dialog is filled only when showingTrackInfo is set and the view exists. Each
                // field's heading, divider and text are shown together when the value is
                // non-empty, and hidden together otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText
                                (getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            ScrollView scrollView =
                                (ScrollView) trackInfoView
                                .findViewById (R.id.scrollview);
                            // Scrolling is posted so that it runs after the dialog has laid out
                            // the new description text.
                            if (scrollView != null)
                                scrollView.post(new ScrollToBottomTask
                                    (Radio91847.this, scrollView));
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch task is chosen by source: streams use StreamInfoTask with the URI,
                // assets use AssetLoadTask with an opened file descriptor, and other files use
                // FileInfoTask with the URI. trackInfoTask holds the task so onDestroy can cancel
                // it.
                AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.getTrackType().isStream()) {
                        // Live stream
                        gettingTrackInfo = audioItem;
                        StreamInfoCallback2 trackInfoCallback =
                            new StreamInfoCallback2(this, audioItem);
                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.getUri());
                    } else {
                        // Local file
                        gettingTrackInfo = audioItem;
                        Radio91847TrackInfoCallback trackInfoCallback =
                            new Radio91847TrackInfoCallback(this,
                                audioItem);
                        if (audioItem.isAsset()) {
                            // Asset
                            AssetLoadTask assetLoadTask =
                                new AssetLoadTask(trackInfoCallback);
                            trackInfoTask = assetLoadTask;

                            try {

                                // Open the asset
                                String assetId = audioItem.getUri();

                                // Complete path
                                String folder = playlist != null ? playlist.getFolder() : null;
                                // Example: folder "tracks" and URI "a.mp3" open the asset
                                // "tracks/a.mp3"; a null or empty folder uses the URI as it is.
                                if ((folder != null) &&
                                        !"".equals(folder))
                                    assetId = folder + "/" + assetId;

                                assetLoadTask.execute
                                    (getAssets().openFd(assetId));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the request is cleared, and the
                                // error message is posted to run after this method returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post
                                        (new ShowIoErrorCallback(
                                            Radio91847.this,
                                            audioItem));
                            }
                        } else {
                            // File
                            FileInfoTask fileInfoTask =
                                new FileInfoTask(trackInfoCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask
                                .execute(audioItem.getUri());
                        }
                    }
                } else {
                    // With no item to fetch, a no-track message is posted instead.
                    if (handler != null)
                        handler.post
                            (new ShowNoTrackCallback
                                (Radio91847.this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react. EXPANDED status rebuilds the list from resources, SAVED
        // reloads the JSON copy with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91847_PlaylistManager
                .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Applied to the list view in onResume
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and then cleared, so a later resume without saved
        // state leaves the scroll alone.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list's own state goes under listState, and the remaining keys mirror the ones
        // onCreate reads back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable
                ("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise no key is written,
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView
                .findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt
                    ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle",
            trackInfoTitle);
        outState.putString ("TrackInfoAlbum",
            trackInfoAlbum);
        outState.putString ("TrackInfoArtist",
            trackInfoArtist);
        outState.putString ("TrackInfoYear",
            trackInfoYear);
        outState.putString ("TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString ("TrackInfoDescription",
            trackInfoDescription);

        // The refresh flags are saved so that a recreated activity can restart the spinner once
        // its menu is ready.
        outState.putBoolean ("StartProgressWhenActionReady",
            refreshInProgress);
        outState.putBoolean
            ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean
            ("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        // Update the action bar theme
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getDefaultPlayerType (this);

        // bindRequested prevents a second bind while one is pending, and onStop resets it on
        // unbind.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true; // block duplicate requests
            Intent intent = new Intent ("com.galrilio.muzicaortodoxa.audio.action.START", null,
                Radio91847.this, AudioService.class);
            intent.putExtra ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService (intent, audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which loads this station's cache
        if (audioCacheService == null) {
            bindService (new Intent (Radio91847.this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Listen for audio cache service broadcasts
        if (cacheServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls all four, so each start registers them once.
            IntentFilter filter =
                new IntentFilter ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver =
                new Radio91847.AudioCacheServiceReceiver ();
            registerReceiver (cacheServiceReceiver, filter);
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction ("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new Radio91847.AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                registerReceiver (audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                new Radio91847.SetRingtoneReceiver ();
            if (ringtoneReceiver != null) {
                registerReceiver (ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter
                ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.galrilio.muzicaortodoxa.Radio91847.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                new Radio91847.PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                registerReceiver (playlistManagerReceiver, filter);
            }
        }

        // Set up progress controls
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable &&
                !Radio91847_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The background task is cancelled with interruption.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindRequested, so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioCacheService != null) {
            unbindService(cacheConnection);
            audioCacheService = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart, and
        // hideRefreshProgress also clears any deferred spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

}
