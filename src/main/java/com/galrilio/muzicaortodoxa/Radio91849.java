/*
 * Drives the station's track list screen. It shows a playlist built from bundled resource arrays
 * and plays tracks through a bound audio service. It also caches and deletes downloads through an
 * audio cache service, sets tracks as ringtone, notification or alarm sounds, and shows per-track
 * info dialogs. An expandable playlist is loaded, expanded and saved by the playlist manager
 * service: requests go out as intents, and results come back as broadcasts handled by the separate
 * receiver classes, which act on this activity's package-private fields and methods. onStart binds
 * both services and registers the four receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Repeat and playlist modes are kept in a preferences file and pushed to both
 * the activity's playlist and the service's.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.text.format.DateUtils;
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
 * Also the click listener for the play, pause and stop buttons wired in onCreate; onClick
 * dispatches on the view id and also handles prev, next and the shuffle and repeat boxes.
 */
public class Radio91849 extends SherlockListActivity implements View.OnClickListener {
	// Context menu group IDs
	protected static final int SET_RINGTONE = 1;
	/**
	 * These values serve as menu group ids while the item id carries the list position, so
	 * onContextItemSelected takes the action from the group and the track from the item id.
	 */
	protected static final int SET_NOTIFICATION_SOUND = 2;
	protected static final int SET_ALARM_SOUND = 3;
	protected static final int SHARE_TRACK = 4;
	protected static final int TRACK_INFO = 6;
	protected static final int DOWNLOAD_AND_PLAY = 11;
	protected static final int DOWNLOAD_ONLY = 12;
	protected static final int CANCEL_DOWNLOAD = 13;
	protected static final int PLAY_TRACK = 14;
	protected static final int START_AT_THIS_TRACK = 15;
	protected static final int PAUSE_TRACK = 16;
	protected static final int STOP_TRACK = 17;
	protected static final int CLEAR_TRACK = 18;
	protected static final int DELETE_DOWNLOAD = 19;

	// Dialog IDs
	protected static final int PROGRESS_DIALOG = 0;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it on every show.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Misc
	private static final String PLAYLIST_FILES = "Radio91849/radio_playlist_457519_412595_91849";
	/**
	 * File name sent to the playlist manager with every load, expand and save request.
	 */
	private static final String SAVED_PLAYLIST = "Radio91849_playlist.json";
	/**
	 * Preferences file for REPEAT_MODE and PLAYLIST_MODE; the list scroll position goes to the
	 * activity's own preferences instead.
	 */
	private static final String PREFS_NAME = "com.galrilio.muzicaortodoxa.AudioActivity";
	private static final int DISPLAY_ROTATION_UNKNOWN = -1;
	private static boolean DEBUG_ENABLED = true;
	private static ThemeHelper shareHelperFactory = new ThemeHelper();

	// Need handler for callbacks to the UI thread
	private final Handler uiHandler = new Handler();

	// Ringtone selection types
	private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * The RingtoneManager types passed to setAsSound; getRingtoneTypeName maps each one to its
	 * display name and throws on any other value.
	 */
	private static final int NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
	private static final int ALARM_SOUND = RingtoneManager.TYPE_ALARM;

	// Playlist. Might be a playlist loaded from cache or storage and might not
	// be the same playlist as that used by the audioService.
	Playlist playlist;

	// Offset added to list positions to get playlist indexes
	private int playlistOffset;

	CacheRefreshTask playlistLoader;
	private CacheRefreshTask pendingLoad;

	// Seek bar, current time label, time progress updater
	SeekBar seekBar;
	TextView currentTimeView;
	/**
	 * Started when a Paused broadcast arrives and stopped on Preparing, Playing and Stopped, so it
	 * only runs while playback is paused.
	 */
	ProgressTimer timeUpdater = new ProgressTimer(new IndicatorBlinkRunnable(this));
	/**
	 * Posted on the time label one second after updateNowPlaying sees the service playing.
	 */
	Runnable timeUpdateRunnable = new ProgressUpdater2(this);

