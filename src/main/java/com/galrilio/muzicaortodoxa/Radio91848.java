/*
 * Shows one station's playlist as a list with play, pause, stop, previous and next controls.
 * onCreate builds the playlist from resource arrays or, when the playlist is expandable, asks a
 * playlist manager service to load a saved copy. onStart binds the audio and cache services and
 * registers four receivers, which push state, progress, cache and playlist changes back into
 * package-private fields; onStop undoes all of this. Playback works by handing the playlist to the
 * bound AudioService and starting it with action intents. Repeat and playlist modes are kept in
 * shared preferences, and context menu groups set sounds, share, show track info and manage cached
 * downloads.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio91848 extends SherlockListActivity implements View.OnClickListener {
    /**
     * The preferences file used by setPlaylistMode, setRepeatMode, getRepeatMode and
     * getPlaylistMode; list scroll and player state go to getPreferences instead.
     */
    private static final String APPLICATION_PREFERENCES_NAME = "com.galrilio.muzicaortodoxa.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // configuration options
    private static boolean enableSetAs = true;
    /**
     * Static, so one helper serves every instance; onCreate looks up its "list" entry for the
     * action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Set from the default display at the end of onCreate, and -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it once from UiHelper.getThemeId, and it themes
     * the action bar and picks the station name for share text.
     */
    int themeColor = -1;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled;
     * shareVisible alone controls the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Used with the "Radio91848/" prefix as the built playlist's name, while PLAYER_PLAYLIST_FILE
     * names the file the manager loads and saves.
     */
    private final static String PLAYLIST_FILE = "radio_playlist_457519_412595_91848";
    private final static String PLAYER_PLAYLIST_FILE = "Radio91848_playlist.json";

    // player status text
    String statusText;

    // variables for gathering track info
    AudioItem pendingItem;
    /**
     * The running metadata task, set in onPrepareDialog for DIALOG_GETTING_TRACK_INFO and
     * cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved across recreation; while it is true, onCreate passes a max age of 0 to loadPlaylist
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are shown by onPrepareDialog, where a null or empty field hides its
     * row, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description's scroll offset, read from the dialog in onSaveInstanceState and reapplied
     * through a runnable posted to the scroll view.
     */
    int trackInfoScrollY;

    // menu options
    private MenuItem refreshItem;

    // connections to services
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    /**
     * Both connections are created with the activity and bound in onStart.
     */
    private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection(this);

    // set while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    // UI elements
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle and set back to null by playTrack and onStop.
     * updateNowPlaying rewrites the title only while it is null.
     */
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reused by showToast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Package-private so the audio receiver can set it. It is cleared in onStop and found again on
     * the next Playing broadcast or resetProgress.
     */
    SeekBar seekBar;
    TextView timeCurrentView;

    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable savedListState;

    private boolean refreshPending; // start the progress icon when the refresh menu item is available

    /**
     * Stops a second bind while the first is pending; it is reset in onStop only when the
     * connection had reported being bound.
     */
    private boolean bindRequested = false;
    boolean audioCacheBound;

    /**
     * True only for a fresh creation. setupList uses it to decide once on auto play and then
     * clears it.
     */
    boolean firstLoad;

    // interfaces with services we connect to
    AudioService audioService;
    private Radio91848$AudioServiceReceiver audioReceiver;
    private Radio91848$PlaylistManagerReceiver playlistReceiver;
    private Radio91848$SetRingtoneReceiver ringtoneReceiver;
    private Radio91848$AudioCacheServiceReceiver cacheReceiver;
    Playlist playlist; // the current playlist
    AudioCacheService audioCacheService;

    boolean isPlaylistExpanded = false;

    PendingLoad pendingLoad;

    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    boolean serviceBound = false;
    /**
     * Decides whether the options menu keeps the refresh item. It is true for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. It decides whether the list is built at once
     * or loaded through the manager, and whether onStop and onRestart use the manager.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncWorkerTask pendingLoadTask;

    /**
     * Builds the "listening to" text for an item.
     *
     * The item's title is followed by its album, artist and year where present; an item without
     * a title is described by its URI. A <code>null</code> item gives an empty description.
     *
     * @see AudioItem#getTitle()
     *
     * @param item the item to describe.
     * @return the text, formatted with the listening_to resource string.
     */
    private String buildTitle(final AudioItem item) {
        String title = "";
        if ( item != null ) {
            String track = item.getTitle();
            if ( track != null && track.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: track "Psalm" with album "Vespers" and artist "Choir" gives "Psalm
                // (Vespers, Choir)"; with only an artist it gives "Psalm (Choir)".
                if ( hasAlbum || hasArtist || hasYear ) {
                    title = track + " (";
                    if ( hasAlbum ) { // album
                        title += album;
                        if ( hasArtist ) { // album, artist
                            title += ", " + artist;
                        }
                        if ( hasYear ) { // album, artist (if present), year
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist ) { // artist
                        title += artist;
                        if ( hasYear ) { // artist, year
                            title += ", " + year;
                        }
                    }
                    else { // year
                        title += year;
                    }
                    title += ")";
                }
                else {
                    title = track;
                }
                // A shared URI follows the built text after one space.
                if ( item.isUriShared() ) { // shoutcast
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
            else { // name
                // Without a title, the bare URI is used with no album or URI suffix, and an empty
                // URI leaves the text empty.
                track = item.getUri();
                if ( track != null && track.length() > 0 ) {
                    title = item.getUri();
                }
            }
        }
        // The text is wrapped in listening_to even when it is empty, for a null item too.
        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(final View view) {
        if ( view != null ) {
            final int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // Play first hands the screen's playlist to the service, so the service plays
                    // this list even if it held another. The track index falls back to 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // The same player type value that onStart binds with.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if ( id == R.id.prev ) {
                // isPlaybackActive also ensures audioService is not null. When the service plays
                // this list, it moves the track itself; otherwise only the local index moves and
                // the list is redrawn, without starting playback.
                if ( isPlaybackActive() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ) {
                    // playback is not active, so we need to manipulate the playlist ourselves:
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlaybackActive() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if ( playlist != null ) {
                    // playback is not active, so we need to manipulate the playlist ourselves:
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle_box ) {
                // toggle between sequential and shuffle
                if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat_box ) {
                // cycle through repeat modes OFF -> ONE_TRACK -> ALL_TRACKS -> OFF...
                switch ( getRepeatMode() ) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        AudioItem audioItem;
        Intent intent;

        // The item id is the row position that onCreateContextMenu stored, and the group id
        // selects the action.
        int index = item.getItemId();
        if ( index != -1 ) {
            // listOffset turns the row position into a playlist index, as in onCreateContextMenu
            // and onListItemClick.
            index += listOffset;
            switch (item.getGroupId()) {
                // Groups 1 to 3 check the feature flags again before setting a sound, matching the
                // checks that added these items.
                case 1 : {
                    if ( ringtoneEnabled ) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2 : {
                    if ( notificationEnabled ) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3 : {
                    if ( alarmEnabled ) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4 : {
                    if ( shareEnabled ) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String track = buildTitle(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, UiHelper.getStationName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // A missing playlist or item only shows a toast, and no chooser is
                        // started.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6 : {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if ( audioItem != null ) {
                            // The result of isStream is not used; onPrepareDialog decides how the
                            // info is read.
                            audioItem.getTrackType().isStream();
                            // pendingItem carries the item into onPrepareDialog, which starts the
                            // info task while the progress dialog shows.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11 : {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        // Only cacheable non-stream items are downloaded, and group 11 asks for
                        // playback once done. With the cache service bound it is called directly;
                        // otherwise a DOWNLOAD intent carries the URI and the AUTOPLAY flag, which
                        // the cache receiver also reads from DOWNLOADED broadcasts.
                        if ( audioItem != null && audioItem.isCacheable() && ! audioItem.getTrackType().isStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12 : {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(index);
                        if ( audioItem != null && audioItem.isCacheable() && ! audioItem.getTrackType().isStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13 : {
                    if ( playlist != null ) {
                        // Cancelling needs the bound cache service; without it this choice has no
                        // effect.
                        if ( audioCacheService != null ) {
                            audioItem = playlist.getItem(index);
                            if ( audioItem != null ) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                }
                case 14 : {
                    // Groups 14 and 15 both play the selected track.
                    playTrack(index); // i.e. play
                    break;
                }
                case 15 : {
                    playTrack(index);
                    break;
                }
                case 16 : {
                    // if the selected file is currently playing then pause it
                    if ( audioService != null && playlist != null ) {
                        // Pause and stop act only when the service plays this screen's list and
                        // the chosen row is its current track; otherwise the choice is ignored.
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index) ) {
                            // selected file is playing
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17 : {
                    // if the selected file is currently playing then just stop playback
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index) ) {
                            // selected file is playing
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18 : {
                    // if the selected file is currently playing then stop playback before resetting its cached progress
                    if ( audioService != null && playlist != null ) {
                        boolean changed = false;
                        if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index) ) {
                            // selected file is playing: stop playback then reset the track
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            // The player is released before the cached progress is reset, so the
                            // player cannot write its position back afterwards.
                            audioService.releaseTrack();
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            changed = true;
                        }
                        else if ( audioCacheService != null ) {
                            // reset track
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            changed = true;
                        }
                        // The list is redrawn only when a reset was requested, which shows the
                        // new cache state.
                        if ( changed ) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19 : {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCached(audioItem.getUri());
                            }
                            else {
                                intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default : {
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else {
            // An item id of -1 names no row, so the superclass handles the item.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls layout is put into the stub before inflating. NO_ID keeps the layout's own
        // id on the inflated view, and if nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView text = (TextView)inflated.findViewById(R.id.track_title);
                if ( text != null ) {
                    try {
                        // A parse failure is ignored and leaves the default text color.
                        int color = ColorParser.parse("#bebebe");
                        text.setTextColor(color);
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // Missing buttons are tolerated; each button that is found sends its clicks to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }
        // Resolved once per instance, since -1 marks the color as unset.
        if ( themeColor == -1 ) {
            themeColor = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeColor);
        }

        ListView lv = getListView();
        // Registering the list makes long presses open onCreateContextMenu.
        registerForContextMenu(lv);
        View view = findViewById(R.id.background_frosting);
        if ( view != null ) {
            view.setBackgroundColor(2134061875);
        }

        boolean getTrackInfo = false;
        // Restores the track-info dialog state and the title. A saved pendingItem means an info
        // fetch was still pending, which lifts the playlist age limit below.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null ) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may trigger auto play in setupList.
        firstLoad = savedInstanceState == null;

        // When the manager is already loading or expanding, no new request is made and only the
        // flags and the spinner are set up. Otherwise the playlist is either requested from the
        // manager or built straight from resources.
        if ( ! Radio91848_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91848_track_types, R.array.Radio91848_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // saved playlist may be at most one day old, unless restoring track info
                loadPlaylist( ! showingTrackInfo && ! getTrackInfo ? 86400000L : 0);
            }
            else {
                // playlist's available immediately
                playlist = new PlaylistExpander(this).setName("Radio91848/" + PLAYLIST_FILE).setResources(this, R.array.Radio91848_track_files, R.array.Radio91848_track_titles, R.array.Radio91848_track_descriptions, R.array.Radio91848_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                setupList(lv);
            }
        }
        else {
            // After recreation the expandable flags come from the saved state instead.
            if ( savedInstanceState == null )  {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91848_track_types, R.array.Radio91848_track_files);
            }
            // An expansion still in progress gets its spinner back.
            if ( Radio91848_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);

        StartupTasks.run(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu being opened from the list registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu items store the raw row position as their id, and listOffset is added again
        // when an item is chosen.
        int position = info.position + listOffset;
        AudioItem item;
        if ( playlist != null && playlist.isValidIndex(position) ) {
            item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneEnabled ) {
                // Devices without telephony do not get the ringtone item, and setAsSound rejects
                // that case too.
                if ( isTelephonyAvailable() ) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if ( notificationEnabled ) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareEnabled ) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // Which cache items appear depends on whether the cached file exists. isCached is
            // false while the cache service is unbound, so then only the download items appear.
            if ( item != null && item.isCacheable() && ! item.getTrackType().isStream() ) {
                if ( isCached(item.getUri()) ) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_NO_NETWORK: {
                dialog = DialogFactory.create(this);
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener(this)).setOnCancelListener(new DialogCancelListener(this)).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets an intent built now, so its text reflects the track playing when
        // the menu was created.
        if ( shareVisible ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if ( shareProvider != null ) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = buildShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept only when the refresh action is needed, and a spinner requested
        // earlier is applied here.
        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( refreshPending ) {
                showRefreshProgress(); // deferred until refreshItem became available
            }
        }
        else {
            refreshItem = null; // disable reference
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;
        // The running metadata task is cancelled with interruption and dropped, together with
        // pendingItem.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        // The background view's drawables are detached before the view reference is dropped.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        int playIndex = listOffset + position;
        // Negative indices are ignored; playTrack reads the adapter row at the same index.
        if ( playIndex >= 0 ) {
            playTrack(playIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and track are saved before expanding, because the expanded
                // playlist replaces the current one.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                Intent intent = buildShareIntent();
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items show no toast and leave handled false, so UiHelper and the
            // superclass also see them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when there is a playlist; without one they
                // fall through to UiHelper and the superclass.
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if ( playlist != null ) {
                    AudioService service = audioService;
                }
                // This item shows the no_current_track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if ( ! handled ) {
            if ( UiHelper.handleOptionsItem(this, item) ) {
                handled = true;
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position and current track are saved on each pause.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each field follows one pattern: a non-empty value shows its heading, divider and text,
        // and a null or empty value hides all three. Only the title falls back to
        // track_has_no_title.
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( text != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // restore the scroll position once the description is laid out
                        ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scroll != null ) {
                            scroll.post(new ScrollToPositionRunnable(this, scroll));
                        }
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // Streams get station info, assets are read through an asset file descriptor, and
            // other items through a file task; each listener receives the item.
            if ( pendingItem != null ) {
                AudioItem item = pendingItem;
                if ( item.getTrackType().isStream() ) {
                    pendingItem = item;
                    StationInfoListener listener = new StationInfoListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {
                    pendingItem = item;
                    TrackMetadataListener listener = new TrackMetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String path;
                            // Asset paths get the playlist folder as a prefix when one is set; for
                            // example, folder "audio" and file "a.mp3" give "audio/a.mp3".
                            if ( folder != null && ! "".equals(folder) ) {
                                path = folder + "/" + filename;
                            }
                            else {
                                path = filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // An unreadable asset clears the task and pendingItem, so
                            // onSaveInstanceState no longer saves a pending fetch, and the item
                            // goes to a posted runnable instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else { // no item selected
                // The handler defers the follow-up until onPrepareDialog has returned.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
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
        PlaylistStatus playlistStatus;
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED status reloads a saved file of at most 86400000 ms, one day.
        if ( playlistExpandable ) {
            ActivityTracker.onRestart();
            playlistStatus = Radio91848_PlaylistManager.readStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applying the list state is deferred to onResume.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( savedListState != null ) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Added to list positions to get playlist indices in every handler that works on rows.
     */
    private int listOffset;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        // pendingItem is stored only while a fetch is pending, and its presence is what onCreate
        // checks.
        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if ( scroll != null ) {
                // The offset is read from the live dialog view. If the dialog is not showing, the
                // key is not written and onCreate restores 0.
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the activity: binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        // bind to the audio service
        if ( ! serviceBound && ! bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // bind to the audio cache service, which loads this station's cache
        if ( audioCacheService == null ) {
            // Bound again whenever no cache service is held, since onStop unbinds it and sets it
            // to null.
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // register for audio cache service broadcasts
        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so a broadcast matches only if it carries no
            // category or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Radio91848$AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, filter);
        }
        // register for player service state/metadata broadcasts
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio91848$AudioServiceReceiver(this);
            if ( audioReceiver != null ) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio91848$SetRingtoneReceiver(this);
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio91848$PlaylistManagerReceiver(this);
            if ( playlistReceiver != null ) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the title and time once the receivers are in place; this does nothing until
        // the service has connected and audioService is set.
        updateNowPlaying();
    }

    /**
     * Stops the activity: saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when no load or expansion is running, so this save does not
        // overlap the manager's own work.
        if ( playlistExpandable && ! Radio91848_PlaylistManager.isLoadingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( pendingLoadTask != null ) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        // The service is unbound only if the connection reported being bound; a bind still pending
        // keeps bindRequested set.
        if ( serviceBound ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( audioCacheService != null ) {
            unbindService(audioCacheServiceConnection);
            audioCacheService = null;
        }
        if ( cacheReceiver != null ) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if ( audioReceiver != null ) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again when the screen returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item not a
     * stream, and telephony for ringtones. Each failure shows its own toast, and only when all
     * pass is SetRingtoneService started.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex(trackIndex) ) {
                    item = playlist.getItem(trackIndex);
                }
                if ( item != null ) {
                    if ( item.getTrackType().isStream() ) {
                        // live stream cannot be used as sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ( ! isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        // ringtones need telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load PLAYER_PLAYLIST_FILE with the caller's maximum age in milliseconds;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.LOAD", null, this, Radio91848_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYER_PLAYLIST_FILE);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll position and, once per fresh creation, may start track 0.
     */
    void setupList(ListView view) {
        if ( view != null ) {
            if ( getListAdapter() == null ) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91848));
            }
            else {
                // The cast relies on the adapter having been created above as a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Uses the row and pixel offset stored by savePlaybackPosition.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // firstLoad is cleared only once this check can run, so if the service has not
            // connected yet, a later setupList call makes the decision.
            if ( firstLoad && playlist != null && audioService != null ) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play happens when the service asks to start, or is idle on another playlist; &&
                // binds tighter than ||.
                if ( audioService.shouldStartPlaying() || audioService.isIdle() && ! samePlaylist ) {
                    playTrack(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Applies the mode both to the screen's playlist and to the service's playlist, then commits
     * it so that getPlaylistMode returns it from then on.
     */
    private void setPlaylistMode(final PlaylistMode playlistMode, final String message) {
        if ( playlist != null ) {
            playlist.setPlaylistMode(playlistMode);
        }
        Playlist p1 = audioService != null ? audioService.getPlaylist() : null;
        if ( p1 != null ) {
            p1.setPlaylistMode(playlistMode);
        }
        SharedPreferences prefs = getSharedPreferences(APPLICATION_PREFERENCES_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, on the local playlist and in preferences; getRepeatMode reads
     * only the preference.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences(APPLICATION_PREFERENCES_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode getRepeatMode() {
        // valueOf throws if the stored name is not a RepeatMode constant.
        return RepeatMode.valueOf(getSharedPreferences(APPLICATION_PREFERENCES_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
    }

    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    final void updatePlayButtons(final boolean allowDuplicatePlayButtonToShowPause) {
        // Pause replaces play only when the argument is true and the service holds this screen's
        // list; for example, the Paused broadcast passes false, so play shows.
        boolean playing = allowDuplicatePlayButtonToShowPause && isPlaybackActive();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the playlist to the player service and tells it to play the given track.
     *
     * @param trackIndex index of the track to play
     */
    void playTrack(final int trackIndex) {
        if ( playlist != null ) {
            // The index is set on the local playlist before the playlist is handed to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires a list adapter. A null row or a missing service ends the call without playing.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling trackTitleView makes updateNowPlaying write the service's now-playing text.
            trackTitleView = null;

            // If the connection has not reported yet, the play intent is reused to bind; otherwise
            // the title and time are refreshed at once.
            if ( ! serviceBound ) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Moves the service's current track into the given playlist and hands it to the service.
     */
    final void attachPlaylist(final Playlist newPlaylist) {
        // When the service's playlist does not match the screen's playlist but is the same list as
        // newPlaylist, the service's current track carries over. A service playlist for a
        // different list returns early, and newPlaylist is then not handed to the service.
        if ( audioService != null && newPlaylist != null ) {
            Playlist current = audioService.getPlaylist();
            if ( current != null ) {
                Playlist.prepareComparison();
                if ( ! current.matches(playlist) ) {
                    if ( ! current.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: if current index 4 holds an item other than the playing one, the
                    // playing item is looked up in newPlaylist, say at 6, and 6 becomes current.
                    // If it is not found, the index is -1 and nothing is set.
                    if ( index == -1 || ! AudioItem.isSame(current.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            // try to find the matching item in the new list
                            index = newPlaylist.indexOf(item);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state even when no index changed.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    final boolean isCached(final String uri) {
        // False with no cache service or an empty URI; otherwise it tests whether a file exists at
        // the cache path for the URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    final boolean isPlaybackActive() {
        // The test the receivers and controls use to tell whether the service is playing this
        // screen's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void setTimeText(final String time) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(time);
        }
    }

    final void startProgressTimer() {
        // Does nothing until timeCurrentView has been found, for example by setTimeText. The time
        // view is made visible as the timer starts.
        if ( updateTimer != null && timeCurrentView != null ) {
            updateTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    final void stopProgressTimer() {
        if ( updateTimer != null ) {
            updateTimer.stop();
        }
        // Leaving Paused shows the time view, whichever way the blink left it.
        if ( timeCurrentView != null ) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    final void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private String getTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types the context menu uses are accepted; any other value
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    void setTrackTitle(final String trackTitle) {
        // statusText is updated even without a view, so it is saved with the instance state and
        // the receivers can compare against it.
        statusText = trackTitle;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(trackTitle);
        }
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91848_PlaylistManager.class);
        // Unlike in onCreate, this playlist is built without resource arrays. It is put into the
        // manager's static cache, the intent carries the array ids and the save flag, and
        // PlaylistManagerReceiver later takes the cached playlist.
        Playlist p = new PlaylistExpander(this).setName("Radio91848/" + PLAYLIST_FILE).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
        if ( p != null ) {
            Radio91848_PlaylistManager.setCachedPlaylist(p);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91848_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91848_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91848_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91848_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYER_PLAYLIST_FILE);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else { // null playlist returned from builder
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupList(getListView()); // restore list
        }
    }

    final PlaylistMode getPlaylistMode() {
        // Uses the mode saved by setPlaylistMode; without one, the playlist's or the service's
        // mode, else SEQUENTIAL.
        String savedMode = getSharedPreferences(APPLICATION_PREFERENCES_NAME, MODE_PRIVATE).getString(PREF_PLAYLIST_MODE, null);
        // A stored name that is not a PlaylistMode constant makes valueOf throw.
        PlaylistMode playlistMode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
        if ( playlistMode == null ) {
            if ( playlist != null ) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if ( audioService != null ) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Saves the list view's scroll position and, if there is a playlist, its player state and current track.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View top = getListView().getChildAt(0);
        // listTop is the pixel offset of the first visible row, or 0 when no rows are shown, so
        // setupList can restore the exact scroll.
        int listTop = top == null ? 0 : top.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if ( playlist != null ) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void showRefreshProgress() {
        if ( refreshItem != null ) {
            // Shows the spinner as the refresh item's action view and clears any deferred request.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true; // start the progress icon in onCreateOptionsMenu
        }
    }

    final void hideRefreshProgress() {
        if ( refreshItem != null ) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    final void updateNowPlaying() {
        // Rewrites the title only while trackTitleView is null, shows the service position (-1
        // shows 0:00), and while playing posts one tick after PROGRESS_DELAY ms; the buttons
        // follow isPlaying.
        if ( audioService != null && isPlaybackActive() ) {
            if ( audioService.hasCurrentTrack() ) {
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if ( audioService.isPlaying() && timeCurrentView != null ) {
                    timeCurrentView.postDelayed(timeTickRunnable, PROGRESS_DELAY);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91848.PlaylistManager.action.SAVE", null, this, Radio91848_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYER_PLAYLIST_FILE);
        // The playlist goes to the manager through its static cache, and the intent carries only
        // the file name.
        Radio91848_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Creates a text/plain <code>Intent.ACTION_SEND</code> Intent describing what is being listened to.
     *
     * @see #buildTitle(AudioItem)
     * @return the Intent
     */
    private Intent buildShareIntent() {
        String text = "";
        // With a current service track, the text is its now-playing text, skipping the no_track
        // placeholder, plus any shared URI. Otherwise the screen's current item is described, and
        // the station name is the last fallback.
        if ( audioService != null && audioService.hasCurrentTrack() ) {
            String track = audioService.getNowPlayingText();
            if ( track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track)) ) {
                text = getString(R.string.listening_to, track);
            }
            // append stream address
            AudioItem item = audioService.getCurrentItem();
            if ( item != null && item.isUriShared() ) { // shoutcast
                if ( text.length() > 0 ) {
                    text += " ";
                }
                text += item.getUri();
            }
        }
        else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
            text = buildTitle(playlist.getCurrentItem());
        }
        if ( text.length() == 0 ) {
            text = getString(R.string.listening_to, UiHelper.getStationName(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Runs BlinkRunnable while paused; startProgressTimer and stopProgressTimer start and stop it.
     */
    ProgressTimer updateTimer = new ProgressTimer(new BlinkRunnable(this));
    // whether the blink shows the time next
    boolean startedFlag;
    /**
     * Posted by updateNowPlaying after PROGRESS_DELAY while a track plays.
     */
    Runnable timeTickRunnable = new ProgressUpdater(this);

    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_NO_NETWORK = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    static final int PROGRESS_DELAY = 1000; // ms

}
