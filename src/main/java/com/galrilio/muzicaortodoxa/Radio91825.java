/*
 * Shows one radio station's playlist as a list with playback controls, and drives playback through
 * a bound AudioService. When the tracks can be expanded, onCreate asks the
 * Radio91825_PlaylistManager service to load a saved playlist file; otherwise it builds the
 * playlist directly from bundled resource arrays. The manager answers through broadcasts, and
 * PlaylistManagerReceiver swaps the result in, shares it with the audio service and redraws the
 * list. onStart binds the audio and cache services and registers four receivers, and onStop undoes
 * all of it, so service references and cached views are only valid between those calls. Commands
 * go out as startService intents built from the service's action strings, and AudioServiceReceiver
 * turns the service's state, position and title broadcasts back into button, seek bar and title
 * updates.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener: onCreate attaches it to the play, pause and stop
 * buttons, and onClick dispatches on the clicked view's id.
 */
public class Radio91825 extends SherlockListActivity implements View.OnClickListener {

    // Debug flag
    private static boolean debugEnabled = true;
    // Supplies the background used for the action bar
    private static ThemeHelper themeHelper = new ThemeHelper();
    // Background task that is cancelled when the activity stops
    private CacheSyncTask4 loadTask;
    // The view inside the track info dialog
    private View trackInfoView;
    // The current scroll position of the track info ScrollView
    int trackInfoScrollY;
    // Track information - title
    String trackInfoTitle;
    // Track information - album title
    String trackInfoAlbum;
    // Track information - artist
    String trackInfoArtist;
    // Track information - year
    String trackInfoYear;
    // Track information - shoutcast (name of current program)
    String trackInfoShoutcast;
    // Track information - description
    String trackInfoDescription;
    // The item whose track information is being fetched
    AudioItem trackInfoItem;
    // The track info fetch task
    TrackInfoTask trackInfoFetchTask;
    // If true, this playlist can be expanded by the PlaylistManager service
    private boolean playlistExpandable;
    // Set when the activity has just been created without a saved state
    boolean firstStart;
    // Set if onRetainNonConfigurationInstance was called
    private boolean configurationRetained;
    // The current rotation of the device's display
    private int displayRotation = -1;
    // The connection that binds the audio service
    private ServiceConnection playerConnection = new Radio91825PlaybackConnection(this);
    // The connection that binds the AudioCacheService
    private ServiceConnection cacheConnection = new Radio91825CacheConnection(this);
    // Blinks the time display while playback is paused
    ProgressTimer progressController = new ProgressTimer(new Radio91825BlinkTask(this));
    // Updates the playback position display
    Runnable positionUpdater = new Radio91825ProgressTask(this);
    /**
     * -1 means the theme has not been read yet. onCreate fills it from UiHelper.getThemeId, and it
     * then picks the action bar theme and the station name used as a fallback share text.
     */
    private int themeIndex = -1;
    /**
     * Holds the ListView state taken from the saved bundle in onRestoreInstanceState until
     * onResume applies it. onResume then clears it so the state is applied only once.
     */
    private Parcelable listState;
    /**
     * Only set in onCreateOptionsMenu, and only when needsRefreshAction is true. While it is null,
     * showRefreshProgress records the request in progressWhenReady instead of touching the action
     * bar.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show the refresh spinner, made before the menu item existed. It is
     * saved in the instance state so a spinner requested before a rotation is still shown once the
     * new menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * Playlist.isExpandable in onCreate, so only expandable playlists get a refresh action.
     */
    private boolean needsRefreshAction;
    /**
     * Whether the track info dialog is open. It is saved and restored with the instance state, and
     * onPrepareDialog only fills the dialog's fields while it is true.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate both the context menu entries and their handlers. A disabled entry is not
     * added to the menu, and a selected one is still reported as handled without doing anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Added to a list position to get the playlist index; onListItemClick, onCreateContextMenu and
     * onContextItemSelected all apply it. With the default 0, list position 4 is playlist index 4.
     */
    private int listOffset;
    /**
     * Checked together with bindRequested so the activity issues at most one bind to the audio
     * service; onStop clears both after unbinding.
     */
    boolean serviceConnected = false;
    /**
     * True from the moment bindService is called until onStop unbinds. This stops onStart and
     * playTrackAt from binding again while a connection is still pending.
     */
    private boolean bindRequested = false;
    boolean optionFlag = false;
    // Receives the results of the ringtone service
    private Radio91825.SetRingtoneReceiver setRingtoneReceiver;
    // Receives playlist-related broadcasts
    private Radio91825.PlaylistManagerReceiver playlistManagerReceiver;
    // Receives the cache service's broadcasts
    private Radio91825.AudioCacheServiceReceiver cacheServiceReceiver;
    // The playlist shown in this activity
    Playlist playlist;
    CacheSyncTask4 playlistLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change to the default player type
     * takes effect on the next start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // ***************************** Playback Controls *****************************
    // The seekbar that shows the playback position
    SeekBar seekBar;
    // The TextView that shows the playback position
    TextView timeCurrentView;
    // The TextView that shows the current track title
    private TextView trackTitleView;
    // The view that displays the album art image for the current track
    private ImageView albumArtView;
    /**
     * The three buttons are looked up lazily by id, and onCreate attaches this activity as their
     * click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // The text shown as the current track title
    String statusText;
    // ***************************** Service ***************************************
    // The bound audio service
    AudioService audioService;
    // Receives playback broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    boolean serviceStarted;
    // ***************************** Download Caching ******************************
    AudioCacheService audioCacheService;

    // **************************** Audio Playback Support *********************************
    /**
     * This class listens for broadcasts from the audio service to update the interface's playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * The activity whose views and services this receiver updates; every branch goes through
         * this reference.
         */
        final Radio91825 radio;

