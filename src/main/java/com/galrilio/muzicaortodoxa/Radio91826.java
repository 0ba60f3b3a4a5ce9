/*
 * Shows one radio station's track list with play controls, and drives the shared AudioService
 * through start intents while it listens to broadcasts from that service, from AudioCacheService
 * and from Radio91826_PlaylistManager. onCreate either builds the playlist directly from resource
 * arrays or asks the manager to load a saved copy; an expandable playlist is expanded by the
 * manager and handed back through a static field. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, unbinds and unregisters them all, so each callback
 * here may find the services absent. The fields playlist, audioService, audioCacheService and
 * statusText are shared state that the receivers, menus and click handlers all read and update.
 */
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

public class Radio91826 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Drives the blinking of the time text. Its start() is called from stopProgressUpdater when
	 * playback pauses, and its stop() from startProgressUpdater when playback resumes or a new
	 * track is prepared.
	 */
	ProgressTimer progressUpdater = new ProgressTimer(new BlinkRunnable4(this));
	// Whether the blink shows the time next
	boolean blinkVisible;
	/**
	 * Posted with a one-second delay on the time view by updateProgress, and only while the
	 * service reports it is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater3(this);
	
	/**
	 * Copies the audio service's state, position, title and error broadcasts onto the controls. It
	 * is registered in onStart and unregistered in onStop, so nothing arrives while the activity
	 * is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Radio91826 activity;
		public AudioServiceReceiver(final Radio91826 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every action, errors included, is ignored unless the service holds this activity's
			// playlist, so playback started from another list never changes these controls.
			if (! activity.isPlayingFromPlaylist())
				return;
			
			if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
				      .getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
				intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
				
				// The state extra must hold the exact name of a PlayerState constant, because
				// valueOf throws for any other text.
				switch (PlayerState.valueOf(state)) {
					// A new track is starting: show the service's title, switch to the pause
					// button, end any blink, and put the bar and the time back to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.startProgressUpdater();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					
					// On stop the title is cleared, but only when it holds some text other than
					// the no-track string, so that message stays on screen.
					case Stopped:
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.startProgressUpdater();
						if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
						
					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null && activity.audioService != null)
							activity.seekBar.setMax(activity.audioService.getDuration());
						// updateProgress writes the current time and, while the service is
						// playing, schedules the next one-second refresh.
						activity.updateProgress();
						activity.updatePlayPauseButtons(true);
						activity.startProgressUpdater();
						break;
						
					// A pause shows the play button and starts the time blinking, which
					// startProgressUpdater ends once playback resumes.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.stopProgressUpdater();
						break;
						
					default:
						break;
				}
				
				// Rows are redrawn after each state change, so the row of the current track can
				// show the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds, the same unit as the seek bar's maximum
				// taken from getDuration. The time text is updated even when the seek bar has not
				// been found.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. While the service is
				// stopped, any other text is blanked unless the title already reads no-track; for
				// example, a stopped service sending a track name over a title that shows that
				// name gives an empty title.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null && (! activity.statusText.equals(activity.getString(R.string.no_track))))
				{
					text = "";
				}
				activity.setTrackTitle(text);
			} else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			} else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
				// Only a non-null message replaces the title; a broadcast without one leaves the
				// title as it was.
				String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
				if (message != null) {	
					activity.setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Receives the result broadcasts of SetRingtoneService; it is registered for both actions in
	 * onStart and dropped in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio91826 activity;
		
		public SetRingtoneReceiver(final Radio91826 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Applies playlists that Radio91826_PlaylistManager has loaded or expanded, and ends the
	 * refresh spinner when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio91826 activity;
		
		public PlaylistManagerReceiver(final Radio91826 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the activity's playlist is replaced, so it compares the
				// service's playlist with the old one. It is true when the service has no
				// playlist, or when the service holds the same playlist as the old one.
				boolean reloadNeeded = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
										activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				// Both modes are read before the new playlist is assigned, because getPlaylistMode
				// reads them from the current playlist. The loaded playlist thus takes on the
				// modes the user has now rather than those it was saved with.
				RepeatMode repeatMode = activity.getPlaybackMode();
				PlaylistMode playMode = activity.getPlaylistMode();
				
				// The manager hands the playlist back through a static field, not through the
				// intent.
				Playlist playlist = Radio91826_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playMode);
					
					// Syncing runs before the adapter update, so the rows are drawn with the
					// current index and player state copied from the service.
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.savePlaylist();
					
					// The service is given the new playlist and refreshed only in the cases found
					// above; when it holds another station's playlist, it keeps that one.
					if (reloadNeeded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					activity.updateProgress();
					
					// A paused track blinks its time again once the playlist is reloaded.
					if (activity.audioService != null && activity.isPlayingFromPlaylist() &&
							activity.audioService.getState() == PlayerState.Paused) {
						activity.stopProgressUpdater();
					}
				}
			} else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist, then save it
				activity.expandPlaylist();
			} else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved and updateProgress
				// is not called. The spinner is hidden even when the manager returned no playlist.
				boolean reloadNeeded = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
										activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				RepeatMode repeatMode = activity.getPlaybackMode();
				PlaylistMode playMode = activity.getPlaylistMode();
				
				Playlist playlist = Radio91826_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playMode);
					
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					
					if (reloadNeeded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			} else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The ERROR broadcast carries the name of a PlaylistStatus constant. Only
				// ERROR_EXPANDING hides the spinner; other statuses leave the screen as it is.
				String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Holds the activity in a field of its own because, as a static nested class, it has no outer
	 * instance.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Radio91826 activity;
		
		public AudioCacheServiceReceiver(final Radio91826 activity) {
			this.activity = activity;
		}
		
		/**
		 * Shows how a download goes in the title line, plays a track downloaded to be played, and
		 * redraws the list, whose rows show what is cached.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			// The index is -1 when there is no playlist, no URI extra, or the URI is not in this
			// playlist. In that case the title falls back to the raw URI, which may be null.
			int index = activity.playlist != null && fromUri != null ? activity.playlist.indexOfUri(fromUri) : -1;
			String title = index != -1 ? activity.playlist.getItem(index).getTitle() : fromUri;
			if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				activity.setTrackTitle(activity.getString(R.string.downloading, title));
			} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				activity.setTrackTitle(activity.getString(R.string.downloaded, title));
				// Playback starts only for a track of this playlist whose broadcast asks for it. A
				// DOWNLOAD intent sent with AUTOPLAY true from the cache-and-play menu item can
				// lead here.
				if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
					activity.playTrack(index);
			} else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
				// For errors, the text shown comes from the FILE extra, and only when it is not
				// empty.
				String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
				if (error != null && error.length() > 0)
					activity.setTrackTitle(error);
			}
			// Runs for every cache action, DELETED included, because rows show whether a track is
			// cached.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	private static boolean autoRefreshEnabled = true; 
	
	private ImageView albumArtView;
	
	/**
	 * Used in onCreate to look up the value that UiHelper.setUpActionBar receives for the action
	 * bar.
	 */
	static private ThemeHelper playlistLoader = new ThemeHelper();
	/**
	 * Name given to each playlist this activity builds, both in onCreate and in expandPlaylist.
	 */
	private static final String EXPANDABLE_PLAYLIST_TAG = "Radio91826/radio_playlist_457519_412595_91826";
	/**
	 * File name passed to the manager with each load, expand and save request, so all three work
	 * on the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio91826_playlist.json";
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheSyncTaskAlt2 cacheSyncTask;
	
	private View trackInfoView;
	/**
	 * -1 means not yet set; onCreate then fills it from UiHelper.getThemeId. It is later used for
	 * the action bar theme and for the station name in share text.
	 */
	int accentColor = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Whether the track info dialog is showing; saved and restored so the dialog's fields are
	 * filled again after recreation.
	 */
	boolean showingTrackInfo;
	Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It decides
	 * whether onCreate loads or builds the playlist, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistIsExpandable;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * before the connection arrives. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * True when a spinner was requested while the refresh menu item did not exist yet;
	 * onCreateOptionsMenu then shows it. It is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True only after a fresh start with no saved state. updateListAdapter may then start track 0
	 * once and clear the flag.
	 */
	boolean shouldRefreshList;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	private Parcelable savedListState;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	boolean debugFlag = false;
	boolean audioCacheServiceBound;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no-track string by the receivers.
	 */
	String statusText;
	/**
	 * Added to each list position to give a playlist index, both in the context menu and in list
	 * clicks.
	 */
	private int listOffset;
	/**
	 * Posts the fallback and error runnables from onPrepareDialog, so they run after the dialog
	 * has been prepared.
	 */
	private final Handler uiHandler = new Handler();
	
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	private int screenRotation = -1;
	CacheSyncTaskAlt2 task;
	
	/**
	 * Used for the bind in onStart and in playTrack, and for the unbind in onStop.
	 */
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);
	
	/**
	 * Connection to AudioCacheService. onStop unbinds it only once audioCacheService has been set.
	 */
	private ServiceConnection playlistServiceConnection = new CacheServiceConnection7(this);
	
	/**
	 * Builds a share line for one item. Title "A", artist "B", no album and year "C" give "A (B,
	 * C)"; a title with only a year gives "A (C)"; no title gives the URI. The result then goes
	 * into the listening_to format, so a null track still gives that format around an empty
	 * string.
	 */
	private String buildListeningText(AudioItem track) {
		String listeningTo = "";
		
		if (track != null) {
			String trackTitle = track.getTitle();
					
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean includeChannel = false,
							includeSubChannel = false,
							includeQuality = false;
				
				String channelName = track.getArtist(),
			           subChannelName = track.getAlbum(),
			     	   quality = track.getYear();
				if (channelName != null && channelName.length() > 0)
					includeChannel = true;
				if (subChannelName != null && subChannelName.length() > 0)
					includeSubChannel = true;
				if (quality != null && quality.length() > 0)
					includeQuality = true;
				
				listeningTo = trackTitle;
				// The parenthesis lists only the parts that are not empty, in the order artist,
				// album, year, separated by a comma and a space.
				if (includeChannel || includeSubChannel || includeQuality) {
					listeningTo += " (";
						
					if (includeChannel) {
						listeningTo += channelName;
						if (includeSubChannel)
							listeningTo += ", " + subChannelName;
						if (includeQuality)
							listeningTo += ", " + quality;
					} else if (includeSubChannel) {
						listeningTo += subChannelName;
						if (includeQuality)
							listeningTo += ", " + quality;
					} else if (includeQuality) {
						listeningTo += quality;
					}
					listeningTo += ")";
				}
				
				// A URI marked as shared follows the text after one space.
				if (track.isUriShared()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += track.getUri();
				}
			} else {
				String trackUri = track.getUri();
				if (trackUri != null && trackUri.length() > 0)
					listeningTo = track.getUri();
				else listeningTo = "";
			}
		}
		
		listeningTo = getString(R.string.listening_to, listeningTo);
		
		return listeningTo;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony. It then
	 * passes item, folder and type to SetRingtoneService. Each failed check shows a long toast
	 * naming the tone type.
	 */
	private void setRingtone(final int position, final int toneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					// currently unable to handle a live stream
					if (item.getTrackType().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
					} else if ((! hasTelephony()) && (toneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setToneIntent = new Intent(this, SetRingtoneService.class);
						setToneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						setToneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setToneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(setToneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file. maxAge goes along in milliseconds;
	 * onCreate passes 0 while track info is pending and 86400000, one day, otherwise. Results
	 * arrive as broadcasts handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
    	Intent loadPlaylistIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.LOAD", null,
    			this, Radio91826_PlaylistManager.class);
    	loadPlaylistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	loadPlaylistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(loadPlaylistIntent);
    }

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
	 * the scroll position saved by savePlaybackPreferences, then may start playback once after a
	 * fresh start.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (this.getListAdapter() == null) {
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91826);
				this.setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// With nothing saved, both values default to 0 and the list opens at its top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			if (this.shouldRefreshList && this.playlist != null && this.audioService != null) {
				boolean playlistMatches = this.playlist.isSamePlaylist(audioService.getPlaylist());
				// After a fresh start, track 0 plays when the service is idle, or when it is
				// playing a different playlist. If it is already playing this playlist, playback
				// is left alone.
				if (audioService.isIdle() ||
									(audioService.isPlaying() && (! playlistMatches))) {
					playTrack(0);
				}
				
				// Cleared only once the playlist and the service are both present; until then a
				// later call tries again.
				this.shouldRefreshList = false;
	        }
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the one the service holds, then stores its
	 * name under PLAYLIST_MODE in the shared audio settings. A null or empty message skips the
	 * toast, as the options menu does.
	 */
	private void applyPlayMode(PlaylistMode mode, String message) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// set the same mode for the playlist in the audio service
			servicePlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences audioSettings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (audioSettings != null) {
			SharedPreferences.Editor editor = audioSettings.edit();
			if (editor != null) {
				// commit writes the setting synchronously before the toast is shown.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {	
			showToast(message);
		}
	}
	
	/**
	 * Applies the mode to the service and to the activity's playlist, then stores its name under
	 * REPEAT_MODE, the key getPlaybackMode reads back.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences audioSettings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (audioSettings != null) {
			SharedPreferences.Editor editor = audioSettings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {	
			showToast(message);
		}
	}
	
	/**
	 * The repeat mode saved by applyRepeatMode, OFF if none was saved.
	 */
	RepeatMode getPlaybackMode() {
		// valueOf throws if the stored text is not the name of a RepeatMode constant.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Empty and null texts are dropped. One Toast is created lazily and reused, with only its text
	 * replaced on each call.
	 */
	private void showToast(String text) {
		if (text == null || (! (text.length() > 0)))
			return;
		
		if (toast == null)
			toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * The pause button shows only when playMode is true and the service holds this playlist; in
	 * every other case the play button shows. Both buttons are looked up lazily and kept in
	 * fields.
	 */
	void updatePlayPauseButtons(boolean playMode) {
		boolean fromPlaylist = playMode && this.isPlayingFromPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			if (fromPlaylist)
				playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			if (fromPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * False while the cache service is not bound or the URI is empty. Otherwise the check is
	 * whether a file exists at the path the cache service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Marks the position as current, gives the service this playlist, then sends it a play intent
	 * with the index. If not yet bound, it binds with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The list adapter must already be set, because its item decides whether anything is sent
		// at all.
		AudioItem track = (AudioItem) getListAdapter().getItem(position);
        if (track != null && audioService != null) {
        	audioService.setPlaylist(this.playlist);
        	audioService.refresh();
        	audioService.setAutoPlay(false);
        	
			Intent toPlay = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			toPlay.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
					position);
			startService(toPlay);
			
			// Dropping the cached view makes the next updateProgress write the service's title
			// again.
			this.trackTitleView = null;
			
			// Progress is updated right away only when already bound; otherwise it waits for the
			// bind requested here.
			if (! serviceBound) {
				bindRequested = true;
				bindService(toPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateProgress();
			}
        }
	}
	
	// brings the playlist handled by the audio service in line with the given one
	private void syncServicePlaylist(Playlist playlist) {
		// Brings the index and player state over from the service before handing over the
		// playlist. When the service holds a different playlist altogether, it returns before
		// setPlaylist, so the service keeps its own.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// A matching service playlist only passes on its player state. Otherwise the
				// service's index is kept if it still points at the item being played; if not,
				// that item is looked up in the given list, first as an item, then by URI. For
				// example, index 4 with the playing item now at 6 gives 6.
				if (! servicePlaylist.matches(this.playlist)) {
					if (! servicePlaylist.isSamePlaylist(playlist))
						return;
					
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
							(! AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = playlist.indexOf(item);
							if (currentTrack == -1)
								currentTrack = playlist.indexOfUri(item.getUri());
						} else currentTrack = -1;
					}
					
					// An index of -1 or one out of range leaves the given playlist's own current
					// index unchanged.
					if (playlist.isValidIndex(currentTrack))
						playlist.setCurrentIndex(currentTrack);
				}
				
				playlist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist, which then receives the given one
			// directly.
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}

	/**
	 * The view is looked up once and kept; nothing is written while it cannot be found.
	 */
	void setTimeText(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}
	
	/**
	 * Throws for any type other than alarm, notification or ringtone, which are the only three its
	 * callers pass.
	 */
	private String getRingtoneTypeName(int toneType) {
		String description = null;
		switch (toneType) {
		case RingtoneManager.TYPE_ALARM:
			description = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			description = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			description = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		
		return description;
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves what
	 * should be shown.
	 */
	private void setTrackTitle(final String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	/**
	 * Builds a named playlist with the current shuffle mode and repeat OFF, and makes it the
	 * manager's current playlist. The track resource arrays go to the manager in the EXPAND
	 * intent, with a request to save afterwards, and the spinner is shown. If build returns null,
	 * a toast is shown and the list is redrawn with the playlist already held.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio91826_PlaylistManager.class);

		Playlist expandablePlaylist = new PlaylistExpander(this)
			.setName(EXPANDABLE_PLAYLIST_TAG)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(this.getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(this.getClass().getName())
			.build();
		
		if (expandablePlaylist != null) {
			Radio91826_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91826_track_files);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91826_track_titles);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91826_track_descriptions);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91826_track_types);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.updateListAdapter(getListView());
		}
	}

	/**
	 * The activity's playlist decides first, then the service's, and SEQUENTIAL when neither
	 * exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playMode = null;
		
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				playMode = this.audioService.getPlaylistMode();
			} else {
				playMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return(playMode);
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, for example 12 and -30 when
	 * row 12 is partly scrolled off, which updateListAdapter passes back to setSelectionFromTop.
	 * The player state and current index are stored as well when a playlist exists.
	 */
	private void savePlaybackPreferences() {
		// save the list position and the playlist state
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (this.playlist != null) {
					// The playlist's player state must not be null here, since its name is
					// written.
					prefsEditor.putString("playerState", this.playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True whenever the bound service holds the same playlist as the activity, whatever its
	 * playing state; false while no service or no playlist is present.
	 */
	final boolean isPlayingFromPlaylist() {
		boolean isSamePlaylist = false;
		if (this.audioService != null &&
				this.playlist != null)
		{
			isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist()); 
		}
		return(isSamePlaylist);
	}
	
	private void startProgressUpdater() {
		// The blink stops, and the time is shown again, once the time view has been found.
		if (progressUpdater != null && timeCurrentView != null) {
			progressUpdater.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing telephony manager counts as having telephony; only a phone type of NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Prefers the service's now-playing text, unless it is empty or the no-track string, and
	 * appends the current URI if it is shared. Without a current track in the service, it uses the
	 * activity playlist's current item. If both give nothing, it falls back to the station name.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null &&
				trackTitle.length() > 0 &&
						(! trackTitle.equals(getString(R.string.no_track))))
			{
				listeningTo = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null && currentTrack.isUriShared()) {
				if (listeningTo.length() > 0)
					listeningTo += " ";
				listeningTo += currentTrack.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentTrack = playlist.getCurrentItem();
			listeningTo = buildListeningText(currentTrack);
		} 
		
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					UiHelper.getStationName(this, accentColor));
		}
		
		// A plain-text ACTION_SEND intent, used both by the share action provider and by the share
		// menu item.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return(shareIntent);
	}
	
	/**
	 * With the refresh item present, the spinner is shown at once and no pending flag is kept.
	 * Without it, the request is kept in refreshInProgress until onCreateOptionsMenu can show it.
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
	 * Puts the seek bar and the time text back to zero, looking the seek bar up once if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Also clears the pending flag, so a menu built later does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}
	
	/**
	 * Acts only when the service holds this playlist. With a current track it writes the title if
	 * the view is not yet cached, the position (or "0:00" for -1), and posts the next refresh
	 * while playing. Without one the time reads "0:00". The buttons follow the playing state.
	 */
	final void updateProgress() {
		if (this.audioService != null && this.isPlayingFromPlaylist()) {
		   if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null)
					this.setTrackTitle(this.audioService.getNowPlayingText());
	        	int position = audioService.getPosition();
	        	if (position != -1) {
	        		this.setTimeText(TimeFormatter.format(position));
	        	} else {
	        		this.setTimeText("0:00");
	        	}
		        if (this.audioService.isPlaying() && this.timeCurrentView != null)
		        	this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
		    } else {
				this.setTimeText("0:00");
			}
		
		   // make sure the play/pause buttons are in the correct state
		   this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Hands the playlist to the manager through its static field before starting the SAVE intent,
	 * since the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.action.SAVE", null,
        		this, Radio91826_PlaylistManager.class);
        saveIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio91826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
	
	private void stopProgressUpdater() {
		// While paused the time blinks.
		if (progressUpdater != null) {
			progressUpdater.start();
		}
	}
	
	/**
	 * Starts the first row through playTrack, so the list adapter must be set.
	 */
	void playFirstTrack() {
		playTrack(0);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is told before the default back handling runs.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play sends the playlist's current index, or 0 when there is no playlist, after giving the
	 * service this playlist. Pause and stop only forward the action to the service, and do nothing
	 * when it is not bound.
	 */
	@Override
	public void onClick(View target) {
		if (target != null) {
			int targetID = target.getId();
			
			if (targetID == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.refresh();
					
					int playlistPosition = 0;
					Intent toPlay = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					if (this.playlist != null) {
						playlistPosition = this.playlist.getCurrentIndex();
					}
					toPlay.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
							playlistPosition);
					toPlay.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
							3);
					startService(toPlay);
				}
			} else if (targetID == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
				}
			} else if (targetID == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
				}
			} else if (targetID == R.id.prev) {
				// When the service holds this playlist, the step is left to the service. Otherwise
				// only the local current index moves and the rows are redrawn, without starting
				// playback.
				if (this.isPlayingFromPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (targetID == R.id.next) {
				if (this.isPlayingFromPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (targetID == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches
				// to SHUFFLE, each with its toast.
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					applyPlayMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else applyPlayMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (targetID == R.id.indicator_repeat_box) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from the
				// stored mode.
				RepeatMode mode = getPlaybackMode();
				switch (mode) {
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The item id is the raw list position set in onCreateContextMenu, and listOffset turns it
	 * into a playlist index. The group picks the action: 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 track info, 11 cache and play, 12 cache, 19 delete from the cache. Groups the
	 * switch does not handle go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean result = false;
		
        int targetID = item.getItemId();
        if (targetID != -1) {
        	switch (item.getGroupId()) {
	        	case 1:
	        		if (this.canSetRingtone) {
	        			this.setRingtone(listOffset + targetID, RingtoneManager.TYPE_RINGTONE);
	        		}
	        		result = true;
	        		break;
	        		
	        	case 2:
	        		if (this.canSetNotificationSound) {
	        			this.setRingtone(listOffset + targetID, RingtoneManager.TYPE_NOTIFICATION);
	        		}
	        		result = true;
	        		break;
	        		
	        	case 3:
	        		if (this.canSetAlarmSound) {
	        			this.setRingtone(listOffset + targetID, RingtoneManager.TYPE_ALARM);
	        		}
	        		result = true;
	        		break;
	        		
	        	case 4:
	        		if (this.canShare) {
	        			Intent shareIntent = null;
	        			// The share text for the chosen row is built the same way as the main
	        			// share text, through buildListeningText.
	        			if (playlist != null) {
	        				AudioItem item1 = playlist.getItem(listOffset + targetID);
            			
	        				if (item1 != null) {
	        					String listeningTo = buildListeningText(item1);
	        					if (listeningTo.length() == 0) {
	        						listeningTo = getString(R.string.listening_to,
	        								UiHelper.getStationName(this, this.accentColor));
	        					}
	            			
	        					shareIntent = new Intent(Intent.ACTION_SEND);
	        					shareIntent.setType("text/plain");
	        					shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
	        				} else {
	        					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        				}
	        			} else {
	        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        			}
	        			
	        			if (shareIntent != null)
	        				startActivity(shareIntent);
	        		}
	        		result = true;
	        		break;
	        		
	        	case 6:
	        		if (playlist != null) {
	        			AudioItem item1 = playlist.getItem(listOffset + targetID);

	        			if (item1 != null) {
	        				item1.getTrackType().isStream();
	        				// The item is kept in a field, and the progress dialog shown next
	        				// starts the lookup in onPrepareDialog.
	        				this.trackInfoItem = item1;
	        				this.showDialog(DIALOG_GETTING_TRACK_INFO);
	        			}
	        		}
	        		
	        		result = true;
	        		break;
	        		
	        	case 11:
	        		if (playlist != null) {
						AudioItem item1 = playlist.getItem(listOffset + targetID);
						// Only cacheable tracks that are not live streams are downloaded, either
						// through the bound service or with a DOWNLOAD intent asking for autoplay.
						if (item1 != null && item1.isCacheable() && ! item1.getTrackType().isStream()) {
	        				if (this.audioCacheService != null) {
	        					audioCacheService.download(item1.getUri(), false, true);
	        				} else {
	        					Intent cacheTrackIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
	        							this.getApplicationContext(), AudioCacheService.class);
	        					cacheTrackIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item1.getUri());
	        					cacheTrackIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
	        					startService(cacheTrackIntent);
	        				}
						}
					}
	        		
	        		result = true;
	        		break;
	        		
	        	case 12:
	        		if (playlist != null) {
						AudioItem item1 = playlist.getItem(listOffset + targetID);
						if (item1 != null && item1.isCacheable() && ! item1.getTrackType().isStream()) {
	        				if (this.audioCacheService != null) {
	        					// Same checks as cache-and-play, but the download does not start
	        					// playback afterwards.
	        					audioCacheService.download(item1.getUri(), false, false);
	        				} else {
	        					Intent cacheTrackIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
	        							this.getApplicationContext(), AudioCacheService.class);
	        					cacheTrackIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item1.getUri());
	        					cacheTrackIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
	        					startService(cacheTrackIntent);
	        				}
						}
					}
	        		
	        		result = true;
	        		break;
	        		
	        	case 13:
	        		// Cancelling needs the bound cache service; without it nothing is sent.
	        		if (playlist != null && this.audioCacheService != null) {
	        			AudioItem item1 = playlist.getItem(listOffset + targetID);
	        			if (item1 != null)
	        				audioCacheService.cancelDownload(item1.getUri());
	        		}
	        		
	        		result = true;
	        		break;
	        		
	        	case 14:
	        		playTrack(listOffset + targetID);
        			result = true;
	        		break;
	        		
	        	case 15:
	        		playTrack(listOffset + targetID);
	        		result = true;
	        		break;
	        		
	        	case 16:
	        		if (this.audioService != null && this.playlist != null) {
	        			// Pause is sent only when the row is the current track of the playlist the
	        			// service holds.
	        			if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        					this.playlist.isCurrent(listOffset + targetID))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							
							startService(new Intent(this.audioService.getPauseAction(),
									                null, this, this.audioService.getClass()));
						}
	        		}
	       
	        		result = true;
	        		break;
	        		
	        	case 17:
	        		if (this.audioService != null && this.playlist != null) {
						// Stop is sent only under the same condition as pause: the row must be the
						// current track of the service's playlist.
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
								this.playlist.isCurrent(listOffset + targetID))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							
							startService(new Intent(this.audioService.getStopAction(), null,
									this, this.audioService.getClass()));
						}
					}

	        		result = true;
	        		break;
	        	
	        	case 18:
	        		if (this.audioService != null && playlist != null) {
	        			boolean listUpdated = false;
	        			
						// For the current track of the service's playlist, the track is also
						// released. In every case the cache service, when bound, resets that URI's
						// saved progress to 0, and the rows are redrawn only when something
						// changed.
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
								this.playlist.isCurrent(listOffset + targetID))
						{
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.releaseTrack();
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(listOffset + targetID), 0);
							}
							listUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(listOffset + targetID), 0);
							listUpdated = true;
						}

		        		if (listUpdated) {
		        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		        			if (adapter != null)
		        				adapter.notifyDataSetChanged();
		        		}
					}

	        		result = true;
	        		break;
	        		
	        	case 19:
	        		if (playlist != null) {
		        		AudioItem item1;
		        		item1 = playlist.getItem(listOffset + targetID);
		        		if (item1 != null) {
		        			if (audioCacheService != null) {
		        				// Deletion goes through the bound cache service, or otherwise a
		        				// DELETE intent starts the service.
		        				audioCacheService.deleteCached(item1.getUri());
		        			} else {
		        				Intent deletePodcastIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
			        					this.getApplicationContext(), AudioCacheService.class);
		        				deletePodcastIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item1.getUri());
		        				startService(deletePodcastIntent);
		        			}
		        		}
	        		}

	        		result = true;
	        		break;
	        		
	        	default:
	        		return(super.onContextItemSelected(item));
        	}
        } else {
        	return(super.onContextItemSelected(item));
        }
        
		return result;
	}
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout is set first, so every later findViewById can find the controls.
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the ids of their own layout.
			stub.setInflatedId(View.NO_ID);
			View radioControls = stub.inflate();
			if (radioControls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) radioControls.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// When the colour cannot be parsed, the title keeps its default colour.
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						;
					}
				}
			}
		}
		
		// Play, pause and stop all send their clicks to onClick.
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
		
		// -1 marks the colour as not yet chosen.
		if (accentColor == -1)
			accentColor = UiHelper.getThemeId(this);
		
	    final ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {	
	    	UiHelper.setUpActionBar(actionBar, false, playlistLoader.lookup(this, "list"));
	    	UiHelper.applyTheme(this, actionBar, accentColor);
	    }
	    
		ListView list = this.getListView();
		registerForContextMenu(list);
		
		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
		}
		
		// Restores the track info fields, the title and the refresh flags, so a dialog or spinner
		// that was showing comes back after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		this.shouldRefreshList = (savedInstanceState == null);
		
		// While the manager is idle, an expandable playlist gets the refresh item and is loaded
		// from file, with max age 0 while track info is pending and one day otherwise. Any other
		// playlist is built at once from the resource arrays. While the manager is busy, its
		// broadcast supplies the playlist later, and the spinner shows if it is expanding.
		if (! Radio91826_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio91826_track_types,
					R.array.Radio91826_track_files);
			if (playlistIsExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 :
					86400000L);
			} else {
				playlist = new PlaylistExpander(this)
					.setName(EXPANDABLE_PLAYLIST_TAG)
					.setResources(this, R.array.Radio91826_track_files,
					        R.array.Radio91826_track_titles,
					        R.array.Radio91826_track_descriptions,
					        R.array.Radio91826_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode(this.getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
				updateListAdapter(list);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio91826_track_types,
						R.array.Radio91826_track_files);
				if (playlistIsExpandable)
					needRefreshAction = true;
			}
			
			if (Radio91826_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // make the volume keys control audio

		ActivityTracker.onCreate(this);
		
		WindowHelper.applySettings(this);
		
       	// The current display rotation is stored in screenRotation.
       	WindowManager wm = (WindowManager) this
               .getSystemService(Context.WINDOW_SERVICE);
       	Display display = wm.getDefaultDisplay();
       	if (display != null) {
			screenRotation = display.getRotation();
       	}
	}

	/**
	 * A position outside the playlist gets no entries. The rest depend on the item: track info
	 * only for a real item, ringtone only with telephony, and, for cacheable tracks that are not
	 * streams, delete when cached or else cache-and-play and cache.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.canSetRingtone && hasTelephony())
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (this.canSetNotificationSound)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (this.canSetAlarmSound)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (canShare) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && ! item.getTrackType().isStream()) {
				if (isCached(item.getUri()))
					menu.add(19, info.position, 0,
							R.string.audio_context_menu_delete_from_cache);
				else {
					menu.add(11, info.position, 0,
							R.string.audio_context_menu_cache_and_play);
					menu.add(12, info.position, 0,
							R.string.audio_context_menu_cache);
				}
			}
		}
	}

	/**
	 * Builds the about dialog, the track info dialog and the progress dialog shown while track
	 * info is read. onPrepareDialog then fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;
		
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(context);
			break;
			
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			
			builder.setPositiveButton(android.R.string.ok, new DialogClickListener2(this));
			builder.setOnCancelListener(new DialogCancelListener2(this));
			dialog = builder.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(
					this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
						
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return(dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The station menu is inflated first and the default menu is appended after it.
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share provider receives an intent built now, from the track current at the time the
		// menu is created.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) menuItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is shown on it now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info task and drops the service reference and the album art images.
	 */
	@Override
	protected void onDestroy() {
		
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService _audioService = this.audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		this.audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * A negative playlist index is skipped; otherwise the tapped row starts playing.
	 */
	@Override
	protected void onListItemClick(final ListView listView,
			final View selectedView, final int position, final long id) {
		
		int trackIndex = listOffset + position;
		
		if (trackIndex >= 0)
			playTrack(trackIndex);
		
		super.onListItemClick(listView, selectedView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean visibilityChanged = false;
		
		// Items that set visibilityChanged are consumed here. The shuffle items leave it false and
		// also fall through to UiHelper.handleOptionsItem and super.
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(),
						null, Radio91826.this, this.audioService.getClass()));
			}
			
			visibilityChanged = true;
			break;
			
		// The scroll position is saved first, so the list rebuilt after expanding returns to the
		// same rows.
		case R.id.refresh:
			savePlaybackPreferences();
			expandPlaylist();
			visibilityChanged = true;
			break;
		
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			visibilityChanged = true;
	        break;
			
		case R.id.shuffle_mode_on:
			applyPlayMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			applyPlayMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				visibilityChanged = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				visibilityChanged = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				visibilityChanged = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService _audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			visibilityChanged = true;
			break;
		}
		
		if (visibilityChanged) {
			return(true);
		}

		if (UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
			return(true);
			
		return(false);
	}
	
	/**
	 * Saves the scroll position and the playlist state each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		savePlaybackPreferences();
		
		retainingConfig = false;
	}
	
	/**
	 * For the info dialog, each of the artist, album, year, stream and description sections is
	 * shown only when its text is not empty, and hidden together with its heading and rule
	 * otherwise. An empty title shows a no-title string instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id,
				dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
							textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				int visibility;
				View controlView;

				controlView = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalRuleView = trackInfoView.findViewById(R.id.artist_line);
				TextView textContentView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					visibility = View.VISIBLE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null) {
						textContentView.setText(trackInfoArtist);
						textContentView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null)
						textContentView.setVisibility(visibility);
				}

				controlView = trackInfoView.findViewById(R.id.album_heading);
				horizontalRuleView = trackInfoView.findViewById(R.id.album_line);
				textContentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					visibility = View.VISIBLE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null) {
						textContentView.setText(trackInfoAlbum);
						textContentView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null)
						textContentView.setVisibility(visibility);
				}

				controlView = trackInfoView.findViewById(R.id.year_heading);
				horizontalRuleView = trackInfoView.findViewById(R.id.year_line);
				textContentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					visibility = View.VISIBLE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null) {
						textContentView.setText(trackInfoYear);
						textContentView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null)
						textContentView.setVisibility(visibility);
				}

				controlView = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
				textContentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					visibility = View.VISIBLE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null) {
						textContentView.setText(trackInfoShoutcast);
						textContentView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null)
						textContentView.setVisibility(visibility);
				}

				controlView = trackInfoView.findViewById(R.id.description_heading);
				horizontalRuleView = trackInfoView.findViewById(R.id.description_line);
				textContentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					visibility = View.VISIBLE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null) {
						textContentView.setText(trackInfoDescription);
						textContentView.setVisibility(visibility);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted so that it runs after the scroll view has been laid out.
						if (scrollView != null)
							scrollView.post(new ScrollRunnable(this, scrollView));
					}
				}
				else
				{
					visibility = View.GONE;
					if (controlView != null)
						controlView.setVisibility(visibility);
					if (horizontalRuleView != null)
						horizontalRuleView.setVisibility(visibility);
					if (textContentView != null)
						textContentView.setVisibility(visibility);
				}
			}
			break;

		// Picks a task by kind of item: a stream goes to StreamInfoTask with its URI, an asset to
		// AssetLoadTask with a descriptor from the assets, and any other item to FileInfoTask with
		// its URI. With no item, an error runnable is posted instead.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isStream()) {
					StreamInfoHandler handler = new StreamInfoHandler(
							this, item);
				
					StreamInfoTask infoTask = new StreamInfoTask(handler);
					this.trackInfoTask = infoTask;
					infoTask.execute(item.getUri());
				} else {
					MetadataHandler handler = new MetadataHandler(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(handler);
						this.trackInfoTask = task;
						try {
							String filePath = item.getUri();
							// The playlist folder comes before the asset path; for example, folder
							// "f" and URI "t.mp3" open "f/t.mp3".
							String subfolder = playlist != null ? playlist.getFolder() : null;
							if (subfolder != null && ! "".equals(subfolder))
								filePath = subfolder + '/' + filePath;
							task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared and a
							// fallback runnable is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(handler);
						this.trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (this.uiHandler != null) {
					this.uiHandler.post(new TrackInfoErrorRunnable2(this));
				}
			}
			break;
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists react. A status of EXPANDED expands again, SAVED loads the file
	 * with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistIsExpandable) {
			ActivityTracker.onRestart();
	    	PlaylistStatus status = Radio91826_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(86400000L);
	    	}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);

		// The list state is kept here and applied in onResume, once the list exists again.
		savedListState = state.getParcelable("listState");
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Every key written here is read back under the same name in onCreate or
	 * onRestoreInstanceState. The dialog's scroll offset is saved only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview); 
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, using the two flags, and binds the cache service while it is
	 * not held. It registers each receiver only if it is not already registered, then brings the
	 * time and buttons up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		UiHelper.applyActionBarTheme(getSupportActionBar(), accentColor);
		
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			// This intent is only used to bind, not to start the service, and it carries the START
			// action and a player type.
			Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service loads this station's cache once bound.
		if (audioCacheService == null)
			bindService(new Intent(this, AudioCacheService.class), this.playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is neither saving nor
		// expanding.
		if (playlistIsExpandable && ! Radio91826_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// The cache service is unbound only after its connection has set audioCacheService.
		if (audioCacheService != null) {
			unbindService(this.playlistServiceConnection);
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
		
		// The cached title view and seek bar are dropped, so they are looked up again after
		// restart. Any pending spinner request is cleared as well.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService _audioService = this.audioService;
	}
}
