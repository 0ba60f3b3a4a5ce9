/*
 * An Android list screen for one station's playlist. It builds or loads the playlist, shows it
 * with per-row context actions, and drives a playback service and a cache service. It does so
 * through start intents and through direct calls on the bound instances. onStart binds both
 * services and registers four broadcast receivers, which write back into this activity's
 * package-visible fields; onStop undoes all of this. Shuffle and repeat choices are stored in
 * shared preferences and pushed to both the local playlist and the service's copy. Loading,
 * expanding and saving the playlist go through a separate manager service, whose results come back
 * as broadcasts.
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

public class Radio91827 extends SherlockListActivity implements android.view.View.OnClickListener
{
	/**
	 * This holds -1 until onCreate resolves the theme. It is later used to theme the action bar
	 * and to name the station in share text.
	 */
	int themeId = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Radio91827$PlaylistManagerReceiver playlistReceiver;
	private Toast statusToast = null;
	/**
	 * This is true only after a fresh create, not a recreate. refreshList uses it once to start
	 * track 0, then clears it.
	 */
	boolean initialSelectionPending;
	boolean autoStartEnabled = false;

	private static ThemeHelper appearance = new ThemeHelper();

	private boolean shareMenuEnabled = true;
	private Parcelable listScrollState;

	private View trackInfoView;
	/**
	 * This is the track-info dialog's vertical scroll offset. It is saved into the instance bundle
	 * while the dialog shows and read back in onCreate.
	 */
	int trackInfoScrollY;
	private CacheRefreshTask2 cacheSyncTask;
	/**
	 * True when the playlist is expanded from resources by the manager service and then kept as
	 * JSON. In that case it is loaded, re-expanded and saved through that service rather than
	 * built here.
	 */
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * This keeps the last text passed to setTrackTitle, even when no title view exists. It
	 * survives recreation, and the receivers compare it with the no-track text.
	 */
	String statusText;

	/**
	 * This decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the
	 * playlist is expandable.
	 */
	private boolean needsRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * Set when the spinner was requested before the refresh item existed. onCreateOptionsMenu
	 * shows the spinner once the item is created.
	 */
	private boolean progressPending;
	Playlist playlist;
	/**
	 * This is the row whose info is being fetched. It is saved as a Parcelable so that, after
	 * recreation, the progress dialog can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so that onDestroy can cancel a fetch that is still running.
	 */
	TrackInfoTask itemLoadTask;

	SeekBar seekBar;

	PendingLoad trackInfoLoader;

	AudioCacheService audioCacheService;

	private TextView trackTitleView;
	private ImageView albumArtView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView currentTimeView;
	/**
	 * The receivers start this timer only while paused and stop it in the other states.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnableAlt2(this));
	/**
	 * updatePlaybackUi posts this one second later on the time view while the service is playing.
	 */
	Runnable progressUpdater = new ProgressTickRunnable(this);

	private boolean retainingConfiguration;

	private static boolean sIntroShown = true;

	AudioService audioService;
	private Radio91827$AudioServiceReceiver audioServiceReceiver;
	private Radio91827$SetRingtoneReceiver ringtoneReceiver;
	private Radio91827$AudioCacheServiceReceiver cacheReceiver;

	boolean playerActive;

	/**
	 * This stops onStart and playTrack from both asking to bind before the connection reports
	 * back. onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	boolean serviceBound = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * This is the offset between list positions and playlist indexes. At its default of 0, a row
	 * position is the playlist index.
	 */
	private int playlistOffset;

	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;
	
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnectionAlt(this);
	/**
	 * This connection is for the cache service. onStop unbinds it only if the service reference
	 * has been set.
	 */
	private ServiceConnection legacyServiceConnection = new CacheServiceConnectionAlt2(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		int id;

		if (view != null)
		{
			id = view.getId();

			// Play hands the playlist to the service and asks it to play the playlist's current
			// index, or 0 when there is no playlist. The intent carries the same player-type extra
			// that onStart binds with.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					// The action and the class are taken from the service instance, so the intent
					// targets whichever service is bound.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, the service moves to the previous track.
				// Otherwise only the local cursor moves, and the list redraws to show it.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Next works like previous. The local cursor advances with MANUAL as the reason,
				// so it is treated as a user skip.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle_box)
			{
				// Shuffle is a two-way toggle between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new state.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Starts from the saved repeat mode, so each tap moves on to the next mode.
				RepeatMode repeatMode = getPlaybackMode();

				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example,
				// a saved ONE_TRACK becomes ALL_TRACKS.
				switch (repeatMode)
				{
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


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;

		// Items added by onCreateContextMenu always carry a row position as their id. An id of -1
		// is passed to the superclass.
		if (itemId != -1)
		{
			// The menu item id holds the list position of the chosen row
			int index = playlistOffset + itemId;

			// The group id picks the action; onCreateContextMenu uses the same numbers.
			switch (item.getGroupId())
			{
			case 1: // Ringtone

				// The permission flags are checked again here as well as when the menu is built.
				if (ringtoneAllowed)
				{
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification sound

				if (notificationSoundAllowed)
				{
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm sound

				if (alarmSoundAllowed)
				{
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // Share
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							String shareText;

							shareText = describeItem(audioItem);

							// If the item yields no text, the share text names the station
							// instead.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Track info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);

					if (trackItem != null)
					{
						trackItem.getTrackType().isStream();
						// The item is stored for onPrepareDialog, which starts the fetch when
						// dialog 3, the progress dialog, is shown.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					// Only cacheable, non-stream items can be downloaded. The bound service is
					// called directly. Without it, a DOWNLOAD intent with AUTOPLAY true is sent,
					// so the cache receiver plays the track once DOWNLOADED or ALREADY_IN_CACHE
					// arrives.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, true);
							// This break leaves the switch and skips the intent fallback; the item
							// still counts as handled.
							break;
						}

						Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;

			case 12: // Download track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					// This is the same as download-and-play, except that AUTOPLAY is false, so
					// completion only updates the title and the list.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, false);
							break;
						}

						Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;

			case 13:
				// Cancelling works only through the bound cache service; there is no intent
				// fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			case 14: // Play
				playTrack(index);
				break;

			case 15: // Play
				playTrack(index);
				break;

			case 16: // Pause

				// Pause acts only when the row is the current track of the playlist the service is
				// playing. Autoplay is turned off before the pause is sent.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: // Stop

				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.refresh();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean refresh;

					// For the current track, playback is released and its cached progress reset to
					// 0. For any other row, only the progress is reset, and only if the cache
					// service is bound. The list redraws only when something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.releaseTrack();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUriAt(index), 0);
						}

						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUriAt(index), 0);
						refresh = true;
					}
					else
					{
						refresh = false;
					}

					if (refresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete
				// Delete uses the bound cache service if there is one, and otherwise sends a
				// DELETE intent. Both report back through the DELETED broadcast, which redraws the
				// rows.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.getUri());
							break;
						}

						Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly, skipping the handled flag
				// below.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id
		// instead of replacing it.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)inflatedView.findViewById(R.id.track_title);

				if (titleView != null)
				{
					try
					{
						// If the color cannot be parsed, the title keeps its layout color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		// The buttons are looked up only if not set yet; updatePlayPauseButtons repeats this
		// lookup later.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = UiHelper.getThemeId(Radio91827.this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			UiHelper.setUpActionBar(actionBar, false, appearance.lookup(this, "list"));

			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// A long press on a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);

		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoWanted;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The track-info flow is still wanted if a fetch was running or the dialog was
			// showing. A reload from resources is then avoided.
			trackInfoWanted = (pendingTrackItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// The restored title is shown at once, before any service broadcast arrives.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoWanted = false;
		}

		initialSelectionPending = (savedInstanceState == null);

		// When the manager is idle, an expandable playlist is loaded from its JSON file; any other
		// playlist is built directly from the resource arrays. When the manager is busy, its
		// result arrives later through playlistReceiver.
		if (!Radio91827_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio91827_track_types, R.array.Radio91827_track_files);

			if (playlistExpandable)
			{
				needsRefreshAction = true;
				boolean loadResources = !showingTrackInfo && !trackInfoWanted;
				// 86400000 ms is 24 hours and is passed as the maximum age. While track info is
				// pending or showing, 0 is passed instead.
				loadPlaylist(loadResources ? 86400000 : 0);
			}
			else
			{
				playlist = new PlaylistExpander(this).setName(
					"Radio91827/radio_playlist_457519_412595_91827")
					.setResources(this, R.array.Radio91827_track_files, R.array.Radio91827_track_titles, R.array.Radio91827_track_descriptions, R.array.Radio91827_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
	
				refreshList(listView);
			}
		}
		else
		{
			// On a recreate, the flags restored from the bundle stand. Only a fresh create
			// recomputes them from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio91827_track_types, R.array.Radio91827_track_files);
				needsRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the spinner shows now, or as soon as the menu
			// exists.
			if (Radio91827_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation at create time is recorded.
			lastRotation = display.getRotation();
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// Each item's id is the row position and its group is the action. onContextItemSelected
		// adds playlistOffset back to get the index.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = adapterInfo.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem trackItem = playlist.getItem(index);

			if (trackItem != null)
			{
				String trackTitle = trackItem.getTitle();

				menu.setHeaderTitle(trackTitle);
				// Track info is offered only when the row has an item. Otherwise the header falls
				// back to a generic title.
				menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone; notification and alarm
			// entries need no phone.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
			// A track that is already cached offers only deletion. Otherwise it offers
			// download-and-play and download-only.
			if (trackItem != null && trackItem.isCacheable() && !trackItem.getTrackType().isStream())
			{
				if (isDownloaded(trackItem.getUri()))
				{
					menu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else
				{
					menu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_cache_and_play);
					menu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2: // Track info
			// The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new LoadingClickFlagReset(this))
					.setOnCancelListener(new LoadingCancelFlagReset(this));

			dialog = trackInfoDialogBuilder.create();
			break;

		// Cancelling this progress dialog is handled by LoadingCancelListener. The fetch itself
		// starts in onPrepareDialog.
		case 3: // Progress while reading track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadingCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ShareActionProvider shareActionProvider;
		MenuItem shareMenuItem;

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share intent is built when the menu is created, so it describes whatever was playing
		// at that moment.
		if (shareMenuEnabled)
		{
			shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();

				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the station menu, so its items follow the station's
		// own items.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept for expandable playlists. A spinner that was requested before
		// the menu existed is shown now.
		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		AudioService oldAudioService;

		ActivityTracker.onDestroy(this);

		super.onDestroy();

		// The service reference is dropped here, but unbinding happens earlier, in onStop.
		oldAudioService = audioService;

		// Cancelling the info fetch keeps it from calling back into a destroyed activity.
		if (itemLoadTask != null)
		{
			itemLoadTask.cancel(true);
			itemLoadTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		// Releasing the drawables lets the album art be collected with the activity.
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = playlistOffset + position;

		// A negative index, possible only with a negative offset, is ignored.
		if (index >= 0)
			playTrack(index);

        super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Three values are used here: -1 means not handled yet, 1 means handled, and 0 means the
		// superclass declined. The shuffle cases leave -1, so UiHelper and the superclass also see
		// those items.
		int handled = -1;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = 1;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it once the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			handled = 1;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = 1;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = 1;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = 1;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = 1;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService currentService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = 1;
			break;
		}

		if (handled == -1)
		{
			if (UiHelper.handleOptionsItem(this, item))
			{
				handled = 1;
			}
			else
			{
				handled = super.onOptionsItemSelected(item) ? 1 : 0;
			}
		}

		return (handled != 0);
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);

		super.onPause();

		// Saving here lets refreshList restore the scroll after any reload.
		savePosition();

		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only while showingTrackInfo is set. Each field with its heading and
		// rule is shown when non-empty and hidden entirely when empty.
		if (id == 2)
		{
			TextView view;

			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					view = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (view != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							view.setText(trackInfoTitle);
						}
						else
						{
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View aboveArtist = trackInfoView.findViewById(R.id.artist_heading);
					View leftOfArtist = trackInfoView.findViewById(R.id.artist_line);

					view = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.VISIBLE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.GONE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// The heading and rule variables are reused for each later field.
					aboveArtist = trackInfoView.findViewById(R.id.album_heading);
					leftOfArtist = trackInfoView.findViewById(R.id.album_line);

					view = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.VISIBLE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.GONE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					aboveArtist = trackInfoView.findViewById(R.id.year_heading);
					leftOfArtist = trackInfoView.findViewById(R.id.year_line);

					view = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.VISIBLE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.GONE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					aboveArtist = trackInfoView.findViewById(R.id.shoutcast_heading);
					leftOfArtist = trackInfoView.findViewById(R.id.shoutcast_line);

					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.VISIBLE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.GONE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					aboveArtist = trackInfoView.findViewById(R.id.description_heading);
					leftOfArtist = trackInfoView.findViewById(R.id.description_line);

					view = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.VISIBLE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.VISIBLE);
						}

						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll restore is posted rather than run now, so it runs on
								// a later pass of the UI thread, after this method returns.
								scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
							}
						}
					}
					else
					{
						if (aboveArtist != null)
						{
							aboveArtist.setVisibility(View.GONE);
						}

						if (leftOfArtist != null)
						{
							leftOfArtist.setVisibility(View.GONE);
						}

						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// For dialog 3, the fetch starts each time the dialog is prepared. Streams use
			// StreamInfoTask, assets use AssetLoadTask with an opened descriptor, and anything
			// else uses FileInfoTask with the URI.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.getTrackType().isStream())
				{
					pendingTrackItem = trackItem;
					StreamInfoHandlerAlt infoTask = new StreamInfoHandlerAlt(this, trackItem);
					StreamInfoTask streamTask = new StreamInfoTask(infoTask);
					itemLoadTask = streamTask;
					streamTask.execute(new String[] { trackItem.getUri() });
				}
				else
				{
					pendingTrackItem = trackItem;

					TrackInfoCallback4 fileTrackTask = new TrackInfoCallback4(this, trackItem);
					FileInfoTask fileInfoTask;

					if (trackItem.isAsset())
					{
						AssetLoadTask assetTaskHandler = new AssetLoadTask(fileTrackTask);
						itemLoadTask = assetTaskHandler;

						try
						{
							String baseName = trackItem.getUri();
							String trackFilename;

							String playlistFolder = (playlist != null) ? playlist.getFolder() : null;

							// The asset path is the playlist folder, a slash, and the URI. For
							// example, folder a and URI b.mp3 give a/b.mp3. A null or empty folder
							// leaves just the URI.
							if (playlistFolder == null || "".equals(playlistFolder))
							{
								trackFilename = baseName;
							}
							else
							{
								trackFilename = playlistFolder + "/" + baseName;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackFilename);
							assetTaskHandler.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							itemLoadTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new TrackLoadRunnable(this, trackItem));
							}
						}
					}
					else
					{
						fileInfoTask = new FileInfoTask(fileTrackTask);
						itemLoadTask = fileInfoTask;
						fileInfoTask.execute(new String[] { trackItem.getUri() });
					}
				}
			}
			else if (uiHandler != null)
			{
				uiHandler.post(new TrackInfoErrorToast2(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On a restart, an expandable playlist is refreshed from the manager's last status.
		// EXPANDED re-expands, and SAVED reloads with a 24-hour maximum age; other statuses leave
		// it alone.
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();

			PlaylistStatus status = Radio91827_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume, which applies it once and clears it.
		listScrollState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listScrollState != null)
		{
			getListView().onRestoreInstanceState(listScrollState);

			listScrollState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		ListView listView = getListView();
		// The list scroll goes into the bundle. The track-info scroll is added only while its
		// dialog is showing.
		listScrollState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listScrollState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewPort = trackInfoView.findViewById(R.id.scrollview);
	    	
	    	if (scrollViewPort != null)
	    	{
				trackInfoScrollY = scrollViewPort.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.onStart(this);

		UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getDefaultPlayerType(this);
		// Binding happens once per start. serviceBound is cleared in onStop, and bindRequested
		// blocks a second request while a bind is pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent serviceStartIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);

			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service loads this station's cache once bound.
		if (audioCacheService == null)
		{
			bindService(new Intent(this, AudioCacheService.class), legacyServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters each one
		// and nulls the field, so repeated starts never register twice.
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter;
			cacheFilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Radio91827$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastIntentFilter;
			broadcastIntentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			broadcastIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91827$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, broadcastIntentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio91827$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter;

			playlistIntentFilter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio91827$PlaylistManagerReceiver(this);

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// This refreshes the controls only if the playback service is already connected; otherwise
		// it does nothing.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// overlap this save.
		if (playlistExpandable)
		{
			if (!Radio91827_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The services are unbound and the receivers dropped, so no broadcast reaches the activity
		// while it is stopped.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioCacheService != null)
		{
			unbindService(legacyServiceConnection);
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cleared views are looked up again on next use, by setTrackTitle and by the
		// receivers.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService currentService = audioService;
	}

	/**
	 * Builds share text in the form title (album, artist, year), skipping missing parts; for
	 * example, title T, artist A and year Y give T (A, Y). If the URI is marked as shared, it is
	 * appended after a space. With no title, the URI or an empty string is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem trackItem)
	{
		String shareText;
		String album;
		String artist;
		String year;
		String title;

		if (trackItem != null)
		{
			title = trackItem.getTitle();
			shareText = "";

			if (title == null || title.length() <= 0)
			{
				String resourceName = trackItem.getUri();

				if (resourceName != null && resourceName.length() > 0)
				{
					shareText = trackItem.getUri();
				}
				else
				{
					shareText = "";
				}
			}
			else
			{
				album = trackItem.getAlbum();
				artist = trackItem.getArtist();
				year = trackItem.getYear();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear)
				{
					shareText = title + " (";

					if (haveAlbum)
					{
						shareText += album;

						if (haveArtist)
						{
							shareText += ", " + artist;
						}

						if (haveYear)
						{
							shareText += ", " + year;
						}
					}
					else if (haveArtist)
					{
						shareText += artist;

						if (haveYear)
						{
							shareText += ", " + year;
						}
					}
					else if (haveYear)
					{
						shareText += year;
					}

					shareText += ")";
					title = shareText;
				}

				if (trackItem.isUriShared())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += trackItem.getUri();
				}

				shareText = title;
			}
		}
		else
		{
			shareText = "";
		}

		shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE rules it out.
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Builds share text from the service's now-playing text when the service has a track, adding
	 * the URI if that item shares it. Otherwise it describes the playlist's current item, and as a
	 * last resort it names the station.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		String title;

		if (audioService != null && audioService.hasCurrentTrack())
		{
			title = audioService.getNowPlayingText();

			// The no-track placeholder is not worth sharing, so it is skipped.
			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, title);
			}

			AudioItem trackItem = audioService.getCurrentItem();

			if (trackItem != null && trackItem.isUriShared())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}

				shareText += trackItem.getUri();
			}
		}
		else
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeItem(playlist.getCurrentItem());
			}
		}

		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, UiHelper.getStationName(Radio91827.this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/**
	 * Asks the manager to load the playlist JSON. maxAge goes in as milliseconds, and the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.action.LOAD", null, this, Radio91827_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91827_playlist.json");
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	void refreshList(ListView listView)
	{
		SharedPreferences state;
		int scrollPos;
		int triggerPos;

		if (listView != null)
		{
			// The adapter is created on first use and only given the new playlist afterwards, so
			// the list keeps its adapter across reloads.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91827));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();

				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			state = getPreferences(Context.MODE_PRIVATE);

			if (state != null)
			{
				// This is the first visible row and its top offset, both stored by savePosition.
				// Both default to 0 if they were never saved.
				scrollPos = state.getInt("listIndex", 0);
				triggerPos = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(scrollPos, triggerPos);
			}

			// This runs once after a fresh create, when the playlist and the service are both
			// present. Track 0 starts if the service is idle, and the flag is then cleared.
			if (initialSelectionPending && playlist != null && audioService != null)
			{
				boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isIdle() ||
						(audioService.isIdle() && !serviceHasPlaylist))
				{
					playTrack(0);
				}

				initialSelectionPending = false;
			}
		}
	}

	boolean isDownloaded(String uri)
	{
		// A track counts as downloaded only when the cache service is bound and a file exists at
		// its cache path.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Points the playback service at localPlaylist. If the service holds a different playlist, it
	 * is left alone. If it holds the same playlist in another instance, its current position and
	 * state are first copied across, so playback continues on the right row.
	 */
	static void updateServicePlaylist(Radio91827 activity, Playlist localPlaylist)
	{
		if (activity.audioService != null && localPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();

				if (!servicePlaylist.matches(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(localPlaylist))
					{
						return;
					}

					int position = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if its item is the one the service is
					// playing. Otherwise the playing item is searched in the local playlist, first
					// as an item and then by URI, and -1 is left if it is not found.
					if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), activity.audioService.getCurrentItem()))
					{
						AudioItem localItem = activity.audioService.getCurrentItem();

						position = -1;

						if (localItem != null)
						{
							position = localPlaylist.indexOf(localItem);

							if (position == -1)
							{
								position = localPlaylist.indexOfUri(localItem.getUri());
							}
						}
					}

					// An index that is still -1 or out of range leaves the local cursor where it
					// was.
					if (localPlaylist.isValidIndex(position))
					{
						localPlaylist.setCurrentIndex(position);
					}
				}

				// The player state is copied even when the playlists already match.
				localPlaylist.setPlayerState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(localPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's copy, stores it under
	 * PLAYLIST_MODE, and shows the message if there is one.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String message)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null)
		{
			playlist.setPlaylistMode(newMode);
		}

		if (audioService != null)
		{
			Playlist servicePlaylist;

			servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				servicePlaylist.setPlaylistMode(newMode);
			}
		}

		prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist. It is stored under
	 * REPEAT_MODE, which getPlaybackMode and the playlist receiver read back.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(newMode);
		}

		prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The repeat mode saved by setRepeatMode, OFF if none was saved.
	 */
	RepeatMode getPlaybackMode()
	{
		// valueOf throws an IllegalArgumentException if the stored text is not a RepeatMode name.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * A single Toast is reused, so rapid taps replace its text rather than queue several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	final PlaylistMode getPlaylistMode()
	{
		// Taken from the playlist, then the service, else SEQUENTIAL.
		PlaylistMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePosition()
	{
		View v;
		int scrollPos;
		int triggerPos;
		SharedPreferences state;
		SharedPreferences.Editor editor;

		// Both the first visible row and its pixel offset are saved, so refreshList's
		// setSelectionFromTop returns to the same spot.
		scrollPos = getListView().getFirstVisiblePosition();
		v = getListView().getChildAt(0);
		triggerPos = (v == null) ? 0 : v.getTop();

		state = getPreferences(Context.MODE_PRIVATE);

		if (state != null)
		{
			editor = state.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", scrollPos);
				editor.putInt("listTop", triggerPos);

				if (playlist != null)
				{
					// The player state and the current index are saved along with the scroll.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid, that the track is not a stream, and that a ringtone has a phone. Each
	 * failure shows its own toast. Otherwise it starts SetRingtoneService with the item, the
	 * playlist folder and the sound type.
	 */
	private void setItemAsSound(int trackPos, int soundType)
	{
		String storageState = Environment.getExternalStorageState();
		AudioItem item;

		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist.isValidIndex(trackPos))
			{
				item = playlist.getItem(trackPos);
			}
			else
			{
				item = null;
			}

			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else if (item.getTrackType().isStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			}
			else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			}
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String name;

		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types are valid here, which are the ones the
			// context-menu cases pass.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Moves the local cursor to trackIndex and reads the item through the list adapter, so
	 * refreshList must have set an adapter first. If the service is present, it is given the
	 * playlist with autoplay off and sent a PLAY intent for that index.
	 */
	void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem trackItem = (AudioItem)getListAdapter().getItem(trackIndex);

		if (trackItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached view makes updatePlaybackUi reset the title from the
				// service's now-playing text.
				trackTitleView = null;

				// If the connection flag is not set yet, the play intent is also used to bind. The
				// controls then update when the connection reports back rather than now.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Brings the controls up to date, but only when the service is playing this playlist. The
	 * title is taken from the service only when no title view is cached, and a position of -1
	 * shows as 0:00.
	 */
	void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			boolean active = audioService.hasCurrentTrack();

			if (active)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// While playing, progressUpdater is posted one second later so the time
						// keeps moving.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	final boolean isPlayingPlaylist()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	void updatePlayPauseButtons(boolean playbackActive)
	{
		boolean playingPlaylist;

		// Exactly one of the two buttons is visible. Pause shows only when playback is active and
		// on this playlist; play shows otherwise.
		playingPlaylist = (playbackActive && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The view is looked up lazily. If it does not exist, the text is dropped.
	 */
	void setTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	void setTrackTitle(String title)
	{
		// statusText is set before the view lookup, so it is recorded even when no title view
		// exists.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds a playlist shell without resource arrays and hands it to the manager through its
	 * static slot. It then asks the manager to expand it from the resource ids and save the result
	 * to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91827_PlaylistManager.class);
		Playlist localPlaylist = new PlaylistExpander(this).setName(
			"Radio91827/radio_playlist_457519_412595_91827")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		if (localPlaylist != null)
		{
			Radio91827_PlaylistManager.setPlaylist(localPlaylist);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91827_track_files);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91827_track_titles);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91827_track_descriptions);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91827_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91827_playlist.json");
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, a toast is shown and the list is redrawn with the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void savePlaylist()
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91827.PlaylistManager.action.SAVE", null, this, Radio91827_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91827_playlist.json");
		// The manager reads the playlist from its static slot, so this must be set before the SAVE
		// intent is sent.
		Radio91827_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress()
	{
		// Without a refresh item, the request is remembered in progressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// The pending flag is cleared even without a menu, so a later menu does not show a stale
		// spinner.
		progressPending = false;
	}
}