	// Audio cache service
	AudioCacheService audioCacheService;
	boolean audioCacheBound;

	// Audio service
	AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceBinding(this);
	/**
	 * Set when a bind is issued from onStart or playTrack and cleared together with serviceBound
	 * in onStop, so onStart does not bind twice while a bind is pending.
	 */
	private boolean bindRequested = false;
	private Radio91849$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Replaced from the player preferences on each onStart.
	 */
	private PlayerType playerSource = PlayerType.STREAM;

	// Playlist service
	private ServiceConnection playlistServiceConnection = new CacheServiceBinding(this);
	private Radio91849$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91849$AudioCacheServiceReceiver cacheServiceReceiver;

	// Set track as ringtone, notification, or alarm
	private boolean ringtoneEnabled = true;
	/**
	 * Each enable flag gates both adding its context menu entry and acting on that entry when it
	 * is chosen.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private Radio91849$SetRingtoneReceiver setRingtoneReceiver;
	private boolean shareEnabled = true;
	/**
	 * False removes the share action from the options menu; shareEnabled only covers the context
	 * menu entry.
	 */
	private boolean shareMenuEnabled = true;

	boolean serviceBound = false;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is kept in the saved state so a restart can resume the
	 * fetch, and it is cleared on destroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, cancelled in onDestroy and cleared when an asset cannot be opened.
	 */
	TrackInfoTask asyncTask;
	private View trackInfoView;
	/**
	 * The last fetched info fields. They are saved in the instance state and shown by
	 * onPrepareDialog, where an empty or null field hides its rows.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Theme style
	int themeStyle = -1;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu then keeps the refresh item and
	 * remembers it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a progress request made before the refresh item exists; onCreateOptionsMenu replays
	 * it, and it is saved across restarts.
	 */
	private boolean startProgressWhenReady;

	// Indicates if the playlist is expandable. A playlist of local files
	// included in the application as resources is not expandable.
	private boolean playlistExpandable;

	// Keep track of toasts so they can be reused to show a new one
	private Toast toast = null;

	// Also keep track if this activity is reloading due to a configuration
	// change
	private boolean retainingConfig;

	// Remember orientation so we can tell if it has changed
	private int displayRotation = DISPLAY_ROTATION_UNKNOWN;

	// Indicates whether the first track should be played once the list is
	// shown.
	boolean resetListPosition;
	/**
	 * Scroll state from the saved bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

	boolean playerStarted = false;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
	 * bundle, and the receivers compare it with the no_track text.
	 */
	String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView albumArtView;

