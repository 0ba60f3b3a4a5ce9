/*
 * Shows the station's track list and lets the user play, pause, stop, skip, shuffle and repeat.
 * Each track also offers actions for ringtones, sharing, track info and the audio cache. The
 * playlist comes either from Radio91842_PlaylistManager, which loads a saved JSON file or expands
 * the track resource arrays, or is built directly from those arrays when it is not expandable.
 * Playback runs in AudioService, which is bound in onStart and unbound in onStop. Commands go out
 * as start-service intents, and results come back through four broadcast receivers registered and
 * unregistered in the same pair of callbacks. Those receivers read and write the package-private
 * fields and call methods such as setTrackTitle, playItemAt and updatePlaybackState, so these
 * fields are the state shared with them.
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

/**
 * Audio playlist screen for the radio stream.
 */
public class Radio91842 extends SherlockListActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static boolean debugFlag = true;
	/**
	 * Shared by all instances; onCreate asks it for the "list" entry when setting up the action
	 * bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	private PlaylistCacheRefreshTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState writes it only while that dialog
	 * is shown, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2 in onPrepareDialog. Each optional one that is null or
	 * empty hides its heading, divider and text. All of them survive recreation through the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Track whose information dialog 3 is fetching. It is saved under GettingTrackInfo, and when
	 * restored it lifts the saved-playlist age limit in onCreate.
	 */
	AudioItem pendingTrack;
	/**
	 * Background fetch started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the track resource arrays go through the playlist manager. It decides between
	 * loading and expanding or building the list in place, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a start without saved state. updateListAdapter clears it after its one
	 * auto-play check.
	 */
	boolean firstLoad;
	private boolean configChanging;
	/**
	 * List scroll state captured in onSaveInstanceState, handed over by onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress is requested before the refresh menu item exists. onCreateOptionsMenu
	 * shows the spinner once the item is there, and the flag is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether dialog 2 should be filled and its scroll offset saved; it is restored from saved
	 * state in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen. The playlist receiver replaces it, and isPlayingPlaylist compares
	 * it with the service's list.
	 */
	Playlist playlist;
	/**
	 * Added to adapter positions to get playlist indices in clicks and context menus; this class
	 * never changes it from 0.
	 */
	private int listOffset;
	/**
	 * Bound playback service. It is null before binding completes and after onDestroy, and callers
	 * test it before use.
	 */
	AudioService audioService;
	private Radio91842$AudioServiceReceiver audioServiceReceiver;
	private Radio91842$PlaylistManagerReceiver playlistReceiver;
	private Radio91842$SetRingtoneReceiver ringtoneReceiver;
	private Radio91842$AudioCacheServiceReceiver cacheServiceReceiver;
	boolean cacheBound;
	/**
	 * Bound cache service. When it is null, cache actions fall back to start-service intents aimed
	 * at AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it in once.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	PendingLoad trackInfoLoader;
	TextView currentTimeView;
	SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView backgroundView;

	/**
	 * onStop unbinds only when serviceBound is true. bindRequested keeps onStart from binding
	 * again while a bind is already under way, and onStop clears both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for context menu entries and the share action; nothing in this class
	 * changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved with the
	 * instance state and compared with the no-track string by the audio receiver.
	 */
	String statusText;
	boolean hasCurrentTrack = false;
	/**
	 * Posts the track-info fallback and error runnables from onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private ServiceConnection serviceConnection = new SecondaryPlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new SecondaryCacheServiceConnection(this);
	/**
	 * The audio receiver starts this ticker while paused and stops it in the other states; a
	 * paused playlist reload also starts it.
	 */
	ProgressTimer progressTicker = new ProgressTimer(new SecondaryVisibilityToggleTask(this));
	/**
	 * updatePlaybackState posts this one second later while the service is playing.
	 */
	Runnable progressUpdater = new Radio91842ProgressUpdater(this);

	//=================================================================
	// Event listeners

	private void setAsRingtone(int position, final int type) {
		// The checks run in order: external storage mounted, a playlist, a valid item, a
		// non-stream track and, for the ringtone type only, telephony. Any failure shows a long
		// toast and starts no service, so notification and alarm sounds still work without
		// telephony.
		boolean canRingtone = true;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.getTrackType().isStream()) {
						// Streaming audio files can't be set as ringtones
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();

						canRingtone = false;
					} else if (! hasTelephony()) {
						// Ringtone not available on devices without telephony
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
							canRingtone = false;
						}
					}

					// The work goes to SetRingtoneService with the item, the playlist folder and
					// the type; its result comes back as a broadcast to ringtoneReceiver.
					if (canRingtone) {
						// Do this in a background service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}


	//=================================================================
	// Utility methods

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load Radio91842_playlist.json, passing maxAge as MAX_AGE_MILLISECS.
		// onCreate passes 0 or one day, and onRestart passes one day. The reply is PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED, and the receiver expands the arrays after the latter.
		Intent data = new Intent("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.LOAD",
				null, this, Radio91842_PlaylistManager.class);
		data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91842_playlist.json");
		data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(data);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then restores the row and offset saved by savePreferences, so a reloaded list keeps its
	 * scroll position.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio91842);
				this.setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// On a fresh start, playback begins at item 0 when the service asks to start, or when
			// it is idle and holds a different playlist. firstLoad is cleared only once both the
			// playlist and the service exist, so a call before binding leaves this check for a
			// later call.
			if (firstLoad) {
				if ((playlist != null) && (audioService != null)) {
					Playlist otherList = audioService.getPlaylist();
					boolean its = playlist.isSamePlaylist(otherList);
					if ((audioService.shouldStartPlaying()) ||
							((audioService.isIdle()) && (!its))) {
						// Auto-start with the first element
						playItemAt(0);
					}
					firstLoad = false;
				}
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded one
	void syncServicePlaylist(Playlist newList) {
		// Hands newList to the service and refreshes it. If the service's list differs from the
		// screen's playlist but is the same playlist as newList, the current track is carried
		// over. The service's index is kept while it still points at the service's current item;
		// otherwise the item is looked up in newList first as an item, then by URI. If the
		// service's list is a different playlist altogether, the method returns without touching
		// the service.
		if ((audioService != null) && (newList != null)) {
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null) {
				Playlist.prepareComparison();
				if (! audioList.matches(playlist)) {
					if (! audioList.isSamePlaylist(newList)) {
						return;
					}
					int index = audioList.getCurrentIndex();
					if ((index == -1) ||
							(! AudioItem.isSame(audioList.getItem(index),
									audioService.getCurrentItem()))) {
						// Try to find track in new list
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try by item
							index = newList.indexOf(item);
							if (index == -1) {
								// Try by file name
								index = newList.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves newList's own current index as it
					// was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the lists match, so newList shows the
				// service's state.
				newList.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.refresh();
		}
	}

	// True if the given URI has a file in the audio cache
	boolean isCached(String uri) {
		// Asks the cache service for the local path and checks the file. The result is false
		// whenever the service is unbound or the URI is empty, and the context menu then offers
		// caching instead of deletion.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Writes the mode to the screen's playlist, to the service's playlist and to the PLAYLIST_MODE
	 * preference, then toasts text if it is non-empty. Menu items pass null to stay silent.
	 * getPlaylistMode reads the mode back from the playlist objects, not from this preference.
	 */
	private void setPlaylistMode(PlaylistMode mode, String text) {
		// Save mode to the playlist object
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		// Now save mode to the audio service playlist
		Playlist svcPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.setPlaylistMode(mode);
		}

		// Save mode to preferences
		SharedPreferences prefs =
				getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Finally, show the user what came to pass
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getPlaybackMode() {
		// setRepeatMode stores mode.name(), so valueOf turns the stored string back into the same
		// constant.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
				MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The preference written here is the current value that getPlaybackMode returns for the repeat
	 * button cycle and for the playlist receiver when it loads a new list.
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		// Save mode to the service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Save mode to the playlist object
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save mode to preferences
		SharedPreferences prefs =
				getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Finally, show the user what came to pass
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	private Toast toast = null;
	/**
	 * One Toast is created lazily and reused, and its text is replaced before each show.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)){
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
		// the service is playing this screen's playlist; otherwise play shows.
		boolean play = isPlaying && isPlayingPlaylist();
		// Update playing item status display
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the playlist index, hands the whole playlist to the service, turns off auto-resume and
	 * sends the play action with TRACK_INDEX. Apart from moving the index, nothing happens while
	 * audioService is null.
	 */
	void playItemAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is read through the list adapter, so the adapter must already be set and
		// position must be valid for it.
		Object obj = getListAdapter().getItem(position);
		AudioItem item = (AudioItem) obj;
		if (item != null) {
			if (audioService != null) {
				// Start playing
				audioService.setPlaylist(playlist);
				audioService.refresh();

				// Don't try to resume
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached view makes the next updatePlaybackState set the title from
				// the service's now-playing text.
				trackTitleView = null;
				// If no connection is up yet, the same play intent also binds; otherwise the
				// display is refreshed right away.
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}

	void setCurrentTime(String amt) {
		// Looks up the time label once and caches it; nothing happens if the layout has no such
		// view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) Radio91842.this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(amt);
		}
	}

	/**
	 * Helper method - gets name of ringtone type
	 * @param type ringtone type
	 * @return name of equivalent ringtone type as string
	 */
	private String getRingtoneTypeName(int type) {
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException,
		// so callers may pass only those.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private TextView trackTitleView;
	void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the latest title is still saved
		// with the instance state.
		statusText = title;
		// The view is looked up again after onStop or playItemAt cleared it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) Radio91842.this.findViewById(R.id.track_title);
		}
		if (trackTitleView == null) {
		} else {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Unlike onCreate's non-expandable path, the builder gets no resource arrays here. Its
	 * playlist is published as the manager's current playlist, and the four array ids go to the
	 * manager as extras with a request to save after expanding. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. If the builder returns null, a
	 * toast is shown and the list is redrawn with the playlist already present.
	 */
	final void expandPlaylist() {
		// Call the service
		Intent data = new Intent("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio91842_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newList = expander
				.setName("Radio91842/radio_playlist_457519_412595_91842")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (newList != null) {
			Radio91842_PlaylistManager.setCurrentPlaylist(newList);
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91842_track_files);
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91842_track_titles);
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91842_track_descriptions);
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91842_track_types);
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91842_playlist.json");
			data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(data);
			showProgress();
		} else {
			Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG);
			toast.show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The order of preference is the screen playlist's mode, then the service's mode, then
		// SEQUENTIAL; the saved PLAYLIST_MODE preference is not consulted.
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

	private void savePreferences() {
		// Records the first visible row and its pixel offset (0 if no row is laid out) for
		// updateListAdapter, together with the playlist's player state and current index.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when the service is bound and its list is the same playlist as the screen's.
		// The audio receiver, the buttons and prev and next all depend on this check.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		// A device counts as a phone when the TelephonyManager is unavailable. Otherwise
		// PHONE_TYPE_NONE means no telephony, which blocks the ringtone type and hides its menu
		// entry.
		boolean onPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			onPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return onPhone;
	}

	private Intent createShareIntent() {
		// The text comes from the first source that applies. First is the service's now-playing
		// text (unless it is the no-track string) plus the current item's URI when it may be
		// shared. Next is the screen playlist's current track through describeTrack. Last is
		// listening_to with the station name.
		String shareText = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String track = audioService.getNowPlayingText();
			if ((track != null) && (track.length() > 0) &&
					! track.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, track);
			}

			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isUriShared()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem item = playlist.getCurrentItem();
			shareText = describeTrack(item);
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					UiHelper.getStationName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts present; for example, title T,
		// artist A, no album and year Y give "T (A, Y)". A shared URI is appended after a space.
		// Without a title the URI alone is used, with neither the text is empty, and the result is
		// always wrapped in listening_to.
		String track = "";
		if (item != null) {
			track = item.getTitle();
			if ((track == null) || (track.length() <= 0)) {
				track = item.getUri();
				if ((track != null) && (track.length() > 0)) {
					track = item.getUri();
				} else {
					track = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";

					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}

					track += ")";
				}

				if (item.isUriShared()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, track);
	}

	private void showProgress() {
		// If the refresh item exists, the spinner replaces it now. Otherwise progressVisible
		// remembers the request until onCreateOptionsMenu finds the item.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressVisible = false;
	}

	final void updatePlaybackState() {
		// Acts only when the service is playing this screen's playlist. The title is set only if
		// the title view has not been looked up yet. The time shows the service position, or 0:00
		// for -1 or no current track, and while playing progressUpdater is posted to run after
		// 1000 ms. The buttons are synced last.
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String name = audioService.getNowPlayingText();
					setTrackTitle(name);
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	final void savePlaylist() {
		// Call the service
		Intent data = new Intent("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.action.SAVE",
				null, this, Radio91842_PlaylistManager.class);
		data.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
				"Radio91842_playlist.json");
		// The playlist reaches the manager through the static current-playlist slot, not through
		// the intent, so it is set before startService.
		Radio91842_PlaylistManager.setCurrentPlaylist(playlist);
		startService(data);
	}

	//=================================================================
	// Event listeners

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
			// Play sends the playlist's current index (0 with no playlist) and PLAYER_TYPE 3, the
			// same type onStart binds with.
			if (id == R.id.play) {
				// Start playing
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop playing
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					// Ask the service for the previous track
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Move the playlist back and redraw (without playing)
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Ask the service for the next track
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Move the playlist forward and redraw (without playing)
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle flips between SEQUENTIAL and SHUFFLE, starting from what getPlaylistMode
				// reports.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// saved preference.
				RepeatMode mode = getPlaybackMode();
				switch (mode) {
					case OFF:
						// Go to: repeat single song
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Go to: repeat all songs
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Go to: repeat off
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
		// Each item's id is the adapter position and its group id is the action, as set up in
		// onCreateContextMenu, and listOffset turns the id into a playlist index. Groups 14 and 15
		// play the item, and 16 to 18 act only on the track the service is currently playing from
		// this list. Unknown groups go to the superclass.
		boolean wasHandled = false;
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					// Share the selected track
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String shareText = describeTrack(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											UiHelper.getStationName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast toast = Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								toast.show();
								intent = null;
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG);
							toast.show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					// Track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							PlayerType src = track.getTrackType();
							src.isStream();
							// The track is parked in pendingTrack and dialog 3 is shown;
							// onPrepareDialog then starts the fetch for it.
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download to the cache, then play
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if ((track != null) && track.isCacheable()) {
							PlayerType source = track.getTrackType();
							if (!source.isStream()) {
								// With the cache service bound, the download goes through it.
								// Otherwise a DOWNLOAD intent carries FROM_URI and AUTOPLAY true,
								// so the cache receiver plays the track once DOWNLOADED or
								// ALREADY_IN_CACHE arrives.
								if (audioCacheService != null) {
									audioCacheService.download(track.getUri(), false, true);
								} else {
									// No yet available service.  Use direct intent so
									// result will persist.
									Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
											track.getUri());
									intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
					break;

				case 12:
					// Download to the cache without playing
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if ((track != null) && track.isCacheable()) {
							PlayerType source = track.getTrackType();
							if (!source.isStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(track.getUri(), false, false);
								} else {
									// No yet available service.  Use direct intent so
									// result will persist.
									Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
											track.getUri());
									intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it, nothing happens.
						if (audioCacheService != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								audioCacheService.cancelDownload(track.getUri());
							}
						}
					}
					break;

				case 14:
					playItemAt(position);
					break;

				case 15:
					playItemAt(position);
					break;

				case 16:
					// Pause the selected track if it is the current one
					if (audioService != null) {
						if (playlist != null) {
							// Pausing requires both the same playlist and the current position, so
							// playback of another list or another track is left alone.
							boolean isPlaying =
									(playlist.isSamePlaylist(audioService.getPlaylist()) &&
											(playlist.isCurrent(position)));
							if (isPlaying) {
								audioService.refresh();
								// Don't try to resume
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 17:
					// Stop the selected track if it is the current one
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying =
									(playlist.isSamePlaylist(audioService.getPlaylist()) &&
											(playlist.isCurrent(position)));
							if (isPlaying) {
								audioService.refresh();
								// Don't try to resume
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 18:
					if (audioService != null) {
						if (playlist != null) {
							// Mark the track as not started
							boolean isPlaying =
									(playlist.isSamePlaylist(audioService.getPlaylist()) &&
											(playlist.isCurrent(position)));
							if (isPlaying) {
								audioService.refresh();
								// Don't try to resume
								audioService.setAutoPlay(false);
								audioService.releaseTrack();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUriAt(position), 0);
								}
								isPlaying = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(position), 0);
								isPlaying = true;
							} else {
								isPlaying = false;
							}

							if (isPlaying) {
								BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(track.getUri());
							} else {
								Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", track.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			wasHandled = true;
		} else {
			wasHandled = super.onContextItemSelected(item);
		}

		return wasHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) layout.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If the colour cannot be parsed, the title keeps its default colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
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


		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setUpActionBar(bar, false,
					themeHelper.lookup(this, "list"));
			UiHelper.applyTheme(this, bar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7F333333);
		}

		// Restores the track-info strings, the title and the progress and refresh flags saved by
		// onSaveInstanceState.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrack =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// firstLoad is true only without saved state, so recreating the screen never triggers
		// auto-play in updateListAdapter.
		firstLoad = (savedInstanceState == null);

		// While the manager is idle, an expandable playlist is loaded from its file, and expanded
		// by the receiver if loading fails. A non-expandable one is built here from the resource
		// arrays. While the manager is busy, its result arrives through the playlist receiver
		// registered in onStart.
		if (! Radio91842_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio91842_track_types,
							R.array.Radio91842_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; no age limit while track info is involved
				long maxAge = showingTrackInfo || gettingTrackInfo ?
						0L : (24L * 60L * 60L * 1000L);
				// The one-day limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				loadPlaylist(maxAge);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander
						.setName("Radio91842/radio_playlist_457519_412595_91842")
						.setResources(this,
								R.array.Radio91842_track_files,
								R.array.Radio91842_track_titles,
								R.array.Radio91842_track_descriptions,
								R.array.Radio91842_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(list);
			}
		} else {
			// After recreation, playlistExpandable and needRefreshAction keep their saved values.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio91842_track_types,
								R.array.Radio91842_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is still running, the spinner is requested so the recreated screen
			// shows it.
			if (Radio91842_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}


		// Volume keys control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);

		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo info)
	{
		// Each entry's item id is the adapter position, so onContextItemSelected can add
		// listOffset back, and the group id picks the action. The ringtone entry also needs
		// telephony. Cacheable non-stream tracks get either delete-from-cache or the two caching
		// entries, depending on isCached.
		super.onCreateContextMenu(menu, v, info);
		// The cast is unchecked, so this menu has to stay registered only on the list, as onCreate
		// does.
		AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) info;
		int index = listInfo.position + listOffset;
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, listInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, listInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, listInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, listInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, listInfo.position, 0,
						R.string.audio_context_menu_share);
			}
			if ((item != null) && item.isCacheable() && ! item.getTrackType().isStream()) {
				if (isCached(item.getUri())) {
					menu.add(19, listInfo.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(11, listInfo.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(12, listInfo.position, 0,
							R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 0 comes from DialogFactory. Dialog 3 is the indeterminate progress shown while
		// track info loads. Dialog 2 is the track-info dialog, whose view is kept in trackInfoView
		// for onPrepareDialog to fill.
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 3:
				// Progress while track info is fetched
				ProgressDialog pdg = new ProgressDialog(this);
				dialog = pdg;
				pdg.setMessage(getString(R.string.getting_track_info));
				pdg.setIndeterminate(true);
				pdg.setOnCancelListener(new CancelTaskOnCancelListener91842(this));
				break;

			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogClickListener91842(this))
						.setOnCancelListener(new DialogCancelListener91842(this));
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean wasHandled = false;

		if (! wasHandled) {
			MenuInflater inflater = getSupportMenuInflater();


			// The radio menu is inflated before the default one. The share provider receives an
			// intent built now, so it describes the track playing when the menu is created.
			inflater.inflate(R.menu.radio_list_options_menu, menu);
			if (showShareAction) {
				MenuItem item = menu.findItem(R.id.share);
				if (item != null) {
					ShareActionProvider provider =
							(ShareActionProvider) item.getActionProvider();
					if (provider != null) {
						provider.setShareHistoryFileName("share_history.xml");
						provider.setShareIntent(createShareIntent());
					}
				}
			} else {
				menu.removeItem(R.id.share);
			}

			inflater.inflate(R.menu.default_options_menu, menu);
			// The refresh item is remembered only when needRefreshAction is set, and a spinner
			// requested earlier is shown on it.
			if (needRefreshAction) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (progressVisible) {
					showProgress();
				}
			} else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

			wasHandled = super.onCreateOptionsMenu(menu);
		}

		return wasHandled;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info fetch and drops the service and background image
		// references; unbinding and receiver removal happen in onStop.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService tmpAudio = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;

		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = position + listOffset;
		// Negative indices are ignored; otherwise the tapped row starts playing.
		if (index >= 0) {
			playItemAt(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				wasHandled = true;
				break;

			case R.id.refresh:
				// Saving the list position first lets updateListAdapter restore it after the new
				// expansion.
				savePreferences();
				expandPlaylist();
				wasHandled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				wasHandled = true;
				break;

			// The shuffle items leave wasHandled false, so UiHelper and the superclass still see
			// the event after the mode changes.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService svc = audioService;
				}

				Toast toast = Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG);
				toast.show();
				wasHandled = true;
				break;

			default:
				break;
		}

		wasHandled = wasHandled || UiHelper.handleOptionsItem(this, item);
		wasHandled = wasHandled || super.onOptionsItemSelected(item);

		return wasHandled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// Saves the list position and player state each time the screen leaves the foreground.
		savePreferences();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. The title falls back to the no-title
		// string, while artist, album, year, shoutcast and description each show their heading,
		// divider and text only when non-empty.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {

				TextView textView;
				View okButton;
				View divider;

				// Set the track title (required)
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the track artist (optional)
				okButton = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (okButton != null) {
						okButton.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (okButton != null) {
						okButton.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the track album (optional)
				okButton = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (okButton != null) {
						okButton.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (okButton != null) {
						okButton.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the track year (optional)
				okButton = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (okButton != null) {
						okButton.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (okButton != null) {
						okButton.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the track shoutcast info (optional)
				okButton = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (okButton != null) {
						okButton.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (okButton != null) {
						okButton.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description of the track (optional)
				okButton = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (okButton != null) {
						okButton.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to saved location
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posting defers the scroll until after the dialog's current layout
							// work.
							scroll.post(new ScrollToPositionTask91842(this, scroll));
						}
					}
				} else {
					if (okButton != null) {
						okButton.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrack. Streams read stream metadata, assets go
			// through an AssetLoadTask and other files through a FileInfoTask, and the running
			// task is kept in trackInfoTask.
			AudioItem track = pendingTrack;
			if (track != null) {
				PlayerType src = track.getTrackType();
				if (src.isStream()) {
					// Streaming audio - get track information from the stream
					pendingTrack = track;
					StreamMetadataListener listener =
							new StreamMetadataListener(this, track);
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(track.getUri());
				} else {
					// Audio file - get track information from the file itself
					// First, create a callback to put the data in
					pendingTrack = track;
					TrackInfoCallback91842 callback =
							new TrackInfoCallback91842(this, track);

					if (track.isAsset()) {
						// Let's get it out of the assets
						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;
						try {
							String name = track.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// For example, folder "f" and URI "a.mp3" open "f/a.mp3"; with a null
							// or empty folder, the URI is opened as it is.
							if ((folder != null) && (! "".equals(folder))) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(name);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;

							// Display error messages on the UI thread
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask91842(this, track));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(track.getUri());
					}
				}
			} else {
				// Without a pendingTrack, an error runnable is posted instead of a fetch.
				if (handler != null) {
					// Display error messages on the UI thread
					handler.post(new TrackInfoErrorToast91842(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean wasHandled = super.onPrepareOptionsMenu(menu);
		return wasHandled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Brings an expandable list back in line with the manager after a stop. EXPANDED status
		// expands again, SAVED reloads the file with a one-day limit, and any other status leaves
		// the list as it is.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91842_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The state is only stored here; onResume applies it and then clears it.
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
		configChanging = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in listState.
		listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// pendingTrack is saved so that onCreate knows an info fetch was under way.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is written only while dialog 2 is shown; otherwise the key is left out
		// and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the playback service with PLAYER_TYPE 3 and binds the cache service. It then
		// registers each of the four receivers only if it is not already registered and refreshes
		// the playback display. Everything set up here is undone in onStop, so the two methods
		// have to stay paired.
		super.onStart();
		ActivityTracker.onStart(this);

		UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// Bind with service
		if ((! serviceBound) && (! bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind with the audio cache service, which loads this station's cache
		if (audioCacheService == null) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Radio91842$AudioCacheServiceReceiver(this);
			registerReceiver(cacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio91842$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio91842$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91842.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio91842$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}


		// Update music ui
		updatePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable) {
			if (! Radio91842_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			// Don't stop the audio engine service
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Setting audioCacheService back to null also makes the next onStart bind the cache
		// service again.
		if (audioCacheService != null) {
			unbindService(cacheConnection);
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

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes the receivers and setters look them up again after a
		// restart.
		if (trackTitleView != null) {
			trackTitleView = null;
		}
		if (seekBar != null) {
			seekBar = null;
		}

		// hideProgress also clears progressVisible.
		hideProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}
}
