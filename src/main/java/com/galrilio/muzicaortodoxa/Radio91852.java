/*
 * Screen for one station that lists its playlist and drives two bound services from it, a player
 * (AudioService) and a download cache (AudioCacheService). The playlist is either built directly
 * from resource arrays or requested from Radio91852_PlaylistManager, whose answer comes back as
 * broadcasts. Four receivers, registered in onStart and removed in onStop, write the results into
 * the package-visible fields below. List taps, context menu groups, control buttons and options
 * become service intents. Repeat and playlist modes are stored in shared preferences and copied
 * onto both the activity's and the service's playlists.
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
import android.os.AsyncTask;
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

public class Radio91852 extends SherlockListActivity implements View.OnClickListener {
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_LOAD = 3;
	private static final String PLAYLIST_FILENAME =
		"Radio91852_playlist.json";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_LIST_STATE = "listState";
	private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String PREFERENCE_FILENAME = "com.galrilio.muzicaortodoxa.AudioActivity";
	private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_KEY = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_LIST_TOP = "listTop";

	private static boolean sPlaybackStarted = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	private Radio91852$PlaylistManagerReceiver playlistManagerReceiver;
	private AsyncTask playlistExpandTask;
	private View trackInfoView;
	/**
	 * These track info fields feed DIALOG_TRACK_INFO. They are written to the instance state
	 * bundle and read back in onCreate, so an open dialog survives recreation. trackInfoScrollY is
	 * the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * This is the row whose info was asked for from the context menu. A non-null value is saved
	 * under STATE_GETTING_TRACK_INFO and makes onCreate treat track info as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task is started in onPrepareDialog and cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the resource arrays make the playlist expandable. It decides whether the playlist
	 * is loaded, saved and refreshed through the manager.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh start without saved state. updateListAdapter uses it once to pick
	 * whether to start the first track.
	 */
	boolean needsInitialSelection;
	private boolean retainingConfiguration;
	/**
	 * The list scroll state is carried from onRestoreInstanceState to onResume and applied there
	 * once.
	 */
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu created refreshMenuItem.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices, both for clicks and for context
	 * menus.
	 */
	private int listOffset = 0;
	Playlist playlist;
	PendingLoad playlistLoadTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation, and the service
	 * receiver compares it with the no-track string.
	 */
	String statusText;
	AudioService audioService;
	private Radio91852$AudioServiceReceiver audioServiceReceiver;
	boolean audioServiceReady;
	/**
	 * The bound cache service, or null while unbound. onStart binds it when it is null, and onStop
	 * unbinds it and clears it.
	 */
	AudioCacheService service;
	private Radio91852$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91852$AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Stays -1 until onCreate stores UiHelper.getThemeId. It is then passed to the theming calls
	 * and to getStationName.
	 */
	int trackIndexOffset = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept and reused through setText, so successive messages do not each create
	 * a new one.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set before bindService, so onStart and playTrack do not bind twice while a
	 * connection is pending. onStop clears both flags.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	boolean trackInfoRequested = false;
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection playerConnection = new Radio91852PlayerConnection(this);
	private ServiceConnection playlistConnection = new PlaylistConnection(this);
	/**
	 * trackInfoLoader is started when playback pauses. It is stopped on Preparing, Playing and
	 * Stopped, each time together with making the time view visible.
	 */
	ProgressTimer trackInfoLoader = new ProgressTimer(new TimerBlinkListener(this));
	/**
	 * Posted on the time view one second after updateNowPlaying runs while the service is playing.
	 */
	Runnable timeUpdater = new Radio91852TimeUpdateRunnable(this);

	/**
	 * Builds the share and now-playing line for one item. It takes the title, then any non-empty
	 * artist, album and year in parentheses, then the URI if the item shares it. With no title,
	 * the line falls back to the URI alone, and a null item gives empty text. For example, title
	 * "Psalm", artist "Choir" and album "Vespers" give "Psalm (Choir, Vespers)". The result is
	 * wrapped in R.string.listening_to, which must take one argument.
	 */
	private String formatTrackTitle(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details as "title (artist, album, year)"
					String details = text + " (";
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
					text = details + ")";
				}
				// The URI is appended only in the titled branch. Without a title the text already
				// is the URI.
				if (item.isUriShared()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that a telephony device is present for
	 * type 1. The first failed check shows a toast. When all pass, the item, its folder and the
	 * type go to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver. ringtoneType must
	 * be 1, 2 or 4, because two of the toasts call getRingtoneTypeName, which throws on any other
	 * value.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getTrackType().isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with an age limit. onCreate and onRestart pass
	 * 86400000 ms, and onCreate passes 0 while restoring track info. The answer is handled by the
	 * playlist manager receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.LOAD", null,
				this, Radio91852_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The adapter is created on the first call and later calls only swap its playlist. The
	 * listView argument is only checked for null; the activity's own list view is what gets
	 * scrolled.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91852));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position that savePlaybackPreferences wrote. For example, a
			// saved index of 5 and top of -20 puts row 5 twenty pixels above the list's top edge.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
				int listTop = preferences.getInt(PREFERENCE_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsInitialSelection && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Track 0 starts if the service asks to start playing,
				// or if it is idle while holding a different playlist.
				if (audioService.shouldStartPlaying() || audioService.isIdle() && !samePlaylist) {
					playTrack(0);
				}
				// The flag is cleared only once both playlist and service exist. A call made
				// before the service is known keeps the chance for a later call.
				needsInitialSelection = false;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then commits it
	 * under PLAYLIST_KEY. Once saved, that value wins over either playlist's own mode in
	 * getPlaylistMode. An empty or null message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_KEY, playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The repeat mode setRepeatMode saved under REPEAT_KEY, OFF if none was saved.
	 */
	RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE)
				.getString(REPEAT_KEY, RepeatMode.OFF.name()));
	}

	/**
	 * Works like setPlaylistMode, but the service gets the mode through its own setRepeatMode
	 * rather than through its playlist. getRepeatMode and the repeat button cycle both read the
	 * value saved under REPEAT_KEY.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty text is ignored, so callers can pass a null message to stay silent.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * The pause button shows only when playback is reported and the service holds this activity's
	 * playlist. Otherwise play shows. When both buttons are found, exactly one of them is visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is false whenever the cache service is unbound, even if the file exists. That makes the
	 * context menu offer caching for such rows.
	 */
	boolean isCached(String uri) {
		return service != null && uri != null && uri.length() > 0
				&& new File(service.getFilePath(uri)).exists();
	}

	/**
	 * Sets the current index, pushes the playlist to the service and starts its play action for
	 * that index. getListAdapter() is dereferenced here, so the adapter must already be set, and
	 * its positions must equal playlist indices.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes the next updateNowPlaying look it up again and write
			// the service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind. When already bound, the screen
			// is refreshed right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track and player
	 * state. The carry-over happens only when the service's playlist no longer matches the
	 * activity's old one. If it is also not the same as the new one, the method returns and the
	 * service is left untouched. When it still matches, only the player state is copied.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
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
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * The time view is found lazily and then reused. Without a view, the text is dropped.
	 */
	void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the ringtone type codes 1, 2 and 4 to their display names, and throws on any other
	 * value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and the
	 * receivers still see the latest text.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell without resources, stores it as the manager's static current
	 * playlist, and sends EXPAND with the four resource array IDs plus a request to save
	 * afterwards. The playlist itself travels through that static rather than the intent. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR. If the builder returns null, a toast is shown
	 * and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio91852_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this).setName("Radio91852/radio_playlist_457519_412595_91852")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio91852_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91852_track_files);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91852_track_titles);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91852_track_descriptions);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91852_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner may be deferred until the options menu exists, as showRefreshProgress
			// handles.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The mode saved under PLAYLIST_KEY is used first; without one it falls back to the playlist,
	 * then the service, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		String savedMode = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE)
				.getString(PLAYLIST_KEY, null);
		// valueOf throws if the saved string is not a PlaylistMode name.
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

	/**
	 * Saves the first visible row and its pixel offset for updateListAdapter. It also saves the
	 * player state and current index. These go to the activity's own preferences file, not
	 * PREFERENCE_FILENAME, where the modes are kept.
	 */
	private void savePlaybackPreferences() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// getTop is 0 or negative when the first row is partly scrolled off. An empty list saves
		// 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(PREFERENCE_LIST_INDEX, firstVisiblePosition);
				editor.putInt(PREFERENCE_LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PREFERENCE_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * This check gates nearly every service action on the screen. The service must exist and hold
	 * the same playlist as the activity.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so ringtone options stay available.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text comes from the service when it has a track. That text uses the now-playing line
	 * unless it reads no-track, plus the shared URI. Without a service track, the playlist's
	 * current item is formatted instead. If nothing gave text, the station name from
	 * getStationName is shared.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShared()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = formatTrackTitle(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, UiHelper.getStationName(this, trackIndexOffset))
				: text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Replaces the refresh item with an indeterminate progress layout.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			// The menu is not created yet; show the progress once it is
			refreshProgressPending = true;
		}
	}

	/**
	 * Clearing the pending flag too keeps onCreateOptionsMenu from showing the spinner again after
	 * it was hidden.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Does nothing unless the service holds this activity's playlist. The title is written only
	 * while the title view is unresolved, after playTrack or onStop cleared it, so later text such
	 * as an error is not overwritten.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and it is shown as 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// setTimeText just ran and resolved currentTimeView if the layout has it, so this
				// check only fails when the view is absent.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(timeUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist through the manager's static, then asks the manager to save it to
	 * PLAYLIST_FILENAME. PLAYLIST_SAVED is received but ignored.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.action.SAVE", null,
				this, Radio91852_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio91852_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play pushes the playlist and plays its current index, or 0 without a playlist, with player
	 * type 3. Previous and next go to the service when it holds this playlist. Otherwise they move
	 * the local selection and redraw the rows. Shuffle toggles the saved mode and shows a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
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
				// The saved repeat mode decides the next one, cycling OFF, ONE_TRACK, ALL_TRACKS.
				RepeatMode repeatMode = getRepeatMode();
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
	 * Menu item ids are adapter positions, set in onCreateContextMenu, and listOffset turns them
	 * back into playlist indices. The group picks the action. Groups 1 to 3 set sounds with types
	 * 1, 2 and 4, 4 shares, 6 opens track info, 11 and 12 cache, 13 cancels, 14 to 17 play, pause
	 * and stop, 18 releases, and 19 deletes from cache. Any handled group returns true, even when
	 * its guards skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = listOffset + itemId;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(index, 1);
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						setAsRingtone(index, 2);
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						setAsRingtone(index, 4);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String text = formatTrackTitle(trackItem);
								String shareText = text.length() == 0
										? getString(R.string.listening_to,
										UiHelper.getStationName(this, trackIndexOffset)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.getTrackType().isStream();
							// The item is remembered before showing the dialog, because
							// onPrepareDialog starts the info task for trackInfoItem.
							trackInfoItem = trackItem;
							showDialog(DIALOG_TRACK_LOAD);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.getTrackType().isStream()) {
							// With the cache service bound, the call is direct and the break skips
							// the intent. Otherwise a DOWNLOAD intent with AUTOPLAY true is sent,
							// and the cache receiver plays the row once it reports DOWNLOADED.
							if (service != null) {
								service.download(trackItem.getUri(), false, true);
								break;
							}
							Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.getTrackType().isStream()) {
							if (service != null) {
								service.download(trackItem.getUri(), false, false);
								break;
							}
							Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && service != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							service.cancelDownload(trackItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Pause and stop apply only to the current track of the playlist the service
					// is playing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						// When this is the service's current track, it is released first. In both
						// branches the cache status is reset to NONE. Rows are redrawn only if
						// something changed, and nothing changes when the cache service is unbound
						// and the row is not current.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.releaseTrack();
							if (service != null) {
								service.setStatus(playlist.getUriAt(index), CacheState.NONE);
							}
							changed = true;
						} else if (service != null) {
							service.setStatus(playlist.getUriAt(index), CacheState.NONE);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// Deletes directly when bound, or through a DELETE intent. The cache
							// receiver redraws the rows when DELETED arrives.
							if (service != null) {
								service.deleteCached(trackItem.getUri());
								break;
							}
							Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons, applies the theme and restores saved fields. It
	 * then obtains the playlist in one of three ways. If the manager is idle and the playlist is
	 * expandable, it loads the saved file. If the manager is idle and the playlist is not
	 * expandable, it builds the playlist from resources and binds the list at once. If the manager
	 * is busy, it only restores the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep their own root id.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					// If the color string is rejected, the title keeps its default color.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// keep the default text color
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
		if (trackIndexOffset == -1) {
			trackIndexOffset = UiHelper.getThemeId(this);
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			UiHelper.setUpActionBar(supportActionBar, false, themeHelper.lookup(this, "list"));
			UiHelper.applyTheme(this, supportActionBar, trackIndexOffset);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// True when a track info request or dialog was open before recreation.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		// Only a fresh start may auto-select a track in updateListAdapter.
		needsInitialSelection = savedInstanceState == null;
		if (!Radio91852_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio91852_track_types,
					R.array.Radio91852_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Accept a cached playlist up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				playlist = new PlaylistExpander(this).setName("Radio91852/radio_playlist_457519_412595_91852")
						.setResources(this, R.array.Radio91852_track_files, R.array.Radio91852_track_titles,
								R.array.Radio91852_track_descriptions, R.array.Radio91852_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			// While the manager is busy, nothing is loaded here. The pending broadcast will
			// deliver the playlist. The flags are recomputed only on a fresh start, since saved
			// state already restored them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio91852_track_types, R.array.Radio91852_track_files);
			}
			if (Radio91852_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Item ids are adapter positions, and onContextItemSelected adds listOffset back. The info
	 * entry appears only for a non-null item. The ringtone entry appears only with telephony. A
	 * cacheable, non-stream row gets either delete, when cached, or cache and cache-and-play.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
			// Files on a server can be cached for offline play, and deleted again once cached.
			if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
				if (isCached(item.getUri())) {
					menu.add(19, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(11, adapterMenuInfo.position, 0, R.string.audio_context_menu_cache_and_play);
					menu.add(12, adapterMenuInfo.position, 0, R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Radio91852TrackInfoDismissListener(this))
						.setOnCancelListener(new Radio91852TrackInfoCancelListener(this))
						.create();
				break;
			case DIALOG_TRACK_LOAD: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoLoadCancelListener(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share provider's intent is built once, here, so it reflects the state at menu creation.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner request made
	 * earlier is replayed onto it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater supportMenuInflater = getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		supportMenuInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the info task and drops references to the track item, the service and the frosting
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Negative indices, possible only with a negative listOffset, are ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPreferences();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			// The shuffle items return false, so the click still goes on to UiHelper and the
			// superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only with a playlist. Without one they go on to
				// UiHelper and the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				// This always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Short-circuits. UiHelper and then the superclass see only items not yet handled.
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// The scroll and player state are saved on every pause, so updateListAdapter can restore
		// them later.
		savePlaybackPreferences();
		retainingConfiguration = false;
	}

	/**
	 * Runs on every showDialog. For track info, it fills the title, falling back to
	 * track_has_no_title. For each of artist, album, year, shoutcast and description, the heading,
	 * line and text are shown when the value is non-empty and hidden together otherwise. For a
	 * track load, it starts a new info task each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restoring the scroll is posted, so it runs after this call returns
							// and the dialog holds its content.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_LOAD) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// The task is picked by item type. A stream gets StreamInfoTask on its URI, an
				// asset gets AssetLoadTask on an opened file descriptor, and anything else gets
				// FileInfoTask on its URI.
				if (item.getTrackType().isStream()) {
					trackInfoItem = item;
					Radio91852StreamInfoCallback callback = new Radio91852StreamInfoCallback(this, item);
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					Radio91852TrackInfoCallback callback = new Radio91852TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The folder prefixes the asset path only when it is non-empty. For
							// example, folder "audio" with URI "a.mp3" gives "audio/a.mp3", and an
							// empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are cleared, so
							// nothing is saved as in progress, and an error runnable is posted.
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			} else if (uiHandler != null) {
				// A missing item posts MissingTrackInfoRunnable instead of starting a task.
				uiHandler.post(new MissingTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu) {
		return super.onPrepareOptionsMenu(paramMenu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists go back to the manager. An EXPANDED status expands again,
		// SAVED reloads the file with a one-day limit, and other statuses do nothing.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91852_PlaylistManager.readStatus(this);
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
		// The state is applied in onResume rather than here, and is cleared after its one use.
		savedListState = savedInstanceState.getParcelable(STATE_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(STATE_LIST_STATE, savedListState);
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is written only while the dialog is showing. Otherwise the key is
		// absent, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_REFRESH_PROGRESS, refreshProgressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player with a START action and player type 3, unless it is already bound or
	 * binding. It binds the cache service when it is null. It registers each receiver that is
	 * still null, mirroring onStop, which unregisters and clears them. The screen is then
	 * refreshed from the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.applyActionBarTheme(getSupportActionBar(), trackIndexOffset);
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound here, and loads this station's cache when it connects.
		if (service == null) {
			bindService(new Intent(this, AudioCacheService.class), playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Radio91852$AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91852$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio91852$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91852.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio91852$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Any service left bound from earlier fills the title and time right away. A new
		// connection is handled by playerConnection.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// save it itself.
		if (playlistIsExpandable && !Radio91852_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistExpandTask != null) {
			playlistExpandTask.cancel(true);
			playlistExpandTask = null;
		}
		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (service != null) {
			unbindService(playlistConnection);
			service = null;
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
		// Cached views are dropped so the next lookup finds them again. The title view being null
		// also makes updateNowPlaying rewrite the title after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
