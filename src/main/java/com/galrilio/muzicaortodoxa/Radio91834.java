/*
 * Drives the station's track list screen. onCreate either builds a fixed playlist from resource
 * arrays or asks the playlist manager service to load or expand one, and the list adapter shows
 * whichever playlist is current. onStart binds the audio and cache services and registers four
 * receivers whose callbacks update the playlist, title, seek bar and buttons through this class's
 * package-private fields; onStop unbinds and unregisters them and drops cached views. Row clicks,
 * buttons and menu items become intents or calls to the audio, cache, ringtone and playlist
 * manager services, while repeat and playlist modes and the list position are kept in shared
 * preferences.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ListAdapter;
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
 * Lists the tracks of the radio playlist and controls their playback.
 */
public class Radio91834 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean initialized = true;
    
    /**
     * Shared by all instances; onCreate uses it with the key "list" when setting up the action
     * bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper ();
    
    /**
     * Content of the track info dialog, inflated once in onCreateDialog; it stays null until that
     * dialog is first created, which onPrepareDialog and onSaveInstanceState check before using
     * it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroller, written to the bundle in onSaveInstanceState
     * and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Metadata fields of the track info dialog, saved in onSaveInstanceState and restored in
     * onCreate so they survive recreation; onPrepareDialog hides the row of each one that is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value restored in onCreate counts as a pending
     * fetch and makes the playlist load ask for a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task started by onPrepareDialog; onDestroy cancels it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * True when the track resources need expansion by the playlist manager; it picks the service
     * path over the direct build in onCreate and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; refreshList uses it for the one-time autoplay
     * decision and then clears it.
     */
    boolean isFreshStart;
    private boolean retainingInstance;
    /**
     * List scroll state from the bundle, kept until onResume applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action that hosts the progress spinner; null before the options menu exists or when
     * the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu shows
     * it then, and hideProgress clears it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from whether the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the info dialog is showing; saved across recreation and, when set, makes onCreate
     * ask for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Added to each list position to get the playlist index in row clicks and context menus.
     */
    private int indexOffset;
    /**
     * Playlist shown in the list; for expandable playlists it stays null until
     * PlaylistManagerReceiver delivers one.
     */
    Playlist playlist;
    PendingLoad infoLoader;
    /**
     * Looked up lazily by the audio receiver and cleared in onStop, so each start finds the
     * current view again.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the audio receiver also forces it visible when it stops the
     * progress timer.
     */
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even without a view; it is saved in the bundle and
     * compared with the no-track string by the audio receiver.
     */
    String statusText;
    /**
     * Bound audio service, or null before the connection delivers it and after onDestroy; callers
     * test it before use.
     */
    AudioService audioService;
    private Radio91834$AudioServiceReceiver audioServiceReceiver;
    boolean cacheReady;
    /**
     * Bound cache service, or null; while it is null the context menu sends intents to the cache
     * service instead of calling it, and isTrackCached reports false.
     */
    AudioCacheService audioCacheService;
    private Radio91834$SetRingtoneReceiver setRingtoneReceiver;
    private Radio91834$AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Task cancelled and cleared in onStop.
     */
    private Radio91834CacheSyncTask infoTask;

    /**
     * -1 until onCreate reads the theme from UiHelper; the sentinel keeps an already set value
     * from being read again.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * True while the audio service is bound; onStop unbinds only in that case and then clears it.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as a bind is started, so onStart and playTrackAt do not start a second bind
     * while one is pending; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Switches that decide which context menu entries and share action appear; onCreateContextMenu
     * and onContextItemSelected both test them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    boolean isLiveStream = false;
    /**
     * Created on the thread that builds the activity; onPrepareDialog posts its fallback and error
     * runnables here so they run after it returns.
     */
    private final Handler handler = new Handler ();
    private int displayRotation = -1;
    /**
     * The same connection instances must be passed to unbindService in onStop as to bindService.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnectionAlt2(this);
    private ServiceConnection cacheConnection  = new CacheServiceConnectionAlt3(this);
    /**
     * Timer started when playback pauses and stopped on prepare, play and stop.
     */
    ProgressTimer progressUpdater = new ProgressTimer(new BlinkRunnableAlt3(this));
    // Whether the blink shows the time next
    boolean blinkViewHidden;
    /**
     * Posted with a one-second delay on the time view by updateNowPlaying while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnableAlt(this);
    private Radio91834$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds the share text for a track: the title, then a parenthesised, comma-separated list of
     * whichever of artist, album and year are nonempty, then the URI when the item allows sharing
     * it; without a title it is just the URI, or empty. Example: title "Psalm", artist "Choir",
     * album "Vespers", no year gives "Psalm (Choir, Vespers)". The result is wrapped in the
     * listening_to string.
     */
    private String describeItem ( AudioItem item )
    {
        String descr = "";
        
        if ( item != null ) {
            descr = item.getTitle ();
            if ( descr != null && descr.length() > 0 ) {
                String artist = item.getArtist ();
                String album = item.getAlbum ();
                String year = item.getYear ();
                boolean availArtist = artist != null && artist.length() > 0;
                boolean availAlbum = album != null && album.length() > 0;
                boolean availYear = year != null && year.length() > 0;
                if ( availArtist || availAlbum || availYear ) {
                    descr += " (";
                    if ( availArtist ) {
                        descr += artist;
                        if ( availAlbum ) {
                            descr += ", " + album;
                        }
                        if ( availYear ) {
                            descr += ", " + year;
                        }
                    } else if ( availAlbum ) {
                        descr += album;
                        if ( availYear ) {
                            descr += ", " + year;
                        }
                    } else if ( availYear ) {
                        descr += year;
                    }
                    descr += ")";
                }
                if ( item.isUriShared () ) {
                    if ( descr.length() > 0 ) {
                        descr += " ";
                    }
                    descr += item.getUri ();
                }
            } else {
                descr = item.getUri ();
                if ( descr != null && descr.length() > 0 ) {
                    descr = item.getUri ();
                } else {
                    descr = "";
                }
            }
        }

        return getString ( R.string.listening_to, descr );
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any value other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE, so a
     * missing service also counts as a phone; gates the ringtone menu entry and ringtone setting.
     */
    private boolean isPhoneAvailable()
    {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }

        return phoneAvailable;
    }

    /**
     * After the activity comes back from being stopped, an expandable playlist follows the
     * manager's stored status: EXPANDED expands again, SAVED reloads the saved file with
     * PLAYLIST_MAX_AGE, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91834_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in a field rather than applied now; onResume restores it on the list and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean havePendingTask = false;

        super.onCreate(savedInstanceState);
        
        // Set the screen layout from a layout resource. The Resource will be inflated, adding all
        // top-level views to the screen.

        setContentView ( R.layout.audio_list );

        // The control bar is inflated into the stub, and NO_ID leaves the inflated root with its
        // own id; if inflation yields nothing the stub is hidden.
        ViewStub musicControlsHolder = (ViewStub) findViewById ( R.id.music_controls );

        if ( musicControlsHolder != null ) {
            musicControlsHolder.setLayoutResource ( R.layout.radio_controls );
            musicControlsHolder.setInflatedId ( View.NO_ID );
            View inflated = musicControlsHolder.inflate ();
            if ( inflated == null ) {
                musicControlsHolder.setVisibility ( View.GONE );
            } else {
                TextView title = (TextView) inflated.findViewById ( R.id.track_title );
                if ( title != null ) {
                    try {
                        final String TITLE_COLOR = "#bebebe";
                        title.setTextColor ( ColorParser.parse ( TITLE_COLOR ) );
                    } catch ( IllegalArgumentException ex ) {
                        // Should never catch this, unless we change the above color
                    }
                }
            }
        }

        // Button lookups run after the stub is inflated, so views from the control layout can be
        // found; each click goes to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById ( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener ( this );
        }
        
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById ( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener ( this );
        }
        
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById ( R.id.stop );
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener ( this );
        }
        
        if ( themeId == -1 ) {
            themeId = UiHelper.getThemeId ( this );
        }
        
        // The action bar gets its setup and theme only after themeId is known.
        ActionBar actionBar = getSupportActionBar ();
        if ( actionBar != null ) {
            UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView ();
        // Long presses on rows then open the menu built by onCreateContextMenu.
        registerForContextMenu ( listView );

        View backgroundFrosting = findViewById( R.id.background_frosting );

        if ( backgroundFrosting != null ) {
            backgroundFrosting.setBackgroundColor ( 0x7F333333 );
        }

        // Restores dialog state, the title and the progress flags after recreation; a saved
        // trackInfoItem marks a metadata fetch that was interrupted.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean ( "ShowingTrackInfo" );
            trackInfoItem = savedInstanceState.getParcelable ( "GettingTrackInfo" );
            if ( trackInfoItem != null ) {
                havePendingTask = true;
            }
            trackInfoTitle = savedInstanceState.getString ( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString ( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString ( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString ( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString ( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString ( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt ( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString ( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle ( statusText );
            }
            progressPending = savedInstanceState.getBoolean ( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean ( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean ( "PlaylistIsExpandable" );
        }
        
        isFreshStart = savedInstanceState == null;
        // A load already running in the manager is not restarted; its result arrives through
        // PlaylistManagerReceiver.
        if ( !Radio91834_PlaylistManager.isLoading ( this ) ) {
            // Not in the middle of a load
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91834_track_types, R.array.Radio91834_track_files );
            if ( playlistExpandable ) {
                // Load the playlist in a service, showing the progress indicator
                needRefreshAction = true;
                // Max age 0 when an info dialog was open or a fetch was pending, otherwise
                // PLAYLIST_MAX_AGE.
                loadPlaylist ( showingTrackInfo || havePendingTask ? 0 : PLAYLIST_MAX_AGE );
            } else {
                // Not expandable; just load and display it
                playlist = new PlaylistExpander(this).setName("Radio91834/radio_playlist_457519_412595_91834").setResources(this, R.array.Radio91834_track_files, R.array.Radio91834_track_titles, R.array.Radio91834_track_descriptions, R.array.Radio91834_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                // The non-expandable playlist is built synchronously from the four resource arrays
                // just above, so the list is filled at once.
                refreshList ( listView );
            }
        } else {
            // Loading in progress; maybe show progress
            if ( savedInstanceState == null ) {
                // First run, just monitoring in-progress load
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91834_track_types, R.array.Radio91834_track_files );
                // Only a fresh start decides needRefreshAction here; after recreation the value
                // was already restored from the bundle.
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only for an expansion; if the menu is not built yet,
            // showProgress defers it through progressPending.
            if ( Radio91834_PlaylistManager.isExpanding ( this ) ) {
                showProgress ();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream ( AudioManager.STREAM_MUSIC );

        ActivityTracker.onCreate(this);
        
        WindowHelper.applySettings(this);
        
        // Rotation of the default display, recorded once per creation.
        Display defaultDisplay = ((WindowManager) getSystemService ( WINDOW_SERVICE )).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Each entry's item id is the list position and its group is the action; onContextItemSelected
     * decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + indexOffset;

        // An index outside the playlist, or no playlist at all, leaves the menu without entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, since a ringtone cannot be set without one.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_ADD_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_ADD_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ADD_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries appear only for cacheable, non-stream tracks: delete when the cached
            // file exists, otherwise download with or without playing.
            if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                if (isTrackCached(item.getUri())) {
                    menu.add(MENU_GROUP_DOWNLOAD_DELETE, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_ONLY, info.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Dialogs come from the legacy showDialog API, so each id is created once and refilled in
     * onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogNum)
    {
        Dialog dlg;

        switch (dialogNum) {
        case DIALOG_COMMON:
            dlg = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows and
            // scroller later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new Radio91834DialogOkListener(this)).setOnCancelListener(new Radio91834DialogCancelListener(this)).create();
            break;

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new Radio91834TaskCancelListener(this));
            break;

        default:
            dlg = super.onCreateDialog(dialogNum);
            break;

        } // End switch
            
        return dlg;
    }

    /**
     * Builds the options menu: the share action when allowed, then the default items, keeping the
     * refresh item only when needRefreshAction is set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater ();
        inflater.inflate ( R.menu.radio_list_options_menu, menu);
        if ( shareMenuVisible ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if ( shareProvider != null ) {
                    shareProvider.setShareHistoryFileName ( "share_history.xml" );
                    // The share intent is built when the menu is created, so it describes the
                    // track playing at that moment.
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        
        inflater.inflate ( R.menu.default_options_menu, menu );
        // Once the refresh item exists, a spinner requested earlier through progressPending is
        // shown on it.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem ( R.id.refresh );
            if ( progressPending ) {
                showProgress ();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem ( R.id.refresh );
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the metadata task and drops the track item, the service reference and the background
     * image's drawables.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if ( pendingLoadTask != null ) {
            pendingLoadTask.cancel ( true );
            pendingLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if ( backgroundImage != null ) {
            backgroundImage.setImageDrawable ( null );
            backgroundImage.setBackgroundDrawable ( null );
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Row positions are turned into playlist indexes before playback starts; a negative result
        // is ignored.
        int index = position + indexOffset;

        if (index >= 0) {
            playTrackAt(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Show progress indicator.
     */
    private void showProgress ()
    {
        // Without the refresh item the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView ( R.layout.actionbar_indeterminate_progress );
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Mode items change the mode but still fall through to UiHelper and the superclass; repeat
     * items fall through only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            processed = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            processed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                processed = false;
            }

            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }

            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is stored first, so refreshList can restore it after the
            // expanded playlist replaces the current one.
            savePlayerState();

            expandPlaylist();
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.share:
            startActivity(createShareIntent());
            break;

        default:
            processed = false;
            break;
        }

        // Items not handled above go to UiHelper first, then to the superclass.
        if (!processed) {
            processed = UiHelper.handleOptionsItem(this, item);

            if (!processed) {
                processed = super.onOptionsItemSelected(item);
            }
        }

        return processed;
    }

    /**
     * Save the list position and player state to the preferences.
     */
    private void savePlayerState()
    {
        // The first visible row and its top offset are stored, so refreshList can restore the
        // exact scroll with setSelectionFromTop; for example, row 5 scrolled up by 20 pixels
        // stores 5 and -20.
        int firstListItem = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences ( Activity.MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit ();

            if ( ed != null ) {
                ed.putInt ( "listIndex", firstListItem );
                ed.putInt ( "listTop", top );

                if ( playlist != null ) {
                    ed.putString ( "playerState", playlist.getPlayerState().name () );
                    int trackNum = playlist.getCurrentIndex();
                    ed.putInt ( "currentTrack", trackNum );
                }
                
                // commit writes the preferences synchronously before the method returns.
                ed.commit ();
            }
        }
    }

    @Override
    protected void onPause() 
    {
        ActivityTracker.onPause(this);

        // Save the player state
        super.onPause();
        // Saves the list position each time the activity leaves the foreground.
        savePlayerState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, shows the title (or a no-title message) and, for each of artist, album,
     * year, shoutcast and description, shows heading, divider and text only when the value is
     * nonempty, hiding all three otherwise. For the progress dialog, starts the metadata task that
     * matches the track's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Put the message into view

            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted to the scroller so it runs after the description text has
                            // been laid out.
                            scroller.post(new Radio91834ScrollToEnd(this, scroller));
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // trackInfoItem is set by the MENU_GROUP_INFO handler before showDialog; without it an
            // error toast is posted instead.
            if (trackInfoItem != null) {
                // See if streaming the track or playing from file
                AudioItem item = trackInfoItem;

                // Streams use StreamInfoTask with the URI; asset tracks open a file descriptor
                // under the playlist folder; other tracks use FileInfoTask.
                if (item.getTrackType().isStream()) {
                    trackInfoItem = item;

                    MetadataCallback5 listener = new MetadataCallback5(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingLoadTask = task;

                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;

                    Radio91834StreamInfoListener listener = new Radio91834StreamInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        pendingLoadTask = task;

                        try {
                            String location = item.getUri();
                            String folderName = playlist != null ? playlist.getFolder() : null;

                            // Example: folder "f" and URI "a.mp3" open asset "f/a.mp3"; a null or
                            // empty folder leaves the URI as it is.
                            if (folderName != null && !"".equals(folderName)) {
                                location = folderName + '/' + location;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(location);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are dropped and the
                            // fallback is posted to run after onPrepareDialog returns.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio91834StreamInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingLoadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio91834TrackErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play the item at index.
     *
     * @param index The index from the data set.
     */
    void playTrackAt(int index) {
        // The index is set on the playlist first, so the service receives it with the chosen track
        // as current.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        ListAdapter listAdapter = getListAdapter();
        // The adapter item decides whether to play; the playlist index above is set even when
        // there is no item or service.
        AudioItem item = (AudioItem) listAdapter.getItem (index );

        if ( item != null && audioService != null ) {
            // Play it
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            // TRACK_INDEX tells the service which track to start.
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying write the service's
            // now-playing text, since it sets the title only when this field is null.
            trackTitleView = null;

            // Binding uses the same play intent; bindRequested keeps onStart from starting a
            // second bind.
            if ( !serviceBound ) {
                // Service is not bound yet, so bind it now
                bindRequested = true;
                bindService (intent, audioConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateNowPlaying ();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied here rather than on restore, once the list has been built in onCreate.
        if ( listState != null ) {
            getListView ().onRestoreInstanceState ( listState );
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Save the list position and the track info state.
     *
     * @param outState Destination state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Also kept in the field, so onResume applies it if the activity resumes without being
        // recreated.
        listState = getListView ().onSaveInstanceState ();
        outState.putParcelable ( "listState", listState );
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putBoolean ( "ShowingTrackInfo", showingTrackInfo );
        
        // The info dialog's scroll offset is saved only when the dialog is showing and has been
        // created.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroller = trackInfoView.findViewById ( R.id.scrollview );
            if ( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY ();
                outState.putInt ( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        // Save track info fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind the audio service and register the broadcast receivers.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        // Player type preference is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        
        // Bind the audio service, if needed
        if ( !serviceBound && !bindRequested ) {
            // Binds once per start cycle; the PLAYER_TYPE extra is 3, the same value onClick sends
            // with play.
            bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service, which loads this station's cache
        if ( audioCacheService == null ) {
            // The cache service is bound whenever it is not connected; onStop clears the field
            // after unbinding.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get the audio cache service messages
        if ( audioCacheServiceReceiver == null ) {
            // Each receiver is created and registered only when its field is null, which onStop
            // ensures, so a second start never registers it twice.
            IntentFilter filters = new IntentFilter ( "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING" );

            filters.addAction( "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED" );
            filters.addAction( "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filters.addAction( "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED" );
            filters.addAction( "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR" );
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Radio91834$AudioCacheServiceReceiver(this);
            registerReceiver( audioCacheServiceReceiver, filters );
        }
        // Register to get audio service state change and error messages
        if ( audioServiceReceiver == null ) {
            IntentFilter filters = new IntentFilter ( "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED" );
            
            filters.addAction( "com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filters.addAction( "com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED" );
            filters.addAction( "com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED" );
            filters.addAction( "com.galrilio.muzicaortodoxa.broadcast.ERROR" );
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio91834$AudioServiceReceiver(this);

            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filters );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91834$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filters);
            }
        }
        
        if ( playlistManagerReceiver == null ) {
            IntentFilter filters = new IntentFilter ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filters.addAction ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filters.addAction ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filters.addAction ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filters.addAction ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.ERROR" );
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91834$PlaylistManagerReceiver(this);
                
            if ( playlistManagerReceiver != null ) {
                registerReceiver ( playlistManagerReceiver, filters );
            }
        }

        // Brings title, time and buttons up to date if the service is already connected and
        // playing this playlist.
        updateNowPlaying ();
    }

    /**
     * Save the playlist if needed, unbind the service and unregister the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is saving or expanding at that moment.
        if ( playlistExpandable && !Radio91834_PlaylistManager.isSavingOrExpanding ( this ) ) {
            savePlaylist ();
        }
        if ( infoTask != null ) {
            infoTask.cancel ( true );
            infoTask = null;
        }
        // Unbinds with the same connection objects used for binding and clears both flags so the
        // next onStart binds again.
        if ( serviceBound ) {
            unbindService ( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioCacheService != null ) {
            unbindService ( cacheConnection );
            audioCacheService = null;
        }

        if ( audioCacheServiceReceiver != null ) {
            unregisterReceiver ( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }
        
        if ( audioServiceReceiver != null ) {
            unregisterReceiver ( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver ( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start finds them again and updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is always hidden on stop, and progressPending is cleared with it.
        hideProgress ();
        ActivityTracker.onStop(this);
    }

    /**
     * Installs the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position; on a fresh start it may also begin playback.
     */
    void refreshList(ListView listView)
    {
        if (listView != null) {
            if ( getListAdapter () == null ) {
                setListAdapter ( new PlaylistAdapter ( this, playlist, R.layout.audio_list_row_radio91834 ) );
            } else {
                ListAdapter adapter = getListAdapter ();
                PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;

                if ( plAdapter != null ) {
                    plAdapter.setPlaylist ( playlist );
                }
            }

            SharedPreferences prefs = getPreferences ( Activity.MODE_PRIVATE );
            if ( prefs != null ) {
                int listIndex = prefs.getInt ( "listIndex", 0 );
                int listTop = prefs.getInt ( "listTop", 0 );

                getListView ().setSelectionFromTop ( listIndex, listTop );
            }

            // Autoplay is decided only once the service is connected; if it is not yet,
            // isFreshStart stays true for a later call.
            if ( isFreshStart && playlist != null && audioService != null ) {
                // See if we need to start playing automatically.

                boolean samePlaylist = playlist.isSamePlaylist ( audioService.getPlaylist () );

                // Starts the first track when the service asks for it, or when the service is idle
                // and holds some other list.
                if ( audioService.shouldStartPlaying () || audioService.isIdle () && !samePlaylist ) {
                    playTrackAt(0);
                }

                isFreshStart = false;
            }
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist, with maxAge in milliseconds; the
     * receiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist ( long maxAge )
    {
        Intent intent = new Intent ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.action.LOAD", null, this, Radio91834_PlaylistManager.class );
        intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91834_playlist.json" );
        intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService ( intent );
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService s = audioService;

    }

    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop become service intents; prev and next go through the service only when
     * it plays this list, and otherwise just move the list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null for the intent built here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycle to the repeat mode after the saved one
                RepeatMode repeatMode = getSavedRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; the next mode is taken from the saved mode, not from the playlist.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu and the group id is the action;
     * every handled group returns true, while unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean processed;
        int index = item.getItemId();

        if (index != -1) {
            // Same offset as in onCreateContextMenu, so the id maps back to the row's playlist
            // index.
            index += indexOffset;

            int groupId = item.getGroupId();

            switch (groupId) {
            case MENU_GROUP_ADD_RINGTONE:
                if (ringtoneEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_ADD_NOTIFICATION:
                if (notificationEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ADD_ALARM:
                if (alarmEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if ( playlist != null ) {
                    AudioItem trackItem = playlist.getItem(index);

                    if ( trackItem != null && trackItem.isCacheable() ) {
                        if ( !trackItem.getTrackType().isStream() ) {
                            // With the cache service bound, download is called directly; otherwise
                            // an intent with AUTOPLAY true starts the service, and the cache
                            // receiver plays the track when DOWNLOADED or ALREADY_IN_CACHE comes
                            // back with that flag.
                            if ( audioCacheService != null ) {
                                // Download and play
                                audioCacheService.download ( trackItem.getUri(), false, true );
                            } else {
                                // Start the download with autoplay
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_ONLY:
                if ( playlist != null ) {
                    AudioItem trackItem = playlist.getItem(index);

                    if ( trackItem != null && trackItem.isCacheable() ) {
                        if ( !trackItem.getTrackType().isStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download ( trackItem.getUri(), false, false );
                            } else {
                                // Download without playing right away
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri() );
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false );
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_CANCEL:
                // Cancelling needs the bound service; there is no intent fallback.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem trackItem = playlist.getItem ( index );
                    if ( trackItem != null ) {
                        audioCacheService.cancelDownload ( trackItem.getUri () );
                    }
                }
                break;

            // Deletion uses the bound service, or a DELETE intent when none is bound; the DELETED
            // broadcast then redraws the rows.
            case MENU_GROUP_DOWNLOAD_DELETE:
                if ( playlist != null ) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ( trackItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCached ( trackItem.getUri () );
                        } else {
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_NEW_PLAYLIST_START:
                // Update the listview
                playTrackAt(index);
                break;

            case MENU_GROUP_NEW_PLAYLIST_CURRENT_START:
                // Update the listview
                playTrackAt(index);
                break;

            case MENU_GROUP_NEW_PLAYLIST_PAUSE:
                if ( audioService != null && playlist != null ) {
                    boolean fromCurrentList = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean ok = fromCurrentList && playlist.isCurrent (index);

                    if ( ok ) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);

                        startService(new Intent( audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_NEW_PLAYLIST_STOP:
                if ( audioService != null && playlist != null ) {
                    boolean fromCurrentList = playlist.isSamePlaylist ( audioService.getPlaylist() );
                    boolean ok = fromCurrentList && playlist.isCurrent(index);

                    if ( ok ) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent( audioService.getStopAction (), null, this, audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_NEW_PLAYLIST_RESTART_FROM_BEGINNING:
                {

                    boolean needsUpdate = false;
                    
                    if ( audioService != null && playlist != null ) {
                        boolean fromCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean ok = fromCurrentList && playlist.isCurrent(index);

                        if ( ok ) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();

                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress ( playlist.getUriAt (index), 0 );
                            }
                            needsUpdate = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setProgress ( playlist.getUriAt(index), 0 );
                            needsUpdate = true;
                        }
                    }

                    if ( needsUpdate ) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter ();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Stores the item for onPrepareDialog, which starts the metadata task when the
            // progress dialog is shown.
            case MENU_GROUP_INFO:
                // Get latest info for the item
                if ( playlist != null ) {
                    AudioItem trackAudioItem = playlist.getItem ( index );
                    if ( trackAudioItem != null ) {
                        trackAudioItem.getTrackType().isStream();
                        trackInfoItem = trackAudioItem;
                        showDialog ( DIALOG_GET_TRACK_INFO );
                    }
                }
                break;

            default:
                return super.onContextItemSelected ( item );
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, track not a
     * stream, and a phone present when the type is ringtone; each failure shows its own toast. On
     * success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get play mode. The playlist is consulted first, then the audio service,
     * and sequential is used when neither is available.
     *
     * @return Mode.
     */
    @SuppressWarnings("null")
    final PlaylistMode getPlaylistMode ()
    {
        PlaylistMode playlistMode = null;

        // The mode is looked up from the playlist or the audio service.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }
    
    /**
     * Update the buttons.
     *
     * @param enabled Whether it is enabled.
     */
    void updatePlayPauseButtons ( boolean enabled )
    {
        // Pause shows and play hides only when enabled and the service plays this playlist; in
        // every other case play shows and pause hides.
        boolean playing = enabled && isPlayingPlaylist ();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play is visible when not pause
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Pause is visible only when playing
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode getSavedRepeatMode ()
    {
        // Reads the same preferences file and key that setRepeatMode writes, defaulting to OFF; a
        // stored text that is not a RepeatMode name makes valueOf throw.
        return RepeatMode.valueOf ( getSharedPreferences ( "com.galrilio.muzicaortodoxa.AudioActivity", Activity.MODE_PRIVATE ).getString ( "REPEAT_MODE", RepeatMode.OFF.name () ) );
    }

    /**
     * Save the playlist asynchronously.
     */
    final void savePlaylist ()
    {
        Intent intent = new Intent ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.action.SAVE", null, this, Radio91834_PlaylistManager.class );
        intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91834_playlist.json" );
        // The playlist itself goes to the manager through its static setter, since the intent
        // carries only the filename.
        Radio91834_PlaylistManager.setCurrentPlaylist ( playlist );
        startService ( intent );
    }

    /** 
     * Start playlist expansion and display the progress indicator
     */
    final void expandPlaylist ()
    {
        Intent intent = new Intent ( "com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91834_PlaylistManager.class );
        // The new playlist carries only name, modes and owner; the four resource ids, the filename
        // and SAVE_AFTER_EXPANDING travel in the intent, and PLAYLIST_EXPANDED hands the result
        // back.
        Playlist newPlaylist = new PlaylistExpander(this).setName("Radio91834/radio_playlist_457519_412595_91834").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        if ( newPlaylist != null ) {
            Radio91834_PlaylistManager.setCurrentPlaylist ( newPlaylist );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91834_track_files );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91834_track_titles );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91834_track_descriptions );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91834_track_types );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91834_playlist.json" );
            intent.putExtra ( "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService ( intent );
            showProgress ();
        } else {
            // If building fails, the current list is just shown again.
            Toast.makeText ( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show ();
            refreshList ( getListView() );
        }
    }

    /**
     * Create the share intent.
     */
    private Intent createShareIntent ()
    {
        // Prefers the service's now-playing text plus the shared URI; otherwise it describes the
        // playlist's current item; with neither it falls back to the station name.
        String playerState = "";
        String status = "";
        
        // Go with audio service's player state first
        if ( audioService != null && audioService.hasCurrentTrack() ) {
            String nowPlaying = audioService.getNowPlayingText();
            
            // The no-track placeholder is not shared as if it were a track.
            if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals ( getString ( R.string.no_track ) ) ) {
                status += getString ( R.string.listening_to, nowPlaying );
            }
            AudioItem audioItem = audioService.getCurrentItem();
            
            if ( audioItem != null ) {
                if ( audioItem.isUriShared() ) {
                    if ( status.length() > 0 ) {
                        status += " ";
                    }
                    status += audioItem.getUri();
                }
            }
        } else {
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            
            if ( index != -1 ) {
                AudioItem item = playlist.getCurrentItem();
                status += describeItem ( item );
            }
        }

        if (status.length() == 0) {
            // Use application name
            playerState = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        } else {
            // Describe current track
            playerState = status;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, playerState);
        
        return intent;
    }

    /**
     * Hide progress indicator.
     */
    final void hideProgress ()
    {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView ( null );
        }
        // Clears progressPending too, so a spinner deferred earlier does not appear later.
        progressPending = false;
    }

    /**
     * Update the UI to match current player status.
     */
    final void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if ( audioService.hasCurrentTrack() ) {
                String title = "";

                // The title is written only when trackTitleView is null, as after playTrackAt or
                // onStop, so later calls do not overwrite newer status text.
                if (trackTitleView == null) {
                    title = audioService.getNowPlayingText();
                    setTrackTitle ( title );
                }

                if ( audioService != null ) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if ( currentPosition != -1 ) {
                        setTimeText ( TimeFormatter.format ( currentPosition ) );
                    } else {
                        setTimeText ( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {

                        if ( timeCurrentView != null ) {
                            // Scheduled only while the service is playing, one second later on the
                            // time view.
                            timeCurrentView.postDelayed ( progressRunnable, 1000 );
                        }
                    }
                }
            } else {
                setTimeText ( "0:00" );
            }

            updatePlayPauseButtons ( audioService.isPlaying() );
        }
    }

    /**
     * Return true if currently playing this playlist.
     *
     * @return True or false.
     */
    final boolean isPlayingPlaylist ()
    {
        boolean matchedPlaylist = false;

        // False when either side is null; otherwise the activity's playlist decides whether it is
        // the same list as the service's.
        if ( audioService != null && playlist != null ) {
            Playlist current = audioService.getPlaylist();

            matchedPlaylist = playlist.isSamePlaylist(current);
        }

        return matchedPlaylist;
    }

    /**
     * Hand a newly loaded playlist to the audio service, carrying over the
     * current track and player state when the service plays from this list.
     *
     * @param newPlaylist The new playlist.
     */
    void updateServicePlaylist ( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist songs = audioService.getPlaylist ();

            if ( songs != null ) {
                Playlist.prepareComparison ();

                // When the service's list does not match the old playlist, the update goes on only
                // if it is the same list as the new one; the service's current track is then
                // looked up in the new list.
                if ( !songs.matches ( playlist ) ) {
                    if ( !songs.isSamePlaylist ( newPlaylist ) ) {
                        return;
                    }

                    int listIndex = songs.getCurrentIndex ();

                    // The service's list index is reused only while it still points at the
                    // service's current item; otherwise the item is found in the new list by
                    // object, then by URI, and -1 when neither matches.
                    if ( listIndex == -1 || !AudioItem.isSame ( songs.getItem ( listIndex ), audioService.getCurrentItem () ) ) {
                        // Find the current track of the service in the new list
                        AudioItem item = audioService.getCurrentItem ();

                        if ( item != null ) {
                            listIndex = newPlaylist.indexOf ( item );
                            if ( listIndex == -1 ) {
                                listIndex = newPlaylist.indexOfUri ( item.getUri () );
                            }
                        } else {
                            listIndex = -1;
                        }
                    }

                    // An index of -1 leaves the new list's current index unchanged.
                    if ( newPlaylist.isValidIndex ( listIndex ) ) {
                        newPlaylist.setCurrentIndex ( listIndex );
                    }
                }

                // The player state is copied whenever the service already had a list.
                newPlaylist.setPlayerState ( audioService.getState () );
            }

            // Also reached when the service had no list, so the service then receives the new one.
            audioService.setPlaylist ( newPlaylist );
            audioService.refresh ();
        }
    }

    /**
     * Return true if the track at the location is in the audio cache.
     *
     * @param location The track location.
     * @return True or false.
     */
    boolean isTrackCached ( String location )
    {
        // True only when the cache service is bound, the location is nonempty and a file exists at
        // the cache path; otherwise the context menu offers a download instead of a delete.
        return audioCacheService != null && location != null && location.length() > 0
                && new File ( audioCacheService.getFilePath ( location ) ).exists ();
    }

    /**
     * Set current time setting to show in the UI.
     * 
     * @param text The text.
     */
    void setTimeText( String text )
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setPlaylistMode(PlaylistMode mode, String feedback)
    {
        // Applies the mode to the activity's playlist and to the service's own list, stores it
        // under PLAYLIST_MODE, and shows feedback only when it is nonempty; menu callers pass
        // null.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                svcPlaylist.setPlaylistMode(mode);
            }
        }

        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Activity.MODE_PRIVATE);

        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit ();

            if ( ed != null ) {
                final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

                ed.putString ( PLAYLIST_MODE_KEY, mode.name() );
                ed.commit();
            }
        }

        if ( feedback != null && feedback.length() > 0 ) {
            showToast ( feedback );
        }
    }

    private void setRepeatMode ( RepeatMode mode, String feedback )
    {
        // Applies the mode to the service and the playlist and stores it under the REPEAT_MODE key
        // that getSavedRepeatMode and the playlist receiver read back.
        if ( audioService != null ) {
            audioService.setRepeatMode ( mode );
        }

        if ( playlist != null ) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences ( "com.galrilio.muzicaortodoxa.AudioActivity", Activity.MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit ();

            if ( ed != null ) {
                final String REPEAT_MODE_KEY = "REPEAT_MODE";

                ed.putString ( REPEAT_MODE_KEY, mode.name() );
                ed.commit();
            }
        }

        if ( feedback != null && feedback.length() > 0 ) {
            showToast ( feedback );
        }
    }

    private void showToast ( String message )
    {
        if ( message != null && message.length() > 0 ) {
            // One toast is created on the first call and reused, so repeated taps update the same
            // toast.
            if ( statusToast == null ) {
                statusToast = Toast.makeText ( this, "", Toast.LENGTH_SHORT );
            }
            if ( statusToast !=  null ) {
                statusToast.setText ( message );
                statusToast.show ();
            }
        }
    }
    
    /**
     * Update the UI to show track status.
     * @param newStatus The status to show.
     */
    void setTrackTitle ( String newStatus )
    {
        // Stored even when the view cannot be found, so it can still be saved in the bundle and
        // compared by the receivers.
        statusText = newStatus;
        
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById ( R.id.track_title );
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText ( newStatus );
        }
    }

    /**
     * Context menu group ids; each entry's item id holds the list position, so the group alone
     * selects the action.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ADD_RINGTONE = 1;
    private static final int MENU_GROUP_ADD_NOTIFICATION = 2;
    private static final int MENU_GROUP_ADD_ALARM = 3;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_DOWNLOAD_DELETE = 19;

    private static final int MENU_GROUP_NEW_PLAYLIST_START = 14;
    private static final int MENU_GROUP_NEW_PLAYLIST_CURRENT_START = 15;
    private static final int MENU_GROUP_NEW_PLAYLIST_PAUSE = 16;
    private static final int MENU_GROUP_NEW_PLAYLIST_STOP = 17;
    private static final int MENU_GROUP_NEW_PLAYLIST_RESTART_FROM_BEGINNING = 18;

    /**
     * Ids for showDialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_COMMON = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Maximum age of a saved playlist: one day
    private static final long PLAYLIST_MAX_AGE = 86400000L;

}
