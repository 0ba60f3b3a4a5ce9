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
 * List activity for one radio station's playlist. It binds to AudioService in onStart and unbinds
 * in onStop, and it registers three broadcast receivers over the same span. It keeps the track
 * info dialog state across recreation through the saved Bundle.
 */
public class Radio91843 extends SherlockListActivity implements
		View.OnClickListener {

	/** Static initializer */
	private static boolean initialized;
	static {
		initialized = true;
	}

	/**
	 * Either built directly from resource arrays, or replaced by the copy the playlist manager
	 * broadcasts once it has loaded or expanded one.
	 */
	Playlist playlist; // The list of audio items
	PendingLoad pendingLoad;
	boolean firstLoad; // True if it's the first time loading the activity
	AudioCacheService cacheService; // Controls service for track caching
	private boolean retainingInstance; // True if retaining instance during rotation

	/**
	 * Added to every adapter position before indexing the playlist, so list rows and playlist
	 * indices may differ by this amount.
	 */
	private int listOffset; // Offset for media content in list

	/** UI Widgets */
	private ImageView artView; // Album art
	private View trackInfoView; // Track information dialog view
	SeekBar seekBar; // Progress bar
	TextView timeCurrent; // Used to display time into song
	private TextView trackTitle; // Displays the track title
	private ImageButton playButton; // Play button
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Parcelable listState; // Restores scroll position when rotating, etc.
	private MenuItem refreshItem;

	/** State of audio playback */
	private CacheSyncTask91843 syncTask; // Used to synchronize playlist to cache
	/**
	 * Saved under "ShowingTrackInfo" and read back in onCreate, so the dialog state survives
	 * rotation.
	 */
	boolean showingTrackInfo; // True if the track information dialog is showing
	private boolean startProgressWhenReady; // True if progress spinner should be visible
	/**
	 * Set before bindService and cleared on unbind, so a second onStart before the connection
	 * arrives does not bind twice.
	 */
	private boolean bindRequested = false; // True if service binding has been initiated
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean needRefreshAction;

	/** Information about the track shown in the track info dialog */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved as "GettingTrackInfo", and a non-null
	 * value on restore counts as the dialog being shown.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the description view, saved so the dialog reopens at the same place.
	 */
	int scrollY;

	/** Theme helper */
	int themeId = -1;
	/**
	 * Static, so every instance shares one helper.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	private AudioServiceReceiver audioServiceReceiver; // Broadcast receiver
	private PlayerType playerType = PlayerType.STREAM; // Desired player type
	/**
	 * One Toast is reused so rapid taps replace its text instead of queuing new toasts.
	 */
	private Toast toast = null; // Used to show Toast messages
	boolean serviceBound = false; // True if the player service is bound

	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/** Broadcast receivers */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/** True if the playlist can be expanded */
	private boolean playlistExpandable;

	/** The Audio Service, which runs in background and manages playback */
	AudioService audioService;

	boolean preProcessDone;

	String statusText;

	/**
	 * Starts false here.
	 */
	boolean hidden = false;

	private final Handler handler = new Handler();

	/** Returns the description for the passed audio item */
	private String describeItem(AudioItem track) {
		// Stays empty when track is null, so the result is then the "listening to" text with an
		// empty name.
		String trackName = "";
		if (track != null) {
			trackName = track.getTitle();
			if (trackName != null && trackName.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// When only the title is set, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum)
							trackName += ", " + album;
						if (hasYear)
							trackName += ", " + year;
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear)
							trackName += ", " + year;
					} else if (hasYear)
						trackName += year;
					trackName += ")";
				}

				// The location goes after the parenthesised details, separated by one space.
				if (track.isUriShared()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += track.getUri();
				}
			}
			else {
				// A track with no title falls back to its location. Details are ignored in that
				// case, and an empty location gives an empty name.
				String filename = track.getUri();
				if (filename != null && filename.length() > 0) {
					trackName = track.getUri();
				}
				else
					trackName = "";
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/** Used to set a ringtone, alarm sound, etc */
	private void setRingtone(int position, int ringtoneType) {
		// Check for availability of external storage
		String state = Environment.getExternalStorageState();
		// Every case ends either in a Toast or in a request to SetRingtoneService; nothing is set
		// on this thread.
		if (!Environment.MEDIA_MOUNTED.equals(state))
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		else if (playlist != null) {
			AudioItem selectedItem = null;
			// An index outside the playlist leaves selectedItem null, which leads to the "could
			// not get item" toast.
			if (playlist.isValidIndex(position))
				selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				// Live streams have no file that could serve as a sound.
				if (selectedItem.getTrackType().isStream())
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The extra keys here must match the ones SetRingtoneService reads.
					intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/** Called when activity is created */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set initial UI state
		setContentView(R.layout.audio_list);

		// Configure music controls layout
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 keeps the ids defined inside the inflated layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsLayout = controlsStub.inflate();
			// If nothing could be inflated, the stub is hidden so it takes no space.
			if (controlsLayout == null)
				controlsStub.setVisibility(View.GONE);
			else {
				TextView titleText = (TextView)controlsLayout.findViewById(R.id.track_title);
				if (titleText != null) {
					// The parse failure is swallowed, leaving the layout's own text color.
					try {
						// Set text color to light gray
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Play button initialization
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Each button is looked up only if not already held and wired only if present, since a
		// layout may lack any of them.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Select theme
		if (themeId == -1)
			themeId = UiHelper.getThemeId(this);
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		// Get the list view
		final ListView listView = getListView();

		// Use context (pop up menu)
		registerForContextMenu(listView);

		// Translucent background frosting for list
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB: alpha 0x7F, about half opaque, over the gray 0x333333.
			frosting.setBackgroundColor(0x7F333333);
		}

		// Check for restored state
		boolean showingTrackInfo = false;
		// Restores the track info dialog and related state written by onSaveInstanceState. The
		// keys must match those written there.
		if (icicle != null) {
			// Restore audio info dialog state
			this.showingTrackInfo = showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				showingTrackInfo = true;
			this.trackInfoTitle = icicle.getString("TrackInfoTitle");
			this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			this.trackInfoArtist = icicle.getString("TrackInfoArtist");
			this.trackInfoYear = icicle.getString("TrackInfoYear");
			this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = icicle.getString("TrackInfoDescription");
			this.scrollY = icicle.getInt("TrackInfoScrollY", 0);
			this.statusText = icicle.getString("StatusText");
			// The restored status text is put back on the title so the user sees the last message
			// before the service reconnects.
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			// Restore progress spinner state
			this.startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");

			// Restore whether refresh is seen
			this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");

			// Restore whether playlist is expandable
			this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// Determine if we need to load the playlist
		this.firstLoad = (icicle == null);
		// While the manager is busy loading or expanding, a new load is not started here; the
		// result arrives later through PlaylistManagerReceiver.
		if (!Radio91843_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91843_track_types, R.array.Radio91843_track_files);
			// A playlist that cannot be expanded is built straight from the resource arrays and
			// shown at once.
			if (!this.playlistExpandable) {
				// Display the playlist
				this.playlist = new PlaylistExpander(this).setName(
						"Radio91843/radio_playlist_457519_412595_91843")
						.setResources(this, R.array.Radio91843_track_files,
								R.array.Radio91843_track_titles,
								R.array.Radio91843_track_descriptions,
								R.array.Radio91843_track_types).setLoadMode(
								PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(
								getClass().getName()).build();
				updateListAdapter(listView);
			}
			else {
				// Load playlist from saved version
				this.needRefreshAction = true;
				// The value is the maximum age in ms of a saved playlist: 0 while the track info
				// dialog is being restored, otherwise 86400000 ms, which is 24 hours.
				loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			}
		}
		else {
			// After recreation these flags came from the Bundle, so they are recomputed only on a
			// fresh start.
			if (icicle == null)
				this.needRefreshAction = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio91843_track_types, R.array.Radio91843_track_files);
			// Resumes the refresh spinner for an expansion that is still running.
			if (Radio91843_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Setup for key events (e.g., volume) to automatically affect music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		WindowHelper.applySettings(this);

		// Keep track of display orientation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Kept so later code can tell whether the orientation changed.
		if (display != null)
			rotation = display.getRotation();
	}

	/** Handles view click events */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			case R.id.indicator_shuffle_box: {
				// Toggles between the two modes and shows the matching toast.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat_box: {
				// The cycle below goes OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				RepeatMode currentMode = getRepeatMode();

				switch(currentMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				}

				break;
			}

			case R.id.play: {
				if (audioService != null) {
					// Send play intent
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					// Send pause intent
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					// Send stop intent
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			}

			case R.id.prev: {
				// While the service plays this playlist, the service moves the track. Otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.next : {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				break;
			}
			}
		}
	}

	/** This method is called before the options menu is shown */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/** This method is called once the menu is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuEventProcessed = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			menuEventProcessed = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before the playlist is rebuilt by the expansion.
			savePreferences();
			expandPlaylist();
			menuEventProcessed = true;
			break;
		}
		case R.id.share: {
			startActivity(createShareIntent());
			menuEventProcessed = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			// Shuffle items do not set menuEventProcessed, so the item is also offered to UiHelper
			// and the superclass.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				menuEventProcessed = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				menuEventProcessed = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				menuEventProcessed = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				final AudioService p = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuEventProcessed = true;
			break;
		}
		}

		// Items not handled here go to the shared UiHelper handling first, then to the superclass.
		return menuEventProcessed || UiHelper.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	/** This method is called once an item in the list is selected */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the adapter position to a playlist index.
		final int listIndex = listOffset + position;
		if (listIndex >= 0) {
			playTrack(listIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/** This method is called when an item is selected from the context menu */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean menuEventProcessed = false;
		// The context menu items carry the adapter position as their item id (see
		// onCreateContextMenu), and the group id selects the action.
		final int indexItem = aItem.getItemId();
		if (indexItem != -1) {
			final int listIndex = listOffset + indexItem;
			switch (aItem.getGroupId()) {
			case 1: {
				// Ringtone
				if (canSetRingtone)
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				// Notification
				if (canSetNotification)
					setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				// Alarm
				if (canSetAlarm)
					setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			case 4: { // Share
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// Get track description
							String trackDescription = describeItem(audioItem);
							// Falls back to the station name when the item produced no
							// description.
							if (trackDescription.length() == 0)
								trackDescription =
									getString(R.string.listening_to, UiHelper.getStationName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 6: {
				// Context menu track info
				// Get target item from the playlist
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// The result of this call is not used; the item is shown through dialog 3,
						// which fetches its info.
						audioItem.getTrackType().isStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Context menu Download and Play
				// Get target item from the playlist
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listIndex);
					// Only cacheable items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getTrackType().isStream()) {
							// Uses the bound cache service when available, otherwise sends the
							// same request as an intent to AudioCacheService.
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, true);
							else {
								final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
								// AUTOPLAY true means download and then play; the Download Only
								// item below sends false.
								intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			}

			case 12: {
				// Context menu Download Only
				// Get target item from the playlist
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getTrackType().isStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, false);
							else {
								final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}

			case 13: {
				// Context menu Cancel Download
				// Get target item from the playlist
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.getUri());
				}
				break;
			}

			case 14: {
				// Context menu play
				playTrack(listIndex);
				break;
			}

			case 15: {
				// Context menu play
				playTrack(listIndex);
				break;
			}

			case 16: {
				// Context menu pause
				// Get target item from the playlist
				if (audioService != null && playlist != null) {
					boolean itemIsCurrent = false;
					// Pause, stop and reset act on the service only when the chosen row is the
					// current item of the playlist the service holds.
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(listIndex))
							itemIsCurrent = true;
					if (itemIsCurrent) {
						// Send pause intent
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}

			case 17: {
				// Context menu stop
				// Get target item from the playlist
				if (audioService != null && playlist != null) {
					boolean itemIsCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(listIndex))
							itemIsCurrent = true;
					if (itemIsCurrent) {
						// Send stop intent
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			}

			case 18: {
				// Context menu reset progress
				// Get target item from the playlist
				if (audioService != null && playlist != null) {
					boolean viewNeedsUpdate = false;
					boolean itemIsCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(listIndex))
							itemIsCurrent = true;

					if (itemIsCurrent) {
						// Reset the playback position
						audioService.refresh();
						audioService.setAutoPlay(false);
						// Resets the playing position, and the cached progress stored for the same
						// location is set to 0 as well.
						audioService.releaseTrack();
						viewNeedsUpdate = true;
						if (cacheService != null)
							cacheService.setProgress(playlist.getUriAt(listIndex), 0);
					}
					else if (cacheService != null) {
						viewNeedsUpdate = true;
						cacheService.setProgress(playlist.getUriAt(listIndex), 0);
					}
					if (viewNeedsUpdate) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19: {
				// Context menu Delete
				// Get name of selected file
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteCached(audioItem.getUri());
						else {
							final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				// Unknown groups are passed to the superclass without setting menuEventProcessed.
				return super.onContextItemSelected(aItem);
			}
			}

			// Any group handled above counts as handled, even if the action did nothing.
			menuEventProcessed = true;
		} else
			menuEventProcessed = super.onContextItemSelected(aItem);

		return menuEventProcessed;
	}

	/** Called when the activity is restarted after being stopped */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload the playlist if it can be expanded
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			final PlaylistStatus status = Radio91843_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/** Called when activity comes to the foreground or is started */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBar supportActionBar = getSupportActionBar();
		UiHelper.applyActionBarTheme(supportActionBar, themeId);

		// Determine the player to be used
		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which loads this station's cache
		if (cacheService == null)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		IntentFilter filter;

		// Register receiver for cache broadcasts
		if (cacheServiceReceiver == null) {
			filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, filter);
		}

		// Register receiver for player broadcasts
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register receiver for ringtone broadcasts
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Register receiver for Playlist broadcasts
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Refresh UI
		updateNowPlaying();
	}

	/** Called when the activity is no longer visible for any reason */
	@Override
	protected void onStop() {
		super.onStop();

		// First save playlist
		if (playlistExpandable && !Radio91843_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop synchronizing with the cache
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the cache service
		if (cacheService != null) {
			unbindService(cacheConnection);
			cacheService = null;
		}

		// Unregister cache receiver
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Unregister broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear widget references
		trackTitle = null;
		seekBar = null;
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	private int rotation = -1;

	@Override
	protected void onUserLeaveHint() {
		final AudioService p = audioService;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called before showing a dialog */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Dialog 2 is the track info dialog created in onCreateDialog. Each section is shown only
		// when its field is non-empty, and its heading and separator line are hidden along with
		// it.
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				// Update the track title info
				TextView titleText = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				// Update the artist info
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleText != null)
						titleText.setVisibility(View.GONE);
				}

				// Update the album info
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleText != null)
						titleText.setVisibility(View.GONE);
				}

				// Update the year info
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleText != null)
						titleText.setVisibility(View.GONE);
				}

				// Update the shoutcast info
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleText != null)
						titleText.setVisibility(View.GONE);
				}

				// Update the description info
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollToPositionTask91843(this, scrollView));
					}
				}
				else {
					if (label != null)
						label.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleText != null)
						titleText.setVisibility(View.GONE);
				}
			}
			break;
		}

		// Dialog 3 is the progress dialog. Preparing it starts the task that fetches info for
		// trackInfoItem, and the task is kept in trackInfoTask so it can be cancelled.
		case 3: {
			// Obtain the audio item
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried through their stream location; files go through the
				// asset or filesystem task.
				if (item.getTrackType().isStream()) { // Stream
					this.trackInfoItem = item;
					// Retrieve live stream information
					final MetadataInfoCallback91843 callback = new MetadataInfoCallback91843(
							this, item);
					final StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else { // File
					this.trackInfoItem = item;
					// Start a task to retrieve the audio item info
					final TrackInfoCallback91843 callback = new TrackInfoCallback91843(
							this, item);
					if (item.isAsset()) {
						final AssetLoadTask task = new AssetLoadTask(callback);
						this.trackInfoTask = task;
						try {
							// Give Asset Manager the location of the file
							String filename = item.getUri();
							final String audioFolder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist's audio folder when one is
							// set. Example: folder "a" and location "b.mp3" give "a/b.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoFallbackTask91843(this, item));
						}
					} else { // Filesystem
						final FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null)
				handler.post(new TrackInfoErrorToast91843(this));
			break;
		}
		}
	}

	/** Called when activity is to be destroyed */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService player = this.audioService;

		// Cancel task to retrieve item info
		if (trackInfoTask != null) {
			// A running info task is cancelled so it does not report to a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Clear references to item that info is being retrieved for
		trackInfoItem = null;

		// Clear reference to the audio service instance
		audioService = null;

		if (artView != null) {
			// Drawables are detached from the art view before it is dropped.
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	/** Called when the activity is paused (may be destroyed) */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Save current list position and player state
		savePreferences();

		// Cleared on every pause; onRetainNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	/** Called when the activity is resumed from a Paused state */
	@Override
	protected void onResume() {
		super.onResume();

		// The list scroll saved in onRestoreInstanceState is applied once, then dropped.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	/** Create the option menu structure */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create options menu associated with the list
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action provider gets its intent when the menu is built, so it reflects what
		// was playing at that moment.
		if (showShareAction) {
			// Save a reference to the share menu item
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				final ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					// Set up a share intent with content
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Add default menu options (e.g., Preferences, Help, etc.)
		inflater.inflate(R.menu.default_options_menu, menu);
		// Create the refresh button group
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Progress icon in action bar may have been previously set
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** Called to create the dialog box */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}

		// The dialog view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
		// read its child views.
		case 2: {
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListener91843(this))
				.setOnCancelListener(new DialogCancelListener91843(this))
				.create();
			break;
		}

		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the pending info task.
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener91843(this));
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/** Called when a context menu is being displayed */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Create menu for the pop up for each audio item
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo contextMenuInfo =
			(AdapterView.AdapterContextMenuInfo)menuInfo;

		// Item ids added below are adapter positions; onContextItemSelected adds listOffset again.
		final int listIndex = contextMenuInfo.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(listIndex)) {
				// Get the item from the playlist
				// and add handlers for this item
				final AudioItem item = playlist.getItem(listIndex);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					// Group numbers must match the cases in onContextItemSelected: 6 track info, 1
					// ringtone, 2 notification, 3 alarm, 4 share.
					menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// The ringtone entry also requires telephony, matching the check in setRingtone.
				if (canSetRingtone && isPhone())
					menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
				if (canSetNotification)
					menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				if (canSetAlarm)
					menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				if (canShare)
					menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
				if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
					if (isCached(item.getUri()))
						menu.add(19, contextMenuInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
					else {
						menu.add(11, contextMenuInfo.position, 0, R.string.audio_context_menu_cache_and_play);
						menu.add(12, contextMenuInfo.position, 0, R.string.audio_context_menu_cache);
					}
				}
			}
		}
	}

	/** Called when user chooses to leave the activity with the back key */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate(Bundle) or
	 * onRestoreInstanceState(Bundle) (the Bundle populated by this method will
	 * be passed to both).
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list view state
		listState = getListView().onSaveInstanceState();
		// The list state is also kept in the field, so onResume can restore it if this instance
		// carries on.
		outState.putParcelable("listState", listState);

		// See if we are supposed to show the track info dialog
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// last stored value is not updated.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * This method is called after onStart() when the activity is being
	 * re-initialized from a previously saved state, given here in
	 * savedInstanceState. Most implementations will simply use onCreate(Bundle)
	 * to restore their state, but it is sometimes convenient to do it here
	 * after all of the initialization has been done or to allow subclasses to
	 * decide whether to use your default implementation. The default
	 * implementation of this method performs a restore of any view state that
	 * had previously been frozen by onSaveInstanceState(Bundle).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Applied later in onResume, after the adapter is set.
		listState = inState.getParcelable("listState");
	}

	/** Notes that the instance is being retained */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/** Separate out repeated code */
	private void pauseProgress() {
		if (progressTimer != null)
			progressTimer.start();
	}

	/** Separate out repeated code */
	private void showTimeCurrent() {
		if (progressTimer != null) {
			final TextView view = timeCurrent;
			if (view != null) {
				// The blink stops only when the time view exists.
				progressTimer.stop();
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Separate out repeated code */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Clears the bar and resets the time text to "0:00".
		setCurrentTime("0:00");
	}

	/** Changes the playlist mode */
	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		// The mode is applied to this playlist, to the service's playlist and to the shared
		// preference file, so all three agree.
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
			p.setPlaylistMode(mode);
		SharedPreferences settings = getSharedPreferences(
			"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/** Changes the repeat mode */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// The mode is applied to the service and the local playlist, then stored under
		// "REPEAT_MODE".
		final AudioService p = audioService;
		if (p != null)
			p.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences settings = getSharedPreferences(
			"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/** Returns the repeat mode saved by setRepeatMode, OFF if none was saved */
	RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(
			"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE",
			RepeatMode.OFF.name()));
	}

	/** Used to make Toasts more responsive to user taps */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Shows/hides the play/pause button */
	void updatePlayButtons(boolean isPlaying) {
		// The pause button is shown only when the service is playing this activity's playlist; in
		// every other case the play button is shown.
		if (isPlaying && isPlayingPlaylist()) {
			// Audio is playing, and a playlist is loaded
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Audio is stopped, or a playlist is not being played
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** Starts playlist at the given position */
	private void playTrack(int listIndex) {
		// The current index is set before the play request. The item is read through the adapter
		// at the same index.
		if (playlist != null)
			playlist.setCurrentIndex(listIndex);
		final AudioItem item = (AudioItem)getListAdapter().getItem(listIndex);
		if (item != null) {
			if (audioService != null) {
				// Let's play!
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
						listIndex);
				startService(playIntent);

				// Update UI
				trackTitle = null;
				// If not yet bound, the play intent is reused to bind; the UI is refreshed once
				// the connection is made.
				if (!serviceBound) {
					// Bind to the player service
					bindRequested = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/** Updates the UI per the current playback state */
	final void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is taken from the service only when no title view is held, as
					// after onStop or playTrack.
					if (trackTitle == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if (position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");

					// Places the update task on the queue
					if (audioService.isPlaying() && timeCurrent != null)
						timeCurrent.postDelayed(progressUpdater, 1000L);
				} else
					setCurrentTime("0:00");

				// Handle playback buttons
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	// Writes out playlist state
	private void savePreferences() {
		// Save the current list index information
		int listIndex = getListView().getFirstVisiblePosition();
		// The pixel offset of the first visible row is kept so the exact scroll can be restored; 0
		// when the list is empty.
		View view = getListView().getChildAt(0);
		int position = (view == null ? 0 : view.getTop());

		// Get preferences via a private resource
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// Obtain editor to edit the preferences
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// Save current list position in current playlist
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", position);

				// Save current playlist state
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Save the changes
				editor.commit();
			}
		}
	}

	/** Returns true if a playlist is being played */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Returns the type of ringtone. */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		// Only the three RingtoneManager types have a name; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private boolean isPhone() {
		boolean isPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Treated as a phone unless telephony reports no phone type, including when the
			// manager is missing.
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				isPhone = false;
		}
		return isPhone;
	}

	/** Returns true if the given location is present in the cache */
	private boolean isCached(String location) {
		// False for a missing service or an empty location, before any file check.
		return cacheService != null && location != null && location.length() > 0
				&& new File(cacheService.getFilePath(location)).exists();
	}

	/** Used to control playback */
	private ServiceConnection playerConnection = new PlayerServiceConnection91843(this);

	/** Used to control caching */
	private ServiceConnection cacheConnection = new CacheServiceConnection91843(this);

	/** Timer for the elapsed time display */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkTask91843(this));

	Runnable progressUpdater = new Radio91843ProgressUpdater(this);

	private Intent createShareIntent() {
		String listenToPlaceName = "";
		// While the service is active, its now-playing text is used, unless it is the "no track"
		// text. Otherwise the current playlist item is described.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String heading = audioService.getNowPlayingText();
			if (heading != null && heading.length() > 0 &&
					!heading.equals(getString(R.string.no_track)))
				listenToPlaceName = getString(R.string.listening_to, heading);

			// Append the item location if requested
			final AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isUriShared()) {
					if (listenToPlaceName.length() > 0)
						listenToPlaceName += " ";
					listenToPlaceName += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Get track description
			listenToPlaceName = describeItem(playlist.getCurrentItem());
		}
		// When no text was produced, the share text names the station.
		if (listenToPlaceName.length() == 0)
			listenToPlaceName = getString(R.string.listening_to, UiHelper.getStationName(this,
				themeId));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listenToPlaceName);
		return intent;
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered and applied in onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(
				R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	final void hideRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}

	void setCurrentTime(String text) {
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when no view exists, so it can be saved and restored.
		statusText = text;
		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	private void loadPlaylist(long staleTime) {
		final Intent playlistIntent = new Intent(
			"com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.action.LOAD", null, this,
			Radio91843_PlaylistManager.class);
		// The FILENAME value must be the same in load, expand and save.
		playlistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
			"Radio91843_playlist.json");
		playlistIntent.putExtra(
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(playlistIntent);
	}

	final void expandPlaylist() {
		// Get instance of Playlist Manager
		final Intent playlistIntent = new Intent(
			"com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio91843_PlaylistManager.class);

		// Reinitialize the playlist
		final Playlist newPlaylist = new PlaylistExpander(this)
			.setName("Radio91843/radio_playlist_457519_412595_91843")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			// Save new playlist in the playlist manager
			Radio91843_PlaylistManager.setPlaylist(newPlaylist);

			// Expand items and save playlist
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio91843_track_files);
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio91843_track_titles);
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio91843_track_descriptions);
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio91843_track_types);
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91843_playlist.json");
			// The manager is asked to save the playlist after expanding it.
			playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistIntent);

			// Add progress to action bar
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure, the list is rebound to the existing playlist.
			updateListAdapter(getListView());
		}
	}

	void updateListAdapter(ListView lv) {
		if (lv != null) {
			// Use ListActivity array adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio91843));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Check to see if there is a preference for list position saved
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);

				// Set the list to the current position using the preferences
				getListView().setSelectionFromTop(listIndex, top);
			}

			// Load the previous player state
			if (firstLoad && playlist != null && audioService != null) {
				// Check background player state
				final boolean doPlay = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.shouldStartPlaying()) {
					playTrack(0);
				}
				else if (audioService.isIdle() && !doPlay) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	private void applyPlaylist(Playlist p2) {
		final AudioService service = audioService;
		if (service != null && p2 != null) {
			final Playlist p1 = service.getPlaylist();
			if (p1 != null) {
				Playlist.prepareComparison();
				// When the service holds a different but same playlist, its current track is
				// carried over into p2. The old index is used if it still points at the playing
				// item; otherwise the item is found by identity, then by location.
				if (!p1.matches(playlist)) {
					// For an unrelated playlist, the service is left untouched.
					if (!p1.isSamePlaylist(p2))
						return;
					int oldIndex = p1.getCurrentIndex();
					int newIndex = -1;
					boolean indexNeedsUpdate = true;
					if (oldIndex != -1) {
						if (AudioItem.isSame(p1.getItem(oldIndex), service.getCurrentItem())) {
							newIndex = oldIndex;
							indexNeedsUpdate = false;
						}
					}
					AudioItem item = null;
					if (indexNeedsUpdate) {
						item = service.getCurrentItem();
						if (item != null) {
							newIndex = p2.indexOf(item);
							if (newIndex == -1)
								newIndex = p2.indexOfUri(item.getUri());
						}
					}
					// An item that is not found (-1) leaves p2's index unchanged.
					if (p2.isValidIndex(newIndex))
						p2.setCurrentIndex(newIndex);
				}
				// p2 takes the service's state, so the list shows the same playing state.
				p2.setPlayerState(service.getState());
			}
			service.setPlaylist(p2);
			service.refresh();
		}
	}

	final void savePlaylist() {
		final Intent playlistIntent = new Intent(
			"com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.action.SAVE", null,
			this, Radio91843_PlaylistManager.class);

		// Save current playlist
		playlistIntent.putExtra(
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
			"Radio91843_playlist.json");
		// The manager reads the playlist to save from this static field.
		Radio91843_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/** Receives cache service intents */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		/** Instantiates the AudioCacheServiceReceiver instance */
		public AudioCacheServiceReceiver(Radio91843 activity) {
			radio = activity;
		}

		/**
		 * Shows how a download goes in the title line, plays a track downloaded to be played, and
		 * redraws the list, whose rows show what is cached.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			int index = radio.playlist != null && fromUri != null ? radio.playlist.indexOfUri(fromUri) : -1;
			String title = index != -1 ? radio.playlist.getItem(index).getTitle() : fromUri;
			if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action))
				radio.setTrackTitle(radio.getString(R.string.downloading, title));
			else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				radio.setTrackTitle(radio.getString(R.string.downloaded, title));
				if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
					radio.playTrack(index);
			}
			else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
				if (error != null && error.length() > 0)
					radio.setTrackTitle(error);
			}
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		/** Owner activity */
		final Radio91843 radio;
	}

	/** Receives service intents */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio91843 radio;

		/** Instantiates the AudioServiceReceiver instance */
		public AudioServiceReceiver(Radio91843 activity) {
			radio = activity;
		}

		/** Handles receiver events */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Identify the event
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (radio.isPlayingPlaylist()) {
				// Implement event behavior
				if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
					String stateIndicator = intent
						.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
					final int playerIndex =
						intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlayerState name; valueOf throws on null or
					// unknown text.
					switch (PlayerState.valueOf(stateIndicator)) {
					case Preparing: {
						if (radio.audioService != null)
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						radio.updatePlayButtons(true);
						radio.showTimeCurrent();
						if (radio.seekBar != null)
							radio.seekBar.setProgress(0);
						radio.setCurrentTime("0:00");
						break;
					}
					case Paused: {
						radio.updatePlayButtons(false);
						radio.pauseProgress();
						break;
					}
					case Playing: {
						// The seek bar spans the track, in milliseconds like its progress.
						if (radio.seekBar == null)
							radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
						if (radio.seekBar != null && radio.audioService != null)
							radio.seekBar.setMax(radio.audioService.getDuration());
						radio.updateNowPlaying();
						radio.updatePlayButtons(true);
						radio.showTimeCurrent();
						break;
					}
					case Stopped: {
						radio.resetProgress();
						radio.updatePlayButtons(false);
						radio.showTimeCurrent();
						if (radio.statusText != null &&
								!radio.statusText.equals(radio.getString(R.string.no_track)))
							radio.setTrackTitle("");
						break;
					}
					}

					// Refresh list to show the current state
					BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
					if (radio.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
						radio.seekBar.setProgress(seekPosition);
						radio.setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
						radio.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
						intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track". Text that arrives while stopped blanks the
					// title, unless it already shows "no track".
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = radio.getString(R.string.no_track);
					else {
						// Detect idle signal
						if (radio.audioService != null &&
								radio.audioService.getState() == PlayerState.Stopped) {
							if (radio.statusText != null &&
									!radio.statusText.equals(radio.getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
					radio.setTrackTitle(nowPlayingText);
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra(
						"com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
					if (errorMsg != null)
						radio.setTrackTitle(errorMsg);
				}
			}
		}
	}

	/** Receives service intents */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio91843 radio;

		/** Instantiates the PlaylistManagerReceiver instance */
		public PlaylistManagerReceiver(Radio91843 activity) {
			radio = activity;
		}

		/** Handles receiver events */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Identify the event
			String action = intent.getAction();

			// Implement event behavior
			if ("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before radio.playlist is replaced, so it compares against the old list.
				boolean replaceNow =
					(radio.audioService != null && (radio.audioService.getPlaylist() == null ||
					radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
				RepeatMode repeatMode = radio.getRepeatMode();
				PlaylistMode mode = radio.getPlaylistMode();
				final Playlist newPlaylist = Radio91843_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(mode);

					// Replace current track if conditions are right
					radio.applyPlaylist(radio.playlist);

					radio.updateListAdapter(radio.getListView());
					// The loaded playlist is saved back right away.
					radio.savePlaylist();

					// Replace currently playing track
					if (replaceNow) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refresh();
					}
					radio.updateNowPlaying();
					if (radio.audioService != null) {
						if (radio.isPlayingPlaylist()) {
							// Playing list of media items
							if (radio.audioService.getState() == PlayerState.Paused)
								radio.pauseProgress();
						}
					}
				}
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, a new one is built by expansion.
				radio.expandPlaylist();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceNow =
					(radio.audioService != null && (radio.audioService.getPlaylist() == null ||
					radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
				RepeatMode repeatMode = radio.getRepeatMode();
				PlaylistMode mode = radio.getPlaylistMode();
				final Playlist newPlaylist = Radio91843_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					radio.playlist = newPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(mode);

					// Replace current track if conditions are right
					radio.applyPlaylist(radio.playlist);

					radio.updateListAdapter(radio.getListView());

					if (replaceNow) {
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refresh();
					}
				}
				// The spinner is hidden even when no playlist came back.
				radio.hideRefreshProgress();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91843.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra(
						"com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The STATUS extra must be a PlaylistStatus name; only an expansion error
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch(status) {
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

	/** Receives service intents for setting ringtone */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio91843 radio;

		/** Instantiates the SetRingtoneReceiver instance */
		public SetRingtoneReceiver(Radio91843 activity) {
			this.radio = activity;
		}

		/** Handles receiver events */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get action
			String action = intent.getAction();

			// Implement event behavior
			if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
