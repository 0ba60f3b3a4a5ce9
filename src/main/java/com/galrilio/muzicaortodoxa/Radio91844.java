/*
 * Lists a station's playlist and drives playback through AudioService. onStart binds AudioService
 * and AudioCacheService and registers four broadcast receivers, and onStop undoes all of them. The
 * receivers write back into this activity's package-private fields. The playlist is either built
 * directly from resource arrays or, when those resources are expandable, loaded and expanded by
 * the Radio91844_PlaylistManager service, which passes the result through a static slot and a
 * broadcast. Taps and context-menu choices become Intents to the services. Shuffle and repeat
 * modes persist in shared preferences, and track info flows through dialog 3 (loading) and then
 * dialog 2 (display).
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

public class Radio91844 extends SherlockListActivity implements View.OnClickListener {
	private static boolean ready;
	
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string by the receivers.
	 */
	String statusText;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, written in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track-info dialog, saved and restored with the instance state.
	 * onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and saved as
	 * GettingTrackInfo, so onCreate can tell that a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	private CacheSyncTask91844 cacheSyncTask;
	/**
	 * True when the track resources need expansion by the playlist manager. It is then loaded and
	 * saved through that service instead of being built in place.
	 */
	private boolean playlistExpandable;
	private Radio91844$AudioServiceReceiver audioServiceReceiver;
	private Radio91844$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91844$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91844$AudioCacheServiceReceiver cacheServiceReceiver;
	private boolean configChanging;
	/**
	 * True only on a start without saved state. updateList uses it to decide on autoplay, and
	 * clears it once the service is connected.
	 */
	boolean firstLoad;
	private PlayerType playbackSource = PlayerType.STREAM;
	boolean showingTrackInfo;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * honors it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * The activity's playlist. It may be a different object from the service's, so the two are
	 * compared with isSamePlaylist rather than by reference.
	 */
	Playlist playlist;
	private TextView trackTitleView;
	/**
	 * Package-private so the receivers can reach it. onStop clears it, so it is looked up again by
	 * id when next needed.
	 */
	SeekBar seekBar;
    TextView currentTimeView;
	private ImageView artworkView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One toast is reused, so a quick series of mode changes replaces its text instead of queueing
	 * toasts.
	 */
	private Toast statusToast = null;
	/**
	 * List scroll state from onRestoreInstanceState. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Never assigned in this class, so it stays 0 and list positions equal playlist indexes.
	 */
	private int listOffset;
	/**
	 * serviceBound is not set in this class; onStop clears it. serviceBindRequested keeps onStart
	 * from binding again while a bind is pending.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Menu feature switches, each checked both when an item is added and when it is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	boolean pendingDialog = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	int themeIndex = -1;
	private int displayRotation = -1;
	AudioService audioService;
	private static ThemeHelper styler = new ThemeHelper();
	private ServiceConnection audioServiceConnection = new AudioServiceConnection91844(this);
	boolean listenerAttached;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection91844(this);
    AudioCacheService audioCacheService;
	/**
	 * Started in the Paused state and stopped in the other playback states.
	 */
	ProgressTimer progressTicker = new ProgressTimer(new ToggleVisibilityRunnable91844(this));
	/**
	 * Scheduled 1000 ms ahead by updatePlaybackState while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable91844(this);
	PendingLoad playlistTask;

	static {
		ready = true;
	}

	/**
	 * Builds share text as the title followed by whichever of artist, album and year are
	 * non-empty, comma-separated in parentheses. For example, title T with album B and year Y
	 * gives "T (B, Y)". With no title, the URI alone is used. The result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(final AudioItem item) {
		String s = "";
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.getArtist();
				String trackAlbum = item.getAlbum();
				String trackYear = item.getYear();
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					s = trackTitle + " (";
					if (haveArtist) {
						s = s + trackArtist;
						if (haveAlbum) {
							s = s + ", " + trackAlbum;
						}
						if (haveYear) {
							s = s + ", " + trackYear;
						}
					} else if (haveAlbum) {
						s = s + trackAlbum;
						if (haveYear) {
							s = s + ", " + trackYear;
						}
					} else if (haveYear) {
						s = s + trackYear;
					}
					s += ")";
				} else {
					s = trackTitle;
				}
				// A shareable URI is appended after a space only in the titled branch, because the
				// untitled branch already uses the URI.
				if (item.isUriShared()) {
					String uri = item.getUri();
					if (s.length() > 0) {
						s += " ";
					}
					s += uri;
				}
			} else {
				trackTitle = item.getUri();
				if (trackTitle != null && trackTitle.length() > 0) {
					s = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons and the shuffle and repeat indicators. Each playback action is
	 * sent to the service as an Intent and needs a connected service.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX refers
					// to it. The index is the playlist's current one, or 0 without a playlist.
					// PLAYER_TYPE 3 is the same value onStart sends when binding.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					play.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService(play);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the move goes through the service.
				// Otherwise only the playlist's current index moves and the list is redrawn, with
				// no playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter list = (BaseAdapter)getListAdapter();
					if (list != null) {
						list.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter list = (BaseAdapter)getListAdapter();
					if (list != null) {
						list.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Each tap toggles between SEQUENTIAL and SHUFFLE, starting from the saved or
				// derived mode, and shows a toast.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves from the saved repeat mode to the next one in the cycle.
				RepeatMode repeatMode = getPlaybackMode();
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

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// The item id is the adapter position given in onCreateContextMenu, and the group id
		// selects the action.
		boolean result = false;
		int trackClicked = item.getItemId();
		// An id of -1 goes to the superclass. Otherwise the position plus listOffset is a playlist
		// index, and any handled group returns true.
		if (trackClicked != -1) {
			trackClicked += listOffset;
			switch (item.getGroupId()) {
			// Groups 1 to 3 map to the RingtoneManager ringtone, notification and alarm types.
			// Each also needs its feature switch.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(trackClicked, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(trackClicked, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(trackClicked, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(trackClicked);
						if (ai != null) {
							String shareText = describeItem(ai);
							// An empty description falls back to naming the station.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackClicked);
					if (ai != null) {
						ai.getTrackType().isStream();
						trackInfoItem = ai;
						// Dialog 3 is the loading dialog. onPrepareDialog starts the loader for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackClicked);
					// Only cacheable, non-stream items are downloaded. With the cache service
					// bound, the call goes directly to it. Otherwise a DOWNLOAD intent starts the
					// service with AUTOPLAY set, so its DOWNLOADED broadcast can start playback
					// through AudioCacheServiceReceiver.
					if (ai != null && ai.isCacheable() && !ai.getTrackType().isStream()) {
						if (audioCacheService != null) {
                            audioCacheService.download(ai.getUri(), false, true);
                        } else {
                            Intent download = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", ai.getUri());
                            download.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                            startService(download);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackClicked);
                    // Same as group 11, but with AUTOPLAY false, so the track is only cached.
                    if (ai != null && ai.isCacheable() && !ai.getTrackType().isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.getUri(), false, false);
                        } else {
                            Intent download = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", ai.getUri());
                            download.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if (audioCacheService != null) {
                        AudioItem ai = playlist.getItem(trackClicked);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.getUri());
                        }
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the clicked track.
                playTrack(trackClicked);
                break;
            case 15:
                playTrack(trackClicked);
                break;
            case 16:
                // Pause acts only when the service holds this playlist and the clicked row is its
                // current track. Auto-play is turned off first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackClicked)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackClicked)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            case 18:
                // On the service's current track, the track is released and its cached progress
                // reset to 0. On any other row, only the progress is reset, which needs the cache
                // service. The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackClicked)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.releaseTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackClicked), 0);
                        }
                        updateList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackClicked), 0);
                            updateList = true;
                        }
                    }
                    if (updateList) {
                        BaseAdapter list = (BaseAdapter)getListAdapter();
                        if (list != null) {
                            list.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackClicked);
                    if (ai != null) {
                        // With the service unbound, a DELETE intent starts it. Its DELETED
                        // broadcast reaches AudioCacheServiceReceiver, which redraws the list.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(ai.getUri());
                        } else {
                            Intent delete = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", ai.getUri());
                            startService(delete);
                        }
                    }
                }
                break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		View v = null;
		// The control bar is inflated into the music_controls stub. If inflation yields no view,
		// the stub is hidden.
		ViewStub s = (ViewStub)findViewById(R.id.music_controls);
		if (s != null) {
			s.setLayoutResource(R.layout.radio_controls);
			s.setInflatedId(View.NO_ID);
			v = s.inflate();
			if (v == null) {
				s.setVisibility(View.GONE);
			} else {
				TextView tT = (TextView)v.findViewById(R.id.track_title);
				if (tT != null) {
					try {
						int color = ColorParser.parse("#"+"bebebe");
						tT.setTextColor(color);
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}
		// Each button is looked up only while its field is null, then wired to onClick.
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
		// A themeIndex of -1 means no theme has been chosen yet.
		if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeId(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setUpActionBar(bar, false, styler.lookup(this, "list"));
			UiHelper.applyTheme(this, bar, themeIndex);
		}
		ListView lv = getListView();
		// Registering the list makes long presses call onCreateContextMenu.
		registerForContextMenu(lv);
		View bgF = findViewById(R.id.background_frosting);
		if (bgF != null) {
			bgF.setBackgroundColor(0x7f333333);
		}
		boolean getTrackInfo = false;
		// Restores the track-info dialog state and the refresh flags. A saved trackInfoItem means
		// an info fetch was interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				getTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLoad = (savedInstanceState == null);
		// While the playlist manager is idle, an expandable playlist is requested from it, and any
		// other playlist is built here at once. While it is busy, the activity waits for its
		// broadcast, and only restores the refresh state and spinner.
		if (!Radio91844_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio91844_track_types,
				R.array.Radio91844_track_files);
			if (playlistExpandable) {
				// The maximum age below works out as 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				needRefreshAction = true;
				// A saved playlist is accepted regardless of age while track info is being restored.
				loadPlaylist(!showingTrackInfo && !getTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// Built straight from the track arrays, with repeat off and the current shuffle
				// mode, then shown immediately.
				playlist = new PlaylistExpander(this).setName("Radio91844/radio_playlist_457519_412595_91844")
					.setResources(this,
						R.array.Radio91844_track_files,
						R.array.Radio91844_track_titles,
						R.array.Radio91844_track_descriptions,
						R.array.Radio91844_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				updateList(lv);
			}
		} else {
			// On a fresh start, the expandable flag is computed here. A restored start already
			// read it from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio91844_track_types,
					R.array.Radio91844_track_files);
				needRefreshAction = playlistExpandable;
			}
			// showRefreshProgress shows the spinner, or defers it until the menu exists.
			if (Radio91844_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackClicked = adapterInfo.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(trackClicked)) {
				AudioItem ai = playlist.getItem(trackClicked);
				if (ai != null) {
					menu.setHeaderTitle(ai.getTitle());
					menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					// The ringtone item is offered only on devices with a phone radio.
					if (hasPhoneRadio()) {
						menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
				}
				// Cache items depend on the file being present. If it is, delete is offered; if
				// not, cache-and-play and cache. isCached is false while the cache service is
				// unbound, so then only the download items appear.
				if (ai != null && ai.isCacheable() && !ai.getTrackType().isStream()) {
					if (isCached(this, ai.getUri())) {
						menu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
					} else {
						menu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_cache_and_play);
						menu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_cache);
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			ProgressDialog gettingTrackInfo = new ProgressDialog(this);
			gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfo.setIndeterminate(true);
			gettingTrackInfo.setOnCancelListener(new TaskCancelListener3(this));
			dialog = gettingTrackInfo;
			break;
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener7(this))
					.setOnCancelListener(new DialogCancelListener7(this))
					.create();
			break;
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater i = getSupportMenuInflater();
		i.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem s = menu.findItem(R.id.share);
			if (s != null) {
				ShareActionProvider shareAction = (ShareActionProvider)s.getActionProvider();
				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
					// The share provider's intent is built once here, from whatever is playing
					// when the menu is created.
					shareAction.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		i.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept only while the refresh action is wanted. A spinner request
		// recorded before the menu existed is honored now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels the info task and drops the service and artwork references. Unbinding and
		// unregistering happen in onStop.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService svc = audioService;
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (artworkView != null) {
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Adapter positions become playlist indexes through listOffset.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		// Items not handled here, including the shuffle items that leave result false, go on to
		// UiHelper and then the superclass.
		switch (item.getItemId()) {
        case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items take effect only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService svc = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
        case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

		case R.id.refresh:
			// The list position and player state are saved before a new expansion is requested.
			savePreferences();
			expandPlaylist();
			result = true;
			break;
		}
		if (!result) {
			result = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Persists the list scroll position, player state and current track.
		savePreferences();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from the trackInfo fields. Its heading, divider and text are
		// shown only when the text is non-empty.
		if (id == 2) {
			if (showingTrackInfo &&
				trackInfoView != null) {
				TextView tV = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tV != null) {
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
						tV.setText(trackInfoTitle);
					} else {
						tV.setText(getString(R.string.track_has_no_title));
					}
				}
				View divider = null;
				TextView content = null;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				content = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				content = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				content = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				content = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);
						ScrollView sV = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sV != null) {
							// The scroll is posted so that it runs after the current pass, once
							// the description text is in place.
							sV.post(new ScrollToRunnable3(this, sV));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts a loader chosen by track type. Streams use StreamInfoTask, assets
			// use AssetLoadTask on an asset file descriptor, and other files use FileInfoTask.
			// trackInfoLoader keeps the task so onDestroy can cancel it.
			AudioItem ai = trackInfoItem;
			if (ai != null) {
				PlayerType type = ai.getTrackType();
				if (type.isStream()) {
					trackInfoItem = ai;
					MetadataLoadedListener91844 listener = new MetadataLoadedListener91844(this, ai);
					StreamInfoTask loadTrackInfo = new StreamInfoTask(listener);
					trackInfoLoader = loadTrackInfo;
					loadTrackInfo.execute(new String[]{ai.getUri()});
				} else {
					trackInfoItem = ai;
					TrackInfoListener91844 listener = new TrackInfoListener91844(this, ai);
					if (ai.isAsset()) {
						AssetLoadTask loadTrackInfoAsset = new AssetLoadTask(listener);
						trackInfoLoader = loadTrackInfoAsset;
						try {
							String uniqueID = ai.getUri();
							// Asset paths are prefixed with the playlist folder when there is one.
							// For example, folder f and URI a.mp3 give f/a.mp3.
							String dir = playlist != null ? playlist.getFolder() : null;
							if (dir != null &&
								!"".equals(dir)) {
								uniqueID = dir + "/" + uniqueID;
							}
							loadTrackInfoAsset.execute(getAssets().openFd(uniqueID));
						} catch (IOException io) {
							io.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and
							// ShowTrackInfoRunnable91844 is posted with the item.
							trackInfoLoader = null;
							trackInfoItem = null;
							final AudioItem task = ai;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable91844(this, task));
							}
						}
					} else {
						FileInfoTask loadTrackInfoFile = new FileInfoTask(listener);
						trackInfoLoader = loadTrackInfoFile;
						loadTrackInfoFile.execute(new String[]{ai.getUri()});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new ShowTrackErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, an expandable playlist is refreshed from the manager's
		// status. EXPANDED starts a new expansion, and SAVED reloads with the one-day limit.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91844_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume, where the ListView applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state is cleared after use, so later resumes do not jump back.
		if (listState != null) {
			ListView list = getListView();
			list.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change. onPause resets the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list scroll state is saved. The dialog's scroll offset is read from its scroll view
		// only while the info dialog is showing.
		ListView loadedFiles = getListView();
		listState = loadedFiles.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
			trackInfoView != null) {
			View sV = trackInfoView.findViewById(R.id.scrollview);
			if (sV != null) {
				trackInfoScrollY = sV.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		ActionBar bar = getSupportActionBar();
		UiHelper.applyActionBarTheme(bar, themeIndex);
		playbackSource = PodcastPreferences.getDefaultPlayerType(this);
		// The AudioService bind is requested once, until onStop clears both flags. The START
		// intent carries PLAYER_TYPE 3, as the play button does.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent start = new Intent("com.galrilio.muzicaortodoxa.audio.action.START",
				null,
				this,
				AudioService.class);
			start.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service loads this station's cache once bound.
		if (audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so each start registers it once.
		if (cacheServiceReceiver == null) {
			IntentFilter cfilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			cfilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			cfilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			cfilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			cfilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			cfilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Radio91844$AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, cfilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter bfilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			bfilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			bfilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			bfilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			bfilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			bfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91844$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, bfilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter rfilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			rfilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			rfilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio91844$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, rfilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter ufilter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ufilter.addAction("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ufilter.addAction("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ufilter.addAction("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ufilter.addAction("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.broadcast.ERROR");
			ufilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio91844$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, ufilter);
			}
		}
		// Refreshes the controls if the service is already connected and holds this playlist.
		updatePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio91844_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audio connection is unbound only when serviceBound is set. Clearing
		// serviceBindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache connection is unbound only while the service reference is set, and the
		// reference is cleared here.
		if (audioCacheService != null) {
			unbindService(cacheServiceConnection);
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
		// Clearing these makes later calls look the views up again. updatePlaybackState also takes
		// a null trackTitleView as its cue to refill the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist. maxAgeMillis limits how old the
	 * file may be. PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.LOAD",
			null,
			this,
			Radio91844_PlaylistManager.class);
		intent.putExtra(
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
			"Radio91844_playlist.json");
		intent.putExtra(
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the mode both to the activity's playlist and to the service's, which may be a
	 * separate object. It then saves the mode under PLAYLIST_MODE, which getPlaylistMode reads
	 * first. commit writes synchronously.
	 */
	private void setPlaylistMode(PlaylistMode newMode,
								 String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.setPlaylistMode(newMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", newMode.name());
				prefsEd.commit();
			}
		}
		if (toastMessage != null &&
			toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service receives the mode through its own setRepeatMode. The mode is saved under
	 * REPEAT_MODE for getPlaybackMode.
	 */
	private void setRepeatMode(RepeatMode newMode,
							   String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", newMode.name());
				prefsEd.commit();
			}
		}
		if (toastMessage != null &&
			toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getPlaybackMode() {
		// valueOf throws if the stored text is not a RepeatMode name.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null &&
			text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	void updatePlayButtons(boolean isPlaying) {
		// Play and pause swap visibility. Playback counts only when the service holds this
		// playlist, so another playlist's playback still shows the play button.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only with the cache service bound, a non-empty URI, and a file at the service's path
	 * for that URI.
	 */
	static boolean isCached(Radio91844 activity, String uri) {
		return activity.audioCacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item at that position and
	 * the service is connected, hands over the playlist and starts the play action for that index.
	 * getListAdapter must be set before this is called.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem ai = (AudioItem)getListAdapter().getItem(position);
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
				startService(play);
				// Clearing trackTitleView makes updatePlaybackState write the now-playing text
				// into the title.
				trackTitleView = null;
				// If the service is not bound yet, it is bound with the same play intent.
				// Otherwise the controls refresh at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(play, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}

	/**
	 * Makes pl the service's playlist while keeping the service's current track. A service
	 * playlist that is a different playlist from pl is left untouched. With no service playlist,
	 * pl is installed as is.
	 */
	static void syncPlaylist(Radio91844 activity, Playlist pl) {
		if (activity.audioService != null && pl != null) {
			Playlist sPlaylist = activity.audioService.getPlaylist();
			if (sPlaylist != null) {
				Playlist.prepareComparison();
				// When the service's copy differs from the activity's, its current index is reused
				// if it points at the service's current item. Otherwise that item is searched in
				// pl by value, then by URI. For example, a service at index -1 playing item X,
				// with X at 2 in pl, moves pl to 2.
				if (!sPlaylist.matches(activity.playlist)) {
					if (!sPlaylist.isSamePlaylist(pl)) {
						return;
					}
					int currentTrack = sPlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
						!AudioItem.isSame(sPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
						AudioItem ai = activity.audioService.getCurrentItem();
						if (ai != null) {
							currentTrack = pl.indexOf(ai);
							if (currentTrack == -1) {
								currentTrack = pl.indexOfUri(ai.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index outside pl, including -1, leaves pl's current index as it was.
					if (pl.isValidIndex(currentTrack)) {
						pl.setCurrentIndex(currentTrack);
					}
				}
				pl.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(pl);
			activity.audioService.refresh();
		}
	}

	/**
	 * Looks the time view up again after onStop has cleared it, and does nothing without one.
	 */
	void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Throws for anything other than the three RingtoneManager types the context menu sends.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	void setTrackTitle(String text) {
		// statusText is kept even when no title view exists, so saved state and the receivers
		// still see the text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it on later calls. It then
	 * restores the listIndex and listTop saved by savePreferences. It does nothing with a null
	 * ListView.
	 */
	void updateList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91844));
			} else {
				PlaylistAdapter pA = (PlaylistAdapter)getListAdapter();
				if (pA != null) {
					pA.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (firstLoad &&
				playlist != null &&
				audioService != null) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				// On first load, plays track 0 when the service asks to start, or when it is idle
				// with another playlist.
				if (audioService.shouldStartPlaying() ||
					(audioService.isIdle() &&
					!playlistLoaded)) {
					playTrack(0);
				}
				// Cleared only once the service is connected. Until then firstLoad stays set, and
				// a later call can still autoplay.
				firstLoad = false;
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so are ringtones on devices without a phone radio. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(final int position,
						  final int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(position)) {
					ai = playlist.getItem(position);
				}
				if (ai != null) {
					if (ai.getTrackType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtone = new Intent(this, SetRingtoneService.class);
							ringtone.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", ai);
							ringtone.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtone.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtone);
						}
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
	 * Puts a fresh playlist object in the manager's static slot, then starts EXPAND with the track
	 * array ids, the JSON file name and save-after-expanding, and shows the spinner. The local
	 * variable shadows the field, so activity.playlist stays unchanged until PLAYLIST_EXPANDED
	 * reads the static slot back.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio91844_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
			.setName("Radio91844/radio_playlist_457519_412595_91844")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Radio91844_PlaylistManager.setPlaylist(playlist);
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio91844_track_files);
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio91844_track_titles);
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio91844_track_descriptions);
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio91844_track_types);
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91844_playlist.json");
			intent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(intent);
			showRefreshProgress();
		} else {
			// Without a playlist to expand, the toast is shown and the list is redrawn with the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The saved mode comes first; without one, the playlist's or the service's mode is used.
		PlaylistMode mode = null;
		String savedMode = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
			.getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			// valueOf throws if the stored text is not a PlaylistMode name.
			mode = PlaylistMode.valueOf(savedMode);
		}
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
		// The scroll position is saved as the first visible row plus that row's top offset. For
		// example, row 5 first and scrolled 12 px past the top gives listIndex 5 and listTop -12.
		// An empty list gives a top of 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putInt("listIndex", listIndex);
				prefsEd.putInt("listTop", listTop);
				// Player state and current track are saved only when a playlist exists.
				if (playlist != null) {
					prefsEd.putString("playerState", playlist.getPlayerState().name());
					prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEd.commit();
			}
		}
	}

	/**
	 * False without the service or the playlist. Otherwise true only when the service holds this
	 * same playlist.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		if (audioService != null &&
			playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	private boolean hasPhoneRadio() {
		// A missing telephony service counts as having a radio. Only PHONE_TYPE_NONE counts as
		// none.
		boolean hasRadio = false;
		TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (t == null ||
			t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasRadio = true;
		}
		return hasRadio;
	}

	/**
	 * Prefers the service's current track: its now-playing text unless that is the no-track
	 * string, plus the URI when shareable. Otherwise it describes the playlist's current item.
	 * With empty text, it names the station.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null &&
			audioService.hasCurrentTrack()) {
			String tT = audioService.getNowPlayingText();
			if (tT != null &&
				tT.length() > 0 &&
				!tT.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, tT);
			}
			AudioItem ai = audioService.getCurrentItem();
			if (ai != null &&
				ai.isUriShared()) {
				String uri = ai.getUri();
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += uri;
			}
		} else if (playlist != null &&
			playlist.getCurrentIndex() != -1) {
			shareText = describeItem(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * With the menu item present, the spinner replaces it immediately. Otherwise refreshInProgress
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	final void updatePlaybackState() {
		// Acts only when the service holds this playlist. The title is refilled only when
		// trackTitleView is null. A position of -1 shows 0:00, and progressRunnable is posted 1000
		// ms ahead while the service is playing.
		if (audioService != null &&
			isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() &&
					currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the activity's playlist in the manager's static slot before starting SAVE, which
	 * targets the same JSON file that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91844.PlaylistManager.action.SAVE",
			null,
			this,
			Radio91844_PlaylistManager.class);
		intent.putExtra(
			"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
			"Radio91844_playlist.json");
		Radio91844_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
}