        /**
         * Class constructor
         *
         * @param outer The parent Radio91825 instance.
         */
        public AudioServiceReceiver(Radio91825 outer) {
            super();
            radio = outer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
            // ERROR, the actions registered for this receiver in onStart.
            String action = intent.getAction();

            // Only listen to intents from the service that's actually playing our playlist
            if (radio.isPlayingThisPlaylist()) {
                if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                    intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

                    // The state extra is the name of a PlayerState constant. Enum.valueOf throws
                    // if the extra is missing or names no constant, so the service must always
                    // send a valid name.
                    switch (PlayerState.valueOf(stateText)) {
                        case Preparing:
                            // Show the title of the track being prepared
                            if (radio.audioService != null) {
                                // Preparing and Playing both pass true, but updatePlayPauseButtons
                                // only shows the pause button when the service is playing this
                                // activity's playlist.
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            }
                            radio.updatePlayPauseButtons(true);
                            // Stops the paused-state blinking and forces the time view visible
                            // again, so the time is not left in its blinked-off state once
                            // playback resumes.
                            if (radio.progressController != null && radio.timeCurrentView != null) {
                                radio.progressController.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Reset the contents of the progress control
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setTimeText("0:00");
                            break;

                        case Playing: {
                            // The seek bar spans the track, in milliseconds like its progress.
                            if (radio.seekBar == null) {
                                // onStop clears seekBar, so it is looked up again here before the
                                // duration is applied after a restart.
                                radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                            }
                            if (radio.seekBar != null && radio.audioService != null) {
                                // The duration becomes the seek bar's maximum, and the
                                // POSITION_CHANGED branch sets progress in the same units. So a
                                // position half the duration puts the thumb at the middle.
                                radio.seekBar.setMax(radio.audioService.getDuration());
                            }
                            // Refreshes the title, time and buttons from the service and, while
                            // playing, schedules positionUpdater to keep the time moving.
                            radio.updatePlaybackUi();
                            radio.updatePlayPauseButtons(true);
                            if (radio.progressController != null && radio.timeCurrentView != null) {
                                radio.progressController.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Paused:
                            // Turn the buttons back to play and blink the time
                            radio.updatePlayPauseButtons(false);
                            if (radio.progressController != null) {
                                // While paused, progressController toggles the time display. Every
                                // other state stops it and makes the time visible again.
                                radio.progressController.start();
                            }
                            break;

                        case Stopped:
                            if (radio.seekBar == null) {
                                radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                            }
                            if (radio.seekBar != null) {
                                radio.seekBar.setProgress(0);
                            }
                            radio.setTimeText("0:00");
                            radio.updatePlayPauseButtons(false);

                            if (radio.progressController != null && radio.timeCurrentView != null) {
                                radio.progressController.stop();
                                radio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title when playback stops, unless it already shows the
                            // no_track text. statusText mirrors the last text set through
                            // setTrackTitle, so it can be compared without reading the view.
                            if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the play/pause icon in the list UI
                    BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (radio.seekBar != null) {
                        // The same position drives both the seek bar and the time text. When the
                        // seek bar is not available, only the text is updated.
                        int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

                        radio.seekBar.setProgress(seekPosition);
                        radio.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

                        radio.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

                    // An empty or missing title becomes the no_track string. While stopped, new
                    // text is replaced with "". For example, "Hymn" arriving while stopped with
                    // "Psalm" shown becomes "", but it is shown as-is if no_track or nothing was
                    // shown before.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = radio.getString(R.string.no_track);
                    } else if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped) {
                        // Ignore the new text while playback is stopped
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    radio.setTrackTitle(trackTitle);
                } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do; a STATE_CHANGED broadcast follows
                } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title line; a broadcast without a message leaves
                    // the title untouched.
                    String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        radio.setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    // **************************** Ringtone Support *********************************
    /**
     * This class listens for broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        final Radio91825 radio;

        /**
         * Keeps the activity reference, mirroring the other receivers; onReceive does not use it.
         */
        public SetRingtoneReceiver(Radio91825 outer) {
            super();
            radio = outer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are received but cause no UI change.
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound has been set
            } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }

    }

    // **************************** Download Cache Support *********************************
    /**
     * This class listens for broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio91825 radio;

        public AudioCacheServiceReceiver(Radio91825 outer) {
            super();
            radio = outer;
        }

        /**
         * Shows how a download goes in the title line, plays a track downloaded to be played, and
         * redraws the list, whose rows show what is cached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every cache broadcast names its track by URI. The index is -1 when no playlist is
            // loaded, the URI is missing or the URI is not in the playlist, and the title then
            // falls back to the raw URI.
            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            int index = radio.playlist != null && fromUri != null ? radio.playlist.indexOfUri(fromUri) : -1;
            String title = index != -1 ? radio.playlist.getItem(index).getTitle() : fromUri;
            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The downloading and downloaded strings are format strings that take the track
                // title.
                radio.setTrackTitle(radio.getString(R.string.downloading, title));
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                radio.setTrackTitle(radio.getString(R.string.downloaded, title));
                // This is how "Download and play" ends in playback: the cache service reports the
                // track as downloaded or already cached with AUTOPLAY set, and the track is then
                // played at its playlist index.
                if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                    radio.playTrackAt(index);
                }
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text travels in the FILE extra; an empty or missing one leaves the
                // title as it was.
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
                if (error != null && error.length() > 0) {
                    radio.setTrackTitle(error);
                }
            }
            // Runs for every action, including DELETED, which has no branch above, so a removed
            // download still updates the rows that show what is cached.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    // ****************************** Playlist Management ************************************
    /**
     * This class listens for broadcasts from the playlist manager service to update the
     * interface's playlist state and content.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Radio91825 radio;

        public PlaylistManagerReceiver(Radio91825 outer) {
            super();
            radio = outer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before radio.playlist is replaced. It is true when the service
                // has no playlist yet or holds the one this activity showed until now.
                boolean playingCurrentPlaylist = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

                // Get a reference to the playlist that's now loaded and playable
                Playlist p = Radio91825_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    radio.playlist = p;
                    // The repeat mode comes from preferences. getPlaylistMode now reads the new
                    // playlist itself, so the shuffle mode stays as the loaded playlist has it.
                    radio.playlist.setRepeatMode(radio.getPlaybackMode());
                    radio.playlist.setPlaylistMode(radio.getPlaylistMode());
                    // Moves the service's current track into the new playlist object before the
                    // list adapter is pointed at it.
                    radio.syncServicePlaylist(radio.playlist);
                    radio.updateListAdapter(radio.getListView());
                    // Writes the freshly loaded playlist back to Radio91825_playlist.json through
                    // the manager.
                    radio.savePlaylist();
                    if (playingCurrentPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                    }
                    // Update the playback UI for the loaded playlist
                    radio.updatePlaybackUi();
                    // A paused service sends no new state broadcast when the playlist is swapped,
                    // so the blinking is restarted here, as the Paused branch would do.
                    if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
                        // Blink the time while paused
                        if (radio.progressController != null) {
                            radio.progressController.start();
                        }
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist does not exist yet and needs to be expanded from the bundled resources
                radio.expandPlaylist();
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except there is no save here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingCurrentPlaylist = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

                // Get a reference to the playlist that's now loaded and playable
                Playlist p = Radio91825_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    radio.playlist = p;
                    radio.playlist.setRepeatMode(radio.getPlaybackMode());
                    radio.playlist.setPlaylistMode(radio.getPlaylistMode());
                    radio.syncServicePlaylist(radio.playlist);
                    radio.updateListAdapter(radio.getListView());
                    if (playingCurrentPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refresh();
                    }
                }
                // Put the refresh button back on the action bar
                radio.hideRefreshProgress();
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");

                if (stateText != null) {
                    // The status extra is the name of a PlaylistStatus constant and is converted
                    // the same way as the player state.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);

                    switch (status) {
                        // Only a failed expansion needs UI work here, namely removing the refresh
                        // spinner; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            radio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // **************************** Playlist Helper Support *********************************
    private String getNowPlayingText(AudioItem item) {
        String trackTitle = "";

        // If we have an AudioItem to get some properties from, use it.
        if (item != null) {
            trackTitle = item.getTitle();

            // Include the title, plus any of the other attributes that might be present
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isUriShared()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.getUri();
                }
            }
            // Fall back to the URI
            else {
                String uri = item.getUri();

                if (uri != null && uri.length() > 0) {
                    trackTitle = item.getUri();
                } else {
                    trackTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * offset is a playlist index and sound is a RingtoneManager type. The checks run in order
     * (external storage, playlist, item, stream, phone service), and the first one that fails
     * shows a toast instead of starting SetRingtoneService.
     */
    private void setAsSound(int offset, int sound) {
        // External storage is needed to set a sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Does the current playlist exist?
            if (playlist != null) {
                // Get the audio item at the position selected in the context menu
                AudioItem item = (playlist.isValidIndex(offset) ? playlist.getItem(offset) : null);

                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        // Tell the user that they can't use a stream source for these
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
                    }
                    // A ringtone can't be set on a device without phone service
                    else if (!hasPhoneService() && sound == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the SetRingtoneService set the sound
                        Intent next = new Intent(this, SetRingtoneService.class);
                        next.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        next.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        next.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(next);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start the service that loads the playlist from a saved file.
     */
    private void loadPlaylist(long acceptableAge) {
        Intent next = new Intent("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.LOAD", null, this, Radio91825_PlaylistManager.class);

        next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91825_playlist.json");
        next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(next);
    }

    /**
     * Helper method that initializes or updates the list adapter that backs our ListView.
     */
    void updateListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                // Create a new adapter for the playlist
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91825));
            } else {
                PlaylistAdapter pla = (PlaylistAdapter) getListAdapter();

                if (pla != null) {
                    pla.setPlaylist(playlist);
                }
            }
            // Reposition the list to where it was when it was last saved
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both values default to 0, so a first run shows the top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                // Scrolls the activity's own ListView; the list argument only serves as the null
                // check above.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On the first start, begin playing the first track if the service is loading
            // or is playing a different playlist
            if (firstStart && playlist != null && audioService != null) {
                // True when the service already holds this playlist.
                boolean playerReady = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay happens when the service asks for it, or when it is already playing
                // some other playlist; then track 0 of this one takes over.
                if (audioService.shouldStartPlaying() || (audioService.isPlaying() && !playerReady)) {
                    playTrackAt(0);
                }
                // Cleared only after the playlist and the service are both present, so an earlier
                // call made before the service connected can still trigger autoplay later.
                firstStart = false;
            }
        }
    }

