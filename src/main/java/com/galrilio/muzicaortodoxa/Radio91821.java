/*
 * Shows one station's playlist in a list, with play, pause and stop controls, and drives playback
 * through a bound AudioService, with downloads through a bound AudioCacheService. On a fresh
 * start, onCreate either asks Radio91821_PlaylistManager to load a saved playlist or builds one
 * from resource arrays. The load answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
 * leads to an expansion and then PLAYLIST_EXPANDED. Each result goes through
 * PlaylistManagerReceiver, applyPlaylist and bindList. onStart binds both services and registers
 * four broadcast receivers; onStop saves, unbinds and unregisters them, so receivers only update
 * the screen between those calls. The playlist, audioService, audioCacheService and statusText
 * fields are shared by the receivers, click handlers and menus. Context-menu and list positions
 * are shifted by listOffset to get playlist indices.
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
 * Implements View.OnClickListener so that the play, pause and stop buttons wired in onCreate all
 * report to onClick, which tells them apart by view id.
 */
public class Radio91821 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so one ThemeHelper serves every instance; onCreate asks it for the "list" setting
	 * when it configures the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background sync task cancelled and dropped in onStop; nothing in this activity starts it.
     */
    private Radio91821CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, written in onSaveInstanceState from the dialog's
     * scroll view and read back in onCreate, so it survives recreation alongside the other track
     * info fields.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below fill the track info dialog in onPrepareDialog, where a null or
     * empty value hides that section's heading, line and text; all of them are saved and restored
     * with the instance state.
     */
    String trackInfoTitle; 
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being read; it is set before the progress dialog opens and saved as
	 * "GettingTrackInfo". When it is non-null after recreation, onCreate treats track info as
	 * pending and loads the playlist with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
    /**
     * Reader started by onPrepareDialog for dialog 3; onDestroy cancels it so it stops working for
     * a dead activity.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track resource arrays describe an expandable playlist; it chooses the
     * manager-service path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start with no saved state; bindList uses it once to auto-play the first
     * track and then clears it.
     */
    boolean needsInitialSelection;
    private boolean retainingInstance;
    /**
     * ListView scroll state taken from the saved bundle and applied once in onResume, after which
     * it is cleared so later resumes keep the user's scrolling.
     */
    private Parcelable listState;
    /**
     * The refresh menu item while the refresh action is shown, else null; showProgress swaps its
     * action view for a spinner.
     */
    private MenuItem refreshItem; 
    /**
     * Records that showProgress was called before the options menu existed, so onCreateOptionsMenu
     * can show the spinner when the refresh item appears; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Read by onPrepareDialog: dialog 2 fills in its fields only while this is true, and
     * onSaveInstanceState saves the dialog's scroll position only then.
     */
    boolean showingTrackInfo;
	/**
	 * Added to every list position before it is used as a playlist index, in list clicks,
	 * context-menu building and context-menu selection.
	 */
	private int listOffset;
    /**
     * The playlist this activity shows; it is replaced by the manager's current playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, or built directly in onCreate, and may still be null
     * while a load is running.
     */
    Playlist playlist;
    Radio91821CacheSyncTask backgroundTask;
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView trackTitle;
    private ImageView frostingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored, and compared with the no_track string to decide when a stopped player's title is
     * cleared.
     */
    String statusText;
    /**
     * Bound player service: null until the connection provides it and again after onDestroy, so
     * nearly every caller checks it first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean listening;
    /**
     * Bound cache service or null; onStop unbinds it and sets it back to null. Context-menu
     * actions fall back to starting AudioCacheService with an intent when it is null.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * -1 means the theme is not resolved yet; onCreate replaces it with UiHelper.getThemeId, and
	 * it later picks the action bar theme and the station name used for sharing.
	 */
	int themeStyle = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * serviceBound says the audio connection is live; bindRequested stops a second bindService
     * while one is pending. onStop resets both after unbinding, so the next onStart binds again.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    boolean pendingStart = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it from
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Connection objects are kept in fields because unbindService must receive the same instance
     * that was passed to bindService.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection22(this);
    private ServiceConnection cacheConnection = new Radio91821CacheConnection(this);
    /**
     * Runs the blink runnable while playback is paused; startTimeBlink starts it and stopTimeBlink
     * stops it.
     */
    ProgressTimer progressTimer = new ProgressTimer(new Radio91821BlinkRunnable(this));
    // Whether the blink shows the time next
    boolean blinkVisible;
    /**
     * Posted through the time view one second after updateControls finds the service playing.
     */
    Runnable progressUpdater = new Radio91821ProgressUpdater(this);

	/**
	 * Sets a playlist item as the system ringtone, notification sound or alarm by starting
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. The
	 * checks run in order: mounted shared storage, a playlist, a valid index, a non-stream track,
	 * and a phone for ringtones. Each failure shows a long toast instead of starting the service.
	 */
	private void setAsSound(int selectedId, int type) {
		// See if we can write to shared storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can write 
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which ends in the "could not get
				// selected item" toast below.
				if (playlist.isValidIndex(selectedId)) 
					item = playlist.getItem(selectedId);
				if (item != null) {
					// Live streams have no file that could become a sound, so they are refused
					// first, before the phone check.
					if (item.getTrackType().isStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getTypeName(type)), 
								Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtone can only be set on phone
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
					}
					else {
						// Start service to set ringtone
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", 
								item);
						setRingtoneIntent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", 
								playlist.getFolder());
						setRingtoneIntent.putExtra(
								"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", 
								type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 
					Toast.LENGTH_LONG)
				.show();
		}
	}
	
    /**
     * Turns a RingtoneManager type into the localized word used inside the toasts of setAsSound.
     * Any value other than ringtone, notification or alarm throws IllegalArgumentException, so
     * callers pass only those three constants, as onContextItemSelected does.
     */
    private String getTypeName(int type) {
    	String typeName = null;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		typeName = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		typeName = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		typeName = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return typeName;
    }

    /**
     * Builds the "listening to" line for one item. The title gets whichever of artist, album and
     * year are non-empty, in that order and separated by commas, inside parentheses: title "Hymn",
     * artist "Choir", no album and year "1990" give "Hymn (Choir, 1990)", while only a year gives
     * "Hymn (1990)". A shared URI is appended after a space. An item without a title shows its URI
     * instead, and a null item or URI leaves the name empty.
     */
    private String getItemText(AudioItem info) {
		String showNameText;
		if (info != null) {
			showNameText = info.getTitle();
			if (showNameText != null && showNameText.length() > 0) {
				String artistText = info.getArtist();
				String albumText = info.getAlbum();
				String yearText = info.getYear();
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
				// Parentheses are added only when at least one of the three fields is present, so
				// a bare title stays "Hymn".
				if (hasArtist || hasAlbum || hasYear) {
					String trackNameText = showNameText + " (";
					if (hasArtist) {
						trackNameText += artistText;
						if (hasAlbum)
							trackNameText += ", " + albumText;
						if (hasYear)
							trackNameText += ", " + yearText;
					}
					else if (hasAlbum) {
						trackNameText += albumText;
						if (hasYear)
							trackNameText += ", " + yearText;
					}
					else {
						if (hasYear)
							trackNameText += yearText;
					}
					showNameText = trackNameText + ")";
				}
				// The URI is appended only on the titled path; an untitled item already shows the
				// URI as its whole name.
				if (info.isUriShared()) {
					if (showNameText.length() > 0)
						showNameText += " ";
					showNameText += info.getUri();
				}
			}
			else {
				String nameText = info.getUri();
				if (nameText != null && nameText.length() > 0) {
					showNameText = info.getUri();
				}
				else
					showNameText = "";
			}
		}
		else
			showNameText = "";
		// The name is always wrapped in the listening_to format string, even when it is empty.
		String nowPlayingText = getString(R.string.listening_to, showNameText);
		return nowPlayingText;
	}

	/**
	 * True only when the service is bound, this activity has a playlist, and that playlist matches
	 * the one the service holds; the receivers and the prev/next buttons use it so they do not act
	 * on another screen's playback.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Assumes a phone when no TelephonyManager is available, and answers false only when the
	 * reported phone type is NONE, which is how the ringtone option is hidden and refused on
	 * devices without telephony.
	 */
	private boolean hasPhone() {
		boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
        	// Returns the device phone type: GSM, CDMA or NONE
    		if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
    			result = false;
        }
		return result;
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the path the
	 * service gives for that URI; while the cache service is unbound every item counts as
	 * uncached.
	 */
	private boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * These four switches return constants: the seek bar and cache indicator are off, and time
	 * display and now-playing text are on.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheIndicatorEnabled() {
		return false;
	}

	/**
	 * The repeat mode saved by setRepeatMode, OFF if none was saved.
	 */
	RepeatMode getDefaultPlaybackMode() {
		// Reads the same preferences file that setRepeatMode writes with mode.name(); valueOf
		// throws IllegalArgumentException if the stored string is not a RepeatMode constant name.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	// Hands the playlist to the audio service, keeping the track that is currently playing selected
	private void applyPlaylist(Playlist playlist) {
        // Does nothing until both the service and a playlist exist. Otherwise it reconciles the
        // current track with the service's playlist before giving the service the playlist and
        // refreshing it.
        if (audioService != null && playlist != null) {
            // Get the service's playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // In this file the argument is always the playlist field, so when the service
                // already holds a matching playlist only the player state is copied before the
                // handover.
                if (!servicePlaylist.matches(this.playlist)) {
                    // Playlists are different
                	if (!servicePlaylist.isSamePlaylist(playlist))
                		return;
                    // Restore the current track position per the activity playlist
                    int curPos = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist by
                    // identity, then by URI: if the service says index 4 but its current track now
                    // sits at 6, indexOf returns 6.
                    if (curPos == -1 || !AudioItem.isSame(servicePlaylist.getItem(curPos), audioService.getCurrentItem())) {
                        AudioItem info = audioService.getCurrentItem();
                        if (info != null) {
                        	curPos = playlist.indexOf(info);
                        	if (curPos == -1) {
                        		// Try again using the uri
                        		curPos = playlist.indexOfUri(info.getUri());
                        	}
                        }
                        else
                        	curPos = -1;
                    }
                    // -1, meaning no current item or no match, leaves the new playlist's current
                    // index as it was.
                    if (playlist.isValidIndex(curPos)) {
                        playlist.setCurrentIndex(curPos);
                    }
                }
                // Copies the service's state into the playlist so rows can show whether the
                // current track is playing or paused.
                playlist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(playlist);
            audioService.refresh();
        }
    }

	/**
	 * Stops the blink and forces the time visible, since the blink may have left it hidden;
	 * nothing happens while the time view has not been found yet.
	 */
	private void stopTimeBlink() {
		if (progressTimer != null && timeCurrent != null) {
			progressTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Puts the seek bar at 0 and shows "0:00", looking the seek bar up lazily because onStop drops
	 * the reference.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Receives the playlist manager's results; registered in onStart and unregistered in onStop,
	 * so results that arrive while the activity is stopped are missed here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Worked out before the playlist field is replaced, so it compares the service's
            	// playlist with the old one: true when the service has none or was playing this
            	// screen's previous copy.
            	boolean pendingLoad = audioService != null && 
            	(audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        		// The stored repeat mode and the current playlist mode are read before the swap
        		// and applied to the loaded playlist, so a reload keeps the user's choices.
        		RepeatMode repeatMode = getDefaultPlaybackMode();
            	PlaylistMode playlistMode = getPlaylistMode();
                // Get the playlist from the playlist manager
                Playlist aPlaylist = Radio91821_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                	// Replaces the shown playlist with the manager's copy. It is then handed to
                	// the service, bound to the list, and saved back through the manager, in that
                	// order.
                	playlist = aPlaylist;
                	playlist.setRepeatMode(repeatMode);
                	playlist.setPlaylistMode(playlistMode);
                    applyPlaylist(playlist);
                    bindList(getListView());
                    savePlaylist();
                    // A service that was playing this screen's older playlist is pointed at the
                    // new object explicitly, even if applyPlaylist returned early.
                    if (pendingLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateControls();
                    // A paused service after a reload starts the time blink again, since the fresh
                    // controls would otherwise show a steady time.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == PlayerState.Paused) {
                        startTimeBlink();
                    }
                    isCacheIndicatorEnabled();
                }
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded, so attempt to expand it
                expandPlaylist();
            }
            else if ("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED minus the save, because the expand request
                // already asks the manager to save after expanding; the spinner is hidden even
                // when no playlist came back.
                boolean pendingLoad = audioService != null && 
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getDefaultPlaybackMode();
            	PlaylistMode playlistMode = getPlaylistMode();
                // Get the playlist from the playlist manager
            	Playlist aPlaylist = Radio91821_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                	playlist = aPlaylist;
                	playlist.setRepeatMode(repeatMode);
                	playlist.setPlaylistMode(playlistMode);
                	applyPlaylist(playlist);
                    bindList(getListView());
                    if (pendingLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    isCacheIndicatorEnabled();
                }
                hideProgress();
            }
            else if (!"com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAsString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                	// The status extra must hold a PlaylistStatus constant name, else valueOf
                	// throws; only ERROR_EXPANDING has an effect, which is to stop the spinner
                	// started by expandPlaylist.
                	PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                	switch (status) {
                	case ERROR_EXPANDING:
                		// Error occurred expanding the playlist
                        hideProgress();
                        break;
                	default:
                		break;
                	}
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheIndicatorEnabled();
            // Shows how a download goes in the title line, plays a track downloaded to be
            // played, and redraws the list, whose rows show what is cached.
            String action = intent.getAction();
            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            // When the URI is not in the playlist, or there is no playlist, index stays -1 and the
            // message shows the raw URI instead of a track title.
            int index = playlist != null && fromUri != null ? playlist.indexOfUri(fromUri) : -1;
            String title = index != -1 ? playlist.getItem(index).getTitle() : fromUri;
            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                setTrackTitle(getString(R.string.downloading, title));
            }
            else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                setTrackTitle(getString(R.string.downloaded, title));
                // Starts playback only for a track found in this playlist whose download was asked
                // for with AUTOPLAY set, which is what the download-and-play menu item sets on its
                // fallback intent.
                if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
                    playTrack(index);
            }
            else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text travels in the FILE extra; an empty or missing one leaves the
                // title as it was.
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
                if (error != null && error.length() > 0)
                    setTrackTitle(error);
            }
            // Redraws after every cache broadcast, DELETED included, because rows show whether
            // each track is cached.
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores all broadcasts unless isPlaylistActive, so playback of a different playlist never
     * changes this screen's controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    if (isPlaylistActive()) {
    		    if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
    		    	// Adjust the UI controls to the player state
    		    	String state = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
    		    	intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
    		    	// The STATE extra must be a PlayerState constant name. Preparing and Playing
    		    	// show the pause button, Stopped and Paused show play, and only Paused starts
    		    	// the time blink.
    		    	switch (PlayerState.valueOf(state)) {
    				case Preparing:
    					if (audioService != null) {
    		                setTrackTitle(audioService.getNowPlayingText());
    					}
    	                updatePlayButtons(true);
    	                stopTimeBlink();
    					if (seekBar != null)
    						seekBar.setProgress(0);
                      	// Preparing zeroes the position in place, without resetProgress, because
                      	// the seek bar reference may be missing and is only reset when it exists.
                      	setTimeCurrent("0:00");
    					break;
    				case Stopped:
    					resetProgress();
    	                updatePlayButtons(false);
    	                stopTimeBlink();
                       	// Stopping clears the title unless it already reads no_track, so that
                       	// placeholder stays on screen.
                       	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
    						setTrackTitle("");
    	            	break;
    				case Playing:
    					// The seek bar spans the track, in milliseconds like its progress.
    					if (seekBar == null)
    						seekBar = (SeekBar)findViewById(R.id.seekbar);
    					if (seekBar != null && audioService != null)
    						seekBar.setMax(audioService.getDuration());
    					isSeekBarEnabled();
    					isTimeDisplayEnabled();
    	                // updateControls also schedules the one-second progress updater while the
    	                // service reports it is playing.
    	                updateControls();
    					updatePlayButtons(true);
    					stopTimeBlink();
    					break;
    				case Paused:
    		            updatePlayButtons(false);
    		            startTimeBlink();
    					break;
    				default:
    					break;
    		    	}
    		    	// Redraws the rows after every state change so the current row's play or pause
    		    	// mark follows the player.
    		    	BaseAdapter adapter = (BaseAdapter)getListAdapter();
    		    	if (adapter != null) {
    		    		adapter.notifyDataSetChanged();
    		    	}
    		    }
    		    else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
    		    	if (seekBar != null) {
    					// SEEK_POSITION is in the same unit as the seek bar's progress and max;
    					// TimeFormatter turns it into the clock text, and the time is updated
    					// whether or not the seek bar exists.
    					int progress = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
    					seekBar.setProgress(progress);
    					setTimeCurrent(TimeFormatter.format(progress));
    		    	}
    		    	else {
    		    		isTimeDisplayEnabled();
    		    		int progress = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
    					setTimeCurrent(TimeFormatter.format(progress));
    		    	}
    			}
    		    else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		    	isNowPlayingEnabled();
    		    	String title = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
    		    	// An empty or missing now-playing text becomes no_track. A real text that
    		    	// arrives while the service is Stopped and the title is not no_track is
    		    	// replaced by "", matching the Stopped branch above.
    		    	if (title != null && title.length() != 0) {
    		    		// Clear the previous title once the audio service is stopped
    		    		if (audioService != null && audioService.getState() == PlayerState.Stopped
    		    				&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
    		    			title = "";
    		    		}
    		    	}
    		    	else {
    		            title = getString(R.string.no_track);
    		    	}
    		    	setTrackTitle(title);
    		    }
    		    else if (!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)
    		    		&& "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
    		    	String result = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
    		    	if (result != null) {
    			    	setTrackTitle(result);
    		    	}
    			}
    	    }
    	}
    }

    /**
     * Plays a playlist index: marks it current, hands the playlist to the service with autoplay
     * off, and starts the service with the play action and TRACK_INDEX. Nothing is sent unless the
     * adapter has an item at that position and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        if ((AudioItem)getListAdapter().getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updateControls treat the title as unset and
            // fill in the service's now-playing text again.
            trackTitle = null;
            // When not bound yet, binds with the same intent and marks the bind as requested;
            // otherwise the controls are updated at once.
            if (!this.serviceBound) {
            	bindRequested = true;
            	bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and this screen's playlist is the active
     * one; in every other case the play button shows. For example, playing another screen's
     * playlist still shows play here.
     */
    void updatePlayButtons(boolean playing) {
        boolean showPause = playing;
        if (playing) {
            showPause = isPlaylistActive();
        }
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	if (showPause) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (showPause) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
    	if (trackTitle == null)
    		trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

	/**
	 * Looks the time view up lazily and does nothing while the layout has none.
	 */
	void setTimeCurrent(String text) {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * restores the scroll position stored by saveListPosition, defaulting to the top, and on a
     * fresh start auto-plays track 0 when the service is idle, or paused on a different playlist.
     */
    void bindList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio91821));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter )getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (needsInitialSelection && playlist != null && audioService != null) {
                boolean isSourcePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isSourcePlaylist)) {
                    playTrack(0);
                }
                // Cleared only when a playlist and a bound service were both present, so a call
                // made before binding leaves the initial selection for a later bindList.
                needsInitialSelection = false;
            }
        }
    }

    /**
     * Registers an empty named playlist as the manager's current one, then asks the manager
     * service to expand it from the track resource arrays and save it to the JSON file. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    final void expandPlaylist() {
        // Create intent
	    Intent expandIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.action.EXPAND", null, getApplicationContext(),  Radio91821_PlaylistManager.class);
	    // Create the playlist through the expander
	    String baseUrl = "Radio91821/radio_playlist_457519_412595_91821";
	    Playlist aPlaylist = new PlaylistExpander(this)
	    	.setName(baseUrl)
	    	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	    	.setPlaylistMode(getPlaylistMode())
	    	.setRepeatMode(RepeatMode.OFF)
        	.setOwner(getClass().getName())
        	.build();
	    if (aPlaylist != null) {
	    	// Set before startService because the manager service works on its current playlist.
	    	Radio91821_PlaylistManager.setCurrentPlaylist(aPlaylist);
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91821_track_files); 
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91821_track_titles);
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91821_track_descriptions);
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91821_track_types);
		    
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91821_playlist.json");
	    	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        
	    	startService(expandIntent);
	    	showProgress();
	    }
	    else {
	    	// When the builder returns null the user is told, and whatever playlist the field
	    	// already holds is bound, possibly none.
	    	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Show the list with or without a selection indicator
			bindList(getListView());
	    }
	}

    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Create intent
	    Intent loadIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.action.LOAD", null, this, Radio91821_PlaylistManager.class);
	    loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91821_playlist.json");
	    loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Start service to load playlist if invalid or older than max age specified
        startService(loadIntent);
	}

    /**
     * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
        	if (playlist != null) {
        		playlistMode = playlist.getPlaylistMode();
        	}
        	else if (audioService != null) {
    	    	playlistMode = audioService.getPlaylistMode();
        	}
	    	else
	    		playlistMode = PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores it as PLAYLIST_MODE in the shared preferences file and shows the message
     * if one is given.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
    	if (playlist != null)
    		playlist.setPlaylistMode(mode);
    	Playlist temp = null;
    	if (audioService != null)
	    	temp = audioService.getPlaylist();
        if (temp != null)
        	temp.setPlaylistMode(mode);
        // Persist the mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor settings = sharedPreferences.edit(); 
            if (settings != null) {
                settings.putString("PLAYLIST_MODE", mode.name());
                // Commit the preferences
                settings.commit(); 
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        	showToast(toastMessage);
    }
    
    /**
     * Pushes the mode to the service and to this playlist, then stores it as REPEAT_MODE, which
     * getDefaultPlaybackMode reads back for the repeat toggle and for reloaded playlists.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
        	audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Persist the mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor settings = sharedPreferences.edit(); 
            if (settings != null) {
                settings.putString("REPEAT_MODE", mode.name());
                // Commit the preferences
                settings.commit(); 
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        	showToast(toastMessage);
    }
    
    /**
     * Empty or null messages are dropped; otherwise the reused toast gets new text and is shown
     * again.
     */
    private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
    }
    
    /**
     * Picks the share text in priority order. First comes the service's now-playing text with its
     * shared URI, when a track is current. Next is the current item of this playlist, built by
     * getItemText. Last is "listening to" plus the station name. A no_track now-playing text
     * counts as empty, so a shared URI stands alone.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isUriShared()) {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem info = playlist.getCurrentItem();
            nowPlayingText = getItemText(info);
        }
        if (nowPlayingText.length() == 0) {
            String brandText = UiHelper.getStationName(this, themeStyle);
            nowPlayingText = getString(R.string.listening_to, brandText);
        }
        // Share it
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	    return shareIntent;
    }

    /**
     * With no refresh item yet, the request is remembered in startProgressWhenReady so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Always clears the pending flag, so a spinner requested before the menu existed is not shown
     * after hideProgress.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

	/**
	 * Acts only when this screen's playlist is the active one. The title is filled in only while
	 * no title view is cached, which is why playTrack and onStop drop it. A position of -1 shows
	 * "0:00", and the button state follows isPlaying.
	 */
	final void updateControls() {
        if (audioService != null && isPlaylistActive()) {
        	if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                	setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
                else {
                	setTimeCurrent("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Schedules the progress updater one second later on the time view's queue,
                    // and only while playing and after the time view is found.
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
        	}
        	else {
            	setTimeCurrent("0:00");
        	}
            updatePlayButtons(audioService.isPlaying());
        }
    }

	/**
	 * Makes this playlist the manager's current one before starting the save, since the service
	 * saves its current playlist to the named file.
	 */
	final void savePlaylist() {
        Intent saveIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.action.SAVE", null, this,  Radio91821_PlaylistManager.class);
        saveIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91821_playlist.json");
        Radio91821_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge, the pair bindList passes
	 * to setSelectionFromTop; for example index 12 with top -30 restores a row scrolled 30 pixels
	 * out of view. It also stores the player state name and current track index.
	 */
	private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        View view = getListView().getChildAt(0);
        if (view != null)
            listTop = view.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor settings = preferences.edit(); 
            if (settings != null) {
                settings.putInt("listIndex", listIndex);
                settings.putInt("listTop", listTop);
                if (playlist != null) {
                	settings.putString("playerState", playlist.getPlayerState().name());
                	settings.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // Commit the preferences
                settings.commit(); 
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons by view id. Play sends the playlist's current index, or 0
     * without a playlist. Prev and next go to the service only for the active playlist, and
     * otherwise move this playlist's own pointer and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 3 is the same value onStart sends when it first binds the
                    // service.
                    playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vid == R.id.stop) {
	            // Stop media player
	            if (audioService != null) {
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
	            }
            }
            else if (vid == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null) {
                    // Move the non-active playlist back
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter )getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // Advance the non-active playlist
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter )getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle_box) {
        		// The shuffle toggle flips between SEQUENTIAL and SHUFFLE based on
        		// getPlaylistMode, and any non-sequential mode turns shuffle off.
        		if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
        			setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		}
        		else {
        			setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
            }
        	else if (vid == R.id.indicator_repeat_box) {
                // The repeat toggle cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the stored preference rather than the playlist's own mode.
                RepeatMode playlistMode = getDefaultPlaybackMode();
                switch (playlistMode) {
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
    public void onBackPressed() {
        // Track the state of the back button
        ActivityTracker.onBackPressed(this);
        // Go back
        super.onBackPressed();
    }

    /**
     * Each item's id is its list position as added in onCreateContextMenu, so listOffset is added
     * back to get the playlist index, and the group id picks the action. An id of -1, or an
     * unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int selectedId = item.getItemId();
        if (selectedId != -1) {
            selectedId += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                // The ringtone, notification, alarm and share actions check their enabled flags
                // again before acting.
                case 1 /*CONTEXT_MENU_RINGTONE*/:
                    if (ringtoneEnabled) {
                        setAsSound(selectedId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2 /*CONTEXT_MENU_NOTIFICATION*/:
                    if (notificationEnabled) {
                        setAsSound(selectedId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3 /*CONTEXT_MENU_ALARM_SOUND*/:
                    if (alarmEnabled) {
                        setAsSound(selectedId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the chosen item's text instead of the now-playing text, falling back to
                // the station name on an empty line.
                case 4 /*CONTEXT_MENU_SHARE_ID*/:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(selectedId);
                            if (info != null) {
                                String nowPlayingText = getItemText(info);
                                if (nowPlayingText.length() == 0) {
                                    String brandText = UiHelper.getStationName(this, themeStyle);
                                    nowPlayingText = getString(R.string.listening_to, brandText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Remembers the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the task that reads the item's details.
                case 6 /*CONTEXT_MENU_TRACK_INFO*/:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null) {
                            item1.getTrackType().isStream();
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Only cacheable, non-stream items can be downloaded. The bound service is called
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
                // the later DOWNLOADED broadcast plays the track through
                // AudioCacheServiceReceiver.
                case 11 /*CONTEXT_MENU_DOWNLOAD_AND_PLAY*/:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null && item1.isCacheable() && !item1.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, true);
                            }
                            else  {
                                Intent audioCacheIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item1.getUri());
                                audioCacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                // Same as download-and-play, but the fallback intent sets AUTOPLAY false, so a
                // finished download only updates the title and rows.
                case  12/*CONTEXT_MENU_DOWNLOAD_AND_CACHE*/:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null && item1.isCacheable() && !item1.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, false);
                            }
                            else  {
                                Intent audioCacheIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item1.getUri());
                                audioCacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case  13/*CONTEXT_MENU_CANCEL_DOWNLOAD*/:
                    if (playlist != null) {
                    	if (audioCacheService != null) {
	                        AudioItem item1 = playlist.getItem(selectedId);
	                        if (item1 != null) {
	                    		audioCacheService.cancelDownload(item1.getUri());
	                        }
                        }
                    }
                    break;
                case 14 /*CONTEXT_MENU_PLAY_AUDIO*/:
                    playTrack(selectedId);
                    break;
                case 15 /*CONTEXT_MENU_PLAY_AUDIO_FROM_CACHE*/:
                    playTrack(selectedId);
                    break;
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track, so another track's row cannot stop what is playing.
                case 16/*CONTEXT_MENU_PAUSE_AUDIO*/:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsPlaylist = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsPlaylist && playlist.isCurrent(selectedId)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17 /*CONTEXT_MENU_STOP_AUDIO*/:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsPlaylist = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsPlaylist && playlist.isCurrent(selectedId)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // If the row is the one playing, the service releases the track first. Either way,
                // with a bound cache service, the item's cache progress is reset to 0 and the list
                // is redrawn.
                case 18 /*CONTEXT_MENU_REMOVE_ITEM*/:
                    if (audioService != null && playlist != null) {
                        boolean result2 = false;
                        boolean servicePlaylistIsPlaylist = playlist.matches(audioService.getPlaylist());
                        // Stop the selected item first if it is the one playing
                        if (servicePlaylistIsPlaylist && playlist.isCurrent(selectedId)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                String path = playlist.getUriAt(selectedId);
                                audioCacheService.setProgress(path, 0);
                            }
                            result2 = true;
                        }
                        if (!result2) {
                            if (audioCacheService != null) {
                                String path = playlist.getUriAt(selectedId);
                                audioCacheService.setProgress(path, 0);
                                result2 = true;
                            }
                        }
                        // Refresh the list view after a removal
                        if (result2) {
                            BaseAdapter adapter = (BaseAdapter )getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound; the DELETED broadcast then redraws the rows.
                case 19 /*CONTEXT_MENU_REMOVE_CACHED_ITEM*/:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(selectedId);
                        if (info != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(info.getUri());
                            }
                            else {
                                Intent audioCacheIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", info.getUri());
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                	result = super.onContextItemSelected(item);
                	break;
            }
        }
        else
        	result = super.onContextItemSelected(item);
        return result;
    }

	/**
	 * Builds the screen and decides how the playlist arrives. If the manager is idle, an
	 * expandable playlist is loaded through it, and otherwise one is built from resources and
	 * bound at once. If the manager is busy, the running load or expansion is left to finish and
	 * report through the receiver registered in onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // Initialize frequently accessed controls
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub becomes the radio controls layout; an inflate that returns null hides the stub
        // so no empty control area remains.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View view = stub.inflate();
        	if (view == null) {
                // Remove the music controls
            	stub.setVisibility(View.GONE);
        	}
        	else {
                TextView trackTitle = (TextView)view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                	  try {
  						// An unparseable colour raises IllegalArgumentException, which is caught
  						// so the title keeps its layout colour.
  						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
  					}
  					catch (IllegalArgumentException e) {
  					}
  	            }
        	}
        }
        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
    		stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Resolves the theme once; a value other than -1 is kept.
        if (this.themeStyle == -1) {
            themeStyle = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, this.themeStyle);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        	frosting.setBackgroundColor(0x7F333333);
        
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending while an item was being read or its dialog was showing
            // when the state was saved.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Only a fresh start, with no saved state, selects the first track once the playlist is bound
        needsInitialSelection = savedInstanceState == null;
        // The manager is idle, so this activity chooses the path itself instead of waiting on a
        // running job.
        if (!Radio91821_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether or not a playlist expander is available
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio91821_track_types, R.array.Radio91821_track_files);
            if (playlistExpandable) {
                // Tell UI that activity needs refresh action
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being shown
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create local playlist from assets
            	PlaylistExpander expander = new PlaylistExpander(this);
                String baseUri = "Radio91821/radio_playlist_457519_412595_91821";
                int filesResId = R.array.Radio91821_track_files;
            	int titlesResId = R.array.Radio91821_track_titles;
            	int descriptionsResId = R.array.Radio91821_track_descriptions;
                int typesResId = R.array.Radio91821_track_types;
            	playlist = expander.setName(baseUri)
            		.setResources(this,
            			filesResId,
            			titlesResId,
            			descriptionsResId,
            			typesResId)
                   	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                	.setPlaylistMode(getPlaylistMode())
                	.setRepeatMode(RepeatMode.OFF)
                	.setOwner(getClass().getName())
                	.build();
                bindList(listView);
            }
        }
        else {
            // After recreation the expandable and refresh flags come from the saved bundle; only a
            // fresh start works them out again.
            if (savedInstanceState == null) {
            	// Check if there is a playlist expander
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio91821_track_types, R.array.Radio91821_track_files);
            	needRefreshAction = playlistExpandable;
            }
            // Check if playlist is expanding
            if (Radio91821_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Handle hardware volume control 
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this);
        
        WindowHelper.applySettings(this);

        // Get the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	rotation = display.getRotation();
    }

    /**
     * Offers actions for the pressed row. Every item uses the raw list position as its id, and
     * onContextItemSelected adds listOffset back, while the group ids match that method's switch.
     * Nothing is offered for an index outside the playlist.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Disable the ringtone item when no phone is available
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable, non-stream items: delete when the file is
            // cached, otherwise the two download options.
            if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                if (isCached(item.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Dialog ids: 0 about, 2 track info, 3 track-info progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 0:
            	result = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new Radio91821DismissListener(this))
                            .setOnCancelListener(new Radio91821CancelListener(this))
                            .create();
                break;
            case 3:
                // An indeterminate spinner shown while the info task runs; cancelling it goes to
                // the cancel listener.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new Radio91821ProgressCancelListener(this));
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Builds the share provider's intent from the state when the menu is created, so the shared
     * text is the now-playing text of that moment. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add menu options from xml
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
		        // Get its action provider		
		        ShareActionProvider shareActionProvider = (ShareActionProvider)menuItem.getActionProvider();
	            if (shareActionProvider != null) {
	            	shareActionProvider.setShareHistoryFileName("share_history.xml");
	                shareActionProvider.setShareIntent(createShareIntent());
	            }
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); 
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info task and drops the track info item, so no result is delivered to this
     * destroyed activity. It also clears the service reference and removes the frosting view's
     * drawables.
     */
    @Override
    protected void onDestroy() {
        
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();
        
        AudioService temp = audioService;
        
        // Reject pending load
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        
        // Cleanup
        audioService = null;
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }
    
    /**
     * A position that offsets below zero is ignored; any other one plays that playlist index.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int index, long id) {
        int selectedId = index + listOffset;
        if (selectedId >= 0)
            playTrack(selectedId);
        super.onListItemClick(listView, view, index, id);
    }

    /**
     * Items that leave result false, including the two shuffle modes, go on to
     * UiHelper.handleOptionsItem and then to the superclass. The repeat items act only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop media player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so bindList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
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
                    AudioService temp = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	result = true;
            	break;
            default:
                break;
        }
        
        if (!result) {
            result = UiHelper.handleOptionsItem(this, item);
            if (!result)
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    /**
     * Saves the scroll position on every pause, so a later bindList in this or a new instance
     * returns to the same rows.
     */
    @Override
    protected void onPause() {
        
        ActivityTracker.onPause(this);
        
        super.onPause();
        
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the track info view while showingTrackInfo is set; each of artist, album,
     * year, stream metadata and description shows its heading, line and text only when non-empty.
     * Dialog 3 starts the reader that matches the item: StreamInfoTask for streams, AssetLoadTask
     * for assets, and FileInfoTask for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                // Set sub headers based on metadata availability
                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                // SHOUTCAST METADATA
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll position is applied after the dialog's layout
                            // has been measured.
                            scrollView.post(new Radio91821ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
            	// Read the track info
            	if (item.getTrackType().isStream()) {
                    trackInfoItem = item;
                    MetadataCallback22 callback = new MetadataCallback22(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;
                    Radio91821TrackInfoListener callback = new Radio91821TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;
                        try {
                        	String path = item.getUri();
                        	String folder = playlist != null ? playlist.getFolder() : null;
                        	// Asset paths are relative to the playlist folder when it is
                        	// non-empty: folder "Radio91821" and URI "a.mp3" open
                        	// "Radio91821/a.mp3".
                        	String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                    		task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the info state is cleared and a play
                            // runnable for the item is posted instead of leaving the spinner
                            // waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio91821PlayRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Radio91821UnableToGetInfoToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status re-runs the expansion,
	 * and SAVED reloads with the same one-day age limit as onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
	        ActivityTracker.onRestart();
	        PlaylistStatus playlistState = Radio91821_PlaylistManager.readStatus(this);
	        if (playlistState == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
	        }
		}
	}

    /**
     * The list state is only stored here; onResume applies it once the list is ready.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Marks a configuration-change restart in progress; onPause sets it back to false.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is saved only while track info
     * is showing, and the item being read is saved only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or a bind is pending, and
     * binds the cache service while none is held. It then registers each of the four receivers
     * only if its field is null, so repeated starts never register one twice, and finally syncs
     * the controls.
     */
    @Override
    protected void onStart() {
        
        super.onStart();
        
        ActivityTracker.onStart(this);
		
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
        
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
            Intent playIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service loads this activity's cache once bound
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Listen for download progress
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            // DELETED is included so removing a cached file redraws the rows.
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            // Listen for play changes
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Listen for ringtone results
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // Listen for playlist changes
        	IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91821.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Update control states
        updateControls();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * everything onStart set up. The view references are dropped so the next lookups fetch fresh
     * views, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        
        super.onStop();
        
        if (playlistExpandable) {
	        if (!Radio91821_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
	        }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only a live connection, and clears bindRequested so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The field is set to null after unbinding, so the next onStart binds the cache service
        // again.
        if (audioCacheService != null) {
            unbindService(cacheConnection);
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
        trackTitle = null;
        seekBar = null;
        hideProgress();
        
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService temp = audioService;
    }

}
