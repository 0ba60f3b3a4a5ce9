/*
 * Shows a station's playlist as a list, drives playback through a bound audio service and track
 * caching through a bound cache service, and mirrors their broadcasts in the title line, seek bar,
 * time text, play/pause buttons and list rows. onStart binds both services and registers four
 * broadcast receivers only where the matching field is null, and onStop undoes each of them and
 * nulls the field, so the two must stay paired. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by a playlist manager service, whose broadcasts
 * hand back the result through that manager's static current-playlist slot. Shuffle and repeat
 * modes are saved in shared preferences and pushed to both the activity's list and the service's
 * list.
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
import android.net.Uri;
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
import java.util.concurrent.TimeUnit;

/**
 * List activity whose rows are playlist items; list positions plus listOffset give playlist
 * indices, and the same activity handles the control button clicks through onClick.
 */
public class Radio91837 extends
		SherlockListActivity implements View.OnClickListener {

	/**
	 * Static receiver that reaches the activity only through the reference passed in, registered
	 * in onStart for the cache service's DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED and
	 * ERROR broadcasts.
	 */
	static class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		final Radio91837 radio;

		public AudioCacheServiceReceiver(Radio91837 radio1) {
			super();
			radio = radio1;
		}

		// Shows how a download goes in the title line, plays a track downloaded to be played,
		// and redraws the list, whose rows show what is cached.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			// The URI is looked up in the current playlist; with no playlist or no FROM_URI extra
			// the index stays -1.
			int index = (radio.playlist != null) && (fromUri != null) ? radio.playlist.indexOfUri(fromUri) : -1;
			// When the URI is not in the playlist the raw URI itself is shown, so a missing extra
			// yields a null title.
			String title = index != -1 ? radio.playlist.getItem(index).getTitle() : fromUri;

			if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				radio.setTrackTitle(radio.getString(R.string.downloading, title));
			} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				radio.setTrackTitle(radio.getString(R.string.downloaded, title));
				// Autoplay needs a playlist index to pass to playTrack, so a download for a URI
				// outside the list is never played here.
				if ((index != -1) && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
					radio.playTrack(index);
				}
			} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
				// The error text travels in the FILE extra; a missing or empty value leaves the
				// title line as it was.
				String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
				if ((error != null) && (error.length() > 0)) {
					radio.setTrackTitle(error);
				}
			}

			// Runs for every action, DELETED included, so rows that show cache state redraw after
			// any cache change.
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Inner receiver for the player's broadcasts; everything is ignored unless the service is
	 * playing this activity's own playlist, so another station's playback never touches these
	 * controls.
	 */
	class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlayerState ps;
			BaseAdapter adapter;

			if (isPlayingThisPlaylist()) {

				if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent
							.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
					// The player type is read but its value is not kept.
					intent.getIntExtra(
							"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the exact name of a PlayerState constant, as
					// Enum.valueOf throws for any other string.
					ps = PlayerState.valueOf(stateString);
					switch (ps) {
					case Stopped:
						// The seek bar is looked up lazily because onStop nulls it and broadcasts
						// can arrive before the controls have been found again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);
						// Stops the paused-state blinking and forces the time text visible, in
						// case a blink left it hidden.
						if (progressTimer != null) {
							if (timeCurrentView != null) {
								progressTimer.stop();
								timeCurrentView
										.setVisibility(TextView.VISIBLE);
							}
						}

						// The title is cleared unless it already shows the no-track text, which is
						// left in place.
						if ((statusText != null)
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ((seekBar != null) && (audioService != null)) {
							seekBar.setMax(audioService.getDuration());
						}
						// Refreshes the time text, buttons and the once-a-second position updates
						// for the newly playing track.
						updateProgress();
						updatePlayPauseButtons(true);
						if (progressTimer != null) {
							if (timeCurrentView != null) {
								progressTimer.stop();
								timeCurrentView
										.setVisibility(TextView.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (progressTimer != null) {
							// Paused is the only state that starts the blinking; every other
							// handled state stops it.
							progressTimer.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Passing true makes the pause button show while the track prepares, so
						// the user can interrupt it.
						updatePlayPauseButtons(true);
						if (progressTimer != null) {
							if (timeCurrentView != null) {
								progressTimer.stop();
								timeCurrentView
										.setVisibility(TextView.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
					}

					// Rows show which track is playing, so they are redrawn after every state
					// change.
					adapter = ((BaseAdapter) Radio91837.this.getListAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Each action is handled by its own block, and returning here keeps the later
					// checks from running.
					return;
				}

				if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position arrives in milliseconds, the same unit as the seek bar's
						// maximum set from getDuration.
						int position = intent.getIntExtra(
								"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// Without a seek bar only the time text is updated.
						int position = intent.getIntExtra(
								"com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));

					}
					return;
				}

				if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent
							.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

					// An empty now-playing text is replaced by the no-track string; while the
					// service is stopped any other text is blanked, unless the no-track text is
					// already showing.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == PlayerState.Stopped)) {
						if ((statusText != null)
								&& !statusText
										.equals(getString(R.string.no_track))) {
							title = "";
						}
					}

					setTrackTitle(title);

					return;
				}

				if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
				} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
					String errMsg = intent
							.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

					if (errMsg != null) {
						setTrackTitle(errMsg);
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts, registered in onStart and unregistered in
	 * onStop; both actions are accepted but cause no change.
	 */
	class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		final Radio91837 radio;

		public SetRingtoneReceiver(Radio91837 radio1) {
			super();
			radio = radio1;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone has been set
			} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}

	}

	/**
	 * Hands sourceList to the audio service, carrying over the current track and player state from
	 * the service's own list when both describe the same playlist. If the service's list matches
	 * the activity's list, only the player state is copied. If it is a different playlist
	 * altogether, the method returns early and the service keeps its list. Otherwise the playing
	 * item is located: first by the service list's current index, accepted only when that item is
	 * the service's current item, then in sourceList by object and finally by URI. With no bound
	 * service or a null sourceList nothing happens.
	 */
	private static void applyPlaylist(Radio91837 radio, Playlist sourceList) {
		if ((radio.audioService != null) && (sourceList != null)) {
			Playlist newList = radio.audioService.getPlaylist();

			// When the service has no playlist yet, the index and state copying is skipped but
			// sourceList is still handed over below.
			if (newList != null) {
				Playlist.prepareComparison();
				// Determine if the source list already *is* the new list
				if (!newList.matches(radio.playlist)) {
					if (!newList.isSamePlaylist(sourceList)) {
						return;
					}
					// Try to locate the same track that's currently playing
					// in the new playlist
					int newListTrackIndex = newList.getCurrentIndex();

					// The service list's index is reused as a sourceList index, so both lists are
					// expected to hold items in the same order.
					if ((newListTrackIndex == -1)
							|| !AudioItem.isSame(newList
									.getItem(newListTrackIndex),
									radio.audioService.getCurrentItem())) {
						AudioItem audioItem = radio.audioService.getCurrentItem();
						// Try to find the playing item in sourceList
						// by object, and then by filename
						if (audioItem != null) 
						{
							// Example: if the index is stale, the current item is searched for in
							// sourceList, first as the same object and then by its URI; if both
							// fail the index stays -1.
							newListTrackIndex = sourceList.indexOf(audioItem);
							if (newListTrackIndex == -1) {
								newListTrackIndex = sourceList.indexOfUri(audioItem.getUri());
							}
						}
						else 
						{
							newListTrackIndex = -1;
						}
					}

					// An index of -1 or one past the end leaves sourceList's current index as it
					// was.
					if (sourceList.isValidIndex(newListTrackIndex)) {
						sourceList.setCurrentIndex(newListTrackIndex);
					} 
				}
				sourceList.setPlayerState(radio.audioService.getState());
			}

			// The service refreshes after taking the list so it works from sourceList from then
			// on.
			radio.audioService.setPlaylist(sourceList);
			radio.audioService.refresh();
		}
	}



	/**
	 * The trackInfo fields hold the texts shown by the track info dialog; each is saved and
	 * restored with the instance state, and a null or empty value hides that section of the
	 * dialog.
	 */
	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoDescription;

	String trackInfoShoutcast;

	String trackInfoTitle;

	String trackInfoYear;
	/**
	 * -1 means the theme has not been resolved; onCreate resolves it once.
	 */
	int themeId = -1;
	/**
	 * Null until the playlist is built, loaded or expanded, which is why most handlers check it
	 * first.
	 */
	Playlist playlist;
	/**
	 * Looked up lazily from the layout and nulled in onStop, so it is found again after a restart.
	 */
	SeekBar seekBar;
	// Receives broadcasts from the set-ringtone service
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageView coverImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each receiver field is null while that receiver is unregistered; onStart registers only when
	 * null and onStop unregisters and nulls it.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Non-null while the cache service is bound; onStart binds only when it is null and onStop
	 * unbinds only when it is not.
	 */
	AudioCacheService audioCacheService;

	boolean secondaryServiceConnected;

	private boolean retainingConfiguration;

	// Connection used to bind to the audioCacheService
	private ServiceConnection secondaryConnection = new Radio91837CacheConnection(this);

	/**
	 * Null until the player service connects and again after onDestroy; every use checks it first.
	 */
	AudioService audioService;
	// Connection used to bind to the audioService
	private ServiceConnection playerConnection = new Radio91837PlaybackConnection(this);

	// Keep track of whether the service has been bound (requested) or
	// is bound/connected
	//
	private boolean bindingRequested = false;

	/**
	 * onStop unbinds the player only while this is true, then clears it together with
	 * bindingRequested.
	 */
	boolean serviceConnected = false;

	// Blinks the current time while playback is paused
	ProgressTimer progressTimer = new ProgressTimer(new Radio91837BlinkRunnable(this));

	/**
	 * Found lazily by setTimeText; the blink runnable and the position updater work through it.
	 */
	TextView timeCurrentView;

	/**
	 * Last text given to setTrackTitle; saved with the instance state and compared against the
	 * no-track string to decide when to blank the title.
	 */
	String statusText;

	/**
	 * True only when the activity is created without saved state; refreshList may start track 0
	 * once and then clears it.
	 */
	boolean firstLoad;

	/**
	 * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean refreshInProgress;

	/**
	 * Null when the refresh item was removed or the menu is not created yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the playlist is produced by the playlist manager rather than built directly from
	 * the resource arrays.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefreshAction;

	/**
	 * One Toast reused by showToast, so repeated mode changes replace its text rather than queue
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Nulled in onStop and after playTrack, which makes updateProgress set the title again from
	 * the service.
	 */
	private TextView trackTitleView;

	/**
	 * Item whose information the track info dialog is fetching; saved across recreation so the
	 * fetch can start again.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Running info task, cancelled in onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Scroll offset of the track info dialog, saved while it shows and restored once its view is
	 * laid out.
	 */
	int trackInfoScrollY;

	/**
	 * True while the track info dialog should show its fields; onPrepareDialog fills them only
	 * then.
	 */
	boolean showingTrackInfo;

	boolean pendingFlag = false;

	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;

	/**
	 * The enable flags gate the matching context and options menu items; all start true.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationSoundEnabled = true;

	private boolean alarmSoundEnabled = true;

	private boolean shareContextEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Created with the track info dialog and reused to fill and measure it.
	 */
	private View trackInfoView;

	private static boolean firstRun = true;

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Added to adapter positions in the click and context menu handlers to turn them into playlist
	 * indices.
	 */
	private int listOffset;

	/**
	 * Read from the podcast preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shared by every instance of this activity.
	 */
	private static ThemeHelper themeResolver = new ThemeHelper();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The tracker is told first, before the superclass finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons, the shuffle box and the repeat box; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Handle the ImageButton clicks
		//
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this list before the play action so the index below refers
				// to this playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent intent = new Intent(audioService.getPlayAction(),
					(Uri) null, this, audioService
							.getClass());
				int index = 0;
				if (playlist != null) {
					// The current index is sent as is, so a list with no current track sends -1;
					// with no playlist it is 0.
					index = playlist.getCurrentIndex();
				}
				intent.putExtra(
					"com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
					index);
				intent.putExtra(
					"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
					3);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(), (Uri) null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), (Uri) null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves itself; otherwise only the local cursor
			// moves and rows redraw, with no playback started.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) Radio91837.this
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist
							.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) Radio91837.this
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the box toggles
			// between just the two modes.
			if (getPlayMode() == PlaylistMode.SEQUENTIAL) {
				setPlayMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Each tap moves the saved repeat mode on: off, one track, all tracks, then off again.
			switch (readRepeatMode()) {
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

	/**
	 * Item ids carry the adapter position set in onCreateContextMenu and group ids pick the
	 * action; an id of -1 goes to the superclass untouched.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		int index = item.getItemId();
		if (index == -1) {
			result = super.onContextItemSelected(item);
		} else {
			// Adjust for any items that are offscreen
			index += listOffset;

			switch (item.getGroupId()) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Set as notification sound
				if (notificationSoundEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Set as alarm sound
				if (alarmSoundEnabled) {
					setAsRingtone(index,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				// Share
				if (shareContextEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(index);

						if (audioItem != null) {
							String s = describeTrack(audioItem);
							// Falls back to naming the station when the description is empty.
							if (s.length() == 0) {
								s = getString(
										R.string.listening_to,
										UiHelper.getStationName(
												this,
												themeId));
							}
							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(
									Radio91837.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(Radio91837.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(index);
					if (audioItem != null) {
						// The result of isStream is not used; the live-stream branch is taken
						// later in onPrepareDialog.
						audioItem.getTrackType().isStream();

						// Only the item is stored here; onPrepareDialog for the progress dialog
						// starts the fetch that matches its track type.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Cache and play: with the service bound it is called directly, otherwise a DOWNLOAD
			// intent starts it with AUTOPLAY true, which the cache receiver later turns into
			// playTrack.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist
							.getItem(index);
					// Live streams and items that are not cacheable are skipped silently.
					if ((item2 != null) && item2.isCacheable()
							&& !item2.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									item2.getUri(),
									false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item2.getUri());
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cache only: the same path as cache and play but with autoplay off, in both the
			// direct call and the intent.
			case 12:
				if (playlist != null) {
					AudioItem item3 = playlist
							.getItem(index);
					if ((item3 != null) && item3.isCacheable()
							&& !item3.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									item3.getUri(),
									false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.FROM_URI",
									item3.getUri());
							downloadIntent.putExtra(
									"com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13:
				if ((playlist != null)
						&& (audioCacheService != null)) {
					AudioItem audioItem = playlist
							.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem
								.getUri());
					}
				}
				break;

			case 14:
				// Play the selected item
				playTrack(index);
				break;

			case 15:
				// Play the selected item
				playTrack(index);
				break;

			// Pause acts only when the row is the current item of the list the service is playing,
			// and autoplay is turned off first.
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(),
								(Uri) null, this,
								audioService.getClass()));
					}
				}
				break;

			// Stop follows the same rule as pause: only the service's current item of this
			// playlist is affected.
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(),
								(Uri) null, this,
								audioService.getClass()));
					}
				}
				break;

			// Releases the service's track when the row is the one playing, and resets that URI's
			// stored cache progress to 0 whenever the cache service is bound, redrawing rows only
			// when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean listChanged;

					if (playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setAutoPlay(false);
						audioService.releaseTrack();
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUriAt(index),
									0);
						}
						listChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUriAt(index),
								0);
						listChanged = true;
					} else {
						listChanged = false;
					}

					if (listChanged) {
						BaseAdapter adapter = (BaseAdapter) Radio91837.this
								.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes directly through the bound cache service, or starts it with a DELETE intent
			// when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(index);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem
									.getUri());
						} else {
							Intent removeFromCacheIntent = new Intent(
									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							removeFromCacheIntent
									.putExtra(
											"com.galrilio.muzicaortodoxa.extra.FROM_URI",
											audioItem
													.getUri());
							startService(removeFromCacheIntent);
						}
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly, skipping the result
				// assignment below.
				return super.onContextItemSelected(item);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Inflates the controls, wires the buttons, applies the theme, restores saved dialog and title
	 * state, then builds the playlist now or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls layout arrives through a stub; a failed inflate hides the stub instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);

			// Let the inflated view keep its own ID
			stub.setInflatedId(View.NO_ID);

			// Inflate and prepare the layout since we need its button views
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) v.findViewById(R.id.track_title);

				if (tv != null) {

						try {

							// The parse can throw IllegalArgumentException, which is caught so the
							// default text colour stays.
							tv.setTextColor(ColorParser.parse("#bebebe"));
						} catch (IllegalArgumentException e) {
							// Just ignore it and don't apply a color change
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

		// The theme id is resolved once and reused by the action bar and the share text.
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setUpActionBar(ab, false, themeResolver.lookup(this, "list"));
			UiHelper.applyTheme(this, ab, themeId);
		}

		ListView list = getListView();

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);

		// Set when a track info fetch was pending at save time, which changes the load below.
		boolean gettingTrackInfo = false;

		// If we're rebinding, see if we were displaying a dialog, and then
		// recreate it
		//
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState
				.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState
				.getString("StatusText");

			// The restored title is pushed into the view at once so it survives rotation.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		this.firstLoad = savedInstanceState == null;

		// When the manager is not already loading or expanding, the activity decides how to get
		// its playlist itself.
		if (!Radio91837_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
				.isExpandable(this,
					R.array.Radio91837_track_types,
					R.array.Radio91837_track_files);

			// Create the playlist unless when using an expanded playlist, the
			// expanded playlist needs to be loaded first
			//
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;
				// The saved list is loaded with a maximum age of 0 when a track info dialog was
				// open or pending, otherwise one day, which is 86,400,000 ms.
				loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS
					.toMillis(1));
			} else {
				// A list that is not expandable is built directly from the resource arrays and
				// shown right away.
				this.playlist = new PlaylistExpander(this)
					.setName("Radio91837/radio_playlist_457519_412595_91837")
					.setResources(this, R.array.Radio91837_track_files, R.array.Radio91837_track_titles,
						R.array.Radio91837_track_descriptions, R.array.Radio91837_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlayMode())
					.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

				refreshList(list);
			}
		} else {
			// The manager is busy: the expandable flag is only recomputed on a fresh start, and
			// the spinner shows if it is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio91837_track_types, R.array.Radio91837_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			if (Radio91837_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);

		WindowHelper.applySettings(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			// Records the current rotation of the default display.
			this.rotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-row menu; each item uses the action as its group id and the adapter position
	 * as its item id, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo;
		AudioItem audioItem;
		int index;

		super.onCreateContextMenu(menu, v, menuInfo);

		adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Adjust the index for any offscreen items
		index = adapterMenuInfo.position + listOffset;

		// Rows outside the playlist get no menu items at all.
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			audioItem = this.playlist.getItem(index);

			if (audioItem != null) {
				// Track info is offered only when the row has an item, whose title heads the menu.
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(
					6,
					adapterMenuInfo.position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is also gated by isPhoneIdle.
			if (this.ringtoneEnabled && this.isPhoneIdle()) {
				menu.add(
					1,
					adapterMenuInfo.position, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(
					2,
					adapterMenuInfo.position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(
					3,
					adapterMenuInfo.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareContextEnabled) {
				menu.add(
					4,
					adapterMenuInfo.position, 0,
					R.string.audio_context_menu_share);
			}

			// Cacheable non-stream items get delete when the file is already cached, otherwise
			// cache-and-play and cache.
			if ((audioItem != null) && audioItem.isCacheable()
					&& !audioItem.getTrackType().isStream()) {
				if (isAudioFileCached(audioItem.getUri())) {
					menu.add(
						19,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(
						11,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_cache_and_play);
					menu.add(
						12,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_cache);
				}
			}
		}
	}

	/**
	 * Creates the three dialogs by id; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;
		LayoutInflater inflater;
		Dialog result;

		result = null;

		switch (id) {
		case DIALOG_LOADING_PLAYLIST:
			result = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll position.
			this.trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			result = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
					this.trackInfoView).setPositiveButton(
					android.R.string.ok,
					new DismissFlagOnClickListener(this)).setOnCancelListener(
					new Radio91837CancelListener(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while the info task runs; cancelling it goes through
			// the given listener.
			dialog = new ProgressDialog(this);
			result = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new CancelTaskOnCancelListener2(this));
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Inflates the station menu and then the default menu, keeping share and refresh only when
	 * enabled or needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		boolean result;

		result = false;
		menuInflater = this.getSupportMenuInflater();
		menuInflater
				.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sap = (ShareActionProvider) item
						.getActionProvider();

				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it describes the
					// track playing at that moment.
					sap.setShareIntent(this.createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Keep the refresh item only when a refresh action is needed
		if (this.needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now; showRefreshProgress then
			// clears the pending flag.
			if (this.refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menu);

		return result;
	}

	/**
	 * Cancels the info task with interruption and drops references to the service, the pending
	 * item and the cover image drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackInfoItem = null;

		this.audioService = null;

		if (this.coverImage != null) {
			this.coverImage.setImageDrawable(null);
			this.coverImage.setBackgroundDrawable(null);
			this.coverImage = null;
		}
	}

	/**
	 * Plays the tapped row; a negative adjusted position is ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		int realPosition;

		// Adjust the index, if necessary
		realPosition = this.listOffset + position;

		if (realPosition >= 0) {
			this.playTrack(realPosition);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean itemHandled = false;

		switch (item.getItemId()) 
		{
			case R.id.stop:
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(),
							(Uri) null, this, this.audioService.getClass()));
				}
				itemHandled = true;
				break;

			// The list position is saved first so refreshList can restore it after expansion.
			case R.id.refresh:
				// Expand the playlist
				savePreferences();
				expandPlaylist();
				itemHandled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				itemHandled = true;
				break;

			// The shuffle items leave itemHandled false, so the item is also passed to
			// UiHelper.handleOptionsItem and the superclass.
			case R.id.shuffle_mode_on:
				setPlayMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlayMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items are handled only when a playlist exists; otherwise they fall
				// through to the helpers too.
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.goto_current_track:
				// This item shows the no-current-track message every time.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
		}

		return itemHandled || UiHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position, player state and current track whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		savePreferences();

		this.retainingConfiguration = false;
	}

	/**
	 * Fills the track info dialog from the stored texts, or, for the progress dialog, starts the
	 * task that fetches information for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set and the dialog view exists.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// Title
				TextView v;
				View rule;

				v = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (v != null) {
					// A missing or empty title shows a placeholder, while the other fields below
					// are hidden with their heading and rule.
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0)) {
						v.setText(this.trackInfoTitle);
					} else {
						v.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				v = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				rule = this.trackInfoView.findViewById(R.id.artist_line);
				if ((this.trackInfoArtist != null)
						&& (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (v != null) {
						v.setText(this.trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				// Album
				v = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				rule = this.trackInfoView.findViewById(R.id.album_line);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (v != null) {
						v.setText(this.trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				// Year
				v = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				rule = this.trackInfoView.findViewById(R.id.year_line);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (v != null) {
						v.setText(this.trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				v = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (v != null) {
						v.setText(this.trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				// Description
				v = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				rule = this.trackInfoView.findViewById(R.id.description_line);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (v != null) {
						v.setText(this.trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						// Posted so the scroll runs after layout, when the view can move to the
						// saved offset.
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (this.pendingTrackInfoItem != null) 
			{
				AudioItem pendingItem = this.pendingTrackInfoItem;

				// Live streams get their metadata through a stream task and the stream URI.
				if (pendingItem.getTrackType().isStream()) 
				{
					this.pendingTrackInfoItem = pendingItem;

					Radio91837MetadataCallback callback = new Radio91837MetadataCallback(this, pendingItem);
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

					this.pendingTask = streamInfoTask;
					streamInfoTask.execute(new String[] { pendingItem.getUri() });
				} else {
					pendingTrackInfoItem = pendingItem;
					Radio91837TrackInfoCallback callback = new Radio91837TrackInfoCallback(this,
							pendingItem);

					// Assets are opened through the asset manager, prefixed by the playlist folder
					// when one is set.
					if (pendingItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						pendingTask = task;

						try {
							String filename = pendingItem.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;

							if ((assetFolder != null)
									&& !"".equals(assetFolder)) {
								// Example: folder "music" and URI "a.mp3" open the asset
								// "music/a.mp3".
								filename = assetFolder + "/" + filename;
							}

							AssetFileDescriptor fd = getAssets()
									.openFd(filename);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and a
							// runnable is posted to report the item instead.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio91837TrackInfoRunnable(this,
										pendingItem));
							}
						}
					} else {
						// Other items are read from their URI by a file task.
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { pendingItem.getUri() });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so a runnable posted to the
				// handler reports it.
				if (handler != null) {
					handler.post(new Radio91837ToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, an expanded status leads to expanding again, a saved status to
	 * loading with a one-day limit, and any other status to nothing.
	 */
	@Override
	protected void onRestart() {
		PlaylistStatus ps;

		super.onRestart();

		// If the playlist is expandable, reload it when returning to the
		// activity
		//
		if (this.playlistExpandable) {
			ActivityTracker.onRestart();
			ps = Radio91837_PlaylistManager.readStatus(this);

			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED) {
				// Playlist is saved; load it with a maximum age of one day
				//
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume, which applies it once and clears it.
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		this.retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the list scroll state and the dialog, title and refresh flags under the keys onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) 
	{
		super.onSaveInstanceState(state);

		this.listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", this.listState);

		if (this.pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the dialog shows; otherwise the key is absent
		// and onCreate falls back to 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady",
				this.refreshInProgress);
		state.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player and cache services and registers the receivers, then refreshes the progress
	 * display.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		UiHelper.applyActionBarTheme(getSupportActionBar(), this.themeId);
		this.playerType = PodcastPreferences.getDefaultPlayerType(this);

		// Bind to the player unless it is already bound or being bound
		if (!this.serviceConnected && !this.bindingRequested) {
			Intent bindIntent;

			this.bindingRequested = true;
			// The bind intent carries the START action and the same player type value, 3, that the
			// play button sends.
			bindIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
					AudioService.class);
			bindIntent
					.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
							3);
			bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which loads this station's cache
		if (this.audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class), this.secondaryConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (this.audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
			registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
		}

		if (this.audioServiceReceiver == null) 
		{
			IntentFilter broadcastFilter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, broadcastFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter2;

			filter2 = new IntentFilter(
					"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Shows the current time and buttons at once instead of waiting for the next position
		// broadcast.
		updateProgress();
	}

	/**
	 * Saves an expandable playlist, cancels the load task, unbinds both services, unregisters all
	 * four receivers and drops cached views, undoing onStart.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Save an expandable playlist unless it is already being saved
		//
		if (this.playlistExpandable && !Radio91837_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		if (this.serviceConnected) {
			// Unbind the player
			//
			unbindService(this.playerConnection);
			this.serviceConnected = false;
			// Clearing both flags lets the next onStart bind again.
			this.bindingRequested = false;
		}

		// Unbind the audio cache service
		if (this.audioCacheService != null) {
			unbindService(this.secondaryConnection);
			this.audioCacheService = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Views are looked up again after a restart instead of using stale references.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing is released when the user leaves the activity
	}

	/**
	 * Builds the "listening to" text for an item, for example title "Hymn" with album "A", no
	 * artist and year "1999" gives "Hymn (A, 1999)". When the URI may be shared it is added after
	 * a space. Without a title the URI alone is used, or an empty string when it is empty too, and
	 * a null item also gives an empty string. The result is always passed through the listening_to
	 * format string.
	 */
	private String describeTrack(AudioItem item) {
		String result;

		// Concatenate the "now listening" message along with describing the
		// current track

		result = "";
		if (item != null) 
		{
			// At a minimum, show the current item's title
			//
			result = item.getTitle();
			if ((result != null) && (result.length() > 0)) 
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean appendedAlbum;
				boolean appendedArtist;
				boolean appendedYear;

				appendedAlbum = ((album != null) && (album.length() > 0));
				appendedArtist = ((artist != null) && (artist.length() > 0));
				appendedYear = ((year != null) && (year.length() > 0));

				if (appendedAlbum || appendedArtist || appendedYear) {
					result += " (";

					// List whichever of album, artist and year are available
					//
					if (appendedAlbum) {
						result += album;
						if (appendedArtist) {
							result += ", " + artist;
						}
						if (appendedYear) {
							result += ", " + year;
						}
					} else if (appendedArtist) {
						result += artist;
						if (appendedYear) {
							result += ", " + year;
						}
					} else if (appendedYear) {
						result += year;
					}

					result += ")";
				}

				if (item.isUriShared()) {
					if (result.length() > 0) {
						result += " ";
					}

					result += item.getUri();
				}
			} else {
				result = item.getUri();
				if ((result != null) && (result.length() > 0)) {
					result = item.getUri();
				} else {
					result = "";
				}
			}
		}

		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, isPhoneIdle; each failure shows its own
	 * toast. Otherwise the ringtone service is started with the item, the playlist folder and the
	 * type.
	 */
	private void setAsRingtone(int index, int type) {
		String state;
		// Start a service to set the item as a ringtone
		//
		state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			AudioItem audioItem;

			audioItem = (this.playlist.isValidIndex(index) == true ? this.playlist
					.getItem(index) : null);
			if (audioItem == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (audioItem.getTrackType().isStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
				} else if (!isPhoneIdle()
						&& (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
					ringtoneIntent
							.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM",
									audioItem);
					ringtoneIntent.putExtra(
							"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.getFolder());
					ringtoneIntent.putExtra(
							"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
			}
		}
	}

	/**
	 * Asynchronously loads the playlist
	 *
	 * @param maxAgeMillisecs
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// The load goes through the playlist manager service; the result comes back as a broadcast
		// to PlaylistManagerReceiver.
		Intent playlistIntent;

		playlistIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.LOAD",
				null, this, Radio91837_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91837_playlist.json");
		playlistIntent
				.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecs);

		startService(playlistIntent);
	}

	/**
	 * Receives the playlist manager's results and swaps the loaded or expanded list into the
	 * activity and, when appropriate, the service.
	 */
	private class PlaylistManagerReceiver extends android.content.BroadcastReceiver 
	{
		final Radio91837 radio;
		
		public PlaylistManagerReceiver(Radio91837 radio) 
		{
			this.radio = radio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean isPlaying = false;
			
			String action = intent.getAction();
			
			if ("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Computed before the swap, so it compares the service's list with the activity's
				// previous list; a service with no list counts as playing it.
				isPlaying = (this.radio.audioService != null)
						&& ((this.radio.audioService.getPlaylist() == null)
								|| this.radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
				
				PlaylistMode mode = radio.getPlayMode();
				
				// The list comes from the manager's static slot, not from the intent.
				Playlist loadedPlaylist = Radio91837_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					this.radio.playlist = loadedPlaylist;
					// The saved repeat and play modes are applied again, so a loaded list follows
					// the user's current choice.
					this.radio.playlist.setRepeatMode(this.radio.readRepeatMode());
					this.radio.playlist.setPlaylistMode(mode);

					Radio91837.applyPlaylist(this.radio, this.radio.playlist);
					this.radio.refreshList(this.radio.getListView());

					// A loaded list is saved back at once; the expanded branch below does not do
					// this.
					this.radio.savePlaylist();

					if (isPlaying) 
					{
						this.radio.audioService.setPlaylist(radio.playlist);
						this.radio.audioService.refresh();
					}

					this.radio.updateProgress();

					if (this.radio.audioService != null) 
					{
						if (this.radio.isPlayingThisPlaylist()) 
						{
							PlayerState ps = this.radio.audioService.getState();
							// If the service is paused on this list, blinking resumes as it would
							// after a Paused broadcast.
							if (ps == PlayerState.Paused) 
							{
								if (this.radio.progressTimer != null) 
								{
									this.radio.progressTimer.start();
								}
							}
						}
					}
				}
			} 
			else if ("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// If the playlist has not been loaded, expand the current
				// playlist
				//
				this.radio.expandPlaylist();
			} 
			else if ("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				isPlaying = (this.radio.audioService != null)
						&& ((this.radio.audioService.getPlaylist() == null)
								|| this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist));

				PlaylistMode mode = this.radio.getPlayMode();
								
				Playlist loadedPlaylist = Radio91837_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					this.radio.playlist = loadedPlaylist;
					this.radio.playlist.setRepeatMode(this.radio.readRepeatMode());
					this.radio.playlist.setPlaylistMode(mode);

					Radio91837.applyPlaylist(this.radio, this.radio.playlist);
					this.radio.refreshList(this.radio.getListView());

					if (isPlaying) {
						this.radio.audioService.setPlaylist(radio.playlist);
						this.radio.audioService.refresh();
					}
				}

				// The spinner is hidden even when no expanded list could be taken from the
				// manager.
				radio.hideRefreshProgress();
			} 
			else if ("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
				// No action needs to be taken
			} 
			else if ("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String s = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
				if (s != null) {
					// Only ERROR_EXPANDING is acted upon, by hiding the spinner; other statuses
					// are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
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

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist, then restores the
	 * saved scroll position from the preferences savePreferences writes. On the first load it
	 * starts track 0 when the service asks to start playing, or is idle and playing another list;
	 * firstLoad is cleared only once both the playlist and the service exist, so a later call can
	 * still do this.
	 */
	void refreshList(ListView listView) 
	{
		if (listView != null) 
		{
			if (getListAdapter() == null) 
			{
				setListAdapter(new PlaylistAdapter(this, this.playlist,
						R.layout.audio_list_row_radio91837));
			} 
			else 
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) 
				{
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) 
			{
				int savedIndex = preferences.getInt("listIndex", 0);
				int savedHeight = preferences.getInt("listTop", 0);
				// Example: index 5 with top -20 places row 5 so that 20 pixels of it are above the
				// list's top edge.
				getListView().setSelectionFromTop(savedIndex, savedHeight);
			}

			if (this.firstLoad) {
				if ((this.playlist != null) && (this.audioService != null)) {
					boolean thisIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					if (this.audioService.shouldStartPlaying()
							|| (this.audioService.isIdle() && !thisIsPlaying)) {

						playTrack(0);
					}
					this.firstLoad = false;

				}
			}
		}
	}

	private static final int DIALOG_LOADING_PLAYLIST = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Updates the current time once a second while playing
	Runnable positionUpdater = new Radio91837ProgressRunnable(this);

	PendingLoad playlistLoader;

	// Pending load task, cancelled when the activity stops
	//
	private CacheStateUpdateTask loadTask;

	/**
	 * Makes index the current track, then asks the service to play it; the item is read through
	 * the list adapter, so refreshList must have set one. If the player is not connected, the same
	 * play intent is used to bind it; otherwise progress updates at once.
	 */
	private void playTrack(int index) 
	{
		AudioItem item;

		if (playlist != null) 
		{
			playlist.setCurrentIndex(index);
		}
		item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) 
		{
			if (audioService != null) 
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						(Uri) null, this, audioService.getClass());
				intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulling the view makes the next updateProgress reset the title from the
				// service's now-playing text.
				trackTitleView = null;

				if (!serviceConnected) {
					bindingRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateProgress();
				}
			}
		}
	}

	/**
	 * Looks up the time view only when the field is still null; a layout without it makes this a
	 * no-op.
	 */
	void setTimeText(String text) 
	{
		if (timeCurrentView == null) 
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) 
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) 
	{
		String result = null;

		switch (type) 
		{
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private boolean isAudioFileCached(String path) 
	{
		// False whenever the cache service is not bound or the path is empty; otherwise checks the
		// file at the path the service maps the URI to.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so it can be saved and shown later.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a fresh playlist, stores it in the manager's static slot and starts an EXPAND request
	 * carrying the resource array ids and the save file name, then shows the spinner. The result
	 * arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, in PlaylistManagerReceiver.
	 */
	final void expandPlaylist() 
	{
		Intent expandIntent = new Intent(
				"com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio91837_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setName("Radio91837/radio_playlist_457519_412595_91837")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlayMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (newPlaylist != null) 
		{
			Radio91837_PlaylistManager.setCurrentPlaylist(newPlaylist);

			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91837_track_files);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91837_track_titles);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91837_track_descriptions);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91837_track_types);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91837_playlist.json");
			// The manager is asked to save the expanded list, so the next start can load it
			// instead of expanding again.
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);

			showRefreshProgress();
		} else 
		{
			// With no playlist built, the user is told and the list is redrawn from the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode readRepeatMode() {
		// Uses the same preferences file as getPlayMode and setPlayMode; the stored name must
		// match a RepeatMode constant, as valueOf throws otherwise.
		return RepeatMode.valueOf(getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE).getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Reads the saved play mode; without one it takes the activity list's mode, then the service's
	 * mode, and finally SEQUENTIAL.
	 */
	final PlaylistMode getPlayMode() {
		PlaylistMode mode;

		// The mode saved by setPlayMode wins; without one, the list's or service's mode is used.
		String savedMode = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE).getString(
				"PLAYLIST_MODE", null);
		mode = (savedMode != null) ? PlaylistMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				mode = this.audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its top offset, and when a playlist exists its player state
	 * and current index, into this activity's own preferences; commit writes them before
	 * returning.
	 */
	private void savePreferences() 
	{
		int currentIndex;
		// This index is the top-most visible index
		//
		currentIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		// The offset is 0 when the list has no child views yet.
		int currentTop = topView == null ? 0 : topView.getTop();

		// Save the preferences
		SharedPreferences preferences = getPreferences(Context
				.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
				editor.putInt("listTop", currentTop);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist
							.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, saves it for
	 * getPlayMode, and shows a toast only for a non-empty message.
	 */
	private void setPlayMode(PlaylistMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(mode);
		}

		Playlist audioServicePlaylist = (this.audioService != null ? this.audioService
				.getPlaylist() : null);

		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local list and saves it for readRepeatMode;
	 * menu callers pass null, so only the repeat box shows a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Creates the toast once and reuses it; an empty or null message shows nothing.
	 */
	private void showToast(String value) 
	{
		if ((value != null) && (value.length() > 0)) {
			if (this.toast == null) 
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				toast.setText(value);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service is playing this
	 * playlist; in every other case play shows and pause hides.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Toggle the Play and Pause button visibilities
		boolean thisIsPlaying;

		thisIsPlaying = (isPlaying && this.isPlayingThisPlaylist());

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (thisIsPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (thisIsPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the playlist is the same one the
	 * service holds.
	 */
	final boolean isPlayingThisPlaylist() {
		return (this.audioService != null)
			&& (this.playlist != null)
			&& this.playlist
				.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Returns true when no telephony manager is available, otherwise when the device reports any
	 * phone type but none; the call state itself is not read.
	 */
	private boolean isPhoneIdle() {
		boolean isIdle;
		TelephonyManager manager;

		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			isIdle = true;
		} else {
			isIdle = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isIdle;
	}

	/**
	 * Builds a plain-text share intent. The service's now-playing text is used when it has a
	 * track, with the URI appended when sharable; otherwise the activity's current track is
	 * described; if both give nothing, the station name is shared.
	 */
	private Intent createShareIntent() 
	{
		Intent result;
		String s;

		result = null;
		s = "";

		if ((this.audioService != null) && this.audioService.hasCurrentTrack()) 
		{
			String itemTitle = this.audioService.getNowPlayingText();
			if ((itemTitle != null)
					&& (itemTitle.length() > 0)
					&& !itemTitle
							.equals(getString(R.string.no_track))) {
				// The no-track text is not shared as a title.
				s = getString(R.string.listening_to, itemTitle);
			}

			AudioItem item = this.audioService.getCurrentItem();
			if ((item != null) && item.isUriShared()) {
				if (s.length() > 0) {
					s += " ";
				}
				s += item.getUri();
			}
		} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
			s = describeTrack(this.playlist.getCurrentItem());
		}

		if (s.length() == 0) {
			s = getString(R.string.listening_to,
					UiHelper.getStationName(this, this.themeId));
		}

		result = new Intent(android.content.Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(android.content.Intent.EXTRA_TEXT, s);

		return result;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view, or, before the menu exists,
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() 
	{
		if (this.refreshMenuItem != null) 
		{
			this.refreshMenuItem
				.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshInProgress = false;
		} else 
		{
			this.refreshInProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any pending spinner request.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView((View) null);
		}

		this.refreshInProgress = false;
	}

	/**
	 * Refreshes the title, time text and buttons only while the service plays this playlist; a
	 * position of -1 shows "0:00". While playing, the position updater is posted again 1000 ms
	 * later, which keeps the time moving once a second.
	 */
	final void updateProgress() {
		if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					// The title is reset from the service only after trackTitleView was nulled, so
					// a title set by a broadcast is not overwritten on every tick.
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				// Get the currently-playing track position
				//
				int durationMillisecs = this.audioService.getPosition();

				if (durationMillisecs != -1) {
					setTimeText(TimeFormatter.format(durationMillisecs));
				} else {
					setTimeText("0:00");
				}

				if (this.audioService.isPlaying()) {
					// If the item is still playing, update the progress every
					// second
					if (this.timeCurrentView != null) {
						this.timeCurrentView.postDelayed(this.positionUpdater,
								1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Hands the playlist to the manager through its static slot before starting the SAVE request,
	 * since the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent saveIntent;

		saveIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91837.PlaylistManager.action.SAVE", null,
				this, Radio91837_PlaylistManager.class);
		saveIntent.putExtra(
				"com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91837_playlist.json");

		Radio91837_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

}
