/*
 * Lists one station's tracks and drives playback through a bound player service and a bound cache
 * service. onCreate builds the list from static resource arrays, or asks the playlist manager
 * service to load a saved copy or expand one from resources. The manager's broadcasts, like those
 * of the player, cache and ringtone services, reach four receivers registered in onStart and
 * dropped in onStop, which call back into the package-visible fields and methods here. Buttons,
 * list taps and the context and options menus become intents to the services, while shuffle and
 * repeat modes are kept in shared preferences. Player state is mirrored only while the service
 * holds this activity's playlist, as isPlayingPlaylist decides.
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

public class Radio91831 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sFirstLaunch;
	private static ThemeHelper sThemeHelper;

	/**
	 * Theme id from UiHelper.getThemeId, resolved once in onCreate; -1 means not resolved yet.
	 */
	int themeStyle;
	/**
	 * Default player type, reloaded from PodcastPreferences on every onStart.
	 */
	PlayerType streamType;
	private Toast statusToast;

	AudioService audioService;
	/**
	 * serviceBindRequested is set when bindService is called, and onStop resets both flags when it
	 * unbinds, so onStart and playTrack do not bind again while a bind is pending.
	 */
	boolean isServiceBound;
	private boolean serviceBindRequested;

	/**
	 * Non-null only while the cache service is bound; onStop unbinds and clears it, and
	 * isTrackCached reports false while it is null.
	 */
	AudioCacheService audioCacheService;
	boolean isCacheServiceBound;

	Playlist playlist;

	PendingLoad pendingRequest;

	/**
	 * True only when the activity starts without saved state; the first updateListAdapter call
	 * with a bound service and a playlist may start track 0 and then clears it.
	 */
	boolean initialSync;

	/**
	 * These flags start true in the constructor; the first four gate the context-menu sound and
	 * share entries, and shareProviderEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareProviderEnabled;
	private View trackInfoView;
	boolean isShowingDialog;

	/**
	 * Created with the activity; onPrepareDialog posts the track-info updater and the error toast
	 * through it.
	 */
	private final Handler handler;

	private CacheRefreshTask3 cacheSyncTask;

	private int displayRotation;

	/**
	 * Null until onCreateOptionsMenu finds a refresh item, and it stays null when
	 * needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the spinner is requested before the refresh item exists, so onCreateOptionsMenu
	 * starts it later; saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Result of Playlist.isExpandable on the resource arrays; such playlists go through the
	 * manager service, are saved in onStop and are reloaded or expanded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean isRetainingInstance;

	private TextView trackTitleView;

	private ImageView frostingView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Seek bar and time view are looked up lazily; onStop clears seekBar so the receivers look it
	 * up again.
	 */
	SeekBar seekBar;
	TextView currentTimeView;

	/**
	 * Started only for a paused player; positionUpdater is posted one second after
	 * refreshPlaybackUi finds the player playing.
	 */
	ProgressTimer positionTimer;
	Runnable positionUpdater;

	/**
	 * playerConnection binds AudioService; playlistConnection is the one used to bind and unbind
	 * AudioCacheService.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection playlistConnection;

	/**
	 * Item whose details are being fetched for dialog 3; saved under GettingTrackInfo so a
	 * recreated activity keeps it, and cleared when loading fails or the activity is destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask audioLoadTask;
	/**
	 * Values shown by dialog 2 and saved with the instance state; trackInfoScrollY holds the
	 * dialog's scroll offset while it is showing.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

	private Radio91831$AudioServiceReceiver audioServiceReceiver;
	private Radio91831$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91831$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91831$AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, so it survives
	 * recreation.
	 */
	String statusText;

	/**
	 * Added to a list position to get a playlist index in the list click and context-menu
	 * callbacks.
	 */
	private int playlistOffset;

	static {
		sFirstLaunch = true;
		sThemeHelper = new ThemeHelper();
	}

	/**
	 * Services start unbound, every menu option enabled and themeStyle at -1 so onCreate resolves
	 * the theme; the two connections, the timer's toggle and the updater each get this activity.
	 */
	public Radio91831() {
		streamType = PlayerType.STREAM;
		themeStyle = -1;
		statusToast = null;
		isServiceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = true;
		notificationSoundEnabled = true;
		alarmSoundEnabled = true;
		shareEnabled = true;
		shareProviderEnabled = true;
		isShowingDialog = false;
		handler = new Handler();
		displayRotation = -1;
		playerConnection = new RadioAudioServiceConnection(this);
		playlistConnection = new RadioCacheServiceConnection(this);
		positionTimer = new ProgressTimer(new RadioVisibilityToggle(this));
		positionUpdater = new RadioProgressUpdater(this);
	}

	/**
	 * Builds the "listening to" text: the title, then any of the artist, album and year tags in
	 * brackets, then the URI if the item asks to share it. With no title, the URI alone is used,
	 * or an empty text. For example, title "Song" with artist "Choir" and no album or year
	 * gives "Song (Choir)".
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String desc = "";

		if (audioItem != null) {
			desc = audioItem.getTitle();
			// With no title, the URI is the whole description, and neither the tags nor the shared
			// URI are added.
			if ((desc == null) || (desc.length() <= 0)) {
				String fileName = audioItem.getUri();
				if ((fileName != null) && (fileName.length() > 0)) {
					desc = audioItem.getUri();
				} else {
					desc = "";
				}
			} else {
				// The local names do not match the getters: trackTitle holds the artist,
				// trackAlbum the album and trackArtist the year, and the has* flags follow those
				// locals.
				String trackTitle = audioItem.getArtist();
				String trackAlbum = audioItem.getAlbum();
				String trackArtist = audioItem.getYear();

				boolean hasTitle = (trackTitle != null)
						&& (trackTitle.length() > 0);
				boolean hasAlbum = (trackAlbum != null)
						&& (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null)
						&& (trackArtist.length() > 0);

				// Only present tags are joined, with commas: title Song with album Hymns, year
				// 1999 and no artist gives Song (Hymns, 1999).
				if (hasTitle || hasAlbum || hasArtist) {
					String extraDesc = desc + " (";
					if (hasTitle) {
						extraDesc += trackTitle;
						if (hasAlbum) {
							extraDesc += ", " + trackAlbum;
						}

						if (hasArtist) {
							extraDesc += ", " + trackArtist;
						}
					} else if (hasAlbum) {
						extraDesc += trackAlbum;
						if (hasArtist) {
							extraDesc += ", " + trackArtist;
						}
					} else if (hasArtist) {
						extraDesc += trackArtist;
					}
					extraDesc += ")";
					desc = extraDesc;
				}

				// A shared item adds its URI after a space: Song (Choir) with URI u gives Song
				// (Choir) u.
				if (audioItem.isUriShared()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += audioItem.getUri();
				}
			}
		}

		// Every path wraps the description in the listening_to format string before returning it.
		String s = getString(R.string.listening_to, desc);
		return s;
	}

	/**
	 * False whenever the cache service is unbound, even if the file exists; otherwise the file at
	 * the service's path for the URI decides.
	 */
	final boolean isTrackCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker hears of the press before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// play button
				if (audioService != null) {
					// The service is given this playlist before the play intent, so TRACK_INDEX
					// refers to its tracks.
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Starts at the playlist's current index, or 0 when there is no playlist.
					int offset = 0;
					if (playlist != null) {
						offset = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
							offset);
					// PLAYER_TYPE 3 matches the value onStart sends when it binds the service.
					intent.putExtra(
							"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				// pause button
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// stop button
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// button to go to previous track
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist implies a bound service, so the service is asked to step
					// to the previous track itself.
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Otherwise only the local playlist's current index moves and the rows are
					// redrawn; no playback starts.
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// button to go to next track
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// if they tapped the shuffle indicator or toggle
				PlaylistMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL; the new mode is
				// stored and announced in a toast.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// if they tapped the repeat indicator or toggle
				RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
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
		boolean handled = false;
		// Item ids are list positions, as onCreateContextMenu adds them, and group ids select the
		// command; playlistOffset turns the position into a playlist index.
		int commandId = item.getItemId();
		int trackIndex = -1;
		if (commandId != -1) {
			trackIndex = playlistOffset + commandId;
			Intent intent = null;

			switch (item.getGroupId()) {
			// Groups 1 to 3 map to sound types 1, 2 and 4, the only values getSoundTypeName
			// accepts.
			case 1:
				// request to use as ringtone
				if (ringtoneEnabled) {
					setTrackAsSound(trackIndex, 1);
				}
				break;
			case 2:
				// request to use as notification sound
				if (notificationSoundEnabled) {
					setTrackAsSound(trackIndex, 2);
				}
				break;
			case 3:
				// request to use as alarm sound
				if (alarmSoundEnabled) {
					setTrackAsSound(trackIndex, 4);
				}
				break;
			case 4:
				// request to share this item
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String desc = getTrackDescription(audioItem);
							if (desc.length() == 0) {
								String appName = UiHelper.getStationName(
										this, themeStyle);
								desc = getString(
										R.string.listening_to,
										appName);
							}

							// The share text goes out as a plain-text ACTION_SEND for the user to
							// pick a target app.
							intent = new Intent(
								Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT",
									desc);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// request to get track details
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isStream();
						// Stores the item and shows the progress dialog; onPrepareDialog for id 3
						// reads pendingTrackInfoItem and starts the matching loader.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 12:
				// request to download this track
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					// Only cacheable, non-stream items are downloaded; others are ignored without
					// a message.
					if ((item1 != null) && item1.isCacheable()) {
						if (item1.getTrackType().isStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.download(
										item1.getUri(),
										false, false);
							} else {
								// Without a bound cache service the download is requested by
								// starting AudioCacheService with a DOWNLOAD intent; AUTOPLAY is
								// false here, while group 11 below sends true.
								Intent intent1 = new Intent(
										"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra(
										"com.galrilio.muzicaortodoxa.extra.FROM_URI",
										item1.getUri());
								intent1.putExtra(
										"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
										false);
								startService(intent1);
							}
						}
					}
				}
				break;
			case 11:
				// request to download this track and play it when done
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if ((item1 != null) && item1.isCacheable()) {
						if (item1.getTrackType().isStream() == false) {
							if (audioCacheService != null) {
								// Same as group 12 except that autoplay is requested.
								audioCacheService.download(
										item1.getUri(),
										false, true);
							} else {
								Intent intent1 = new Intent(
										"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra(
										"com.galrilio.muzicaortodoxa.extra.FROM_URI",
										item1.getUri());
								intent1.putExtra(
										"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
										true);
								startService(intent1);
							}
						}
					}
				}
				break;
			case 13:
				// request to cancel a download in progress
				if ((playlist != null) && (audioCacheService != null)) {
					// Cancelling works only through a bound cache service; with none the request
					// is dropped.
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1
								.getUri());
					}
				}
				break;
			case 19:
				// request to delete the cached download of this track
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService
									.deleteCached(item1.getUri());
						} else {
							Intent intent1 = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item1.getUri());
							startService(intent1);
						}
					}
				}
				break;
			case 14:
				// request to play this track
				playTrack(trackIndex);
				break;
			case 15:
				// request to play this track
				playTrack(trackIndex);
				break;
			case 18:
				// request to set the starting point of this track
				if ((audioService != null) && (playlist != null)) {
					// Resets the track's saved progress to 0; if the service is on this track of
					// this playlist, autoplay is turned off and the track released first.
					boolean refresh = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrent(trackIndex))) {
						// need to stop playback
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.releaseTrack();
						if (audioCacheService != null) {
							audioCacheService
									.setProgress(
											playlist.getUriAt(trackIndex),
											0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUriAt(trackIndex), 0);
						refresh = true;
					}

					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 17:
				// request to stop this track
				if ((audioService != null) && (playlist != null)) {
					// Stop, like pause in group 16, acts only when the track is the service's
					// current one on this same playlist.
					if ((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrent(trackIndex))) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent1 = new Intent(
								audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(intent1);
					}
				}

				break;
			case 16:
				// request to pause this track
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist()))
							&& (playlist.isCurrent(trackIndex))) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						Intent intent1 = new Intent(
								audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent1);
					}
				}

				break;
			default:
				// An unknown group returns super's answer directly, skipping handled = true.
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			// Id -1 carries no list position, so the framework handles the item.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list); // uses custom layout

		// install custom music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated with radio_controls; if inflation yields nothing the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedTree = stub.inflate();
			if (inflatedTree != null) {
				TextView title = (TextView) inflatedTree
						.findViewById(R.id.track_title);
				if (title != null) {
					// A bad color string only skips the tint, since the exception is caught.
					try {
						title.setTextColor(ColorParser
								.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// ignore
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached so updatePlayPauseButtons can toggle them; each is looked up only if
		// not cached yet.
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

		if (themeStyle == -1) {
			this.themeStyle = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false, sThemeHelper.lookup(this,
					"list"));
			UiHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// add a splash of color to the list
		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			int frostingColor = 0x7f333333;
			v.setBackgroundColor(frostingColor);
		}

		boolean showTrackInfo = false;

		// A recreated activity restores the track info values, the title text and the
		// refresh-action flags written by onSaveInstanceState.
		if (savedInstanceState != null) {
			// restore track info dialog, if necessary
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			// A pending item means a track info fetch was running, so the load below passes a
			// maximum age of 0.
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		initialSync = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is sent and the
		// receiver takes its result; expandability is recomputed only on a fresh start, since
		// saved state restored it otherwise.
		boolean isCached = Radio91831_PlaylistManager.isLoadingOrExpanding(this);
		if (isCached == false) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio91831_track_types,
					R.array.Radio91831_track_files);
			if (playlistIsExpandable) {
				// the playlist can be expanded, so offer a refresh action
				needRefreshAction = true;
				// maximum age of one day, or zero while track info is shown
				// or being fetched
				loadPlaylist(((showingTrackInfo || showTrackInfo) == false ? 86400000L
						: 0L));
			} else {
				// use static list of items
				PlaylistExpander builder = new PlaylistExpander(this);
				// A static list is built directly from the resource arrays and shown at once,
				// without the manager service.
				playlist = builder
						.setName("Radio91831/radio_playlist_457519_412595_91831")
						.setResources(this, R.array.Radio91831_track_files,
								R.array.Radio91831_track_titles,
								R.array.Radio91831_track_descriptions,
								R.array.Radio91831_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(this.getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio91831_track_types,
						R.array.Radio91831_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Radio91831_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// track state of this activity
		ActivityTracker.onCreate(this);

		WindowHelper.applySettings(this);

		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because only the list view is registered for context menus, in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = (info.position + playlistOffset);
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				// Menu item ids are raw list positions; onContextItemSelected adds playlistOffset
				// back.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// only offer it on devices with telephony
				if (isPhoneIdle()) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

			// Streams and non-cacheable items get no cache entries; a cached track offers
			// deletion, any other offers download with or without playback.
			if ((audioItem != null) && audioItem.isCacheable()
					&& !audioItem.getTrackType().isStream()) {
				if (isTrackCached(audioItem.getUri())) {
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(11, info.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Id 0 uses DialogFactory, 3 is the progress dialog for fetching track info, and 2 shows
		// the fetched details; each is created once and refilled by onPrepareDialog whenever it is
		// shown.
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Radio91831CancelTaskListener(
							this));
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog can fill the fields and onSaveInstanceState
			// can read the scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio91831OkListener(this))
					.setOnCancelListener(new Radio91831CancelListener(this))
					.create();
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

		// The share intent is built now, so the provider shares the track known when the menu was
		// created.
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Refresh is kept only when needRefreshAction is set; a spinner requested before this
		// point starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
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

		// A running track info task is cancelled, and the references to the pending item, the
		// service and the frosting images are dropped.
		if (audioLoadTask != null) {
			audioLoadTask.cancel(true);
			audioLoadTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			// noinspection deprecation
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = (position + playlistOffset);
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		int itemId = menuItem.getItemId();
		if (itemId == R.id.stop) {
			// stop
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// refresh playlist
			saveListPosition();
			expandPlaylist();
			handled = true;
		} else if (itemId == R.id.share) {
			// launch sharing activity
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			// shuffle - on
			setShuffleMode(PlaylistMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			// shuffle - off
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// repeat - off
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			// repeat - single
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			// repeat - all
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		// Shuffle items leave handled false, so their result comes from UiHelper.handleOptionsItem
		// or super, as for any item not handled above.
		if (handled
				|| UiHelper.handleOptionsItem(this, menuItem)
				|| super.onOptionsItemSelected(menuItem)) {
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// The scroll position and current track are stored on every pause and read back by
		// updateListAdapter.
		saveListPosition();

		isRetainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3:
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A stream is queried by URL with StreamInfoTask; other items are read from an
				// asset descriptor or a file path, each through a callback tied to this item.
				if (audioItem.getTrackType().isStream()) {
					pendingTrackInfoItem = audioItem;
					RadioMetadataCallback callback = new RadioMetadataCallback(
							this, audioItem);
					StreamInfoTask stuff = new StreamInfoTask(callback);
					audioLoadTask = stuff;
					String url = audioItem.getUri();
					stuff.execute(url);
				} else {
					pendingTrackInfoItem = audioItem;
					Radio91831TrackInfoCallback callback = new Radio91831TrackInfoCallback(
							this, audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask stuff = new AssetLoadTask(callback);
						audioLoadTask = stuff;
						try {
							String filename = audioItem.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;

							// An asset path is prefixed with the playlist's folder when it has
							// one: folder audio and URI a.mp3 open audio/a.mp3.
							if ((folder != null) && ("".equals(folder) == false)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							stuff
									.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the task and pending item are cleared
							// and the updater is posted with the item.
							audioLoadTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio91831TrackInfoUpdater(
										this, audioItem));
							}
						}
					} else {
						FileInfoTask stuff = new FileInfoTask(callback);
						audioLoadTask = stuff;
						String filename = audioItem.getUri();
						stuff.execute(filename);
					}
				}
			} else if (handler != null) {
				// With no pending item, an error toast is posted instead of starting a loader.
				handler.post(new Radio91831TrackInfoErrorToast(this));
			}
			break;
		case 2:
			// Fills the details only once showingTrackInfo is set; artist, album, year, shoutcast
			// and description each have a heading, a line and a text that are hidden together when
			// the value is null or empty.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title shows the no-title string rather than an empty line.
					if ((trackInfoTitle == null)
							|| (trackInfoTitle.length() <= 0)) {
						String title = getString(R.string.track_has_no_title);
						textView.setText(title);
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null)
						|| (trackInfoArtist.length() <= 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null)
						|| (trackInfoAlbum.length() <= 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
						|| (trackInfoShoutcast.length() <= 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() <= 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading
								.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText
								.setVisibility(View.VISIBLE);

						// The scroll runnable is posted, so it runs after this call, once the
						// description text is in place.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView
									.post(new Radio91831ScrollRunnable(
											this,
											scrollView));
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean enabled = super.onPrepareOptionsMenu(menu);
		return enabled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED one reloads a copy up to a day old, and other statuses do nothing.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Radio91831_PlaylistManager.getStatus(this);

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
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and then dropped, so later resumes keep the current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		isRetainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is stored only while the details dialog is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState
				.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState
				.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		UiHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);

		streamType = PodcastPreferences.getDefaultPlayerType(this);

		// AudioService is bound with its START action and player type 3 unless it is bound already
		// or a bind is pending.
		if ((isServiceBound == false) && (serviceBindRequested == false)) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.galrilio.muzicaortodoxa.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
					3);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service loads this station's cache once bound.
		if (audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class),
					playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and nulls
		// the field so the next onStart registers a fresh one.
		if (audioCacheServiceReceiver == null) {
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
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new Radio91831$AudioCacheServiceReceiver(this);
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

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
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Radio91831$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Radio91831$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Radio91831$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with a service that is already bound; with none bound yet
		// this does nothing.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistIsExpandable && !Radio91831_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (isServiceBound) {
			unbindService(playerConnection);
			isServiceBound = false;
			serviceBindRequested = false;
		}

		if (audioCacheService != null) {
			unbindService(playlistConnection);
			audioCacheService = null;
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

		// Cached views are dropped so later calls look them up again; hiding the spinner also
		// clears the pending-spinner flag.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager to load Radio91831_playlist.json with the given maximum age in
	 * milliseconds, 86400000 being one day; the outcome is handled by the receiver's
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.action.LOAD",
				null, this, Radio91831_PlaylistManager.class);

		intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91831_playlist.json");
		intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps in the current playlist,
	 * then scrolls to the position saveListPosition stored; on the first call after a fresh start
	 * with a bound service it may also start track 0.
	 */
	@SuppressWarnings("deprecation")
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio91831);
				setListAdapter(adapter);
			} else {
				// Any existing adapter is taken to be a PlaylistAdapter, the only kind set here.
				PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// set scroll position to remembered position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// if this is the first call to update the adapter, it's time
			// to make sure the service is caught up to the list selection
			if (initialSync && (playlist != null) && (audioService != null)) {
				boolean playlistLoaded = false;
				playlistLoaded = playlist.isSamePlaylist(audioService
						.getPlaylist());

				// On the first sync, a service that asks for a first track, or one idle on another
				// playlist, starts this list at track 0.
				if (audioService.shouldStartPlaying()
						|| (audioService.isIdle() && (playlistLoaded == false))) {
					playTrack(0);
				}
				initialSync = false;
			}
		}
	}

	// hands a newly loaded playlist to the service, keeping the service's
	// current track when the service already plays the same playlist
	final void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				if (audioPlaylist.matches(playlist) == false) {
					// A service holding a different playlist keeps it: the method returns without
					// handing over the new one.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item; otherwise the new list is searched for that item with indexOf,
					// then indexOfUri. If service index 3 no longer holds the current item and the
					// new list has it at 5, the new list's index becomes 5.
					int listOffset = audioPlaylist.getCurrentIndex();
					if ((listOffset == -1)
							|| !AudioItem.isSame(
									audioPlaylist.getItem(listOffset),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							listOffset = newPlaylist.indexOf(audioItem);
							if (listOffset == -1) {
								listOffset = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							listOffset = -1;
						}
					}

					if (newPlaylist.isValidIndex(listOffset)) {
						newPlaylist.setCurrentIndex(listOffset);
					}
				}

				// The player state is copied whether or not the index moved.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// A service with no playlist, or one that matches, is handed the new list here as
			// well.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE; it gates the ringtone
	 * entry and the ringtone request.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean canSetRingtone = ((tMgr == null)
				|| (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

		return canSetRingtone;
	}

	/**
	 * Prefers the service's now-playing text, ignoring the no-track string, plus the URI when the
	 * item allows sharing it; then the playlist's current item; then the station name, each
	 * wrapped in listening_to.
	 */
	private Intent buildShareIntent() {
		String trackTitle = "";

		if ((audioService != null) && audioService.hasCurrentTrack()) {
			trackTitle = audioService.getNowPlayingText();
			if ((trackTitle == null) || (trackTitle.length() <= 0)
					|| trackTitle.equals(getString(R.string.no_track))) {
				trackTitle = "";
			} else {
				trackTitle = getString(R.string.listening_to, trackTitle);
			}

			AudioItem trackDetails = audioService.getCurrentItem();
			if ((trackDetails != null) && trackDetails.isUriShared()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += trackDetails.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			trackTitle = getTrackDescription(playlist.getCurrentItem());
		}

		if (trackTitle.length() == 0) {
			String appName = UiHelper.getStationName(this, themeStyle);
			trackTitle = getString(R.string.listening_to, appName);
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);

		return shareIntent;
	}

	/**
	 * Needs mounted external storage and a valid index; streams, and ringtones on devices without
	 * telephony, get a toast, otherwise SetRingtoneService gets the item, the playlist folder and
	 * the sound type.
	 */
	@SuppressWarnings("deprecation")
	private void setTrackAsSound(final int trackIndex, int soundType) {
		final String externalStorageState = Environment
				.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				externalStorageState);
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.getTrackType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneIdle() && (soundType == 1)) {
						// a device without telephony has no ringtone to set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);
						serviceIntent
								.putExtra(
										"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM",
										audioItem);
						serviceIntent
								.putExtra(
										"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
										playlist.getFolder());
						serviceIntent
								.putExtra(
										"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
										soundType);
						startService(serviceIntent);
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
			String set = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));

			Toast.makeText(this, set, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are valid, matching the calls from onContextItemSelected; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Marks the index current, then, with a bound service, hands it the playlist and starts the
	 * track by TRACK_INDEX; a list adapter must exist, since the item is read from it.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// Clearing the view reference makes refreshPlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;

			// The same play intent is used to bind when no bind has completed.
			if (isServiceBound == false) {
				serviceBindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Shows the progress spinner on the refresh action, or remembers to show
	 * it once the action exists.
	 */
	final void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any pending request to show the spinner later.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this activity's playlist.
	 */
	final void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when its view reference was cleared, by onStop or
				// playTrack, so a title set by a broadcast is kept otherwise.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// A position of -1 means none is known and shows 0:00.
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// Each call while playing posts positionUpdater again, one second later.
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Exactly one of play and pause is shown; pause only when playing is requested and the service
	 * holds this playlist.
	 */
	void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, stores its name under
	 * PLAYLIST_MODE for getPlaylistMode, and toasts userText if it is given.
	 */
	private void setShuffleMode(PlaylistMode mode, String userText) {
		if (playlist != null) {
			// shuffle the playlist
			playlist.setPlaylistMode(mode);
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			// need to update the underlying playing playlist as well
			audioPlaylist.setPlaylistMode(mode);
		}

		// save playlist state
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String playlistMode = mode.name();
				editor.putString("PLAYLIST_MODE", playlistMode);

				editor.commit();
			}
		}

		if ((userText != null) && (userText.length() > 0)) {
			showToast(userText);
		}
	}

	/**
	 * Same pattern as setShuffleMode, storing REPEAT_MODE for getRepeatMode; the service gets the
	 * mode directly.
	 */
	private void setRepeatMode(RepeatMode mode, String userText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// save playlist state
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String repeatMode = mode.name();
				editor.putString("REPEAT_MODE", repeatMode);

				editor.commit();
			}
		}

		if ((userText != null) && (userText.length() > 0)) {
			showToast(userText);
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getRepeatMode() {
		// A stored name that is not a RepeatMode constant makes valueOf throw.
		return RepeatMode.valueOf(getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * One Toast object is reused, its text replaced for each message.
	 */
	private void showToast(String userText) {
		if ((userText != null) && (userText.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(userText);
				statusToast.show();
			}
		}
	}

	/**
	 * True only when a service is bound and isSamePlaylist matches this activity's playlist; the
	 * receivers and controls use it to ignore other playlists.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;

		if (audioService != null) {
			if ((playlist != null)
					&& playlist.isSamePlaylist(audioService
							.getPlaylist())) {
				playingPlaylist = true;
			}
		}

		return playingPlaylist;
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setShuffleMode comes first; without one, the fallbacks below are used.
		String savedMode = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A stored name that is not a PlaylistMode constant makes valueOf throw.
		PlaylistMode playlistMode = (savedMode != null) ? PlaylistMode.valueOf(savedMode) : null;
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
	 * First visible row 12 with its top 30 px above the list stores 12 and -30, which
	 * setSelectionFromTop restores; player state and current index are stored too when a playlist
	 * exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Builds an empty named playlist that the manager fills from the four resource arrays and
	 * saves afterwards, for the receiver's EXPANDED branch to take; if the builder returns null,
	 * the current list is kept and redrawn.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio91831_PlaylistManager.class);
		// The local playlist hides the field; the field changes only when the receiver takes the
		// expanded list.
		PlaylistExpander builder = new PlaylistExpander(this);
		Playlist playlist = builder
				.setName("Radio91831/radio_playlist_457519_412595_91831")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();

		if (playlist != null) {
			Radio91831_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91831_track_files);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91831_track_titles);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91831_track_descriptions);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91831_track_types);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91831_playlist.json");
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91831.PlaylistManager.action.SAVE",
				null, this, Radio91831_PlaylistManager.class);
		intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91831_playlist.json");
		Radio91831_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
