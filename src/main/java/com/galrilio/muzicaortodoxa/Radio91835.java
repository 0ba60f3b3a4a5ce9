/*
 * Drives a playlist screen for one radio station. It gets the playlist either by building it
 * straight from resource arrays or, when it is expandable, by asking the playlist manager service
 * to load or expand it, and shows it in a list whose rows start playback. Playback goes through
 * AudioService and downloads through AudioCacheService; both are sent intents and are also called
 * directly once bound. onStart binds both services and registers four receivers that write
 * broadcasts back into this activity's package-private fields; onStop saves the playlist, unbinds
 * and unregisters. syncServicePlaylist keeps the activity's and the service's playlists in step.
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

public class Radio91835 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts its error and fallback
	 * runnables through it instead of running them during dialog preparation.
	 */
	private final Handler handler = new Handler();

	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; onCreate asks it for the list action bar
	 * background.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;

	private int rotation = -1; // invalid value
	/**
	 * Read once from UiHelper in onCreate while still -1. It is then used for the action bar theme
	 * and for the station name in share text.
	 */
	int themeStyle = -1; // invalid value
	/**
	 * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState while the
	 * dialog shows and read back in onCreate.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	/**
	 * The activity's copy of the playlist. It may be a different instance from the service's
	 * playlist; syncServicePlaylist reconciles the two.
	 */
	Playlist playlist;
	/**
	 * Item whose track info is being fetched or shown. onSaveInstanceState stores it under
	 * GettingTrackInfo, and finding it in onCreate makes the playlist load pass a zero maximum
	 * age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * True only when onCreate runs without saved state. updateList clears it after its one
	 * auto-play check, which waits until both the playlist and the service exist.
	 */
	boolean firstLoad;
	private boolean retainingConfig;
	/**
	 * Set when a bind to the playback service is issued from onStart or playTrack, so onStart does
	 * not issue a second one; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	boolean trackInfoReady = false;

	/**
	 * Decides between loading through the playlist manager and building the playlist directly, and
	 * whether onRestart and onStop talk to the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * These flags gate both which context-menu entries are added and whether a selected entry is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;

	/**
	 * Added to a list row position to get the playlist index, in item clicks and in both
	 * context-menu methods.
	 */
	private int listOffset;
	/**
	 * ListView state captured in onSaveInstanceState or onRestoreInstanceState; onResume applies
	 * it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. While it is null, startRefreshAnimation falls back to the refreshSpinning flag.
	 */
	private MenuItem refreshItem;

	private boolean refreshSpinning; // start progress indicator when the action
										// item is ready
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	private ServiceConnection playbackConnection = new Radio91835PlaybackConnection(
			this);
	private ServiceConnection cacheConnection = new Radio91835CacheConnection(
			this);

	/**
	 * onStop unbinds only when this is true, then clears it along with bindRequested.
	 */
	boolean serviceBound = false;
	boolean cacheBound;

	// UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Package-private so the playback receiver can look it up and set its range. onStop nulls it,
	 * so every user looks it up again first.
	 */
	SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers
	 * compare it with the no-track string, and it survives recreation as StatusText.
	 */
	String statusText;
	/**
	 * Looked up lazily by setTimeText; updateNowPlaying posts the progress updater on it.
	 */
	TextView timeCurrent;
	private TextView trackTitleView;
	private ImageView backgroundView;

	PendingLoad prepareProgressListener;

	private Radio91835$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91835$AudioServiceReceiver audioServiceReceiver;
	private Radio91835$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91835$AudioCacheServiceReceiver audioCacheServiceReceiver;

	// services
	AudioService audioService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio91835CacheSyncTask cacheSyncTask;

	AudioCacheService cacheService;

	/**
	 * Its ticks go to the logo blinker. The playback receiver starts it on Paused and stops it on
	 * Playing, Stopped and Preparing.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new Radio91835LogoBlinker(
			this));
	// whether the blink shows the time next
	boolean logoVisible;

	/**
	 * Posted on the time view one second after updateNowPlaying sees the service playing.
	 */
	Runnable progressUpdater = new Radio91835ProgressUpdater(this);

	// translation
	String trackTitle;
	/**
	 * These track-info fields, with trackTitle above, fill the sections of track-info dialog 2 in
	 * onPrepareDialog and travel through the instance state bundle across recreation.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while track-info dialog 2 is meant to be shown. onPrepareDialog fills the fields only
	 * then, and onCreate passes a zero maximum age to the playlist load when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the now-playing text from the title, then whichever of artist, album and year are
	 * non-empty, comma-separated in that order inside parentheses, then a space and the URI when
	 * the item shares it. Example: title Hymn, no artist, album Vespers and year 2001 give Hymn
	 * (Vespers, 2001). With no title the bare URI is used and the sharing check is skipped. Every
	 * result, including the empty inner text for a null item, goes through the listening_to format
	 * string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String itemTitle = item.getTitle();
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.getArtist();
				String itemAlbum = item.getAlbum();
				String itemYear = item.getYear();
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);

				nowPlaying = itemTitle;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += itemArtist;
						if (hasAlbum) {
							nowPlaying += ", " + itemAlbum;
						}
						if (hasYear) {
							nowPlaying += ", " + itemYear;
						}
					} else if (hasAlbum) {
						nowPlaying += itemAlbum;
						if (hasYear) {
							nowPlaying += ", " + itemYear;
						}
					} else if (hasYear) {
						nowPlaying += itemYear;
					}
					nowPlaying += ")";
				}
				if (item.isUriShared()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.getUri();
				}
			} else {
				itemTitle = item.getUri();
				if (itemTitle != null && itemTitle.length() > 0)
					nowPlaying = item.getUri();
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position gives an item, that the item is not a stream, and that a ringtone is set only on a
	 * device with a phone; each failure shows a long toast. Otherwise it hands the item, the
	 * playlist folder and the RingtoneManager type to SetRingtoneService. type must be one of the
	 * three RingtoneManager types, or getSoundTypeName throws on the refusal paths.
	 */
	private void setAsSound(final int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneSupport()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent broadcastService = new Intent(this,
								SetRingtoneService.class);
						broadcastService.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						broadcastService.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						broadcastService
								.putExtra(
										"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(broadcastService);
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
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with expiredMillis as the
	 * file's maximum age. The answer arrives at the playlist manager receiver as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long expiredMillis) {
		Intent managerService = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.action.LOAD",
				null, this, Radio91835_PlaylistManager.class);
		managerService.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91835_playlist.json");
		managerService
				.putExtra(
						"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expiredMillis);
		startService(managerService);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position saved by saveListState. On the first fresh creation it starts track 0
	 * when the service asks to start playing, or when the service is idle and holds another
	 * playlist. If the playlist or the service is still missing, firstLoad stays set and a later
	 * call tries again. A null list view makes the call do nothing.
	 */
	void updateList(ListView listView1) {
		if (listView1 != null) {
			// update the adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio91835));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// restore scroll position
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// auto-play on first load
			if (firstLoad && playlist != null
					&& audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldStartPlaying()
						|| (audioService.isIdle() && !samePlaylist)) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist, which may be a
	 * separate instance, then stores the mode's name under PLAYLIST_MODE. getPlaylistMode does not
	 * read this stored value; it asks the playlists.
	 */
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);
		SharedPreferences settings = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Sets the mode on the service and on the activity playlist and stores its name under
	 * REPEAT_MODE, where getRepeatMode reads it back. Only the click toggles pass a toast message;
	 * the menu choices pass null.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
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
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Pause is shown and play hidden only when playing is true and the service holds this
	 * playlist; in every other case play is shown and pause hidden.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean isPlaylist = (playing && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the given uri has already been downloaded to the cache
	boolean isCached(String uri) {
		// Checks for a file at the path the cache service maps the URI to, so the answer is false
		// whenever the cache service is not bound. onCreateContextMenu uses it to offer delete
		// instead of the download entries.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes the service adopt the activity playlist, carrying over the current index and player
	 * state. When the service's playlist does not match, the index comes from the service if it
	 * still points at the service's current item; otherwise that item is looked up in the activity
	 * playlist by item and then by URI. Example: if the service's index is 4 and its item 4 is the
	 * current item, the activity playlist moves to 4. A service with no playlist simply adopts
	 * this one.
	 */
	static void syncServicePlaylist(Radio91835 activity, Playlist activityPlaylist) {
		// synchronizes the activity playlist with the service playlist
		if (activity.audioService != null
				&& activityPlaylist != null) {
			Playlist serviceList = activity.audioService
					.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				if (!serviceList.matches(activity.playlist)) {
					// activity has a different playlist instance than the
					// service
					if (!serviceList.isSamePlaylist(activityPlaylist)) {
						// A service holding a different playlist keeps it: returning here skips
						// setPlaylist and refresh below.
						return;
					}
					// activity and service have the same playlist
					int position = serviceList.getCurrentIndex();
					if (position == -1
							|| !AudioItem.isSame(
									serviceList.getItem(position),
									activity.audioService.getCurrentItem())) {
						AudioItem audioItem = activity.audioService
								.getCurrentItem();
						if (audioItem != null) {
							// look up by item first, then by uri
							position = activityPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = activityPlaylist
										.indexOfUri(audioItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					// Neither -1 nor an index past the end of the activity playlist changes its
					// current index.
					if (activityPlaylist.isValidIndex(position))
						activityPlaylist.setCurrentIndex(position);
				}
				activityPlaylist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(activityPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Marks position as current, then sends the service its play action with TRACK_INDEX. If the
	 * service is not bound yet, the same intent binds it, and bindRequested stops onStart from
	 * binding again. The adapter must already exist (updateList creates it), because the item is
	 * fetched from it. Nothing is sent while audioService is null.
	 */
	void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false); // do not preserve playback position when
										// changing tracks

				Intent broadcastIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				broadcastIntent
						.putExtra(
								"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
								position);
				startService(broadcastIntent);

				// updateNowPlaying writes the title only when this view is null, so clearing it
				// makes the next call put up the new track's text; setTrackTitle looks the view up
				// again.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(broadcastIntent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	void setTimeText(String s) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Records the text in statusText before touching the view, so it is kept for saving and for
	 * the receivers' no-track comparisons even when the title view does not exist yet.
	 */
	void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Builds a playlist with this screen's name, the current playlist mode and repeat OFF, but
	 * without the resource arrays that onCreate's direct build passes. It puts that playlist in
	 * the manager's static current-playlist slot and asks the manager to expand it from the track
	 * resource arrays and save the result. The spinner runs until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast stops it. The local playlist shadows the field, which stays
	 * unchanged until the receiver replaces it.
	 */
	final void expandPlaylist() {
		Intent managerService = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio91835_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist playlist = expander
				.setName("Radio91835/radio_playlist_457519_412595_91835")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass()
						.getName())
				.build();
		if (playlist != null) {
			Radio91835_PlaylistManager.setCurrentPlaylist(playlist);
			managerService.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91835_track_files);
			managerService.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91835_track_titles);
			managerService
					.putExtra(
							"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio91835_track_descriptions);
			managerService.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91835_track_types);
			managerService.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91835_playlist.json");
			managerService.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(managerService);
			startRefreshAnimation();
		} else {
			// If the build fails, the list is redrawn with whatever playlist the activity already
			// has.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return RepeatMode.valueOf(getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlaylistMode getPlaylistMode() {
		// mode starts as null, so the playlist mode is used first, then the service mode, and
		// SEQUENTIAL when neither is available.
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
	 * Stores the first visible row and its top edge in pixels, which updateList later passes to
	 * setSelectionFromTop. Example: row 12 scrolled 30 px above the list top is saved as listIndex
	 * 12 and listTop -30. When a playlist exists, its player state and current index are stored
	 * alongside.
	 */
	private void saveListState() {
		// save ListView state
		int listIndex = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		int listTop = (listItem == null ? 0 : listItem.getTop());
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist the same as this one, whether it is playing,
	 * paused or stopped. Receivers and updateNowPlaying use it to ignore another playlist's
	 * playback.
	 */
	final boolean isPlaylistPlaying() {
		if ((audioService != null)
				&& playlist != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (samePlaylist)
				return true;
		}
		return false;
	}

	/**
	 * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneSupport() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true;
		int phoneType = telephonyManager.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Picks the share text in this order: the service's now-playing text, unless it is empty or
	 * the no-track string, plus the shared URI; then the selected but not playing playlist item
	 * through formatNowPlaying; then listening_to with the station name when the text is still
	 * empty.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		String trackName = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track)))
				shareText = getString(R.string.listening_to, trackName);
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isUriShared()) {
				if (shareText.length() > 0)
					shareText += " ";
				shareText += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// playlist selected, but not playing
			shareText = formatNowPlaying(playlist.getCurrentItem());
		}

		if (shareText.length() == 0)
			shareText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeStyle));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before the options menu exists there is no action item to spin, so the flag asks
	 * onCreateOptionsMenu to start the spin later. The flag also survives recreation through the
	 * instance state.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears the pending flag, so a spin requested before the menu existed is not started
	 * afterwards.
	 */
	final void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	/**
	 * Acts only when the service holds this playlist. With a current track, it sets the title only
	 * when no title view is cached and shows the service position as time, or 0:00 for -1; while
	 * playing, it posts the progress updater for one second later. Without a current track, the
	 * time is reset. The buttons follow the service's playing flag.
	 */
	final void updateNowPlaying() {
		if ((audioService != null)
				&& isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter
							.format(position));
				} else {
					setTimeText("0:00");
				}
				// set UI updater
				if (audioService.isPlaying()
						&& timeCurrent != null) {
					timeCurrent
							.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist travels through the manager's
	 * static current-playlist slot, which is set before the service is started.
	 */
	final void savePlaylistToFile() {
		Intent managerService = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.action.SAVE",
				null, this, Radio91835_PlaylistManager.class);
		managerService.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91835_playlist.json");
		Radio91835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerService);
	}

	// OVERRIDDEN METHODS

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
	 * Play hands the service this playlist and resends the current index, or 0 without a playlist;
	 * pause and stop forward the matching action. Previous and next go to the service only when it
	 * holds this playlist; otherwise they just move this playlist's current index and redraw. The
	 * shuffle box toggles between SEQUENTIAL and SHUFFLE, and the repeat box cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		boolean valid = (v != null);
		if (valid) {
			int id = v.getId();
			if ((id == R.id.play)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent broadcastIntent = new Intent(
							audioService.getPlayAction(), null, Radio91835.this,
							audioService.getClass());
					broadcastIntent
							.putExtra(
									"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
									(playlist != null ? playlist.getCurrentIndex()
											: 0));
					broadcastIntent.putExtra(
							"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
							3);
					startService(broadcastIntent);
				}
			} else if ((id == R.id.pause)) {
				if (audioService != null) {
					Intent broadcastIntent = new Intent(
							audioService.getPauseAction(), null, Radio91835.this,
							audioService.getClass());
					startService(broadcastIntent);
				}
			} else if ((id == R.id.stop)) {
				if (audioService != null) {
					Intent broadcastIntent = new Intent(
							audioService.getStopAction(), null, Radio91835.this,
							audioService.getClass());
					startService(broadcastIntent);
				}
			} else if ((id == R.id.prev)) {
				// When isPlaylistPlaying is true, audioService is also known not to be null here.
				if (isPlaylistPlaying()) {
					Intent broadcastIntent = new Intent(
							audioService.getPreviousAction(), null, Radio91835.this,
							audioService.getClass());
					startService(broadcastIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if ((id == R.id.next)) {
				if (isPlaylistPlaying()) {
					Intent broadcastIntent = new Intent(
							audioService.getNextAction(), null, Radio91835.this,
							audioService.getClass());
					startService(broadcastIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if ((id == R.id.indicator_shuffle_box)) {
				// shuffle mode toggle
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if ((id == R.id.indicator_repeat_box)) {
				// repeat mode toggle
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row that onCreateContextMenu stored, and the group id names the
	 * action; adding listOffset gives the playlist index. Example: group 11 on row 3 downloads
	 * playlist item 3 + listOffset and plays it when done. An id of -1 and unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			// context menu item
			handled = true;
			position += listOffset;
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // notification
				if (notificationEnabled) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // music/alarm
				if (alarmEnabled) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Shares the item's formatNowPlaying text, or listening_to with the station name when
			// that text is empty.
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							String shareVia = "";
							if (nowPlaying.length() == 0) {
								shareVia = getString(R.string.listening_to,
										UiHelper.getStationName(this,
												themeStyle));
								nowPlaying = shareVia;
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Dialog 3 shows progress, and its onPrepareDialog starts the info lookup for the item
			// stored here.
			case 6: // track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						item1.getTrackType().isStream();
						trackInfoItem = item1;
						showDialog(3);
					}
				}
				break;

			// With the cache service bound, the download starts directly; otherwise the service is
			// started with FROM_URI and AUTOPLAY true. The cache receiver plays the track when a
			// DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true. Groups 11 and 12
			// differ only in the last download argument and the AUTOPLAY extra.
			case 11: // download and play
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable()
							&& !item1.getTrackType().isStream()) {
						if (cacheService != null) {
							cacheService
									.download(item1.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item1.getUri());
							cacheIntent
									.putExtra(
											"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
											true);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 12: // download only
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable()
							&& !item1.getTrackType().isStream()) {
						if (cacheService != null) {
							cacheService.download(item1.getUri(), false, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item1.getUri());
							cacheIntent
									.putExtra(
											"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.getUri());
					}
				}
				break;

			case 14: // play
				playTrack(position);
				break;

			case 15: // play cached
				playTrack(position);
				break;

			// Pause and stop act only on the service's current track of this same playlist; for
			// any other row nothing is sent.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent broadcastIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(broadcastIntent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent broadcastIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(broadcastIntent);
					}
				}
				break;

			// For the service's current track of this playlist, the track is released and its
			// stored cache progress reset to 0. For any other row, only the progress is reset, and
			// only when the cache service is bound. The list is redrawn only when something was
			// reset.
			case 18: // restart
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.releaseTrack();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position),
									0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position),
									0);
							refresh = true;
						}
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes directly through the bound cache service or, when unbound, by starting it
			// with the DELETE action. A DELETED broadcast makes the cache receiver redraw the
			// list.
			case 19: // delete downloaded file
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item1.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item1.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;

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
	 * Sets up the layout, controls, theme and context menu, and restores track-info and status
	 * state from the bundle, then gets the playlist. When the manager is idle, an expandable
	 * playlist is requested through loadPlaylist, while a fixed one is built from the resource
	 * arrays and shown at once. When the manager is already loading or expanding, no new request
	 * is made and the screen waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.audio_list);
		// The stub is swapped for the radio controls layout; if inflation yields no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);
				View stubView = stub.inflate();
				if (stubView == null) {
					stub.setVisibility(View.GONE);
				} else {
					TextView trackTitleView = (TextView) stubView.findViewById(R.id.track_title);
					if (trackTitleView != null) {
						// An IllegalArgumentException from the parser is ignored, which keeps the
						// layout's text color.
						try {
							trackTitleView.setTextColor(ColorParser.parse("#bebebe"));	//  Gray 
						} catch (IllegalArgumentException exception) {}
					}
				}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (themeStyle == -1) {
			themeStyle = UiHelper.getThemeId(this);
		}

		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// set custom ActionBar background
			UiHelper.setUpActionBar(actionBar,
					false, themeHelper.lookup(this, "list"));
			// set style if changed
			UiHelper.applyTheme(this, actionBar, themeStyle);
		}

		// ListView
		ListView listView1 = getListView();
		
		// register for context menu
		registerForContextMenu(listView1);

		// background color
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(2134061875);
		}

		// get UI elements stored during screen rotation
		boolean gettingTrackInfo = false;
		// These keys match the ones written in onSaveInstanceState; the restored status text is
		// put straight back into the title.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// download or create audio list
		firstLoad = (savedInstanceState == null);

		if (!Radio91835_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio91835_track_types,
					R.array.Radio91835_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// request saved playlist
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0
						: 86400000L);
			} else {
				// Without expansion, the playlist is built here from the four resource arrays and
				// shown at once, with no manager round trip and no refresh action.
				playlist = new PlaylistExpander(this)
						.setName("Radio91835/radio_playlist_457519_412595_91835")
						.setResources(this, R.array.Radio91835_track_files,
								R.array.Radio91835_track_titles,
								R.array.Radio91835_track_descriptions,
								R.array.Radio91835_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass()
								.getName())
						.build();
				updateList(listView1);
			}
		} else {
			// With a request already running, expandability is recomputed only on a fresh start,
			// because a recreated activity restored it from the bundle. The spinner is restarted
			// if an expansion is in progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio91835_track_types,
						R.array.Radio91835_track_files);
			}
			if (Radio91835_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// set the volume control stream type to STREAM_MUSIC, for when
		// the user presses the volume button
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);

		// get current screen rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Adds one entry per available action, with the action as group id and the list row as item
	 * id; onContextItemSelected turns the row back into a playlist index. The ringtone entry needs
	 * phone support. Cache entries appear only for cacheable non-stream items: delete when the
	 * file is cached, otherwise download-and-play and download-only. Invalid positions get no
	 * header and no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneSupport()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			if (audioItem != null && audioItem.isCacheable()
					&& !audioItem.getTrackType().isStream()) {
				if (isCached(audioItem.getUri())) {
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(11, info.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(12, info.position, 0,
							R.string.audio_context_menu_cache);
				}
			}
		}
	}

	/**
	 * Dialog 2 is built around a freshly inflated track-info view that onPrepareDialog fills, with
	 * OK and cancel listeners. Dialog 3 is an indeterminate progress dialog with a cancel
	 * listener. Dialog 0 comes from DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2:	// track info
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio91835DialogOkListener(this))
					.setOnCancelListener(
							new Radio91835DialogCancelListener(this))
					.create();
			break;

		case 3:	// track info status
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio91835TaskCancelListener(
					this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is built once here, so it reflects the track at menu creation time. The
	 * refresh item is kept only when onCreate set needRefreshAction for an expandable playlist,
	 * and a spin requested before the menu existed starts now; otherwise the item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// add any additional menu items specific to radio
		
		// Set file with share history to the provider and set the share intent.
		// Configure the menu Share Action Provider
		
		if (showShareItem) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) share
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml"); // to get saved Share items later
					actionProvider.setShareIntent(createShareIntent());	// add the item to the share list
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track-info task and drops references; unbinding and unregistering are
	 * left to onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
	
		// cleanup async tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// cleanup resources
		trackInfoItem = null;
		audioService = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * A negative index after adding listOffset is ignored; any other row starts playback at that
	 * playlist index.
	 */
	@Override
	protected void onListItemClick(ListView l, final View v, final int position,
			long id) {
		int selection = listOffset + position;
		if (selection >= 0) {
			playTrack(selection);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle choices leave handled false, so they still pass through UiHelper.handleOptionsItem
	 * and the superclass. Repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// refresh track files, descriptions, and types
			saveListState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// shuffle mode on
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			// shuffle mode off
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// repeat mode off
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			// repeat mode on for single item
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			// repeat mode on for entire playlist
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// go to current Track
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (handled || UiHelper.handleOptionsItem(
				this, item)
				|| super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * The scroll position saved here is what updateList restores on the next load.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// save ListView state
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:	// track info
			// populate the fields in the dialog
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							textView.setText(trackTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View view = trackInfoView
							.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackDescription != null
							&& trackDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// set the scroll after the layout has updated
							ScrollView scroll = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Radio91835ScrollToEnd(
										this, scroll));
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			
		// Starts the lookup that suits the item: a stream URI goes to StreamInfoTask, an asset
		// goes to AssetLoadTask on a descriptor opened from assets, and anything else goes to
		// FileInfoTask on its URI. The task is kept in trackInfoTask so onDestroy can cancel it. A
		// missing item only posts an error toast.
		case 3:	// track Info status
			AudioItem audioItem = trackInfoItem;
			if (audioItem == null) {
				if (handler != null)
					handler.post(new Radio91835TrackErrorToast(
							this));
				break;
			}
			
			if (audioItem.getTrackType().isStream()) {
				trackInfoItem = audioItem;
				Radio91835ServerStatusListener listener = new Radio91835ServerStatusListener(this,
						audioItem);
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { audioItem.getUri() });
			} else {
				trackInfoItem = audioItem;
				Radio91835StreamInfoListener listener = new Radio91835StreamInfoListener(
						this, audioItem);
				if (audioItem.isAsset()) {
					AssetLoadTask task = new AssetLoadTask(listener);
					trackInfoTask = task;
					try {
						String uriString = audioItem.getUri();
						String folder = playlist != null ? playlist.getFolder() : null;
						// Asset paths get the playlist folder as a prefix when it is non-empty:
						// folder hymns and URI a.mp3 open hymns/a.mp3.
						if (folder == null || "".equals(folder)) {
							// do nothing
						} else {
							uriString = folder + "/" + uriString;
						}
						AssetFileDescriptor descriptor = getAssets()
								.openFd(uriString);
						task.execute(new AssetFileDescriptor[] { descriptor });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
							handler.post(new Radio91835StreamInfoFallback(
									this, audioItem));
					}
				} else {
					FileInfoTask task = new FileInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what happens on return:
	 * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91835_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Holds the restored list state until onResume applies it to the list.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, except listState, which
	 * onRestoreInstanceState takes. The dialog scroll is written only while track info shows;
	 * otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		// save ListView state
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// get UI elements of track info display prior to rotation
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with its START intent unless a bind is already made or pending,
	 * and binds the cache service while it is missing. Each of the four receivers is registered
	 * only when its field is null, and onStop unregisters and nulls them, so each onStart
	 * registers them afresh. It ends by refreshing the now-playing display.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// set ActionBar style if changed
		UiHelper.applyActionBarTheme(getSupportActionBar(),
				themeStyle);
		
		// get the player type
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		
		// starts AudioService if not already running
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// start playback service
			Intent broadcastService = new Intent(
					"com.galrilio.muzicaortodoxa.audio.action.START",
					null, Radio91835.this,
					AudioService.class);
			broadcastService.putExtra(
					"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
					3);
			bindService(broadcastService, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		// binds the audio cache service, which loads this screen's cache
		if (cacheService == null) {
			bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			// DELETED is accepted too; the cache receiver redraws the list for it.
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Radio91835$AudioCacheServiceReceiver(this);
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		// register receivers for activity-specific intents
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91835$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio91835$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio91835$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// update UI
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync task, unbinds both services and unregisters every receiver. The cached title view and
	 * seek bar are dropped so the next users look them up again, and the spinner is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// save new playlist to file
			if (!Radio91835_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// clean up any remaining tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheService != null) {
			unbindService(cacheConnection);
			cacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