    /**
     * Bring the playlist in the audio service in line with the given playlist.
     */
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist aplaylist = audioService.getPlaylist();
            if (aplaylist != null) {
                Playlist.prepareComparison();
                // Compares against the field playlist, not p. When called from the receivers, the
                // field already refers to p.
                if (!aplaylist.matches(playlist)) {
                    // The service plays another playlist; leave it alone
                    if (!aplaylist.isSamePlaylist(p)) {
                        return;
                    }
                    int currentIndex = aplaylist.getCurrentIndex();

                    // The service's index can only be trusted if its playlist's item at that index
                    // is the service's current item. Otherwise the current item is looked up in p,
                    // first as an object and then by URI.
                    if (currentIndex == -1 || !AudioItem.isSame(aplaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = p.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // For example, a track playing at index 5 of the old list whose
                                // URI sits at index 3 of p makes p's current index 3.
                                currentIndex = p.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid (such as -1 when nothing matched) leaves p's own
                    // current index unchanged.
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied into p only when the service already had a playlist.
                p.setPlayerState(audioService.getState());
            }
            // Reached whenever no early return happened, including when the service had no
            // playlist, so a newly bound service gets this playlist.
            audioService.setPlaylist(p);
            audioService.refresh();
        }
    }

    // ******************************* Toggle Shuffle ***********************************
    /**
     * Set the playlist mode (SHUFFLE or SEQUENTIAL) and store it as the user's preference.
     */
    private void setShuffleMode(PlaylistMode mode, String announcement) {
        // Set the new mode on our playlist
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        // Set the new mode on the service's playlist
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.setPlaylistMode(mode);
        }
        // Store the mode as the user's preference
        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        // Let the user know their changes have taken effect
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    // ******************************* Cycle Repeat *************************************
    /**
     * Set the playlist repeat state in the audio service and in the playlist
     *
     * @param repeat
     */
    private void setRepeatMode(RepeatMode repeat, String announcement) {
        // Inform the currently playing service
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        // Set the new mode on our playlist
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        // Store the mode as the user's preference
        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        // Let the user know their changes have taken effect
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode getPlaybackMode() {
        // Falls back to OFF when nothing is stored. A stored value that is not a RepeatMode name
        // would make valueOf throw.
        return RepeatMode.valueOf(this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the shown text instead of
     * queueing several toasts.
     */
    private void showToast(String announcement) {
        if (announcement != null && announcement.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(announcement);
                statusToast.show();
            }
        }
    }

    // ********************************************************************************
    // ********************* Playback Button Commands *********************************
    // ********************************************************************************
    /**
     * Show the correct buttons based on whether or not we're playing this playlist.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingThisOne = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisOne) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisOne) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps a URI to a file path. While that service is unbound, every track
     * counts as not cached, so the menu offers the download entries.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // ********************************************************************************
    // ********************* Playlist Selection and Playback **************************
    // ********************************************************************************
    /**
     * Hand the playlist to the audio service and start playing the track at the given index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Get the item that's going to be played
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // Give the playlist reference to the service.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            // Start the service with the play action and bind to it if needed
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
            startService(service);
            // Reset the cached title view
            trackTitleView = null;
            // When not yet connected, the same intent is used to bind; otherwise the UI is
            // refreshed at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Show the given text in the playback position view.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // ********************************************************************************
    // ********************* Context Menu Item Commands *******************************
    // ********************************************************************************
    private String getRingtoneTypeName(int type) {
        String typeName = null;

        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    // ********************************************************************************
    // ********************* Track Title Update Commands ******************************
    // ********************************************************************************
    /**
     * @param title
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ********************************************************************************
    // ********************* Playlist Update Commands *********************************
    // ********************************************************************************
    final void expandPlaylist() {
        Intent next = new Intent("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91825_PlaylistManager.class);
        Playlist p = new PlaylistExpander(this).setName("Radio91825/radio_playlist_457519_412595_91825")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
                .build();

        if (p != null) {
            // Set before the service starts, so the manager finds the playlist to expand when it
            // handles the intent.
            Radio91825_PlaylistManager.setCurrentPlaylist(p);
            // Specify the resource arrays that the playlist is expanded from
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91825_track_files);
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91825_track_titles);
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91825_track_descriptions);
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91825_track_types);
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91825_playlist.json");
            next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(next);
            // Show a progress indicator where the refresh item is
            showRefreshProgress();
        } else {
            // If no playlist could be built, the list is still refreshed with whatever playlist
            // the activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(this.getListView());
        }
    }

    /**
     * Prefers this activity's playlist, then the service's setting, and defaults to SEQUENTIAL
     * when neither exists.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the scroll position in the list and the playlist state
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null ? 0 : v.getTop());

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the position as part of the state:
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    // The player state and current track are stored in the same per-activity
                    // preferences as the scroll position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as phone service, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Build the "listening to" share intent
     */
    private Intent buildShareIntent() {
        String trackTitle = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                trackTitle = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShared()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackTitle = getNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, trackTitle);

        return i;
    }

    /**
     * When the menu item does not exist yet, the request is recorded and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so a menu created afterwards does not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Update the title, position and buttons from the audio service when it plays this playlist.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only set when the view is not cached, so a title already on screen
                // (such as an error or download message) is kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                // Keep the position display updated while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist as the manager's current one before starting SAVE; the PLAYLIST_SAVED
     * reply needs no action.
     */
    final void savePlaylist() {
        Intent next = new Intent("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.action.SAVE", null, this, Radio91825_PlaylistManager.class);

        next.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91825_playlist.json");
        Radio91825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(next);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop become startService intents addressed to the service's own class. Prev
     * and next go to the service only when it plays this playlist; otherwise they just move this
     * playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play commands
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from this playlist's current index, or from 0 when no playlist is
                    // loaded.
                    service.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    service.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(service);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // Previous: ask the service if it plays this playlist, otherwise move back in the playlist
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist being true implies audioService is not null, so this
                    // branch can use it directly.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Next: ask the service if it plays this playlist, otherwise move forward in the playlist
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // If the mode is SHUFFLE, toggle to SEQUENTIAL and vice versa.
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes based on the current mode and announces the new
                // mode with a toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Cycle through the repeat modes
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the mode
                // stored in preferences.
                switch (getPlaybackMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the command, and the item id carries the list position set in
     * onCreateContextMenu. A group that is not handled here, or an id of -1, is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId != -1) {
            // Adjust the item ID to reflect the true position in the playlist
            itemId = itemId + listOffset;
            switch (item.getGroupId()) {
                // Set as ringtone
                case 1:
                    // A disabled entry is still reported as handled, so the selection is not
                    // passed on to the superclass.
                    if (ringtoneEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                // Share this track
                case 4:
                    Intent i = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getItem(itemId);
                            if (mediaItem != null) {
                                String trackTitle = getNowPlayingText(mediaItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    handled = true;
                    break;
                // Basic information about the track
                case 6:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        if (mediaItem != null) {
                            // The track info is fetched when dialog 3 is prepared. That is where
                            // onPrepareDialog reads trackInfoItem, which must therefore be set
                            // before showDialog.
                            mediaItem.getTrackType().isStream();
                            trackInfoItem = mediaItem;
                            // Load the track information and display it when ready
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Download and play
                case 11:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        // Only cacheable, non-stream items can be downloaded; other items are
                        // ignored silently.
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.getTrackType().isStream()) {
                            if (this.audioCacheService != null) {
                                // With the cache service bound, it is called directly. Otherwise a
                                // DOWNLOAD intent carries the same choice in its AUTOPLAY extra,
                                // which the DOWNLOADED broadcast returns to
                                // AudioCacheServiceReceiver.
                                this.audioCacheService.download(mediaItem.getUri(), false, true);
                            } else {
                                Intent service = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", mediaItem.getUri());
                                service.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                // "Download"
                case 12:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.getTrackType().isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(mediaItem.getUri(), false, false);
                            } else {
                                Intent service = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", mediaItem.getUri());
                                service.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                // "Cancel Download"
                case 13:
                    // Cancelling needs the bound cache service; there is no fallback intent as
                    // there is for downloading.
                    if (playlist != null && this.audioCacheService != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        if (mediaItem != null) {
                            this.audioCacheService.cancelDownload(mediaItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                // "Play Now"
                case 14:
                    playTrackAt(itemId);
                    handled = true;
                    break;
                // "Play"
                case 15:
                    playTrackAt(itemId);
                    handled = true;
                    break;
                // "Pause"
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing.
                        boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId));

                        if (isCurrentItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // "Stop"
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId));

                        if (isCurrentItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // "Reset"
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        boolean isCurrentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId));

                        // Resetting the current track also releases it in the service. Any track,
                        // current or not, gets its cached progress set back to 0 when the cache
                        // service is bound.
                        if (isCurrentItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // "Remove Downloaded"
                case 19:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        if (mediaItem != null) {
                            // Deleting works the same way as downloading: a direct call when the
                            // cache service is bound, otherwise a DELETE intent carrying the URI.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(mediaItem.getUri());
                            } else {
                                Intent service = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", mediaItem.getUri());
                                startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;
                // This is not a case that we can handle
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the views and action bar, restores the saved UI state, then either starts loading or
     * building the playlist, or waits for a load or expansion already in progress in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Inflate the playback controls
        ViewStub playButtonsView = (ViewStub) findViewById(R.id.music_controls);
        if (playButtonsView != null) {
            // The generic audio_list layout gets the radio control layout through its ViewStub.
            // NO_ID keeps the inflated view's own id.
            playButtonsView.setLayoutResource(R.layout.radio_controls);
            playButtonsView.setInflatedId(View.NO_ID);
            View controls = playButtonsView.inflate();
            if (controls == null) {
                playButtonsView.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // If the color string cannot be parsed, the exception is caught and the
                        // title keeps its default color.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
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
        // Get the theme so we can configure the ActionBar
        if (themeIndex == -1) {
            themeIndex = UiHelper.getThemeId(this);
        }
        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            UiHelper.setUpActionBar(bar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, bar, themeIndex);
        }
        // Set up the context menu for the list
        ListView contentsList = this.getListView();
        this.registerForContextMenu(contentsList);
        // Semi-transparent list background
        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            // In ARGB, an alpha of 0x7f is 127 of 255, so the dark grey frosting lets about half
            // of the background through.
            v.setBackgroundColor(0x7f333333);
        }
        boolean fetchTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info has to be shown again when the dialog was open or a fetch was pending
            // when the state was saved.
            fetchTrackInfo = (trackInfoItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh progress indicator
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Refresh button
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Is this list even expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh creation may autoplay in updateListAdapter; a recreation after a
        // configuration change does not.
        firstStart = (savedInstanceState == null);
        if (!Radio91825_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91825_track_types, R.array.Radio91825_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Load the saved playlist; accept any age when track info is being restored
                loadPlaylist((!showingTrackInfo && !fetchTrackInfo ? 86400000L : 0L));
            } else {
                // Build the playlist from the bundled resources
                playlist = (new PlaylistExpander(this))
                        .setName("Radio91825/radio_playlist_457519_412595_91825")
                        .setResources(this, R.array.Radio91825_track_files, R.array.Radio91825_track_titles, R.array.Radio91825_track_descriptions, R.array.Radio91825_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // A playlist that cannot be expanded is available at once, so the list is filled
                // without waiting for a broadcast.
                updateListAdapter(contentsList);
            }
        } else {
            // The manager is busy, and its broadcast will deliver the playlist. On a fresh start,
            // only the refresh action needs deciding here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91825_track_types, R.array.Radio91825_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Radio91825_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        // Remember the current display rotation
        WindowManager wManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation time is kept in displayRotation.
        Display dm = wManager.getDefaultDisplay();
        if (dm != null) {
            displayRotation = dm.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo i) {
        super.onCreateContextMenu(menu, v, i);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) i;
        if (playlist != null) {
            // Get the playlist index for the item that was clicked
            int selectedOffset = info.position + listOffset;
            if (playlist.isValidIndex(selectedOffset)) {
                AudioItem item = playlist.getItem(selectedOffset);

                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone needs a phone service
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
                // A file on a server can be downloaded, and a downloaded one deleted
                if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                    // A cached track offers removal; an uncached one offers download-and-play and
                    // plain download.
                    if (isCached(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
                        menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
            }
            break;
            // Basic information about the track
            case 2: {
                // The content view is inflated once, when the dialog is created; onPrepareDialog
                // fills it again each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Radio91825ClickListener(this))
                        .setOnCancelListener(new Radio91825CancelListener(this));

                dialog = builder.create();
            }
            break;
            // Still reading information about the track
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Radio91825TaskCancelListener(this));
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theActionBar) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, theActionBar);
        if (showShareAction) {
            MenuItem shareItem = theActionBar.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    // Attach it to a history file
                    provider.setShareHistoryFileName("share_history.xml");
                    // Set the intent to share
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            theActionBar.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, theActionBar);
        // Do we offer a "refresh playlist" item in the action bar?
        if (needsRefreshAction) {
            // Keeping the item lets showRefreshProgress and hideRefreshProgress replace its view
            // with a spinner later.
            refreshMenuItem = theActionBar.findItem(R.id.refresh);
            // If the progress indicator was supposed to already be there, show it
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            theActionBar.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(theActionBar);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService tempService = audioService;

        if (trackInfoFetchTask != null) {
            trackInfoFetchTask.cancel(true);
            trackInfoFetchTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Get rid of the album art
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int offset, long id) {
        int position = offset + listOffset;
        if (position >= 0) {
            playTrackAt(position);
        }
        super.onListItemClick(l, v, offset, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Expand the playlist again
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same place once
                // the re-expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Share what we are listening to
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            // Shuffle mode on
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            // Shuffle mode off
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat mode: off
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Repeat mode: the current track only
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Repeat mode: all tracks in the playlist
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService api = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here are offered to UiHelper first, then to the superclass.
        if (handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Displays basic information about the track
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // The title row stays visible and shows track_has_no_title when the title is
                    // empty; the other sections are hidden instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null) {
                            // The scroll is posted to the scroll view's queue rather than run now.
                            trackInfoScrollView.post(new Radio91825ScrollRunnable(this, trackInfoScrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Start a task that gathers information about the track
        else if (id == 3) {
            if (trackInfoItem != null) {
                // Streams have their metadata read from the URI by StreamInfoTask; files are read
                // by FileInfoTask, or by AssetLoadTask when they are bundled assets.
                if (trackInfoItem.getTrackType().isStream()) {
                    AudioItem p = trackInfoItem;
                    trackInfoItem = p;
                    Radio91825MetadataCallback c = new Radio91825MetadataCallback(this, p);
                    StreamInfoTask sift = new StreamInfoTask(c);
                    trackInfoFetchTask = sift;
                    sift.execute(p.getUri());
                } else {
                    AudioItem p = trackInfoItem;
                    trackInfoItem = p;
                    Radio91825TrackInfoCallback c = new Radio91825TrackInfoCallback(this, p);
                    // A bundled asset has to be opened through the asset manager
                    if (p.isAsset()) {
                        AssetLoadTask alt = new AssetLoadTask(c);
                        trackInfoFetchTask = alt;
                        try {
                            String fileName = p.getUri();
                            String basePath = playlist != null ? playlist.getFolder() : null;
                            if (basePath != null && !"".equals(basePath)) {
                                // For example, a playlist folder "radio" and item URI "a.mp3" open
                                // the asset "radio/a.mp3"; an empty folder opens the URI as given.
                                fileName = basePath + "/" + fileName;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                            alt.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is cleared and a
                            // runnable posted to the main thread finishes the dialog for that
                            // item.
                            e.printStackTrace();
                            trackInfoFetchTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio91825TrackInfoRunnable(this, p));
                            }
                        }
                    }
                    // Other files are read by name
                    else {
                        FileInfoTask fit = new FileInfoTask(c);
                        trackInfoFetchTask = fit;
                        fit.execute(p.getUri());
                    }
                }
            } else {
                if (mainHandler != null) {
                    // With no item to fetch, an error runnable is posted to the main thread
                    // instead of starting a task.
                    mainHandler.post(new Radio91825TrackErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus playlistStatus = Radio91825_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keep the list state until onResume
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore the list state saved with the instance state
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the list state
        this.listState = this.getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Save the item whose track info is being fetched
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Save whether the track info is shown and its scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is only read from the view while the dialog is shown.
                // Otherwise the last stored trackInfoScrollY is not written.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh progress indicator
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // Refresh playlist
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        // Is the playlist expandable?
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Track title
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(this.getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        // Bind to the audio service
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which loads this station's cache
        if (audioCacheService == null) {
            // The cache service is bound whenever it is not yet set; onStop unbinds it only when
            // it is set.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receive the cache service's broadcasts
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            // DELETED has no branch in AudioCacheServiceReceiver, but receiving it still redraws
            // the list.
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, filter);
        }
        // Receive playback broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receive the results of the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receive the playlist manager's broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Make sure the UI reflects the current state
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio91825_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbind from the audio service
        if (serviceConnected) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        // Unbind from the audio cache service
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drop cached view references
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending spinner request, since the receivers that would end the
        // expansion are unregistered.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService api = audioService;
    }

    // Handler used to post track info results
    private final Handler mainHandler = new Handler();
    /**
     * Created lazily by showToast and reused for every announcement.
     */
    private Toast statusToast = null;
}
