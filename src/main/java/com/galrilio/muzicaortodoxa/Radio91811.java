package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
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
 * Activity that shows the radio playlist and controls playback of its
 * tracks through the audio service.
 */
public class Radio91811 extends SherlockListActivity implements
		View.OnClickListener {

	// Theme Resources
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; used only to look up the action bar resource for the "list" key.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	// The theme resource ID for this activity
	int themeId = -1;

	// The type of player being used
	private PlayerType playerType = PlayerType.STREAM;

	// Playback support
	Playlist playlist;
	private Toast statusToast = null;
	AudioService audioService;
	/**
	 * Holds this activity so the connection can fill in audioService and serviceBound once binding
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new Radio91811PlaybackServiceConnection(
			this);
	/**
	 * Set true only by the service connection and cleared in onStop; bindRequested stops onStart
	 * and playTrack from binding twice before the connection reports back.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Added to every list position before indexing the playlist, so menu item IDs and click
	 * positions are converted from list rows to playlist indexes.
	 */
	private int listOffset;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	boolean refreshPending = false;
	String statusText;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView timeCurrentView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Radio91811$AudioServiceReceiver audioServiceReceiver;
	private Radio91811$SetRingtoneReceiver ringtoneReceiver;
	private Radio91811$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91811$AudioCacheServiceReceiver cacheServiceReceiver;
	private Radio91811CacheSyncTask loadTask;
	AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection = new Radio91811CacheServiceConnection(
			this);
	/**
	 * Read and written only outside this class.
	 */
	boolean pendingPlayback;
	Radio91811CacheSyncTask cacheStatusLoader;

	// Track Info Dialog
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onDestroy so a running fetch does not report into a destroyed
	 * activity.
	 */
	TrackInfoTask trackLoadTask;
	boolean needsInitialSync;
	int trackInfoScrollY;

	// Tracks whether the activity is retaining its configuration
	private boolean retainingConfig;

	// Tracks the position of the list between configuration changes
	private Parcelable listState;

	// Where to store the current playlist in the file system
	private static final String PLAYLIST_FILENAME = "Radio91811_playlist.json";

	// Reference to the refresh menu item for displaying progress
	private MenuItem refreshMenuItem;

	// Indicates whether the menu item should display progress when
	// the menu is created.
	private boolean progressActive;

	// Indicates whether or not the refresh menu item needs to be added
	// to the options menu.
	private boolean needRefreshAction;

	// Indicates whether the current playlist is expandable
	private boolean playlistExpandable;

	/**
	 * Bundle key for the ListView's own saved state; kept apart from the preference keys below,
	 * which hold the scroll position across process restarts.
	 */
	private static final String LIST_STATE = "listState";

	// Shared preferences constants
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Preference keys written by saveListPosition; the first two are read back by
	 * updateListAdapter.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String LIST_TOP = "listTop";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	/**
	 * Group IDs are matched in onContextItemSelected; only track info, ringtone, notification,
	 * alarm and share are ever added to the menu, so the other groups are handled but never
	 * offered.
	 */
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_TOGGLE_PRESERVE = 18;
	private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_CACHE = 12;
	private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 13;
	private static final int CONTEXT_GROUP_DELETE_ONE_FROM_CACHE = 19;

	// Dialog IDs
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills it
	 * every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_PROGRESS_DIALOG = 3;

	// The display orientation in use
	private int displayRotation = -1;

	private final Handler handler = new Handler();

	// Timer that is started while playback is paused and stopped otherwise
	ProgressTimer trackTimer = new ProgressTimer(new Radio91811BlinkRunnable(this));
	// Whether the blink shows the time next
	boolean blinkVisible;

	// Runnable posted to update the time display
	Runnable timeUpdateRunnable = new Radio91811ProgressRunnable(this);

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty. For example, title "A" with only year "1999" gives "A (1999)". With no
	 * title it falls back to the URI; a null item still yields the wrapped empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		String desc;
		String desc2;
		String desc3;
		boolean chkDesc;
		boolean chkDesc2;
		boolean chkDesc3;
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				desc = item.getArtist();
				desc2 = item.getAlbum();
				desc3 = item.getYear();
				chkDesc = (desc != null && desc.length() > 0);
				chkDesc2 = (desc2 != null && desc2.length() > 0);
				chkDesc3 = (desc3 != null && desc3.length() > 0);
				if (chkDesc || chkDesc2 || chkDesc3) {
					nowPlaying = title + " (";
					if (chkDesc) {
						nowPlaying += desc;
						if (chkDesc2)
							nowPlaying += ", " + desc2;
						if (chkDesc3)
							nowPlaying += ", " + desc3;
					} else if (chkDesc2) {
						nowPlaying += desc2;
						if (chkDesc3)
							nowPlaying += ", " + desc3;
					} else if (chkDesc3)
						nowPlaying += desc3;
					nowPlaying += ")";
				} else
					nowPlaying = title;
				// A shared URI follows the text after one space, e.g. "A (1999) uri".
				if (item.isUriShared()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.getUri();
				}
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0)
					nowPlaying = item.getUri();
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}


	// Starts a service to set a sound using the specified audio track at
	// the specified index in the playlist.
	private void setTrackAsSound(int index, int ringtoneType) {
		// Setting a sound needs mounted external storage; each failure path shows its own toast
		// and nothing is started.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.getTrackType().isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	// Loads a previously saved playlist
	private void loadPlaylist(long maxAge) {
		Intent startIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.LOAD", null, this,
				Radio91811_PlaylistManager.class);
		startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(startIntent);
	}

	// Updates the list adapter and scrolls the list to the previous top row
	// index recorded in the preferences.
	void updateListAdapter(ListView listView) {

		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio91811));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Applied on every adapter update, so a reload or expansion returns to the last saved
			// scroll row and pixel offset.
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				int listTop = prefs.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// After a fresh start, play the first track if the audio
			// service calls for it.
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: play if the service asks to, or if it is idle and
				// playing some other playlist.
				if (audioService.shouldStartPlaying() || audioService.isIdle() && !isActive)
					playTrack(0);
				needsInitialSync = false;
			}
		}
	}

	// Sets the shuffle mode to the specified value and saves it. Shows
	// displayText in a toast if it is not empty.
	private void setShuffleMode(PlaylistMode shuffleMode, String displayText) {

		// Set the playlist mode on the current playlist and the service.
		// Even though the current playlist and the service's playlist
		// should be the same object, in theory they might not be, so
		// to be safe it's better to change the mode on both.
		if (playlist != null)
			playlist.setPlaylistMode(shuffleMode);
		// Both the activity's playlist and the service's playlist are updated because they are not
		// guaranteed to be the same object.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(shuffleMode);

		// Save the shuffle mode
		SharedPreferences activityPrefs = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (activityPrefs != null)
			editor = activityPrefs.edit();
		if (editor != null) {
			editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
			editor.commit();
		}

		// If text was passed in, display a toast using the text.
		if (displayText != null && displayText.length() > 0)
			showToast(displayText);
	}

	// Sets the repeat mode to the specified value and saves it. Shows
	// displayText in a toast if it is not empty.
	private void setRepeatMode(RepeatMode repeatMode, String displayText) {

		// Set the repeat mode on the player service and the current
		// playlist
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		// Save the repeat mode
		SharedPreferences activityPrefs = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (activityPrefs != null)
			editor = activityPrefs.edit();
		if (editor != null) {
			editor.putString(REPEAT_MODE_KEY, repeatMode.name());
			editor.commit();
		}

		// If text was passed in, display a toast using the text.
		if (displayText != null && displayText.length() > 0)
			showToast(displayText);
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getPlaybackMode() {
		return RepeatMode.valueOf(getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString(
				REPEAT_MODE_KEY, RepeatMode.OFF.name()));
	}

	// Displays the provided message in the status toast, creating it
	// if necessary.
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	// Updates the player controls.
	void updatePlayPauseButtons(boolean show) {
		// The show parameter means "is playing": pause is shown and play is hidden only while this
		// playlist is the service's active one and it is playing.
		boolean showPlayPause = false;
		if (show && isPlaylistActive())
			showPlayPause = true;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Returns whether the file for the specified URI is in the audio cache.
	boolean isCached(String uri) {
		// Checks the file on disk; an empty or null URI, or no bound cache service, counts as not
		// cached.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Passes the new playlist to the audio service, carrying over the
	// service's current track and player state.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before matches(); the comparison depends on this step.
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; -1 means no current track.
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(serviceItem.getUri());
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The player state is carried over even when the playlists already match.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	// Plays the track at the specified index in the playlist.
	void playTrack(int index) {

		// Get the current playlist and set the track index
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Play the selected track at the index
		AudioItem item = ((AudioItem) getListAdapter().getItem(index));
		if (item != null && audioService != null) {

			// Set up the service and start playback
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Autoplay is turned off so the explicit TRACK_INDEX intent decides what plays.
			audioService.setAutoPlay(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			svc.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
			startService(svc);

			// Forget the cached track title view
			trackTitleView = null;

			// Bind to the audio service if not bound yet; otherwise
			// update the display.
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent starts the service if it is not running; the
				// connection then updates the display.
				bindService(svc, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackState();
		}
	}

	// Updates the display to show the specified current time.
	void showCurrentTime(String currentTime) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTime);

	}

	// Returns a string indicating the type of sound that is being
	// set.
	private String getSoundTypeName(int ringtoneType) {
		String txt;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			txt = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			txt = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			txt = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted; callers pass constants, so any
			// other value is a programming error.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return txt;
	}

	// Sets the track title text.
	void setTrackTitle(String titleText) {
		// Save the status text for later
		statusText = titleText;

		// Set the text on the now playing TextView if found
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	// Sets up and starts the playlist manager service to expand the playlist
	final void expandPlaylist() {
		Intent startIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio91811_PlaylistManager.class);
		// The playlist is handed to the manager through a static setter before the service starts;
		// the intent carries only resource IDs and the filename.
		Playlist pl = new PlaylistExpander(this)
				.setName("Radio91811/radio_playlist_457519_412595_91811")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (pl != null) {
			Radio91811_PlaylistManager.setCurrentPlaylist(pl);
			
			// Start the service
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91811_track_files);
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91811_track_titles);
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91811_track_descriptions);
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91811_track_types);
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(startIntent);

			// Display indeterminate progress
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}

	// Returns the playlist order to use.
	final PlaylistMode getPlaylistOrder() {
		PlaylistMode order = null;
		
		// Without an order, use the playlist's order, then the audio
		// service's order, and otherwise sequential.
		if (order == null) {
			if (playlist != null)
				order = playlist.getPlaylistMode();
			else if (audioService != null)
				order = audioService.getPlaylistMode();
			else
				order = PlaylistMode.SEQUENTIAL;
		}
		return order;
	}

	// Saves the list position and, if a playlist is open, the player
	// state and the current track index.
	private void saveListPosition() {

		// Records the first visible row and its pixel offset; the offset is 0 when no row has been
		// laid out.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View listRow = getListView().getChildAt(0);
		if (listRow != null)
			listTop = listRow.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null)
			editor = prefs.edit();
		if (editor != null) {
			editor.putInt(LIST_INDEX, listIndex);
			editor.putInt(LIST_TOP, listTop);

			// Save the current playlist player state if a playlist is open
			if (playlist != null) {
				editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
				// -1 is stored when there is no current track.
				editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	// Returns a boolean indicating whether the playlist is the active
	// playlist in the audio service.
	final boolean isPlaylistActive() {
		boolean isActive = false;
		if (audioService != null)
			if (playlist != null)
				isActive = playlist.isSamePlaylist(audioService.getPlaylist());
		return isActive;
	}

	// Returns a boolean indicating whether the device has a phone type,
	// or true if the telephony service is unavailable.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Assumes a phone is present when the telephony service cannot be fetched, so ringtone
		// options are not hidden without cause.
		boolean result = true;
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	// Creates an intent to share the current song or station name. If the
	// current item shares its URI, the URI is appended to the text.
	private Intent createShareIntent() {
		String sharedText = "";
		// Text from the service is preferred. The "no track" placeholder is never shared; the
		// station name is used instead when nothing else gives text.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				sharedText = getString(R.string.listening_to, title);
			}
			AudioItem itemToCheck = audioService.getCurrentItem();
			if (itemToCheck != null && itemToCheck.isUriShared()) {
				if (sharedText.length() > 0)
					sharedText += " ";
				sharedText += itemToCheck.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			sharedText = buildNowPlayingText(item);
		}
		if (sharedText.length() == 0)
			sharedText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeId));

		// Create the intent
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
		return i;
	}

	// Displays progress when refreshing the playlist
	private void showRefreshProgress() {
		// If the menu has not been created yet, progressActive defers the spinner until
		// onCreateOptionsMenu finds the refresh item.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else
			progressActive = true;
	}

	// Hides refresh progress
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressActive = false;
	}

	// Updates the playback state based on the status of the audio player.
	final void updatePlaybackState() {
		if (audioService != null) {
			// Does nothing while the service is playing another playlist, so that playlist's state
			// is not shown here.
			if (isPlaylistActive()) {
				if (audioService.hasCurrentTrack()) {
					// The title is set only when the view is not cached yet (after a rebind or a
					// track change), so newer broadcast text is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1)
						showCurrentTime(TimeFormatter.format(currentTime));
					else
						showCurrentTime("0:00");
					// Schedules the next clock update 1 second later, and only while playing.
					if (audioService.isPlaying() && timeCurrentView != null)
						timeCurrentView.postDelayed(timeUpdateRunnable, 1000);
				} else
					showCurrentTime("0:00");
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Saves the playlist to disk
	final void savePlaylist() {
		Intent startIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.SAVE", null, this,
				Radio91811_PlaylistManager.class);
		startIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The playlist is passed through a static field, as in expandPlaylist.
		Radio91811_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	// Handles the player control buttons. The next and previous buttons
	// move within the playlist if the player service is not playing it.
	@Override
	public void onClick(View src) {
		// With the service not bound, play, pause and stop do nothing silently, while prev and
		// next move the local playlist and redraw the list.
		if (src != null) {
			int id = src.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent svc = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					svc.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
					// Player type 3 is sent with every play request from this activity and with
					// the initial bind.
					svc.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService(svc);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(svc);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svc = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(svc);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent svc = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(svc);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent svc = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(svc);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentRepeatMode = getPlaybackMode();
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		// The menu item ID holds the row's list position, set in onCreateContextMenu; adding
		// listOffset turns it into a playlist index.
		if (id != -1) {
			id += listOffset;
			switch (item.getGroupId()) {

			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled)
					setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationEnabled)
					setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_GROUP_ALARM:
				if (alarmEnabled)
					setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
				break;

			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						// Unlike setTrackAsSound, no isValidIndex check is made here; the null
						// result is relied on instead.
						AudioItem selectedItem = playlist.getItem(id);

						if (selectedItem != null) {
							// Get the text to share
							String sharedText = buildNowPlayingText(selectedItem);
							if (sharedText.length() == 0)
								sharedText = getString(R.string.listening_to,
										UiHelper.getStationName(this, themeId));

							// Create the intent
							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT,
									sharedText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (i != null)
						startActivity(i);
				}
				break;

			case CONTEXT_GROUP_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.getTrackType().isStream()) {

						// Initiate the download request
						if (cacheService != null) {
							// The last argument asks for playback once the download finishes; the
							// intent route below sends the same request as AUTOPLAY.
							cacheService.download(selectedItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									true);
							startService(intent);
						}

					}
				}
				break;

			case CONTEXT_GROUP_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.getTrackType().isStream()) {

						// Initiate the download request
						if (cacheService != null) {
							cacheService.download(selectedItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_GROUP_DELETE_FROM_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						cacheService.deleteCached(selectedItem.getUri());
					}
				}
				break;

			case CONTEXT_GROUP_PLAY:
				playTrack(id);
				break;

			case CONTEXT_GROUP_PLAY_NEXT:
				playTrack(id);
				break;

			case CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean pauseStop = false;
					// Pause, stop and preserve act on the playing track only when this playlist is
					// the service's active one and the row is its current item.
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(id))
							pauseStop = true;
					if (pauseStop) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean pauseStop = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(id))
							pauseStop = true;
					if (pauseStop) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_TOGGLE_PRESERVE:
				if (audioService != null && playlist != null) {
					boolean pauseStop = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrent(id))
							pauseStop = true;
					if (pauseStop) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						// Releases the player's hold on the file before the cache status is reset.
						audioService.releaseTrack();
						if (cacheService != null)
							cacheService.setStatus(playlist.getUriAt(id), CacheState.NONE);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else if (cacheService != null) {
						cacheService.setStatus(playlist.getUriAt(id), CacheState.NONE);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case CONTEXT_GROUP_DELETE_ONE_FROM_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(selectedItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						// The result is not used; every track type goes to the progress dialog,
						// which chooses the fetch path.
						selectedItem.getTrackType().isStream();

						// Get the track info asynchronously
						trackInfoItem = selectedItem;
						showDialog(TRACK_PROGRESS_DIALOG);
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else
			result = super.onContextItemSelected(item);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call the superclass
		super.onCreate(savedInstanceState);

		// Set up the layout
		setContentView(R.layout.audio_list);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the stub's own ID off the inflated layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
			else {
				TextView trackTitleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// A parse failure is ignored and the layout's own colour is kept.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {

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

		// Get the theme
		if (themeId == -1)
			themeId = UiHelper.getThemeId(this);

		// Set up the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false,
					themeHelper.lookup(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		// Set up the context menu
		ListView listView = getListView();
		registerForContextMenu(listView);

		// Set a translucent gray background on the frosting view
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// Alpha 127 gives about 50% opaque dark gray.
			backgroundFrosting.setBackgroundColor(Color.argb(127, 51, 51,
					51));
		}

		// Initialize variables based on the saved instance state
		boolean showPause = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A track info dialog that was loading or showing before the restart forces the saved
			// playlist to load with no age check.
			showPause = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Set a flag to indicate that the playback state needs to be
		// sync'ed between the last playlist and the audio service.
		needsInitialSync = savedInstanceState == null;

		// If the playlist manager has no playlist, load an expandable
		// playlist or build one from the resources.
		if (!Radio91811_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio91811_track_types,
					R.array.Radio91811_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist immediately without a date check if
				// a track info dialog is displayed or a track info dialog
				// is about to be displayed; otherwise, use a maximum age
				// of one day.
				loadPlaylist(showingTrackInfo || showPause ? 0
						: 60 * 60 * 24 * 1000);
			} else {
				playlist = new PlaylistExpander(this)
						.setName("Radio91811/radio_playlist_457519_412595_91811")
						.setResources(
								this,
								R.array.Radio91811_track_files,
								R.array.Radio91811_track_titles,
								R.array.Radio91811_track_descriptions,
								R.array.Radio91811_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistOrder()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {

			// On a fresh start, check whether the playlist can be expanded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio91811_track_types,
						R.array.Radio91811_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the playlist manager has a save pending, show
			// indeterminate progress
			if (Radio91811_PlaylistManager.isSavingOrExpanding(this))
				showRefreshProgress();
		}

		// Set things up so that the volume can be adjusted using the phone's
		// volume buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start tracking the activity
		ActivityTracker.onCreate(this);

		// Apply the window settings
		WindowHelper.applySettings(this);

		// Remember the display's rotation mode for later
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// manager is assumed to be non-null; only the display is checked.
		Display display = manager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

	}

	// Creates an appropriate context menu.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Get the position in the list that was clicked
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Create a context menu based on the type of track
		int adapterPosition = listOffset + info.position;
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {

			// Create the context menu for this item
			item = playlist.getItem(adapterPosition);
			String title = null;
			if (item != null) {
				title = item.getTitle();
				menu.setHeaderTitle(title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone is offered only on phones, so setTrackAsSound's Wi-Fi-only check is a
			// second guard.
			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_GROUP_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_GROUP_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_GROUP_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
				if (isCached(item.getUri()))
					menu.add(CONTEXT_GROUP_DELETE_ONE_FROM_CACHE, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				else {
					menu.add(CONTEXT_GROUP_CACHE_AND_PLAY, info.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(CONTEXT_GROUP_CACHE, info.position, 0,
							R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case PROGRESS_DIALOG:
			dialog = DialogFactory.create(this);
			break;

		case TRACK_INFO_DIALOG:

			// Create the dialog using the track info layout
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio91811DialogClickListener(this))
					.setOnCancelListener(new Radio91811DialogCancelListener(this))
					.create();
			break;

		case TRACK_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio91811TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the radio list options
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is removed before the default menu is inflated, so it never appears
		// unless shareMenuVisible is set.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider;

				// Get the share action provider and set up the intent
				provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent sharedIntent = createShareIntent();
					provider.setShareIntent(sharedIntent);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Inflate the menu
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists; a null refreshMenuItem makes
		// showRefreshProgress defer the spinner.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// The local is never used.
		AudioService binder = audioService;
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		trackInfoItem = null;
		// The reference is dropped, but unbinding happens in onStop, not here.
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Get the position clicked on the adapter
		int adapterPosition = listOffset + position;
		// A negative position (such as a header row) is ignored, but the superclass is still
		// called.
		if (adapterPosition >= 0)
			playTrack(adapterPosition);

		super.onListItemClick(l, v, position, id);

	}

	// Handles option menu items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(svc);
			}
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			break;

		case R.id.share:
			startActivity(createShareIntent());
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			// Returning false lets UiHelper and the superclass also handle these items.
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(RepeatMode.OFF, null);
			else
				result = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			else
				result = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else
				result = false;
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService binder = audioService;
			}
			// This toast is shown every time, even when a playlist exists.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		default:
			result = false;
			break;
		}
		if (!result)
			result = UiHelper.handleOptionsItem(this, item)
					|| super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Save the list position
		saveListPosition();

		// Reset the flag that indicates a retained configuration
		retainingConfig = false;
	}

	// Fills in the track info dialog, or starts getting the track info
	// for the progress dialog.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Fields are filled from trackInfo* strings set elsewhere; each empty field hides its
			// heading, divider line and text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistHeading2 = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistHeading2 != null)
							artistHeading2.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistHeading2 != null)
							artistHeading2.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumHeading2 = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumHeading2 != null)
							albumHeading2.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumHeading2 != null)
							albumHeading2.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearHeading2 = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearHeading2 != null)
							yearHeading2.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearHeading2 != null)
							yearHeading2.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastHeading2 = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastHeading2 != null)
							shoutcastHeading2.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastHeading2 != null)
							shoutcastHeading2.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionHeading2 = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionHeading2 != null)
							descriptionHeading2.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// Posted so the saved scroll offset is applied after layout.
							if (scrollView != null)
								scrollView
										.post(new Radio91811ScrollRunnable(
												this, scrollView));
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionHeading2 != null)
							descriptionHeading2.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_PROGRESS_DIALOG) {

			// Get the track info in the background
			if (trackInfoItem != null) {
				// Streams, assets and files each use their own task, but all store it in
				// trackLoadTask so it can be cancelled.
				if (trackInfoItem.getTrackType().isStream()) {
					AudioItem itemCopy = trackInfoItem;
					trackInfoItem = itemCopy;
					TrackInfoFetchListener listener = new TrackInfoFetchListener(
							this, itemCopy);
					StreamInfoTask task = new StreamInfoTask(listener);
					trackLoadTask = task;
					String fileName = trackInfoItem.getUri();
					task.execute(fileName);
				} else {
					AudioItem itemCopy = trackInfoItem;
					trackInfoItem = itemCopy;
					Radio91811TrackInfoCallback callback = new Radio91811TrackInfoCallback(
							this, itemCopy);
					if (itemCopy.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						trackLoadTask = task;
						try {
							String assetFileName = itemCopy.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							// Assets are opened relative to the playlist folder when one is set.
							if (path != null && !"".equals(path))
								assetFileName = path + "/" + assetFileName;
							task.execute(getAssets().openFd(assetFileName));
						} catch (IOException ex) {
							// The asset could not be opened
							ex.printStackTrace();
							// On failure, clear state and post the fallback instead of calling it
							// here, so it runs after onPrepareDialog returns.
							trackLoadTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Radio91811TrackInfoFallbackRunnable(
										this, itemCopy));
						}
					} else {
						String fileName = itemCopy.getUri();
						FileInfoTask task = new FileInfoTask(callback);
						trackLoadTask = task;
						task.execute(fileName);
					}
				}
			} else {
				// With no item (e.g. the process restarted), the error handler is posted to close
				// the progress dialog.
				if (handler != null)
					handler.post(new Radio91811TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {

		// Call the superclass
		super.onRestart();

		// If the playlist is expandable, expand or reload it depending
		// on the playlist manager's status.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Radio91811_PlaylistManager
					.readStatus(this);
			// EXPANDED re-expands from resources; SAVED reloads the file if it is under a day old.
			// Any other status leaves the list as is.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(60 * 60 * 24 * 1000);
		}
	}

	// Read the saved list selector state if stored in the bundle
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the list position saved earlier
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	// Remembers that the configuration is being retained.
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember the list selector state
		listState = getListView().onSaveInstanceState();
		// Also kept in the field, so onResume in this same instance can restore it.
		outState.putParcelable(LIST_STATE, listState);

		// Remember if the activity is getting track info
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Remember if the activity is displaying track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Remember the track info scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read live from the view, so the stored value is only a fallback.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track information
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the players status
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Track the activity count
		ActivityTracker.onStart(this);

		// Set the action bar depending on the theme
		UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Get the player type
		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// Bind to the audio service if it exists
		if (!serviceBound && !bindRequested) {
			// Binds to the service using its START action so the service is created if needed. The
			// flag blocks another bind until onStop clears it.
			bindRequested = true;
			Intent svc = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
					AudioService.class);
			svc.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which loads this station's cache
		if (cacheService == null)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);

		// Start listening for intent broadcasts from the audio cache service
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Radio91811$AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, filter);
		}

		// Start listening for intent broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91811$AudioServiceReceiver(this);
			// Each receiver is registered once per start and unregistered in onStop; the null
			// check keeps a second onStart from registering it twice.
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Start listening for intent broadcasts from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio91811$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Start listening for intent broadcasts from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio91811$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the player service status
		updatePlaybackState();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and the playlist manager
		// is not busy with it.
		if (playlistExpandable && !Radio91811_PlaylistManager.isLoadingOrExpanding(this))
			savePlaylist();

		// Cancel the loader if running
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// Unbinding here pairs with the bind in onStart; bindRequested is reset so the next
			// start binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the audio cache service
		if (cacheService != null) {
			unbindService(cacheServiceConnection);
			cacheService = null;
		}

		// Stop listening for intent broadcasts from the audio cache service
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Stop listening for broadcast intents from the audio service.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for intent broadcasts from the ringtone service
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for intent broadcasts from the playlist manager
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release cached view references
		trackTitleView = null;
		// Dropped so they are looked up again after restart, since the views may be replaced.
		seekBar = null;

		// Hide any refresh progress
		hideRefreshProgress();

		// Stop tracking the app
		ActivityTracker.onStop(this);

	}

	@Override
	protected void onUserLeaveHint() {
		// The local is never used; leaving the activity does not change playback.
		AudioService binder = audioService;
	}

}