	/**
	 * Builds the controls and restores saved flags. It then either asks the playlist manager for
	 * the saved playlist or builds a fixed playlist from the resource arrays. When the manager is
	 * still busy, it only restores the refresh state and waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			// The controls layout is set on the stub before inflating; setInflatedId with NO_ID
			// leaves the inflated root with the id its layout gives it.
			musicControls.setLayoutResource(R.layout.radio_controls);

			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflatedView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color the parser rejects leaves the layout's text color in place.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// pass
					}
				}
			}
		}

		// Each button is looked up only while its field is still null, the same lazy lookup that
		// updatePlayButtons uses.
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

		// -1 means the theme has not been resolved yet.
		if (themeStyle == -1) {
			themeStyle = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false,
					shareHelperFactory.lookup(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Recover the track info, the refresh action flag and the progress
		// action flag from the saved state.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// These keys mirror the ones written in onSaveInstanceState; absent keys read as
			// false, null or 0.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Info counts as pending if a fetch was running or the info dialog was open; either
			// one makes the load below use a max age of 0.
			trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;

			// Recover the last-displayed track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title line right away so it shows before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Only a fresh start may autoplay the first track; see updateListView.
		resetListPosition = savedInstanceState == null;

		// If the manager is not expanding, this activity must start the playlist work itself.
		if (!Radio91849_PlaylistManager.isExpanding(this)) {
			// Playlist Service is not still running.

			// Is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio91849_track_types,
					R.array.Radio91849_track_files);

			if (playlistExpandable) {
				// Yes. Activate the refresh action and load the saved
				// playlist.
				needRefreshAction = true;
				// The saved file is requested with a one-day max age normally, and with 0 while
				// track info is showing or pending. The answer arrives as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// Not expandable.
				// Make a playlist out of the resource saved in the app, this
				// cannot be expanded.
				playlist = new PlaylistExpander(this)
						.setName(PLAYLIST_FILES)
						.setResources(this,
								R.array.Radio91849_track_files,
								R.array.Radio91849_track_titles,
								R.array.Radio91849_track_descriptions,
								R.array.Radio91849_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						// Default to repeat off, playing through one time and
						// stopping.
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName())
						.build();

				// The fixed playlist is ready at once, so the list is filled here without waiting
				// for a broadcast.
				updateListView(listView);
			}
		} else {
			// The playlist manager service is still up, this can happen if the
			// activity was restarted for a configuration change while the
			// service was still running in the background.

			// Is the playlist expandable?
			if (savedInstanceState == null) {
				// On a restart the expandable flag came from the bundle, so it is only recomputed
				// on a fresh start.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio91849_track_types,
						R.array.Radio91849_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is an Expand or Load in progress?
			if (Radio91849_PlaylistManager.isLoading(this)) {
				// The refresh item may not exist yet, so this call may only set
				// startProgressWhenReady.
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start listening to system events about this activity
		ActivityTracker.onCreate(this);

		WindowHelper.applySettings(this);

		// Save the display rotation so we can tell if it has changed
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stays DISPLAY_ROTATION_UNKNOWN if no default display is returned.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The keys written here must match those read in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remembers where the list was scrolled to and selected or checked
		listState = getListView().onSaveInstanceState();
		// The list scroll state is stored under listState and read back in onRestoreInstanceState.
		outState.putParcelable("listState", listState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only written while the info dialog is open; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// track info dialog is showing, save where it was
				// scrolled to
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the last-displayed track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		// Runs after onStart; onResume applies and then drops this list state.
		listState = savedState.getParcelable("listState");
	}

	/**
	 * Initialize Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		// Inflate menu from XML resource
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share intent is fixed when the menu is created, so it describes the track playing at
		// that moment.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// Set share intent
				ShareActionProvider shareActionProvider = (ShareActionProvider) share
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Inflate refresh option last to add it to the action bar, if it is
		// needed.
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A progress request recorded before this item existed is shown now through
			// showRefreshProgress.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean itemHandled = false;

		// The shuffle cases leave itemHandled false, so the item is still offered to UiHelper and
		// the superclass; the repeat cases count as handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				// The service gets its own stop action as a started-service intent; without a
				// service the item still counts as handled.
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			itemHandled = true;
			break;

		case R.id.refresh:
			// Need to save where the user was in the list now before a new one
			// is loaded.
			saveListPosition();
			// updateListView reads the saved position back when the expanded list is shown.
			expandPlaylist();

			itemHandled = true;

			break;

		case R.id.share:
			startActivity(createShareIntent());
			itemHandled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;

		// Always answers with the no current track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		}

		// The first true result ends the chain, so UiHelper and the superclass only see items not
		// handled above.
		return itemHandled || UiHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Create an intent to share the currently playing track.
	 * 
	 * @return share intent
	 */
	private Intent createShareIntent() {
		// Builds the text from the service's current track when the service has one, from the
		// activity's playlist otherwise, and from the station name as a last resort. With a
		// now-playing text T and a shared URI U, the result is the listening_to text for T, a
		// space, then U.
		String nowPlayingText = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track text counts as no title, so only the shared URI, if any, is used.
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				// The URI is added only when the item allows sharing it.
				if (audioItem.isUriShared()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Describe the current track in the playlist.
			nowPlayingText = describeTrack(playlist.getCurrentItem());
		}

		if (nowPlayingText.length() == 0) {
			// Fall back to just saying we're listening to the app
			nowPlayingText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeStyle));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/**
	 * Create a string describing the track: its name followed by title,
	 * album and artist if available, and its URI for URL tracks.
	 * 
	 * @param item
	 *            Audio item holding the track
	 */
	private String describeTrack(AudioItem item) {
		// A track with no title falls back to its URI with nothing added. Otherwise the non-empty
		// year, album and artist follow in parentheses joined by ", ", and then the URI if it is
		// shared. For example, title A with album B and artist C gives "A (B, C)". The result is
		// always wrapped in listening_to, so it is never empty.
		String trackText = "";

		if (item != null) {
			trackText = item.getTitle();
			if (trackText == null || trackText.length() <= 0) {
				// No name provided, use the URI as a fallback
				String uriDesc = item.getUri();
				if ((uriDesc != null) && (uriDesc.length() > 0))
					trackText = item.getUri();
				else
					trackText = "";
			} else {
				// Get the Title/Album/Artist if is available

				String trackTitle = item.getYear();
				String trackAlbum = item.getAlbum();
				String trackArtist = item.getArtist();

				boolean haveTitle = (((trackTitle != null) && (trackTitle
						.length() > 0)));

				boolean haveAlbum = (((trackAlbum != null) && (trackAlbum
						.length() > 0)));

				boolean haveArtist = (((trackArtist != null) && (trackArtist
						.length() > 0)));

				if (haveTitle || haveAlbum || haveArtist) {
					trackText += " (";
					if (haveTitle) {
						trackText += trackTitle;

						if (haveAlbum) {
							trackText += ", " + trackAlbum;
						}

						if (haveArtist) {
							trackText += ", " + trackArtist;
						}
					} else if (haveAlbum) {
						trackText += trackAlbum;

						if (haveArtist) {
							trackText += ", " + trackArtist;
						}
					} else if (haveArtist) {
						trackText += trackArtist;
					}
					trackText += ")";
				}

				if (item.isUriShared()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Start listening to events from Audio Service
	 */
	@Override
	protected void onStart() {
		// Binds the services and registers the receivers that onStop undoes; each step is guarded
		// so a second onStart without an onStop between them repeats nothing.
		super.onStart();

		// Start listening to system events about this activity
		ActivityTracker.onStart(this);

		UiHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);

		playerSource = PodcastPreferences.getDefaultPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and player type ride on a bind intent, which reaches the service's
			// onBind rather than a start command.
			Intent serviceIntent = new Intent(
					"com.galrilio.muzicaortodoxa.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra(
					"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			this.bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which loads this station's cache
		if (audioCacheService == null) {
			// The cache service is bound whenever audioCacheService is still null, which onStop
			// resets after unbinding.
			bindService(new Intent(this, AudioCacheService.class),
					playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening to events from the audio cache service
		if (cacheServiceReceiver == null) {
			// Each receiver field is null only before its first registration and after onStop, so
			// a receiver is never registered twice.
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new Radio91849$AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Start listening to events from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio91849$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Start listening to events from the setting ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio91849$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Start listening to events from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio91849$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the UI
		updateNowPlaying();
	}

	/**
	 * Stop listening to events from the audio service
	 */
	@Override
	protected void onStop() {
		// Saves the playlist, cancels the pending load, unbinds both services and unregisters all
		// four receivers.
		super.onStop();

		// Save an expandable playlist unless the playlist manager is already
		// saving it.
		if (playlistExpandable && !Radio91849_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// A pending load task is cancelled with interruption allowed and then forgotten.
		if (pendingLoad != null) {
			pendingLoad.cancel(true);
			pendingLoad = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			// Clearing bindRequested as well lets the next onStart bind again.
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the audio cache service
		if (audioCacheService != null) {
			unbindService(playlistServiceConnection);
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

		// The views are dropped so setTrackTitle and the receivers look them up again. While
		// seekBar is null, position broadcasts only move the time label until a Playing or Stopped
		// broadcast finds the bar.
		trackTitleView = null;
		seekBar = null;
		// Ends the refresh spinner and clears any pending progress request.
		hideRefreshProgress();

		// Stop listening to system events about this activity
		ActivityTracker.onStop(this);
	}

	/**
	 * Clean up
	 */
	@Override
	protected void onDestroy() {
		// Cancels a running info task and drops the service and album art references; the service
		// binding is released in onStop.
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService audioServiceTemp = audioService;

		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// Stores the list scroll position each time the activity leaves the foreground.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the stopped state, an expandable playlist picks up the manager's last
		// status. EXPANDED sends a new expand request, SAVED sends a load with a one-day max age,
		// and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			// Continue with whatever the playlist manager finished while
			// this activity was stopped.
			PlaylistStatus status = Radio91849_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Keep application state across rotation; i.e., Activity destroyed and
	 * re-created.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;

		Object result = super.onRetainNonConfigurationInstance();

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Start updating the UI
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and dropped, so later resumes keep the user's own
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioServiceTemp = audioService;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
	 * then restores the saved scroll. On a fresh start with a bound service, track 0 is played if
	 * the service is idle or has a current track from another playlist. The flag is then cleared,
	 * so this happens only once.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio91849));
			} else {
				PlaylistAdapter viewAdapter = (PlaylistAdapter) getListAdapter();
				if (viewAdapter != null) {
					viewAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				// Position and offset default to 0, the top of the list, when nothing was saved;
				// saveListPosition writes both.
				getListView().setSelectionFromTop(position, offset);
			}

			if (resetListPosition && (playlist != null)
					&& (audioService != null)) {
				boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.hasCurrentTrack() && !inPlaylist)) {
					playTrack(0);
				}

				resetListPosition = false;
			}
		}
	}

	/**
	 * Set the playlist mode and optionally display a toast message
	 * 
	 * @param playlistMode
	 *            Mode
	 * @param text
	 *            Toast message text, null if no message required
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String text) {
		// The mode goes to the activity's playlist, the service's playlist and the preferences,
		// each only if present; getPlaylistMode reads the saved name first.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);
		}

		// Save the playlist mode in the prefs file
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new mode.
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode, but the service gets the mode through its own
	 * setter rather than through its playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save the repeat mode in the prefs file
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getPlaybackMode() {
		// valueOf needs the stored string to be a RepeatMode constant name; only setRepeatMode
		// writes it, using name().
		return RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Display a Toast popup using the given text.
	 * 
	 * @param text
	 *            Toast message text
	 */
	private void showToast(String text) {
		// A single toast is kept and its text replaced, so rapid messages reuse one toast.
		if ((text != null) && (text.length() > 0)) {
			// Allocate a toast if this is the first time, or reuse the toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Start playing a track in the current playlist
	 * 
	 * @param trackIndex
	 *            Index of the track in the playlist
	 */
	void playTrack(int trackIndex) {
		// The index serves both as a playlist index and as an adapter position, so the adapter
		// must be set and the two must agree. The service gets this playlist, autoplay off, and a
		// play intent carrying the index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// Clearing the view makes updateNowPlaying rewrite the title for the new track.
			trackTitleView = null;

			// This block needs audioService, so the bind here covers a service reference that is
			// kept while serviceBound is false, as after onStop.
			if (!serviceBound) {
				bindRequested = true;
				this.bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Handle the Android List View clicked event
	 * 
	 * @param listView
	 *            ListView raising the event
	 * @param view
	 *            View raising the event
	 * @param position
	 *            Position
	 * @param id
	 *            Playlist item ID
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {

		// List positions are shifted by playlistOffset; a negative result is ignored.
		int playlistPosition = playlistOffset + position;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Show the pause button while this playlist is playing, the play button
	 * otherwise.
	 */
	void updatePlayButtons(boolean playing) {
		// The pause button shows only when playing is true and the service is on this playlist; in
		// every other case the play button shows.
		boolean visible = false;

		if (playing && isPlayingThisPlaylist()) {
			visible = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only acts when the service is on this playlist. The title is rewritten only if
	 * trackTitleView was cleared, and the time comes from the service position, with -1 shown as
	 * 0:00. A playing service schedules the next time update in one second.
	 */
	final void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				// Update the title and current time
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(timeUpdateRunnable,
									1000L);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * item, that the item is not a stream, and, for the ringtone type, that there is telephony.
	 * Each failure shows a toast. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the type, and its result arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.getTrackType().isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtone isn't supported on this device
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());

						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String result;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types used by this activity are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private boolean hasTelephony() {
		boolean result;

		// A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE
		// means there is none.
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager == null) {
			result = true;
		} else {
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	void setTrackTitle(String trackTitle) {
		// statusText is stored even when the view cannot be found, so the title survives in the
		// saved state.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			// Looked up lazily and kept; onStop does not clear this view.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity calls this once per dialog id; the contents are filled in onPrepareDialog
		// on every show.
		Dialog dialog;

		switch (id) {
		case PROGRESS_DIALOG:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ResetFlagOnClick(this))
					.setOnCancelListener(new ResetFlagOnCancel(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate spinner is shown while the info task runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new CancelTaskOnDismiss(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fields are filled only while showingTrackInfo is set. Each of artist, album, year,
			// shoutcast and description shows its heading, line and text when non-empty and hides
			// all three otherwise; an empty title shows track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so it runs on a later pass of the UI thread, after this
								// preparation returns.
								scrollView
										.post(new ScrollToPosition(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Starts the info fetch for gettingTrackInfo: streams are queried by their URI,
			// bundled assets are opened from the playlist folder, and other tracks are read from
			// their URI.
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.getTrackType().isStream()) {
					gettingTrackInfo = item;

					StationInfoListenerAlt listener = new StationInfoListenerAlt(
							this, item);
					StreamInfoTask task = new StreamInfoTask(listener);
					asyncTask = task;
					// The stream task gets the URI and reports through StationInfoListenerAlt.
					task.execute(item.getUri());
				} else {
					gettingTrackInfo = item;

					MetadataCallback metadataCallback = new MetadataCallback(
							this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(
								metadataCallback);
						asyncTask = task;
						try {
							// The asset path gets the playlist folder prefixed when one is set:
							// folder f and URI a.mp3 open f/a.mp3.
							String assetPath = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if ((audioFolder != null)
									&& (!"".equals(audioFolder))) {
								assetPath = audioFolder + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// ShowTrackInfoRunnable2 is posted for the item in place of a task
							// result.
							e.printStackTrace();

							asyncTask = null;
							gettingTrackInfo = null;

							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoRunnable2(this,
										item));
							}
						}
					} else {
						// Non-asset files are read from their URI by FileInfoTask with the same
						// callback.
						FileInfoTask task = new FileInfoTask(metadataCallback);
						asyncTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, an error toast is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new ShowTrackInfoErrorToast(this));
				}
			}
			break;
		}

	}

	/**
	 * Display the audio list item context menu
	 * 
	 * @param menu
	 *            Menu
	 * @param view
	 *            View raising the event
	 * @param menuInfo
	 *            Menu item info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Each entry is added with the list position as its item id; onContextItemSelected adds
		// playlistOffset again to find the track.
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Example: list position 2 with an offset of 0 selects playlist index 2, while an invalid
		// index leaves the menu with no entries.
		int trackIndex = adapterContextMenuInfo.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(TRACK_INFO, adapterContextMenuInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE, adapterContextMenuInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND, adapterContextMenuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(SET_ALARM_SOUND, adapterContextMenuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_TRACK, adapterContextMenuInfo.position, 0,
						R.string.audio_context_menu_share);
			}

			// Only cacheable, non-stream tracks get cache entries: delete when the cached file
			// exists, otherwise download-and-play and download-only.
			if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
				if (isTrackCached(item.getUri())) {
					menu.add(DELETE_DOWNLOAD, adapterContextMenuInfo.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(DOWNLOAD_AND_PLAY, adapterContextMenuInfo.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(DOWNLOAD_ONLY, adapterContextMenuInfo.position, 0,
							R.string.audio_context_menu_cache);
				}
			}
		}
	}

	/**
	 * Handle item selected in context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean itemHandled;

		int position = item.getItemId();
		// An item id of -1 is not a list position, so it goes to the superclass.
		if (position != -1) {
			position += playlistOffset;

			switch (item.getGroupId()) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					setAsSound(position, RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsSound(position, NOTIFICATION_SOUND);
				}
				break;

			case SET_ALARM_SOUND:
				if (alarmEnabled) {
					setAsSound(position, ALARM_SOUND);
				}
				break;

			case SHARE_TRACK:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlayingText = describeTrack(selectedItem);

							// Fall back to just saying we're listening to
							// the app
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										UiHelper.getStationName(this, themeStyle));
							}

							// The share goes out as a plain-text SEND intent that is started
							// directly, without a chooser.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case TRACK_INFO:
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(position);
					if (currentAudioItem != null) {
						currentAudioItem.getTrackType().isStream();
						gettingTrackInfo = currentAudioItem;
						// showDialog leads to onPrepareDialog, which starts the fetch for
						// gettingTrackInfo.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isStream()) {
						// With the cache service bound it is called directly. Otherwise a DOWNLOAD
						// intent starts the service with AUTOPLAY set, so
						// AudioCacheServiceReceiver plays the track when the download finishes.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									audioItem.getUri());
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
				break;

			case DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getTrackType().isStream()) {
						// Same as download-and-play, except that AUTOPLAY is false in the intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									audioItem.getUri());
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			case PLAY_TRACK:
				playTrack(position);
				break;

			case START_AT_THIS_TRACK:
				playTrack(position);
				break;

			case PAUSE_TRACK:
				// Pause and stop act only when the service is on this playlist and the chosen
				// track is its current one.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case STOP_TRACK:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position)) {
					audioService.refresh();
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case CLEAR_TRACK:
				if (audioService != null && playlist != null) {
					boolean refreshList;
					// The current track is released by the service, and the cache status is reset
					// to NONE when the cache service is bound. The list is redrawn unless neither
					// of these happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.refresh();
						audioService.setAutoPlay(false);

						audioService.releaseTrack();

						if (audioCacheService != null) {
							audioCacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
						refreshList = true;
					} else {
						refreshList = false;
					}

					if (refreshList) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deleting goes straight to a bound cache service or starts the
							// service with a DELETE intent; AudioCacheServiceReceiver redraws the
							// list on a DELETED broadcast.
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly, skipping itemHandled.
				return super.onContextItemSelected(item);
			}

			itemHandled = true;
		} else {
			itemHandled = super.onContextItemSelected(item);
		}

		return itemHandled;
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			case R.id.play:
				// Hands the activity's playlist to the service and plays its current index, or
				// index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent
							.putExtra(
									"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);

					startService(playIntent);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// isPlayingThisPlaylist also guarantees that audioService is set. Otherwise only
				// the activity's playlist moves back and the list is redrawn; nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				// Same as prev, but moving forward with a MANUAL advance reason when the service
				// is not on this playlist.
				if (isPlayingThisPlaylist()) {
					Intent skipIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(skipIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle_box:
				// The toggle reads the saved mode first, so it flips what was last chosen even if
				// the playlist says otherwise.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat_box:
				// The saved repeat mode selects the next mode in the cycle.
				switch (getPlaybackMode()) {
				// The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
				// its own toast.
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
				break;
			}
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	final void expandPlaylist() {
		// Builds a named playlist without resources and makes it the manager's current playlist.
		// It then sends the resource array ids, the saved file name and a save flag so the manager
		// fills and saves it; the result arrives as PLAYLIST_EXPANDED. A null build shows a toast
		// and redraws the list with the existing playlist.
		Intent expandIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio91849_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setName(PLAYLIST_FILES)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				// Start out repeat off, playing through one time and
				// stopping.
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();
		if (newPlaylist != null) {
			// Give the playlist to the playlist manager to manage.
			Radio91849_PlaylistManager.setCurrentPlaylist(newPlaylist);

			// Pass the service enough information for it to construct the
			// playlist
			expandIntent
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio91849_track_files);
			expandIntent
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio91849_track_titles);
			expandIntent
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio91849_track_descriptions);
			expandIntent
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio91849_track_types);

			// Pass it the name of the saved playlist file
			expandIntent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					SAVED_PLAYLIST);
			expandIntent
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);

			startService(expandIntent);

			// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			updateListView(getListView());
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist, if it is not older
	 * than the given age. The result is returned through a broadcast.
	 */
	private void loadPlaylist(long cacheValidTime) {
		// The answer comes back as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which makes the
		// receiver call expandPlaylist.
		Intent loadIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.LOAD",
				null, this, Radio91849_PlaylistManager.class);
		loadIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST);
		loadIntent
				.putExtra(
						"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						cacheValidTime);
		startService(loadIntent);
	}

	/**
	 * Save the playlist using the playlist manager service so it can be
	 * reloaded the next time without having to be expanded again.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91849.PlaylistManager.action.SAVE",
				null, this, Radio91849_PlaylistManager.class);
		saveIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST);
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// goes out, because the intent carries only the file name.
		Radio91849_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Show progress on the refresh action, or remember to do so once the
	 * action exists.
	 */
	private void showRefreshProgress() {
		// Without the refresh item the request is only recorded; onCreateOptionsMenu shows it once
		// the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Cleared in every case, so a later onCreateOptionsMenu does not restart the spinner.
		startProgressWhenReady = false;
	}

	private void saveListPosition() {
		// save index and top position
		int position = getListView().getFirstVisiblePosition();

		// Example: with row 5 first visible and its top 20 pixels above the list, listIndex 5 and
		// listTop -20 are stored, and updateListView passes them to setSelectionFromTop.
		View firstView = getListView().getChildAt(0);
		int offset = (firstView == null) ? 0 : firstView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					// The playlist's player state and current index are stored along with the
					// scroll position.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The saved PLAYLIST_MODE wins, and valueOf needs it to be a constant name. Without one, the
	 * mode comes from the activity's playlist, then from the service, and otherwise defaults to
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		// Initialized from the saved mode. The fallbacks below are used when no mode was saved.
		String savedMode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null);
		PlaylistMode playlistMode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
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

	final boolean isPlayingThisPlaylist() {
		// True only when both exist and the activity's playlist is the one the service holds; most
		// receiver and button paths check this first.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	boolean isTrackCached(String uri) {
		// Needs the cache service bound and a non-empty URI; the answer is whether a file exists
		// at the service's cache path.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Carry the current track and player state of the audio service's
	 * playlist over to the new playlist and hand it to the audio service.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist does not match the activity's playlist, the new one must be
		// the same list or nothing changes. Otherwise the service's current item is carried over.
		// Its index is reused if the service's playlist still holds that item there; failing that,
		// the item is searched for in the new playlist, then by its URI. The service's player
		// state is then copied, and the new playlist is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareComparison();

				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// Example: if index 3 of the service's playlist is not the service's current
					// item and that item sits at 7 in the new playlist, 7 becomes the new current
					// index. If both searches return -1, the index is left unchanged.
					if (currentIndex == -1
							|| !AudioItem.isSame(
									audioServicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Try by URI
								currentIndex = newPlaylist.indexOfUri(currentItem
										.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.setPlayerState(audioService.getState());
			}

			// Also reached when the service had no playlist, in which case no state is copied.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
}
