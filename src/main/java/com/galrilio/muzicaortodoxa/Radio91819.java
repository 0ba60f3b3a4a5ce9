/*
 * Runs the radio screen: a list of tracks built either straight from resource arrays or through
 * the Radio91819_PlaylistManager service, with controls that drive a bound AudioService by
 * starting it with action intents. onStart binds the audio and cache services and registers four
 * broadcast receivers, whose callbacks write back into package-private fields such as playlist,
 * seekBar and statusText; onStop undoes all of it, so receivers run only while the activity is
 * started. The playlist field is shared by the list adapter, the service and the context-menu
 * actions, which turn a list position into a playlist index by adding listOffset. Shuffle and
 * repeat choices persist in a shared preferences file, the list scroll position persists in the
 * activity's own preferences, and track-info dialog data persists in the saved instance state.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

public class Radio91819 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so none is registered twice.
     */
    private Radio91819$AudioServiceReceiver audioServiceReceiver;
    private Radio91819$SetRingtoneReceiver ringtoneReceiver;
    private Radio91819$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio91819$AudioCacheServiceReceiver cacheReceiver;

    private ImageView albumArtView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;

    TextView timeCurrentView;

    private TextView trackTitleView;

    private static boolean autoPlayEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    boolean cacheBound;
    /**
     * The progress timer is stopped or started by startProgressTimer and stopProgressTimer as
     * receivers report the player state.
     */
    ProgressTimer playbackIndicator = new ProgressTimer(new PlaybackListener(this));
    /**
     * Posted on timeCurrentView one second ahead by updatePlaybackDisplay while the service is
     * playing.
     */
    Runnable progressTicker = new Radio91819ProgressTicker(this);
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean downloadEnabled = false;

    /**
     * These three flags survive recreation through the saved instance state. progressPending
     * remembers a spinner that was requested before the refresh menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needsRefreshAction;
    private boolean progressPending;
    /**
     * Set only while the refresh action is kept in the menu; it stays null for non-expandable
     * playlists, so spinner calls then only touch progressPending.
     */
    private MenuItem refreshMenuItem;

    PendingLoad pendingLoad;

    /**
     * bindRequested keeps onStart from binding again while a bind started there or in playTrackAt
     * is still pending; onStop clears both flags after unbinding.
     */
    boolean bound = false;
    private boolean bindRequested = false;

    /**
     * May be null at any time, for example before a binding completes or after onStop or onDestroy
     * clears it, so callers test it first.
     */
    AudioService audioService;
    private ServiceConnection audioConnection = new Radio91819$AudioServiceConnection(this);
    AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new Radio91819$CacheServiceConnection(this);

    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Used to post failure toasts from onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast so that a new message replaces the text of the previous
     * one.
     */
    private Toast statusToast = null;

    private CacheSyncTask3 loadTask;
    /**
     * True only on a fresh start with no saved state; refreshListAdapter uses it once to decide
     * whether to start track 0 and then clears it.
     */
    boolean initialSync;

    /**
     * trackInfoItem is the track whose info dialog 3 is fetching, and the trackInfo strings fill
     * dialog 2 in onPrepareDialog; all of them, with scrollY, are kept in the saved instance
     * state.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int scrollY;

    SeekBar seekBar;
    /**
     * -1 means the theme id has not been looked up yet; onCreate resolves it through UiHelper.
     */
    int themeId = -1;
    /**
     * Added to a list position to get the playlist index in the click and context-menu handlers.
     */
    private int listOffset;
    private int rotation = -1;
    /**
     * Set in onRetainNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds list scroll state from onSaveInstanceState or onRestoreInstanceState until onResume
     * applies it once.
     */
    private Parcelable listState;
    Playlist playlist;
    /**
     * The last text given to setTrackTitle; it is kept even when no title view exists, saved
     * across recreation, and compared with the no-track string by the audio receiver.
     */
    String statusText;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The stub is replaced by the radio controls layout, and with NO_ID the inflated view
        // keeps its own id rather than taking the stub's.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) controls.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A parse failure is swallowed and leaves the layout's own text color.
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ignored) {

                    }
                }
            }
        }
        boolean showTrackInfo = false;
        // The activity is the click listener for play, pause and stop; each button is looked up
        // only if the field is still empty.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Resolved once, then reused by onStart and by the share texts that need the station name.
        if (this.themeId == -1) {
            this.themeId = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }
        // showTrackInfo records that a track-info fetch was in progress when the activity was
        // destroyed; together with showingTrackInfo it selects the cache age passed to
        // requestPlaylistLoad below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restoring the title through setTrackTitle puts it on screen before any service
                // broadcast arrives.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        this.initialSync = savedInstanceState == null;
        // If the manager service is already loading or expanding, no new request is started, and
        // the playlist is left to PlaylistManagerReceiver.
        if (!Radio91819_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable checks the track types and files arrays to decide whether the
            // list must be built by the manager service, which brings a refresh action, or can be
            // built here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91819_track_types, R.array.Radio91819_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                // A cached playlist may be up to one day old unless track info is being restored.
                this.requestPlaylistLoad(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // The non-expandable list is built synchronously and shown at once; its repeat
                // mode starts OFF here instead of being read from preferences.
                this.playlist = new PlaylistExpander(this).setName("Radio91819/radio_playlist_457519_412595_91819").setResources(this, R.array.Radio91819_track_files, R.array.Radio91819_track_titles, R.array.Radio91819_track_descriptions, R.array.Radio91819_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.refreshListAdapter(listView);
            }
        } else {
            // After recreation the saved flags are kept, and only a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91819_track_types, R.array.Radio91819_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }
            if (Radio91819_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists this only sets progressPending;
                // onCreateOptionsMenu then shows the spinner.
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        // The rotation is only recorded here.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 0 comes from DialogFactory, 2 shows the fetched track info, 3 is the spinner
        // shown while fetching; any other id goes to the superclass.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2: {
                // trackInfoView is kept so onPrepareDialog can refill it each time dialog 2 is
                // shown and onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing dialog 2 either way clears showingTrackInfo, so the saved state
                        // no longer reports it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    // Cancelling the spinner cancels the fetch and removes dialog 3, so the next
                    // request builds it anew; trackInfoItem is cleared so it is not saved as a
                    // fetch in progress.
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            removeDialog(3);
                        }
                        trackInfoItem = null;
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action provider keeps its history in share_history.xml and starts from the
        // text createShareIntent builds at menu creation.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // earlier through progressPending is shown now that the item exists.
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle items leave handled false, so they still pass on to UiHelper and the superclass;
        // repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshListAdapter can return the list to
                // it once the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Short-circuit order: an item handled above skips UiHelper and the superclass.
        if (handled || UiHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem)) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Negative indexes are ignored; every other one goes to playTrackAt.
        int index = position + this.listOffset;
        if (index >= 0) {
            this.playTrackAt(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // Each entry's item id is the list position and its group id picks the action in
        // onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11
        // cache and play, 12 cache, 19 delete from cache.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        int index = adapterInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
                contextMenu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone service as well as its flag, while notification and
            // alarm need only their flags.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable tracks that are not streams: a cached file
            // offers deletion, otherwise download with or without playing.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
                if (this.isTrackCached(audioItem.getUri())) {
                    contextMenu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else {
                    contextMenu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_cache_and_play);
                    contextMenu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Entries added with no position id are passed on to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Item ids hold list positions, so adding listOffset gives the playlist index, as in
        // onListItemClick.
        int index = this.listOffset + itemId;
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (!this.ringtoneEnabled) break;
                // Groups 1, 2 and 3 pass type codes 1, 2 and 4 to setAsRingtone, the same codes
                // getRingtoneTypeName names.
                this.setAsRingtone(index, 1);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                this.setAsRingtone(index, 2);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                this.setAsRingtone(index, 4);
                break;
            }
            case 4: {
                Intent intent;
                if (!this.shareEnabled) break;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String label = this.buildTrackLabel(audioItem);
                        // An empty label falls back to a message built from the station name for
                        // the current theme.
                        String shareText = label.length() == 0
                                ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeId))
                                : label;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) break;
                audioItem.getTrackType().isStream();
                // Storing the item and showing dialog 3 is what starts the fetch, since
                // onPrepareDialog launches the task for trackInfoItem.
                this.trackInfoItem = audioItem;
                this.showDialog(3);
                break;
            }
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.getTrackType().isStream()) break;
                // A bound cache service gets the request directly; otherwise the same request is
                // started as a DOWNLOAD intent. Group 11 passes true where group 12 passes false,
                // both as the third download argument and as the AUTOPLAY extra, and
                // AudioCacheServiceReceiver plays a track only when its broadcast carries
                // AUTOPLAY.
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.getUri(), false, true);
                } else {
                    Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                    this.startService(intent);
                }
                break;
            }
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.getTrackType().isStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.getUri(), false, false);
                } else {
                    Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            }
            case 13: {
                // Group 13 cancels a download and needs the bound cache service, because it has no
                // intent fallback.
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.getUri());
                }
                break;
            }
            case 14: {
                this.playTrackAt(index);
                break;
            }
            case 15: {
                this.playTrackAt(index);
                break;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                // Groups 16 to 18 act only when the chosen index is the current track of the
                // playlist the service holds.
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                if (!isCurrent) break;
                this.audioService.refresh();
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                if (!isCurrent) break;
                this.audioService.refresh();
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed;
                boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                // For the current track the service releases it and its cache progress is reset to
                // 0; for any other track only the progress is reset. The list is redrawn when
                // either happened.
                if (isCurrent) {
                    this.audioService.refresh();
                    this.audioService.setAutoPlay(false);
                    this.audioService.releaseTrack();
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUriAt(index), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUriAt(index), 0);
                    changed = true;
                } else {
                    changed = false;
                }
                if (!changed) break;
                BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                if (baseAdapter == null) break;
                baseAdapter.notifyDataSetChanged();
                break;
            }
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) break;
                // Deletion goes straight through a bound cache service, else through a DELETE
                // intent; the cache receiver redraws the list for any of its broadcasts.
                if (this.cacheService != null) {
                    this.cacheService.deleteCached(audioItem.getUri());
                    break;
                }
                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                this.startService(intent);
                break;
            }
        }
        // Every group handled in the switch returns true, even when a guard broke out early.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown: each field shows its heading, divider and
        // text only when the value is non-empty, and a missing title shows a placeholder instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable(){

                                public void run() {
                                    scrollView.fullScroll(130);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch when it is shown: streams use a StreamInfoTask on the URI,
            // assets an AssetLoadTask on a descriptor from the asset manager, and other tracks a
            // FileInfoTask on the URI.
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getTrackType().isStream()) {
                    this.trackInfoItem = audioItem;
                    TrackInfoLoader2 streamLoader = new TrackInfoLoader2(this, audioItem);
                    StreamInfoTask streamTask = new StreamInfoTask(streamLoader);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{audioItem.getUri()});
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoLoader loader = new TrackInfoLoader(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(loader);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Assets live under the playlist's folder when one is set: folder a
                            // and URI b.mp3 open a/b.mp3, while a null or empty folder opens the
                            // URI as it stands.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared and a
                            // failure toast is posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    public void run() {
                                        Toast.makeText(Radio91819.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(loader);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, only the failure toast is shown.
                this.handler.post(new Runnable(){

                    public void run() {
                        Toast.makeText(Radio91819.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving the scroll position on every pause lets refreshListAdapter restore it later.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced. An EXPANDED status runs the expansion again,
        // and a SAVED status reloads the saved file if it is younger than 86400000 ms (24 × 60 ×
        // 60 × 1000, one day); other statuses do nothing.
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once and then dropped, so later resumes keep wherever the user
        // has scrolled.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service before starting it at the
                    // playlist's current index, or 0 with no playlist; player type 3 is the value
                    // onStart binds with.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service.
                // Otherwise they only move the playlist's current index and redraw the list,
                // without playing.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE based on the current
                // playback mode and toasts the new state.
                if (this.getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = this.readRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // saved preference.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // listState is kept in the field as well as the bundle, so onResume can reapply it even
        // when the activity is not recreated.
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is read only while dialog 2 is showing; otherwise no scroll
        // value is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.scrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        // The default player type is read again on each start, so a changed preference takes
        // effect without recreating the activity.
        this.playerType = PodcastPreferences.getDefaultPlayerType(this);
        // Binding is skipped while already bound or while a bind is still pending.
        if (!this.bound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The audio cache service loads this activity's cache once bound.
        if (this.cacheService == null) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // The receivers are registered here and unregistered in onStop, so broadcasts reach the
        // screen only while it is started.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Radio91819$AudioCacheServiceReceiver(this);
            this.registerReceiver(this.cacheReceiver, intentFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio91819$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio91819$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio91819$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date with a service that may have kept playing while the
        // screen was stopped.
        this.updatePlaybackDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio91819_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // bindRequested is cleared together with bound so that the next onStart binds again.
        if (this.bound) {
            this.unbindService(this.audioConnection);
            this.bound = false;
            this.bindRequested = false;
        }
        if (this.cacheService != null) {
            this.unbindService(this.cacheConnection);
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle, resetSeekBar and the Playing case look them
        // up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Hiding the spinner also clears progressPending, so a stale spinner is not replayed
        // later.
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = this.audioService;
        // The pending track-info fetch is cancelled and the album art released before the
        // references are dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    /**
     * The mode goes to the activity's playlist and to the service's playlist, which may be a
     * different object, and its name is stored under PLAYLIST_MODE; a non-empty message is
     * toasted.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode readRepeatMode() {
        // The stored value is a RepeatMode name() written by setRepeatMode and parsed back with
        // valueOf.
        return RepeatMode.valueOf(this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Unlike shuffle, repeat goes to the service itself as well as to the activity's playlist, and
     * its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared Toast is created once and shown
     * with the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Pause is shown and play hidden only when the caller reports playing and the service plays
     * this playlist; once both buttons are found, exactly one of them is visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For example, title Song with artist A, no album and year 1990 gives Song (A, 1990), and with
     * only album B it gives Song (B). A shared URI is appended after a space. Without a title the
     * URI alone is used, or nothing, and the result is placed into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.getTitle();
            if (label != null && label.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.isUriShared()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.getUri();
                }
            } else {
                String uri = item.getUri();
                label = uri != null && uri.length() > 0 ? item.getUri() : "";
            }
        } else {
            label = "";
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid item, not a stream,
     * and phone service for type 1. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type code.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // The string matches Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.getTrackType().isStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1, 2 and 4 name ringtone, notification sound and alarm sound; case 4 falls through to
     * the alarm return, and any other code throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4:
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    final PlaylistMode getPlaybackMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into saved
     * state.
     */
    void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, as after onStop or playTrackAt dropped it, and a position of -1
     * shows 0:00.
     */
    final void updatePlaybackDisplay() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // The ticker is scheduled one second out only while the service is actually
                    // playing.
                    this.timeCurrentView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * For example, if the first visible row is 12 and it is scrolled 30 px above the top,
     * listIndex 12 and listTop -30 are stored, and setSelectionFromTop later reproduces that
     * offset.
     */
    private void saveListPosition() {
        int firstVisible = this.getListView().getFirstVisiblePosition();
        View view = this.getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The playlist's current index is moved first, even when the service is not bound, so the list
     * reflects the choice. The service is then given the playlist and started at that index.
     */
    void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        if ((AudioItem)this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Dropping trackTitleView makes the next updatePlaybackDisplay rewrite the title from
            // the service.
            this.trackTitleView = null;
            // When not bound yet, the same intent is used to bind instead of updating the display
            // now.
            if (!this.bound) {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackDisplay();
            }
        }
    }

    /**
     * The MAX_AGE extra carries the limit chosen by the caller: one day normally, and 0 from
     * onCreate while track info is being restored.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.action.LOAD", null, this, Radio91819_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91819_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist travels through the manager's static current playlist, since the SAVE intent
     * carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.action.SAVE", null, this, Radio91819_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91819_playlist.json");
        Radio91819_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A playlist built like the one in onCreate but without setResources is placed in the
     * manager's current playlist, and the resource array ids travel in the intent.
     * SAVE_AFTER_EXPANDING asks the manager to save the result.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91819.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio91819_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this).setName("Radio91819/radio_playlist_457519_412595_91819").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (newPlaylist != null) {
            Radio91819_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91819_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91819_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91819_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91819_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91819_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // The spinner is hidden again by PlaylistManagerReceiver on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // If no playlist could be built, the list is refreshed with the existing playlist.
            this.refreshListAdapter(this.getListView());
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll from listIndex and listTop, using 0 and 0 when none was saved.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio91819));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                int listTop = sharedPreferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Once per fresh start, track 0 is played if the service says it should start playing,
            // or if it is playing some other playlist.
            if (this.initialSync && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.shouldStartPlaying() || this.audioService.isPlaying() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.initialSync = false;
            }
        }
    }

    /**
     * With no service playlist, the new list is installed directly. If the service's list matches
     * this.playlist, only its player state is copied. If it matches neither this.playlist nor, by
     * isSamePlaylist, the new list, the method returns without handing anything over. Otherwise
     * the current index is carried across before the state is copied.
     */
    void applyPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // Find the playing track in the new playlist when the old index no longer points at it.
                    if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if old index 3 now holds another item, the new list is
                            // searched for the service's item by identity and then by URI; if it
                            // is found at 5, index 5 becomes current, and if not, the new list's
                            // index is left alone.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    /**
     * A track counts as cached only when the cache service is bound and a file exists at its path,
     * so an unbound service makes the context menu offer downloading.
     */
    boolean isTrackCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Does nothing until timeCurrentView has been found by setTimeText; the time view is then made
     * visible.
     */
    void startProgressTimer() {
        if (this.playbackIndicator != null && this.timeCurrentView != null) {
            this.playbackIndicator.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void stopProgressTimer() {
        if (this.playbackIndicator != null) {
            this.playbackIndicator.start();
        }
    }

    /**
     * Finds the bar again if onStop dropped it, then zeroes both the bar and the time text.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Without the menu item, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * progressPending is cleared as well, so a spinner requested before the menu existed is not
     * shown later.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * True whenever the service's playlist matches the one shown, whatever the player state; the
     * receivers use it to ignore other playlists.
     */
    final boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Used by the ringtone context entry and by setAsRingtone's check for type 1.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Devices with no TelephonyManager are treated as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text, skipping the no-track string and appending the URI
     * for shared items. Otherwise it uses the label of the playlist's current track, and with no
     * text at all it falls back to a station-name message.
     */
    private Intent createShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUriShared()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildTrackLabel(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeId))
                : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }
}
