/*
 * The list screen for one station's playlist. It binds an AudioService and an AudioCacheService in
 * onStart and releases them in onStop, and in the same window it registers four receivers that
 * write back into its package-private fields. The playlist is either built directly from
 * string-array resources or, when expandable, loaded, expanded and saved by
 * Radio91846_PlaylistManager, which trades playlists through a static slot and answers with
 * broadcasts. Playback commands reach the service as start-service intents named by its play,
 * pause, stop, previous and next actions, usually after setPlaylist and refresh. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the activity's playlist and the
 * service's playlist.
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

public class Radio91846 
	extends SherlockListActivity 
	implements View.OnClickListener
{
	private static boolean debugFlag = true;
	
	/**
	 * The helper is static, so every instance of this activity shares it. onCreate uses it to look
	 * up the action bar setting for "list".
	 */
	private static ThemeHelper actionBarHelper = new ThemeHelper();
	
	// Context menu groups
	private static final int CONTEXT_MENU_TYPE_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_TYPE_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_TYPE_SET_ALARM = 3;
	private static final int CONTEXT_MENU_TYPE_SHARE = 4;
	private static final int CONTEXT_MENU_TYPE_SHOW_INFO = 6;
	private static final int CONTEXT_MENU_TYPE_CACHE = 11;
	private static final int CONTEXT_MENU_TYPE_CACHE_AUDIO = 12;
	private static final int CONTEXT_MENU_TYPE_UNCACHE = 13;
	private static final int CONTEXT_MENU_TYPE_PLAY_FROM_HERE = 14;
	private static final int CONTEXT_MENU_TYPE_PLAY = 15;
	private static final int CONTEXT_MENU_TYPE_PAUSE_PLAYER = 16;
	private static final int CONTEXT_MENU_TYPE_STOP_PLAYER = 17;
	private static final int CONTEXT_MENU_TYPE_UNCACHE_AND_UNLOAD_PLAYER = 18;
	private static final int CONTEXT_MENU_TYPE_UNCACHE_CURRENT_TRACK = 19;

	// Dialog ids
	private static final int DIALOG_LIST_OPTIONS = 0;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_VIEW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 means not resolved yet. onCreate fills it from UiHelper.getThemeId.
	 */
	int themeIndex = -1;

	private ImageView albumArtView;

	private TextView trackTitleView;
	/**
	 * These two fields are package-private so the service receiver can update them. onStop nulls
	 * seekBar, and both are looked up again when null.
	 */
	TextView timeCurrentView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Track-info fields shown by the info dialog in onPrepareDialog. They are saved and restored
	 * with the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private View trackInfoView;	
	/**
	 * One Toast is reused, and each new message replaces its text.
	 */
	private Toast toast = null;
	
	/**
	 * The handler is created with the activity, and onPrepareDialog uses it to post fallback
	 * runnables.
	 */
	private final Handler handler = new Handler();
	
	// State objects
	Playlist playlist;
	/**
	 * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu shows
	 * the progress once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	AudioService audioService;
    /**
     * This class only reads and clears serviceBound. onStop unbinds only when it is true.
     */
    boolean serviceBound = false;
	/**
	 * Set when bindService is requested so that onStart and playTrack do not ask twice. onStop
	 * clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	boolean cacheServiceBound;
	/**
	 * Non-null only while the cache service is bound. The cache actions fall back to start-service
	 * intents when it is null.
	 */
	AudioCacheService audioCacheService;
	AudioItem trackInfoItem;	
	/**
	 * The running track-info task, kept so onDestroy can cancel it.
	 */
	TrackInfoTask asyncTask;
	/**
	 * The last text passed to setTrackTitle. It is saved with the instance state and compared with
	 * the no_track string by the receivers.
	 */
	String statusText;
	/**
	 * List view state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	private ServiceConnection audioServiceConnection = new RadioPlayerServiceConnection(this);
	private ServiceConnection audioCacheServiceConnection = new RadioCacheServiceConnection2(this);
	/**
	 * True only when created without saved state. refreshList uses it once for the first auto-play
	 * decision.
	 */
	boolean needsInitialSync;
	/**
	 * Saved across recreation. When set, onCreate loads the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
    /**
     * Whether the playlist goes through the playlist manager. When false, it is built from
     * resources in onCreate.
     */
    private boolean playlistExpandable;

	// Context menu options
	private boolean ringtoneAllowed = true;
	/**
	 * All four flags start true and are checked both when the context menu is built and when an
	 * entry is chosen.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private Radio91846$AudioServiceReceiver audioServiceReceiver;
	private Radio91846$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91846$PlaylistManagerReceiver playlistReceiver;
	private Radio91846$AudioCacheServiceReceiver cacheReceiver;
	
	private boolean shareProviderEnabled = true;
	
    /**
     * Null until the options menu is created, and stays null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    
    PendingLoad playlistTask;
    private CacheSyncTask7 loadTask;
    private boolean retainingConfig;
    
    boolean modeFlag = false;
    
    // Offset of the displayed list positions into the playlist
    private int listOffset;
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int displayRotation = -1;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default handling finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

    /**
     * Builds "Title (Album, Artist, Year)" from only the non-empty parts. For example, title
     * "Psalm" with no album, artist "Choir" and year "1990" gives "Psalm (Choir, 1990)". A shared
     * URI is appended after a space. With no title, the URI alone is used, and a null item gives
     * "". The result is always the listening_to string formatted with that description, even when
     * the description is empty.
     */
    private String getTrackDescription(AudioItem item) {
		String description = "";
		
		if (item != null) {
			description = item.getTitle();
	    	if (description != null && description.length() > 0) {
				String album = item.getAlbum();;
				String artist = item.getArtist();
				String year = item.getYear();
				boolean usingAlbum = (album != null && album.length() > 0);
				boolean usingArtist = (artist != null && artist.length() > 0);
				boolean usingYear = (year != null && year.length() > 0);
				if (usingAlbum || usingArtist || usingYear) {
					description += " (";
					if (usingAlbum) {
						description += album;
						if (usingArtist) {
							description += ", " + artist;
						}
						if (usingYear) {
							description += ", " + year;
						}
					} else if (usingArtist) {
						description += artist;
						if (usingYear) {
							description += ", " + year;
						}
					} else if (usingYear) {
						description += year;
					}
					description += ")";
				}
				// The URI is appended only on the titled path. The untitled path already consists
				// of the URI.
				if (item.isUriShared()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		String listening = getString(R.string.listening_to, description);
		return listening;
    }
	
	/**
	 * Checks are made in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and a ringtone needs telephony. Only then are the
	 * item, the playlist folder and the type handed to SetRingtoneService. The type must be one of
	 * the three RingtoneManager types, or getRingtoneTypeName throws.
	 */
	private void setAsRingtone(int id, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				boolean isValid = playlist.isValidIndex(id);
				if (isValid) {
					item = playlist.getItem(id);
				}
				if (item != null) {
					if (item.getTrackType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						service.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * updateNowPlaying posts this on the time view with a 1000 ms delay while the service is
	 * playing.
	 */
	Runnable timeUpdater = new PlaybackProgressRunnable(this);
	
	/**
	 * The receivers start this timer when playback pauses and stop it on every other state.
	 */
	ProgressTimer playbackHelper = new ProgressTimer(new PlayPauseBlinkRunnable(this));

	/**
	 * Asks the manager to load the saved JSON playlist, passing ageMillisecs through as the
	 * maximum age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long ageMillisecs) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.LOAD", null, this, Radio91846_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91846_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
	}
	
	/**
	 * The first call creates the adapter, and later calls only swap its playlist. The list
	 * position comes from the activity-private preferences written by savePreferences. On the
	 * first launch only, track 0 starts if the service says it should start, or if it is idle on a
	 * different playlist.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91846));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(SHARED_KEY_LIST_INDEX, 0);
				int listTop = prefs.getInt(SHARED_KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}	
			if (needsInitialSync && playlist != null && audioService != null) {
				Playlist editPlaylist = audioService.getPlaylist();
				boolean playlistMatch = playlist.isSamePlaylist(editPlaylist);
				if (audioService.shouldStartPlaying() || (audioService.isIdle() && !playlistMatch)) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}
	
	/**
	 * The mode is set on both the activity's playlist and the service's playlist, so shuffle
	 * applies whichever one is playing. It is then persisted by name. A null or empty message, as
	 * passed from the menu, shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist editPlaylist = null;
		if (audioService != null) {
			editPlaylist = audioService.getPlaylist();
		}
		if (editPlaylist != null) {
			editPlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SHARED_KEY_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service is given the repeat mode directly, and the activity's playlist and the
	 * preference get the same value.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SHARED_KEY_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Named preferences shared by getPlaylistMode and loadSettings. The list position instead
	 * lives in the activity's own getPreferences file.
	 */
	private static final String SHARED_PREFS_NAME = "com.galrilio.muzicaortodoxa.AudioActivity";
	private static final String SHARED_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_KEY_REPEAT_MODE = "REPEAT_MODE";

	// Save/restore the position of the list
	private static final String SHARED_KEY_LIST_INDEX = "listIndex";
	private static final String SHARED_KEY_LIST_TOP = "listTop";

	/**
	 * The repeat mode saved by setRepeatMode, OFF if none was saved.
	 */
	RepeatMode loadSettings() {
		// RepeatMode.valueOf throws if the stored string is not a constant name.
		return RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
				.getString(SHARED_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// The play/pause button only shows as a pause button when playing something in this playlist
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		// Exactly one of play and pause is visible. Both buttons are looked up again when their
		// cached references are null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * This always returns false while the cache service is unbound, so the context menu then
	 * offers caching rather than deleting.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * The activity playlist's current index is moved first. The item is read through the list
	 * adapter, which refreshList must already have set. The service gets the playlist, the track
	 * index and auto-play off. Clearing trackTitleView makes the next updateNowPlaying rewrite the
	 * title. If the service is not bound yet, the same intent is used to bind it, and the title
	 * waits for that.
	 */
	void playTrack(int id) { 
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}
		Object o = getListAdapter().getItem(id);
		AudioItem playlistItem = (AudioItem)o;
		if (playlistItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", id);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	// Point the service at the new playlist, keeping the current track where it can be found
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Comparison state is prepared before matches is called.
				Playlist.prepareComparison();
				// When the service already plays a playlist matching the activity's, no index
				// search is needed and only the player state is copied.
				if (!currentPlaylist.matches(playlist)) {
					// A different playlist altogether is left in the service untouched.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item is the service's
					// current item. Otherwise the current track is looked up in the new playlist,
					// first as an item and then by URI. -1 means it is not there, and the new
					// playlist's index is then left unchanged.
					if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or at 0 without a playlist. The
					// PLAYER_TYPE extra is 3 here as in onStart.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, it moves the track. Otherwise only the
				// playlist's cursor moves and the rows redraw. isPlayingThisPlaylist guarantees
				// audioService is non-null.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored preference rather than from the playlist.
				RepeatMode mode = loadSettings();
				switch (mode) { // cycle through the various modes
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
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int position = item.getItemId();
		// The item id carries the list row as added in onCreateContextMenu, and listOffset turns
		// it back into a playlist index. The group id picks the action.
		if (position != -1) {
			position += listOffset;
			int type = item.getGroupId();
			switch (type) {
				case CONTEXT_MENU_TYPE_SET_RINGTONE :
					if (ringtoneAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CONTEXT_MENU_TYPE_SET_NOTIFICATION :
					if (notificationAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXT_MENU_TYPE_SET_ALARM :
					if (alarmAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case CONTEXT_MENU_TYPE_SHARE :
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);
							if (playlistItem != null) {
								String description = getTrackDescription(playlistItem);
								String shareMessage = description;
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
				case CONTEXT_MENU_TYPE_SHOW_INFO :
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							playlistItem.getTrackType().isStream();
							trackInfoItem = playlistItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_CACHE :
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						// Cache-and-play: the third download argument and the AUTOPLAY extra are
						// both true. When the download finishes, the cache receiver then plays the
						// track if it is in this playlist.
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.getTrackType().isStream()) {
							String uri = playlistItem.getUri();
							if (audioCacheService != null) {
				            	audioCacheService.download(uri, false, true);
							} else {
								Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
				            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", uri);
				            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
						    	startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_TYPE_CACHE_AUDIO :
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						// Same as above but without auto-play. The track is only downloaded.
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.getTrackType().isStream()) {
							String uri = playlistItem.getUri();
							if (audioCacheService != null) {
				            	audioCacheService.download(uri, false, false);
							} else {
								Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
				            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", uri);
				            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
						    	startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_TYPE_UNCACHE :
					// Cancelling needs the bound cache service. There is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String uri = playlistItem.getUri();
							audioCacheService.cancelDownload(uri);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_PLAY_FROM_HERE :
					playTrack(position);
					break;
				case CONTEXT_MENU_TYPE_PLAY :
					playTrack(position);
					break;
				case CONTEXT_MENU_TYPE_PAUSE_PLAYER :
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null) {
						Playlist editPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(editPlaylist) && playlist.isCurrent(position)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_STOP_PLAYER :
					if (audioService != null && playlist != null) {
						Playlist editPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(editPlaylist) && playlist.isCurrent(position)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_UNCACHE_AND_UNLOAD_PLAYER :
					if (audioService != null && playlist != null) {
						Playlist editPlaylist = audioService.getPlaylist();
						boolean isCurrent = false;
						// A current track is first released by the service, and then its cache
						// progress is reset to 0. Any other track only has its progress reset. The
						// rows redraw when either of these happened.
						if (playlist.isSamePlaylist(editPlaylist) && playlist.isCurrent(position)) {
							isCurrent = true;
						}
						boolean isCached = false;
						if (isCurrent) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.releaseTrack();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(position), 0);
							}
							isCached = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(position), 0);
							isCached = true;
						}
						if (isCached) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_TYPE_UNCACHE_CURRENT_TRACK :
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String uri = playlistItem.getUri();
							// The cached copy is deleted, through a DELETE intent when the service
							// is unbound.
							if (audioCacheService != null) {
				            	audioCacheService.deleteCached(uri);
							} else {
								Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);  
				            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", uri);
						    	startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's answer directly.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.audio_list);
	    
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
	        // With NO_ID the inflated controls keep the id from their own layout.
	        stub.setInflatedId(ViewStub.NO_ID);
	        View musicControls = stub.inflate();
	        if (musicControls == null) {
	        	stub.setVisibility(View.GONE);
	        } else {
	            TextView statusView = (TextView)musicControls.findViewById(R.id.track_title);
	            if (statusView != null) {
	            	try {
			            statusView.setTextColor(ColorParser.parse("#bebebe"));
	            	} catch (IllegalArgumentException e) {
	            		// keep the default color
	            	}
	            }
	        }
        }
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false, actionBarHelper.lookup(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeIndex);

		}
		ListView lv = getListView();
		
		registerForContextMenu(lv);
		
		View dimView = findViewById(R.id.background_frosting);
		// Translucent grey tint
		if (dimView != null) {
			// Alpha 0x7f is 127 of 255, so the tint is about half opaque.
			dimView.setBackgroundColor(0x7f333333);
		}
		
		// restored marks that a track-info dialog was showing or still being fetched. That forces
		// a fresh load below.
		boolean restored = false;
		if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	if (showingTrackInfo) {
	    		restored = true;
	    	}
	    	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (trackInfoItem != null) {
	    		restored = true;
	    	}
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}
	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only sync play the first time the Activity is loaded, so we do not yank the list around when
		// orientation changes
		needsInitialSync = savedInstanceState == null;

		// A load or expand that is already running is not started again. Its broadcast will
		// deliver the playlist.
		boolean loading = Radio91846_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
        	// If we are not currently loading, load or build the playlist
	        playlistExpandable = Playlist.isExpandable(this, 
	        		R.array.Radio91846_track_types, 
	        		R.array.Radio91846_track_files);
		    if (playlistExpandable) {
			    needRefreshAction = true;
		        long ageMillisecs = 86400000L;	// one day
		        // Restoring an info dialog uses an age limit of 0 instead of one day.
		        if (showingTrackInfo || restored) {
		        	ageMillisecs = 0;
		        }
		        startPlaylistLoad(ageMillisecs);
		    } else {
		    	// A playlist that is not expandable is built directly from the four resource
		    	// arrays and shown at once.
		    	PlaylistExpander expander = new PlaylistExpander(this);
		    	playlist = expander.setName("Radio91846/radio_playlist_457519_412595_91846")
			    	.setResources(this, 
		    				R.array.Radio91846_track_files, 
		    				R.array.Radio91846_track_titles,
		    				R.array.Radio91846_track_descriptions,
		    				R.array.Radio91846_track_types
		    			)
		         	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		    		.setPlaylistMode(getPlaylistMode())
		    		.setRepeatMode(RepeatMode.OFF)
		    		.setOwner(getClass().getName())
		    		.build();
				refreshList(lv);
		    }
        } else {
        	// If we are currently expanding, show an indeterminate progress bar
	        if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, 
		        		R.array.Radio91846_track_types, 
		        		R.array.Radio91846_track_files);
	        	needRefreshAction = playlistExpandable;
	        }
		    if (Radio91846_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if (playlist != null) {
			boolean isValid = playlist.isValidIndex(position);
			if (isValid) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					
					// Each entry's item id is the visible row (info.position) and its group id is
					// the action. onContextItemSelected adds listOffset back.
					menu.add(CONTEXT_MENU_TYPE_SHOW_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs telephony, and the other sound entries do not.
				if (ringtoneAllowed && isPhoneAvailable()) {
					menu.add(CONTEXT_MENU_TYPE_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(CONTEXT_MENU_TYPE_SET_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CONTEXT_MENU_TYPE_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CONTEXT_MENU_TYPE_SHARE, info.position, 0, R.string.audio_context_menu_share);
				}
				// Only cacheable non-stream items get cache entries. A cached track offers
				// deletion, and an uncached one offers both cache-and-play and cache-only.
				if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
					if (isTrackCached(item.getUri())) {
						menu.add(CONTEXT_MENU_TYPE_UNCACHE_CURRENT_TRACK, info.position, 0, R.string.audio_context_menu_delete_from_cache);
					} else {
						menu.add(CONTEXT_MENU_TYPE_CACHE, info.position, 0, R.string.audio_context_menu_cache_and_play);
						menu.add(CONTEXT_MENU_TYPE_CACHE_AUDIO, info.position, 0, R.string.audio_context_menu_cache);
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
	        case DIALOG_LIST_OPTIONS:
				dialog = DialogFactory.create(this);
				break;
	        case DIALOG_VIEW_TRACK_INFO:
	    	    // The info view is kept so onPrepareDialog can fill it each time the dialog is
	    	    // shown.
	    	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new RadioFallbackClickListener(this))
			        .setOnCancelListener(new RadioFallbackCancelListener(this))
				    .create();
	        	break;
	        case DIALOG_GETTING_TRACK_INFO:
	    	    ProgressDialog progressDialog = new ProgressDialog(this);
	    	    dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new RadioFallbackTaskCancelListener(this));
	        	break;
	        default:
	        	dialog = super.onCreateDialog(id);
	            break;
        }
        return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share intent is built when the menu is created, so it reflects the track at that
		// moment. The share menu item builds a new intent when tapped.
		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
			}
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
		AudioService service = audioService;
		// The track-info task is cancelled so its callback does not run against a destroyed
		// activity.
		if (asyncTask != null) {
			asyncTask.cancel(true);
			asyncTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView lv, View v, int id, long index) {
		// The id parameter is the list row. listOffset maps it to a playlist index, and negative
		// results are ignored.
		int position = id + listOffset;
		if (position >= 0) {
			playTrack(position);
		}
		super.onListItemClick(lv, v, id, index);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (id == R.id.refresh) {
			// The list position is saved before expanding, so refreshList can restore it when
			// PLAYLIST_EXPANDED arrives.
			savePreferences();
			expandPlaylist();
			result = true;
        } else if (id == R.id.share) {
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
        } else if (id == R.id.shuffle_mode_on) {
			// The shuffle entries leave result false, so the item is still offered to
			// UiHelper.handleOptionsItem and super.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
        	if (playlist != null) {
		        setRepeatMode(RepeatMode.OFF, null);
		        result = true;
        	}
        } else if (id == R.id.repeat_mode_single) {
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
		        result = true;
        	}
        } else if (id == R.id.repeat_mode_all) {
        	if (playlist != null) {
		        setRepeatMode(RepeatMode.ALL_TRACKS, null);
		        result = true;
        	}
        } else if (id == R.id.goto_current_track) {
        	if (playlist != null) {
        		AudioService service = audioService;
        	}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		result = true;
        }
		// Items this method did not claim go to UiHelper first and then to the default handler.
		if (result || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Save the list position and player state
		savePreferences();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_VIEW_TRACK_INFO) {
			// Filled only while showingTrackInfo is set. Each optional field shows its heading,
			// separator line and text only when non-empty, and otherwise hides all three. An empty
			// title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The reset is posted to the scroll view so it runs after the text
							// change has been applied.
							sv.post(new ScrollViewResetRunnable(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Each lookup runs as a task kept in asyncTask. Streams are read from their URI,
			// bundled assets through a file descriptor, and anything else as a file.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isStream()) {
					trackInfoItem = item;
					RadioMetadataCallback2 callback = new RadioMetadataCallback2(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					asyncTask = streamTask;
					String itemUri = item.getUri();
					streamTask.execute(itemUri);
				} else {
					trackInfoItem = item;
					RadioFallbackInfoCallback callback = new RadioFallbackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						asyncTask = assetTask;
						try {
							String path = item.getUri();
							String directory = playlist != null ? playlist.getFolder() : null;
							// Assets are opened relative to the playlist folder. For example,
							// folder "audio" and URI "a.mp3" give "audio/a.mp3".
							if (directory != null && !"".equals(directory)) {
								path = directory + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							asyncTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new RadioTrackFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						asyncTask = fileTask;
						String itemUri = item.getUri();
						fileTask.execute(itemUri);
					}
				}
			} else {
				if (handler != null) {
					// With no item to look up, an error fallback is posted instead.
					handler.post(new TrackInfoErrorFallbackRunnable(this));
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
		// Only expandable playlists check the manager's saved status. EXPANDED rebuilds through
		// expandPlaylist, and SAVED reloads with a one-day age limit.
		if (this.playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91846_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageMillisecs = 86400000L;	// one day
				startPlaylistLoad(ageMillisecs);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	// The state is applied in onResume and then dropped so it is used only once.
    	listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance. onPause resets the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The keys written here are the ones onCreate and onRestoreInstanceState read back.
    	listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				// The scroll offset is read from the live dialog view when it is showing.
				// Otherwise the last restored value is kept in the field.
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		// The audio service is bound once, guarded by bindRequested, with the START action and
		// PLAYER_TYPE 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startServiceIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service loads this station's cache once bound.
		if (audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
        // Each receiver is registered only when its field is null, matching the unregister and
        // null-out in onStop.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Radio91846$AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91846$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91846$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
	    if (playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new Radio91846$PlaylistManagerReceiver(this);
	    	if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
	    	}
	    }
		// This does nothing until audioService has been set.
		updateNowPlaying();
	}
	
	@Override
	protected  void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Save the playlist unless the manager is already saving or expanding it
			if (!Radio91846_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Both services and all four receivers are released here. Their fields are cleared so
		// onStart registers them again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheService != null) {
			unbindService(audioCacheServiceConnection);
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the lazy lookups find them again. hideProgress also clears
		// the pending progress flag.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	private String getRingtoneTypeName(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				result = getString(R.string.alarm_sound);
				break;
			default :
				// Any type other than the three RingtoneManager types is rejected.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView =(TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	void setTrackTitle(String title) {
		// statusText is recorded even when no title view exists yet, so it still gets saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	final boolean isPlayingThisPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist.
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (telephonyManager != null) {
			// PHONE_TYPE_NONE means no telephony. A missing telephony manager still counts as
			// available.
			result = telephonyManager.getPhoneType()  != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private Intent createShareIntent() {
		String message = "";
		// The message comes from the first available source in this order: the service's
		// now-playing text (skipped if it is no_track) plus a shared URI, then the playlist's
		// current item description, then the station name.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, track);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isUriShared()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			message = getTrackDescription(item);
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}

	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, message);

	    return shareIntent;
	}
	
	private void showProgress() {
		// Without the menu item, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Update current view based on playlist and player state.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
		        // The title is rewritten only when the title view cache is null, as after
		        // playTrack or onStop, so a title set elsewhere is left alone. A position of -1
		        // shows "0:00".
		        if (trackTitleView == null) {
	                setTrackTitle(audioService.getNowPlayingText());
		        }
		        int timeMillisecs = audioService.getPosition();
                if (timeMillisecs != -1) {
                    setCurrentTime(TimeFormatter.format(timeMillisecs));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                	// If playing, restart the timer
                	if (timeCurrentView != null) {
                		// The elapsed-time updater is restarted one second later, and only while
                		// the service is playing.
                		timeCurrentView.postDelayed(timeUpdater, 1000);
                	}
                }
			} else {
				setCurrentTime("0:00");
			}
			
			boolean isPlaying = audioService.isPlaying();
        	updatePlayPauseButtons(isPlaying);
		}
	}

    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.SAVE", null, this, Radio91846_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91846_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the
        // service is started.
        Radio91846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91846_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
        // Only the name and modes are set here. The manager receives the resource array ids in the
        // intent, saves the expanded playlist afterwards and answers with PLAYLIST_EXPANDED.
        Playlist playlist = expander.setName("Radio91846/radio_playlist_457519_412595_91846")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getPlaylistMode())
    		.setRepeatMode(RepeatMode.OFF)
    		.setOwner(getClass().getName())  
        	.build();
		if (playlist != null) {
		    Radio91846_PlaylistManager.setCurrentPlaylist(playlist);
		    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91846_track_files);
		    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91846_track_titles);
		    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91846_track_descriptions);
		    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91846_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91846_playlist.json");
		    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        showProgress();
		} else {
			// If the builder fails, the user is told and the list is redrawn with the existing
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
    }
    
	final PlaylistMode getPlaylistMode() {
		String savedMode = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
				.getString(SHARED_KEY_PLAYLIST_MODE, null);
		// The saved mode wins, then the activity's playlist, then the service, and finally
		// SEQUENTIAL. PlaylistMode.valueOf throws for a stored string that is not a constant name.
		PlaylistMode mode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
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
	
	private void savePreferences() {
		// The first visible row and its pixel offset are recorded. For example, scrolled 40 px
		// into row 5 gives index 5 and top -40, which refreshList restores with
		// setSelectionFromTop. These go to the activity-private preferences, not
		// SHARED_PREFS_NAME.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View firstChild = getListView().getChildAt(0);
		if (firstChild != null) {
			listTop = firstChild.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt(SHARED_KEY_LIST_INDEX, listIndex);
				ed.putInt(SHARED_KEY_LIST_TOP, listTop);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}
}
