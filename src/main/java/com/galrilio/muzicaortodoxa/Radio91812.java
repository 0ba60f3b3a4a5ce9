/*
 * A list activity that shows one station's tracks and drives a bound AudioService to play, pause,
 * stop and move between them. It also uses AudioCacheService for downloads and
 * Radio91812_PlaylistManager to load, expand and save the playlist file. onStart binds both
 * services and registers four broadcast receivers. These call back into the package-visible
 * members here (playlist, audioService, seekBar, setTrackTitle, playTrackAt, updateNowPlaying),
 * and onStop saves the playlist, unbinds and unregisters. The playlist is either built once from
 * resource arrays or, when expandable, loaded from "Radio91812_playlist.json" and expanded when no
 * usable file exists, with results arriving by broadcast. Shuffle and repeat modes persist in
 * shared preferences and are applied to both the activity's and the service's playlist.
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
 * Displays a list of audio tracks and allows playback to be started/stopped.
 */
public class Radio91812 extends SherlockListActivity implements View.OnClickListener {
	private static boolean streamPlayerOnly = true;

	// Theme helper.
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	// Dialog IDs.
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Shown from the context menu's track-info entry; onPrepareDialog then starts the task that
	 * reads the tags, and its callback later leads to the TRACK_INFO_DIALOG_ID dialog.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	// Maximum age of a saved playlist before it is reloaded.
	static final long LOAD_PLAYLIST_THRESHOLD = 24 * 60 * 60 * 1000; // Once per day, in milliseconds.
	
	// Keys for indices/coordinates.
	static final String KEY_INDEX = "listIndex";
	/**
	 * KEY_INDEX and KEY_TOP are written by savePlaybackState into the activity's own preferences
	 * and read back by updateListAdapter to restore the scroll position.
	 */
	static final String KEY_TOP = "listTop";
	
	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it in from UiHelper only then.
	 */
	private int themeId = -1;
	
    // Type of audio service player shown in player controls.
	private PlayerType playerType = PlayerType.STREAM;
	
    // Playlist for current activity instance.
	Playlist playlist;
	
    PendingLoad playlistLoadTask;
    
	// A toast used to show messages.
    private Toast toast = null;

    // Status message displayed in listening controls.
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the instance bundle as "StatusText", and the receivers compare it with the no_track
     * string.
     */
    String statusText;
    
    // Album art displayed in listening controls.
    private ImageView albumArtView;
    
    // Buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    // Used to show current time in track.
    TextView currentTimeView;
    /**
     * Looked up lazily by id and set to null in onStop, so the next user finds it again in the
     * current layout.
     */
    SeekBar seekBar;
    /**
     * Created with the activity and used to post the track-info fallback and error runnables back
     * onto the main thread.
     */
    private final Handler handler = new Handler();
    
    // Audio service.
	AudioService audioService;
	private ServiceConnection playerConnection = new Radio91812PlaybackServiceConnection(this);
    boolean ready;
    /**
     * onStop unbinds playerConnection only while this is true, and playTrackAt binds with its play
     * intent while it is false.
     */
    boolean serviceConnected = false;
    /**
     * Keeps onStart from issuing a second bind while one is already pending; onStop resets it
     * together with serviceConnected.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private Radio91812$AudioServiceReceiver audioServiceReceiver;
    private Radio91812$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio91812$AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Audio cache service;
	AudioCacheService audioCacheService;
	/**
	 * There is no separate bound flag for this connection; onStop unbinds it only when
	 * audioCacheService is non-null.
	 */
	private ServiceConnection audioConnection = new Radio91812CacheServiceConnection(this);

    /**
     * Started when playback pauses and stopped in every other player state.
     */
    ProgressTimer progressTimer = new ProgressTimer(new Radio91812BlinkRunnable(this));
    /**
     * Posted on the time view one second after updateNowPlaying sees the service playing.
     */
    Runnable timeUpdater = new Radio91812ProgressRunnable(this);
    
    // Features supported.
    private boolean ringtoneSupported = true;
    /**
     * The ringtone, notification and
     * alarm context-menu entries are added only when their flag is true.
     */
    private boolean notificationSoundSupported = true;
    private boolean alarmSoundSupported = true;

    // Whether to display a share button.
	private boolean shareEnabled = true;
	/**
	 * When true, the options menu's share item gets a ShareActionProvider; when false the item is
	 * removed. shareEnabled separately gates the context menu's share entry (group 4).
	 */
	private boolean shareInMenu = true;
	
	// Used to set ringtone.
	private Radio91812$SetRingtoneReceiver setRingtoneReceiver;
	
	// Offset of the first list item in the playlist.
	private int listOffset;
	
    // Track info variables.
    boolean hasTrackInfo = false;
	/**
	 * Inflated when the track-info dialog is built, then filled by onPrepareDialog and read by
	 * onSaveInstanceState for the description's scroll offset.
	 */
	private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask2 cacheSyncTask;
    /**
     * True only for a fresh start without a saved bundle; updateListAdapter consumes it once, when
     * both a playlist and a bound service exist.
     */
    boolean initialSyncPending;
    
	// Scroll position of the track info description.
    int trackInfoScrollY;
	
	// Info from ID3 tags of track.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. It is saved as "GettingTrackInfo" so a restarted activity
	 * can resume the fetch, and cleared on destroy or when an asset cannot be opened.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running tag-reading task, cancelled in onDestroy.
	 */
	TrackInfoTask soundLoadTask;
	
	// Whether playlist is expandable.
	private boolean playlistExpandable;
	
	// Whether a progress indicator should be started when the action is ready.
	private boolean progressPending;
	
	// Whether a refresh action should be included on the control bar.
	private boolean needRefreshAction;
	
	// Expandable playlist update action control bar item.
    private MenuItem refreshMenuItem;
    
    // Whether track info dialog is showing.
    boolean showingTrackInfo;
    
    // Flag indicating that we're using the same activity instance, even if the orientation changed.
    private boolean retainingInstance;
    
    // State of the list view.
    private Parcelable listState;
    
    // Last known screen rotation.
    private int displayRotation = -1;
    
	/**
	 * Builds the screen, hooks up the player buttons and action bar, restores saved state, and
	 * then picks how the playlist arrives: from the playlist manager when expandable, otherwise
	 * built synchronously from resources.
	 */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.audio_list);

        // Player controls.
        ViewStub player = (ViewStub) findViewById(R.id.music_controls);
        if (player != null) {
        	player.setLayoutResource(R.layout.radio_controls);
        	// With NO_ID the inflated controls keep the id from their own layout, so later
        	// findViewById calls on R.id.play, R.id.track_title and similar still work.
        	player.setInflatedId(View.NO_ID);
        	View inflatedView = player.inflate();
        	// If inflation yields nothing, the stub is hidden and the later lookups simply find no
        	// views; every user of these views checks for null.
        	if (inflatedView == null) {
        		player.setVisibility(View.GONE);
        	} else {
	            // Set title color as well.
	            TextView titleView = (TextView) inflatedView.findViewById(R.id.track_title);
	            if (titleView != null) {
	            	try {
	            		// The parser may reject the string with IllegalArgumentException, in which
	            		// case the layout's own color stays.
	            		titleView.setTextColor(ColorParser.parse("#bebebe"));
	            	} catch (IllegalArgumentException x) {
	            		// Keep the default color.
	            	}
	            }
        	}
        }

    	// Each button is looked up only when still null and routed to onClick, which dispatches on
    	// the view id.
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

        // Theme information.
        if (themeId == -1) {
        	themeId = UiHelper.getThemeId(this);
        }
        
        // Action bar.
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
        	UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
        	UiHelper.applyTheme(this, actionBar, themeId);
    	}
        
        ListView list = getListView();
        // Long-pressing a row builds its menu in onCreateContextMenu, and choices come back
        // through onContextItemSelected.
        registerForContextMenu(list);
        
        // Semi-transparent frosting behind the list.
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
	        int bgColor = 0x7F333333;
	        background.setBackgroundColor(bgColor);
        }
        
        boolean restoringTrackInfo;
        if (icicle != null) {
        	// Restore state of track info page.
        	showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
    		pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
    		// True when the track-info dialog was showing or its fetch was still pending, and then
    		// the saved playlist is reloaded without an age limit.
    		restoringTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
    		trackInfoTitle = icicle.getString("TrackInfoTitle");
    		trackInfoAlbum = icicle.getString("TrackInfoAlbum");
    		trackInfoArtist = icicle.getString("TrackInfoArtist");
    		trackInfoYear = icicle.getString("TrackInfoYear");
    		trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
    		trackInfoDescription = icicle.getString("TrackInfoDescription");
    		trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
    		
	        // State of now playing text.
	        statusText = icicle.getString("StatusText");
	        if (statusText != null) {
	        	// Puts the saved title back on the control bar before any service broadcast
	        	// arrives.
	        	setTrackTitle(statusText);
	        }
	        progressPending = icicle.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = icicle.getBoolean("NeedRefreshAction");
	        playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
     
        // Only a fresh launch may start playback from updateListAdapter; a recreated activity (for
        // example after rotation) must not restart the player.
        initialSyncPending = icicle == null;
        // If the manager is already loading or expanding, a new request is not sent; the pending
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the playlist instead.
        if (!Radio91812_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
        		R.array.Radio91812_track_types,
		        R.array.Radio91812_track_files);
        	
			// With no track info to restore, the saved file is accepted if younger than 86,400,000
			// ms; otherwise max age 0 is sent.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload the saved playlist right away if track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? LOAD_PLAYLIST_THRESHOLD : 0);
			} else {
		        // Just read playlist once.
		        playlist = new PlaylistExpander(this)
		        	.setName("Radio91812/radio_playlist_457519_412595_91812")
		        	.setResources(this,
		        		R.array.Radio91812_track_files,
		        		R.array.Radio91812_track_titles,
		        		R.array.Radio91812_track_descriptions,
		        		R.array.Radio91812_track_types)
		        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		        	.setPlaylistMode(getPlaylistMode())
		        	.setRepeatMode(RepeatMode.OFF)
		        	.setOwner(getClass().getName())
		        	.build();
		        
		        // The playlist is ready synchronously here, so the adapter can be set right away,
		        // unlike the expandable path, which waits for a broadcast.
		        updateListAdapter(list);
			}
        } else {
        	// A recreated activity already restored playlistExpandable and needRefreshAction from
        	// the bundle, so they are recomputed only on a fresh start.
        	if (icicle == null) {
        		playlistExpandable = Playlist.isExpandable(this,
        			R.array.Radio91812_track_types,
        			R.array.Radio91812_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	// If the action bar item does not exist yet, showRefreshProgress only sets
        	// progressPending, and onCreateOptionsMenu shows the spinner later.
        	if (Radio91812_PlaylistManager.isExpanding(this)) {
        		// Expanding a remote playlist.
        		showRefreshProgress();
        	}
        }
        
		// Alter behavior of audio keys (e.g., volume).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Track which activities are visible.
		ActivityTracker.onCreate(this);
        
		WindowHelper.applySettings(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
    }
	
	/**
	 * Creates the PlaylistAdapter on first use and afterwards swaps the new playlist into the
	 * existing adapter. It then restores the scroll position and performs the one-time service
	 * sync; a null list makes the whole call a no-op.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
		        // Use visual track layout for list.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91812));
			} else {
				// List adapter already defined - its data set
				// has changed, so signal it that it needs to redo
				// the views in the list.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
		
			// Restore index/top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(KEY_INDEX, 0);
				int top = prefs.getInt(KEY_TOP, 0);
				
				// Index is the first visible row and top its pixel offset, as written by
				// savePlaybackState; with nothing saved both are 0, the top of the list.
				getListView().setSelectionFromTop(index, top);
			}
			
			// Sync the audio service player with this activity's playlist once.
			if (initialSyncPending && (playlist != null) && (audioService != null)) {
    			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			// Playback restarts from track 0 when the service asks to start, or when it is
    			// idle while holding a different playlist; an idle service already holding this
    			// playlist is left alone.
    			if (audioService.shouldStartPlaying() || (audioService.isIdle() && !samePlaylist)) {
	        		// Just re-init the current player.
	        		playTrackAt(0);
	    	    }
				
				// Cleared even when nothing was started, so later adapter updates from playlist
				// broadcasts never restart the player.
				initialSyncPending = false;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to whatever playlist the service holds, then
	 * stores it under PLAYLIST_MODE, which getPlaylistMode reads first. The toast appears only for
	 * a non-empty message, so options-menu callers pass null to stay silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getSavedMode call right afterwards already
				// sees the new value.
				editor.commit();
			}
		}
		
	    if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	/**
	 * Same pattern as setPlaylistMode, except the service gets the mode through its own
	 * setRepeatMode. The stored REPEAT_MODE is read again by onClick's repeat cycle and when the
	 * playlist manager delivers a playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
	    if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	/**
	 * Shows a toast.
	 * 
	 * @param message
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
	        // If the toast null, call Toast.makeText.
	        // Otherwise, set the text on an existing toast.
			if (toast == null) {
		        // One Toast is reused, so quick successive messages replace each other instead of
		        // queueing up.
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
		}
	}

	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing
	 */
	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service is playing this activity's
		// playlist; in every other case the play button shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets the track at the given position as ringtone, notification or alarm sound.
	 * 
	 * @param position
	 * @param soundType
	 */
	private void setTrackAsSound(int position, int soundType) {
		// Needs mounted external storage, a playlist, and a valid position. Streams are refused,
		// and so are ringtones on devices without a phone. Otherwise the item, playlist folder and
		// RingtoneManager type go to SetRingtoneService, whose result broadcasts reach
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getTrackType().isStream()) {
						// getSoundTypeName throws IllegalArgumentException for any type other than
						// ringtone, notification or alarm, which are the only types the context
						// menu passes.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param position
	 */
	void playTrackAt(int position) {
		// Moves the playlist cursor, then takes the item at the same position from the list
		// adapter, so the adapter must already be set. It then hands the playlist to the service
		// and sends a play intent carrying the index.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Autoplay is turned off because the explicit play intent below chooses the track.
			audioService.setAutoPlay(false);
			
			// Start audio service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
			startService(intent);

			// updateNowPlaying sets the title from the service only while trackTitleView is null,
			// so clearing it lets the new track's text be shown.
			trackTitleView = null;
			if (serviceConnected) {
				// Prepare current player display.
				updateNowPlaying();
			} else {
				bindRequested = true;
				// The bind reuses the play intent; bindRequested keeps onStart from binding again
				// before the connection completes.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Keeps the audio service's current track when it plays an updated playlist.
	 * 
	 * @param updatedPlaylist
	 */
	void syncServicePlaylist(Playlist updatedPlaylist) {
		if ((audioService != null) && (updatedPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepareComparison();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(updatedPlaylist)) {
						// The service is playing some other playlist, so it must keep it.
						return;
					}
					// Service is playing updated playlist. Make sure current track is same.
					int position = oldPlaylist.getCurrentIndex();
					// Index -1, or an index whose item no longer equals the service's current
					// item, means the stored index is stale and must be searched for again.
					if ((position == -1) || !AudioItem.isSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = updatedPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = updatedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					// A track that can no longer be found (-1) leaves the updated playlist's own
					// current index unchanged.
					if (updatedPlaylist.isValidIndex(position)) {
						updatedPlaylist.setCurrentIndex(position);
					}
				}
				updatedPlaylist.setPlayerState(audioService.getState());
			}
			// Reached also when the service had no playlist; the updated one is then handed over
			// as is.
			audioService.setPlaylist(updatedPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Returns true if the given track has been downloaded to the cache.
	 * 
	 * @param uri
	 * @return
	 */
	boolean isCached(String uri) {
		// False while the cache service is unbound or the URI is empty; the context menu then
		// offers download entries rather than delete-from-cache.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * 
	 * @param time
	 */
	void setCurrentTime(String time) {
		// The time view is looked up lazily; once found it stays cached until the activity goes
		// away.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Resets seekbar and time to their initial zero state.
	 */
	void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Stops the progress timer and shows the current time.
	 */
	void stopProgressTimer() {
		// Does nothing until currentTimeView has been found, which happens on the first
		// setCurrentTime call.
		if ((progressTimer != null) && (currentTimeView != null)) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the progress timer.
	 */
	void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}
	
   	/**
	 * Gets a user-friendly name for a ringtone/sound type.
	 * 
	 * @param soundType Ringer/alarm/etc.
	 * @return Appropriate user-friendly name.
	 */
	private String getSoundTypeName(int soundType) {
		String soundName = null;
		
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return soundName;
	}
	
	/**
	 * Updates title string.
	 */
	void setTrackTitle(String trackText) {
		// statusText is stored before the view lookup, so the text survives in the instance bundle
		// even without a title view.
		statusText = trackText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackText);
		}
	}

	/**
	 * Loads the saved playlist.
	 * Only refreshes playlist if the latest saved values are older than the given age.
	 */
	private void loadPlaylist(long timeBeforeSyncing) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than the max age, and PlaylistManagerReceiver then calls
        // expandPlaylist. Max age 0 makes the file count as too old unless it was just written.
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.LOAD", null, this, Radio91812_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91812_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", timeBeforeSyncing);
        startService(intent);
	}
	
	/**
	 * Expands the list of audio titles from the track resources.
	 */
    final void expandPlaylist() {
        // Builds an empty template playlist with the current shuffle mode, repeat OFF and this
        // class as owner, and publishes it through the manager's static slot before starting the
        // service. The manager then fills it from the four resource arrays and saves it to the
        // same file. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide
        // the spinner.
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91812_PlaylistManager.class);

        Playlist templatePlaylist = new PlaylistExpander(this)
	        .setName("Radio91812/radio_playlist_457519_412595_91812")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getPlaylistMode())
        	.setRepeatMode(RepeatMode.OFF)
        	.setOwner(getClass().getName())
        	.build();
        if (templatePlaylist != null) {
        	Radio91812_PlaylistManager.setCurrentPlaylist(templatePlaylist);
	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91812_track_files);
 	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91812_track_titles);
 	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91812_track_descriptions);
 	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91812_track_types);
	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91812_playlist.json");
	    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	
	        // Display spinner until expand is done.
	    	showRefreshProgress();
        } else {
	        // When no template can be built, the list is refreshed with whatever playlist the
	        // activity already has.
	        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        
	        updateListAdapter(getListView());
        }
    }
    
	/**
	 * Returns playlist mode to use if it's not assigned during construction.
	 * 
	 * @return Playlist mode.
	 */
	final PlaylistMode getPlaylistMode() {
		// The saved mode is used first. Without one, the current playlist or service decides.
		PlaylistMode mode = null;
		// The saved name wins. An unknown name is dropped, then the activity's playlist, then the
		// service's mode, and finally SEQUENTIAL. Example: saved "SHUFFLE" gives SHUFFLE; nothing
		// saved and no playlist or service gives SEQUENTIAL.
		String savedMode = getSavedMode("PLAYLIST_MODE");
		if (savedMode != null) {
			try {
				mode = PlaylistMode.valueOf(savedMode);
			} catch (IllegalArgumentException x) {
				mode = null;
			}
		}
		if (mode == null) {
			// Prefer the mode of the playlist during playback.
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
	 * Returns the mode name saved under the given key, or null.
	 */
	String getSavedMode(String key) {
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		// Both shuffle and repeat keys live in this one preferences file, shared with
		// setPlaylistMode and setRepeatMode.
		return (prefs != null) ? prefs.getString(key, null) : null;
	}

	/**
	 * Saves playback state and navigational info to shared preferences.
	 */
	private void savePlaybackState() {
		// Records the first visible row and its pixel offset; for example row 5 scrolled 20 px off
		// the top is saved as index 5, top -20 and restored by setSelectionFromTop(5, -20).
		int index = getListView().getFirstVisiblePosition();
		View indexView = getListView().getChildAt(0);
		// An empty list has no child view, so the offset is saved as 0.
		int top = (indexView == null) ? 0 : indexView.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(KEY_INDEX, index);
				editor.putInt(KEY_TOP, top);

				if (playlist != null) {
					// Save state of playlist so it can resume playing next time.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the audio service is playing this activity's playlist.
	 * 
	 * @return
	 */
	final boolean isPlayingPlaylist() {
		// Central guard used by the receivers, button updates and updateNowPlaying; false whenever
		// either the service or the playlist is missing.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())); 
	}

	/**
	 * Returns true if the device has a telephone service on which
	 * to set the ringtone.
	 * 
	 * @return
	 */
	private boolean hasPhoneService() {
		// Defaults to true when the telephony service cannot be obtained, so the ringtone entry is
		// hidden only on devices that report no phone type.
		boolean hasPhoneService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasPhoneService;
	}
	
	/**
	 * Builds a share intent for the track being played.
	 * 
	 * @return
	 */
	private Intent buildShareIntent() {
		// The service's now-playing text is used first, unless it is empty or equals no_track,
		// followed by the track URI when that item shares its URI. Otherwise the playlist's
		// current item is described. If still empty, the station name is used. Example: title "T"
		// with a shared URI "u" gives the listening_to text for "T" followed by " u".
		String trackDescription = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				trackDescription = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isUriShared()) {
				if (trackDescription.length() > 0)
					trackDescription += " ";
				trackDescription += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			trackDescription = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (trackDescription.length() == 0)
			trackDescription = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
		
		return new Intent(Intent.ACTION_SEND)
	        .setType("text/plain")
	        .putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
	}
	
	/**
	 * The spinner needs the refresh action item from onCreateOptionsMenu; until then only
	 * progressPending is set, which is also saved across restarts.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Not ready yet. Start progress later.
			progressPending = true;
		}
	}
	
	/**
	 * Hides action bar progress indicator.
	 */
	final void hideRefreshProgress() {
		// Clears the pending flag too, so a menu built later does not show a spinner for work that
		// has finished.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Builds the "listening to" text of a track.
	 * 
	 * @param item
	 * @return
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Appends album, artist and year in that order inside parentheses, comma-separated,
		// skipping empty ones, then the URI when shared. Example: title "T", album "A", no artist,
		// year "Y" gives "T (A, Y)". With no title the URI alone is used, and the result is always
		// wrapped in the listening_to string.
		String trackText = "";
		if (item != null) {
			trackText = item.getTitle();
			if ((trackText != null) && (trackText.length() > 0)) {
				boolean hasAlbum = (item.getAlbum() != null) && (item.getAlbum().length() > 0);
				boolean hasArtist = (item.getArtist() != null) && (item.getArtist().length() > 0);
				boolean hasYear = (item.getYear() != null) && (item.getYear().length() > 0);
	
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += item.getAlbum();
						if (hasArtist) {
							trackText += ", " + item.getArtist();
							if (hasYear)
								trackText += ", " + item.getYear();
						} else if (hasYear) {
							trackText += ", " + item.getYear();
						}
					} else if (hasArtist) {
						trackText += item.getArtist();
						if (hasYear)
							trackText += ", " + item.getYear();
					} else if (hasYear) {
						trackText += item.getYear();
					}
					trackText += ")";
				}
				
				if (item.isUriShared()) {
					if (trackText.length() > 0)
						trackText += " ";
					trackText += item.getUri();
				}
			} else if (item.getUri() != null && item.getUri().length() > 0) {
				trackText = item.getUri();
			} else {
				trackText = "";
			}
		} else {
			trackText = "";
		}
		
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Updates the player controls from the audio service state.
	 */
	final void updateNowPlaying() {
		// Runs only while the service plays this playlist. It takes the title from the service
		// only when trackTitleView is null, shows "0:00" when there is no track or the position is
		// -1, and schedules timeUpdater one second later while playing.
		if ((audioService != null)
	      && isPlayingPlaylist()) {
	      if (audioService.hasCurrentTrack()) {
	    	  if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
	      	  int currentTime = audioService.getPosition();
	      	  if (currentTime != -1) {
	      		  setCurrentTime(TimeFormatter.format(currentTime));
	      	  } else {
	      		  setCurrentTime("0:00");
	      	  }

	      	  if (audioService.isPlaying()) {
	      		  if (currentTimeView != null) {
	      			  currentTimeView.postDelayed(timeUpdater, 1000);
	      		  }
	      	  }
	      } else {
	    	  setCurrentTime("0:00");
	      }
	      // Buttons follow isPlaying even without a current track, so a stopped service shows the
	      // play button.
	      updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves the playlist for the next time the activity starts.
	 */
	final void savePlaylist() {
        // The playlist goes to the manager through its static slot before the service starts, so
        // the SAVE action finds it there. The PLAYLIST_SAVED reply is ignored by the receiver.
        Intent saveIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.action.SAVE", null, this, Radio91812_PlaylistManager.class);
        saveIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91812_playlist.json");
        Radio91812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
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

	@Override
	public void onClick(View v) {
		// Play hands the activity's playlist to the service and starts at its current index, or at
		// 0 with no playlist. Pause and stop are forwarded as service actions. Previous and next
		// go to the service while it plays this playlist; otherwise they move the playlist cursor
		// locally. The indicator boxes toggle shuffle and cycle repeat.
		if (v != null) {
			int id = v.getId();
			boolean isPlaying = isPlayingPlaylist();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
		            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
		            startService(intent);
		        }
	        } else if (id == R.id.pause) {
				// Pause if playing track.
				if (audioService != null) {
		            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	        } else if (id == R.id.stop) {
				// Stop if playing track.
				if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	        } else if (id == R.id.prev) {
				if (isPlaying) {
		            // isPlaying being true already implies audioService is non-null.
		            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
			        if (playlist != null) {
			        	// Only the cursor moves here and no playback starts; the redraw shows the
			        	// new current row.
			        	playlist.previous();
			        	
			        	BaseAdapter adapter = (BaseAdapter) getListAdapter();
			        	if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}
			        } else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
				}
	        } else if (id == R.id.next) {
				if (isPlaying) {
		            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
			        if (playlist != null) {
			        	playlist.advance(AdvanceReason.MANUAL);
			        	BaseAdapter adapter = (BaseAdapter) getListAdapter();
			        	if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}
			        } else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
				}
	        } else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	        } else if (id == R.id.indicator_repeat_box) {
				// With nothing saved, the cycle starts from getRepeatMode's OFF, so the first tap
				// selects ONE_TRACK; the order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				String savedRepeat = getSavedMode("REPEAT_MODE");
				if (savedRepeat != null) {
					try {
						mode = RepeatMode.valueOf(savedRepeat);
					} catch (IllegalArgumentException x) {
						// Keep the default mode.
					}
				}
				// The saved mode, when present, decides the next step of the cycle.
				switch (mode) {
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
	 * Returns the repeat mode used for this activity's playlists.
	 * 
	 * @return Repeat mode.
	 */
	static RepeatMode getRepeatMode() {
		// Used as the fallback repeat mode wherever nothing is saved under REPEAT_MODE.
		return RepeatMode.OFF;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Menu item ids are list row positions, set in onCreateContextMenu, and listOffset turns
		// them back into playlist indices. Group ids pick the action and match the groups added
		// there; unknown groups and items with id -1 go to the superclass.
		boolean itemSelected = false;
		
		// Find item in list that was long-pressed. 
		int itemId = item.getItemId();
		if (itemId != -1) {
			itemId += listOffset;
			
	    	int groupId = item.getGroupId();
	    	switch (groupId) {
	        	case 1: // Ringtone
	    			itemSelected = true;
	    			if (ringtoneSupported) {
	        			setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
	    			}
	        		break;
		        case 2: // Notification
	     			itemSelected = true;
	    			if (notificationSoundSupported) {
	    				setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	        		break;
		        case 3: // Alarm
	    			itemSelected = true;
	    			if (alarmSoundSupported) {
	    				setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
	    			}
	        		break;
		        case 4: // Share
	    			itemSelected = true;
	    			if (shareEnabled) {
	    			    // Let appropriate intent handler deal with sharing.
	    				Intent sharingIntent = null;
			       		if (playlist != null) {
			       			AudioItem playlistItem = playlist.getItem(itemId);
					   		if (playlistItem != null) {
					   			String trackDescription = buildNowPlayingText(playlistItem);
					   			if (trackDescription.length() == 0)
					   				trackDescription = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
					   			sharingIntent = new Intent(Intent.ACTION_SEND)
					   				.setType("text/plain")
					   				.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
					    	} else {
					    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    	}
			    		} else {
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}
	    				if (sharingIntent != null)
	    					startActivity(sharingIntent);
	    			}
	        		break;
	    		case 6: // Track Info
	    			itemSelected = true;
		       		if (playlist != null) {
		       			AudioItem audioItem = playlist.getItem(itemId);
				   		if (audioItem != null) {
				   			audioItem.getTrackType().isStream();
			   				pendingTrackInfoItem = audioItem;
			   				showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
				    	}
		    		}
	    			break;
	        	case 11: // Download and play
	    			itemSelected = true;
	        		if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(itemId);
	    	    		if ((audioItem != null)
	    	    		 && audioItem.isCacheable()
	    	    		 && !audioItem.getTrackType().isStream()) {
	    	    			if (audioCacheService != null) {
	    	    				// With the cache service bound the download is requested directly.
	    	    				// Otherwise a DOWNLOAD intent with AUTOPLAY true starts the
	    	    				// service, and its DOWNLOADED broadcast lets
	    	    				// AudioCacheServiceReceiver start the track.
	    	    				audioCacheService.download(audioItem.getUri(), false, true);
	    	    			} else {
		        		        Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        		        intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
		        		        intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
		        		        startService(intent);
	    	    			}
	    	    		}
	                }
	        		break;
	        	case 12: // Download
	    			itemSelected = true;
	        		if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(itemId);
	    	    		if ((audioItem != null)
	    	    		 && audioItem.isCacheable()
	    	    		 && !audioItem.getTrackType().isStream()) {
	    	    			if (audioCacheService != null) {
	    	    				// Same as group 11 but with autoplay off, so a finished download
	    	    				// only updates the title line and the row.
	    	    				audioCacheService.download(audioItem.getUri(), false, false);
	    	    			} else {
		        		        Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        		        intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
		        		        intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
		        		        startService(intent);
	    	    			}
	    	    		}
	                }
	        		break;
	            case 13: // Cancel
	    			itemSelected = true;
	        		// Cancelling needs the bound cache service; without it this entry does
	        		// nothing.
	        		if ((playlist != null) && (audioCacheService != null)) {
	                	AudioItem audioItem = playlist.getItem(itemId);
	                	if (audioItem != null) {
	                		audioCacheService.cancelDownload(audioItem.getUri());
	                	}
	                }
	        		break;
	    		case 14: // Play this track
	    			itemSelected = true;
	    			playTrackAt(itemId);
	        		break;
	    		case 15: // Play this track
	    			itemSelected = true;
	    			playTrackAt(itemId);
	        		break;
	    		case 16: // Pause
	    			itemSelected = true;
	    			if ((audioService != null) && (playlist != null)) {
	    				boolean isSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
	    				// Pause and stop act only when the long-pressed row is the current track
	    				// of the playlist the service is playing; for any other row nothing is
	    				// sent.
	    				if (isSelectedList && playlist.isCurrent(itemId)) {
	    					// Only pause the selected item.
	                    	audioService.refresh();
	        				audioService.setAutoPlay(false);
	        				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    				}
	    			}
	        		break;
	    		case 17: // Stop
	    			itemSelected = true;
	    			if ((audioService != null) && (playlist != null)) {
	    				boolean isSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
	    				if (isSelectedList && playlist.isCurrent(itemId)) {
	    					// Only stop the selected item.
	    					audioService.refresh();
	        				audioService.setAutoPlay(false);
	        				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    				}
	    			}
	        		break;
	    		case 18: // Delete
	    			itemSelected = true;
	    			if ((audioService != null) && (playlist != null)) {
	    				boolean isSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
	    				boolean deleted = false;
	    				// Deleting the playing track first releases it in the service and then
	    				// marks its cache status NONE. For other rows the status is reset only
	    				// when the cache service is bound, and the list is redrawn only after a
	    				// change.
	    				if (isSelectedList && playlist.isCurrent(itemId)) {
	    					// Release the player before deleting the playing item.
	    					audioService.refresh();
	        				audioService.setAutoPlay(false);
	        				audioService.releaseTrack();
	                		if (audioCacheService != null) {
			                	audioCacheService.setStatus(playlist.getUriAt(itemId), CacheState.NONE);
	                		}
	        				deleted = true;
	    				} else if (audioCacheService != null) {
		                	audioCacheService.setStatus(playlist.getUriAt(itemId), CacheState.NONE);
		                	deleted = true;
	    				}
	    				if (deleted) {
		    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    				if (adapter != null) {
		    					adapter.notifyDataSetChanged();
		    				}
	    				}
	    			}
	        		break;
	            case 19: // Uncache
	    			itemSelected = true;
	        		if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(itemId);
	                	if (audioItem != null) {
	                		if (audioCacheService != null) {
	                			// Falls back to a DELETE intent when the cache service is not
	                			// bound, so the cached file can be removed either way.
	                			audioCacheService.deleteCached(audioItem.getUri());
	                		} else {
		        		        Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        		        intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
		        		        startService(intent);
	                		}
	                	}
	                }
	        		break;
	        	default:
	    			itemSelected = super.onContextItemSelected(item);
	    			break;
	    	}
		} else {
			itemSelected = super.onContextItemSelected(item);
		}
		
		return itemSelected;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	// The cast assumes the menu was opened from the list registered in onCreate, whose menu
    	// info is an AdapterContextMenuInfo.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	
    	// Get index of audio in the playlist.
    	int id = info.position + listOffset;
    	// Each entry uses its action as group id and the row position as item id, which
    	// onContextItemSelected reads back.
    	if ((playlist != null) && playlist.isValidIndex(id)) {
	    	AudioItem item = playlist.getItem(id);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
	    		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	// The ringtone entry is also hidden on devices without a phone, matching the check
	    	// inside setTrackAsSound.
	    	if (ringtoneSupported && hasPhoneService()) {
	        	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundSupported) {
	    	    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundSupported) {
	    	    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	    	    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	        }
	        // Cache entries appear only for cacheable non-stream tracks: delete-from-cache when
	        // the file exists, otherwise download-and-play and download.
	        if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
	        	if (isCached(item.getUri())) {
	        		menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
	        	} else {
	        		menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
	        		menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
	        	}
	        }
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    	
    	// Activity-managed dialogs are created once per id here; onPrepareDialog runs before every
    	// showing and fills in the content.
    	switch (id) {
    	case 0:
            dialog = DialogFactory.create(this);
	        break;
    	case TRACK_INFO_DIALOG_ID:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogResetClickListener(this))
				.setOnCancelListener(new Radio91812DialogCancelListener(this))
                .create();
        	break;
    	case TRACK_INFO_PROGRESS_DIALOG_ID:
    		ProgressDialog progressDlg = new ProgressDialog(this);
    		dialog = progressDlg;
    		progressDlg.setMessage(getString(R.string.getting_track_info));
    		progressDlg.setIndeterminate(true);
    		progressDlg.setOnCancelListener(new CancelTaskOnCancelListener(this));
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
          
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider receives the intent built when the menu is created. The refresh item
        // is kept only for expandable playlists, and a spinner deferred by showRefreshProgress is
        // started as soon as the item exists.
        MenuInflater inflater = getSupportMenuInflater();
        
    	// Playlist-specific menu.
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (shareInMenu) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		        if (shareActionProvider != null) {
	 				shareActionProvider.setShareHistoryFileName("share_history.xml");
	                shareActionProvider.setShareIntent(buildShareIntent());
	            }
    		}
    	} else { 
	        // Remove unneeded menu items.
	        menu.removeItem(R.id.share);
    	}
        
    	// Default menu.
    	inflater.inflate(R.menu.default_options_menu, menu);
        
        // Remove unneeded options menu items.
        if (needRefreshAction) {
        	// showRefreshProgress needs refreshMenuItem to be set first, which is why this
        	// assignment comes before the pending check.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressPending) {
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
		// Cancels a running tag-reading task, drops the service reference and clears the album-art
		// drawables; unbinding and receiver removal already happened in onStop.
		ActivityTracker.onDestroy(this);
        
        super.onDestroy();
        
        AudioService audioService = this.audioService;
        
        if (soundLoadTask != null) {
        	soundLoadTask.cancel(true);
        	soundLoadTask = null;
        }
        pendingTrackInfoItem = null;
	    this.audioService = null;
        
	    // Release the album art drawables.
    	if (albumArtView != null) {
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
	}
		
	/**
	 * Plays the clicked track.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Rows map to playlist indices through listOffset; a negative result is ignored.
		int offset = position + listOffset;
		if (offset >= 0) {
			playTrackAt(offset);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave itemSelected false, so they also pass on to UiHelper and the
        // superclass. Repeat items count as handled only when a playlist exists, and the
        // goto-current-track item shows the no_current_track toast.
        boolean itemSelected = false;
        if (item.getItemId() == R.id.stop) {
			// Stop if playing track.
			if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
        	
			itemSelected = true;
        } else if (item.getItemId() == R.id.refresh) {
			// Save current location.
			savePlaybackState();
        	
			// Retrieve updated playlist.
			expandPlaylist();
        	
			itemSelected = true;
        } else if (item.getItemId() == R.id.share) {
			// To share a text status.
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
        	
			itemSelected = true;
        } else if (item.getItemId() == R.id.shuffle_mode_on) {
       		setPlaylistMode(PlaylistMode.SHUFFLE, null);
    	} else if (item.getItemId() == R.id.shuffle_mode_off) {
       		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    	} else if (item.getItemId() == R.id.repeat_mode_off) {
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
    			itemSelected = true;
    		}
    	} else if (item.getItemId() == R.id.repeat_mode_single) {
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
    			itemSelected = true;
    		}
    	} else if (item.getItemId() == R.id.repeat_mode_all) {
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			itemSelected = true;
    		}
    	} else if (item.getItemId() == R.id.goto_current_track) {
    		if (playlist != null) {
    			AudioService audioService = this.audioService;
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		itemSelected = true;
    	}
	    
	    // Unhandled items go first to UiHelper's shared handling and then to the superclass.
	    return itemSelected || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// Saves the scroll position and player state every time the activity leaves the
		// foreground, so updateListAdapter can restore them on a later start.
		ActivityTracker.onPause(this);

        super.onPause();
        
        // Save playback info.
        savePlaybackState();
        
        retainingInstance = false;
   	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each tag section (artist, album, year, shoutcast, description) shows its heading, rule
		// line and text only when the value is non-empty; otherwise all three are hidden. An empty
		// title gets a placeholder text instead.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
	            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleView != null) {
	            	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	            		titleView.setText(trackInfoTitle);
	            	} else {
	            		titleView.setText(getString(R.string.track_has_no_title));
	            	}
	            }

	            View articleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	            View articleLineView = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	            	if (articleHeadingView != null)
	            		articleHeadingView.setVisibility(View.VISIBLE);
	            	if (articleLineView != null)
	            		articleLineView.setVisibility(View.VISIBLE);
	            	if (artistView != null) {
	            		artistView.setText(trackInfoArtist);
	            		artistView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (articleHeadingView != null)
	            		articleHeadingView.setVisibility(View.GONE);
	            	if (articleLineView != null)
	            		articleLineView.setVisibility(View.GONE);
	            	if (artistView != null)
	            		artistView.setVisibility(View.GONE);
	            }

	            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	            View albumLineView = trackInfoView.findViewById(R.id.album_line);
	            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	        		if (albumHeadingView != null)
	            		albumHeadingView.setVisibility(View.VISIBLE);
	        		if (albumLineView != null)
	            		albumLineView.setVisibility(View.VISIBLE);
	        		if (albumView != null) {
	        			albumView.setText(trackInfoAlbum);
	        			albumView.setVisibility(View.VISIBLE);
	        		}
	            } else {
	        		if (albumHeadingView != null)
	            		albumHeadingView.setVisibility(View.GONE);
	        		if (albumLineView != null)
	            		albumLineView.setVisibility(View.GONE);
	        		if (albumView != null)
	        			albumView.setVisibility(View.GONE);
	            }
	
	            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	            View yearLineView = trackInfoView.findViewById(R.id.year_line);
	            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	            		if (yearHeadingView != null)
	                		yearHeadingView.setVisibility(View.VISIBLE);
	            		if (yearLineView != null)
	                		yearLineView.setVisibility(View.VISIBLE);
	            		if (yearView != null) {
	            			yearView.setText(trackInfoYear);
	            			yearView.setVisibility(View.VISIBLE);
	            		}
	            } else {
	        		if (yearHeadingView != null)
	                		yearHeadingView.setVisibility(View.GONE);
	            		if (yearLineView != null)
	                		yearLineView.setVisibility(View.GONE);
	            		if (yearView != null)
	            			yearView.setVisibility(View.GONE);
	            }
	
	            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	        		if (shoutcastHeadingView != null)
	                   		shoutcastHeadingView.setVisibility(View.VISIBLE);
	        		if (shoutcastLineView != null)
	                   		shoutcastLineView.setVisibility(View.VISIBLE);
	        		if (shoutcastView != null) {
	        			shoutcastView.setText(trackInfoShoutcast);
	        			shoutcastView.setVisibility(View.VISIBLE);
	        		}
	            } else {
	            		if (shoutcastHeadingView != null)
	                   		shoutcastHeadingView.setVisibility(View.GONE);
	            		if (shoutcastLineView != null)
	                   		shoutcastLineView.setVisibility(View.GONE);
	            		if (shoutcastView != null)
	            			shoutcastView.setVisibility(View.GONE);
	            }
	
	            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	        		if (descriptionHeadingView != null)
	                   		descriptionHeadingView.setVisibility(View.VISIBLE);
	        		if (descriptionLineView != null)
	                   		descriptionLineView.setVisibility(View.VISIBLE);
	        		if (descriptionView != null) {
	        			descriptionView.setText(trackInfoDescription);
	        			descriptionView.setVisibility(View.VISIBLE);
	        			
			        	// Restore position of description scrollview.
			            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			            // The scroll is posted so it runs after the dialog's layout, when the
			            // description has its height and the saved offset can be applied.
			            if (scrollView != null)
			                scrollView.post(new ScrollToSavedOffsetRunnable(this, scrollView));
	        		}
	            } else {
	        		if (descriptionHeadingView != null)
	                   		descriptionHeadingView.setVisibility(View.GONE);
	        		if (descriptionLineView != null)
	                   		descriptionLineView.setVisibility(View.GONE);
	        		if (descriptionView != null)
	        			descriptionView.setVisibility(View.GONE);
	            }
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
	        // Picks the reader by source: streams use StreamInfoTask on the URI, assets open a
	        // file descriptor, and files use FileInfoTask. Each task is stored in soundLoadTask so
	        // onDestroy can cancel it.
	        AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getTrackType().isStream()) {
					// Get track info of stream playlist item.
					pendingTrackInfoItem = item;
					Radio91812StreamInfoCallback callback = new Radio91812StreamInfoCallback(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					soundLoadTask = streamTask;
					streamTask.execute(item.getUri());
				} else {
					// Read track info of the file or asset.
	        		pendingTrackInfoItem = item;
					Radio91812TrackInfoCallback callback = new Radio91812TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						soundLoadTask = assetTask;
						try {
							String filename = item.getUri();
							String albumId = (playlist != null) ? playlist.getFolder() : null;
							// An asset path is prefixed with the playlist folder when there is
							// one; for example folder "f" and URI "a.mp3" open "f/a.mp3".
							if ((albumId != null) && !"".equals(albumId)) {
								filename = albumId + "/" + filename;
							}
							AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
							assetTask.execute(assetDescriptor);
						} catch (IOException e) {
				            // Log it.
				            e.printStackTrace();
				            
				            // On failure the pending state is cleared so a restart does not retry,
				            // and a fallback runnable is posted to the main thread so a dialog can
				            // still be shown.
				            soundLoadTask = null;
				            pendingTrackInfoItem = null;
				            
				            // Switch to main thread so dialog can be shown.
				    		if (handler != null)
				    			handler.post(new Radio91812TrackInfoFallbackRunnable(this, item));
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						soundLoadTask = fileTask;
						fileTask.execute(item.getUri());
					}
				}
			} else {
	            // Switch to main thread and call error handler.
				if (handler != null)
					handler.post(new Radio91812TrackInfoErrorRunnable(this));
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
		
		// Reload the playlist if the playlist manager has a newer version.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Radio91812_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand possibly updated playlist.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load possibly updated playlist.
				loadPlaylist(LOAD_PLAYLIST_THRESHOLD);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Kept until onResume, which applies it to the list and clears it.
	    listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore scroll position.
		if (listState != null) {
		    getListView().onRestoreInstanceState(listState);
		    listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// retainingInstance is set here and cleared again in onPause.
		retainingInstance = true;
		
        return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the same ones onCreate and onRestoreInstanceState read back.
        super.onSaveInstanceState(outState);

        // Save scroll position.
        listState = getListView().onSaveInstanceState();
        
        outState.putParcelable("listState", listState);

	    if (pendingTrackInfoItem != null) {
	    	// Store track info item so it can be shown again if activity restarts.
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && (trackInfoView != null)) {
		    // Save scroll position of description scrollview.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll offset is saved only while the dialog shows and its scroll view
				// exists; otherwise onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }	

	/**
	 * Binds to {@link AudioService} and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		// Binds the services and registers the receivers, each only if not already done, then
		// shows the current player state.
		super.onStart();
        
		ActivityTracker.onStart(this);
		
        // Apply theme since it's now available.
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);
            
		playerType = PodcastPreferences.getDefaultPlayerType(this);
        
        // Start audio service. 
        if (!serviceConnected && !bindRequested) {
        	bindRequested = true;
            
            Intent bindIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
    		bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which loads this station's cache.
        if (audioCacheService == null) {
        	// A null audioCacheService doubles as the not-bound marker, matching the unbind check
        	// in onStop.
        	bindService(new Intent(this, AudioCacheService.class), audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to receive Intents broadcast by the AudioCacheService.
        if (audioCacheServiceReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
	        cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
	        // The DELETED action has no branch of its own in the receiver, but still causes a list
	        // redraw there.
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new Radio91812$AudioCacheServiceReceiver(this);
	        registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

		if (audioServiceReceiver == null) {
	        // Create a receiver to receive Intents broadcast by the AudioService. 
	        IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
	        filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
	        filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
	        filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new Radio91812$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
        
        // Set ringtone.
        if (setRingtoneReceiver == null) {
	        IntentFilter setRingtoneFilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
	        setRingtoneFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
	        setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new Radio91812$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, setRingtoneFilter);
	        }
        }
	    
        // Create a receiver to receive Intents broadcast by the PlaylistManager. 
        if (playlistManagerReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91812.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        playlistManagerReceiver = new Radio91812$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
    			this.registerReceiver(playlistManagerReceiver, playlistFilter);
    		}
        }

        // Display player state.
        updateNowPlaying();
	}

	/**
	 * Unbinds from {@link AudioService}.
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels cache syncing, unbinds, unregisters every receiver and clears cached views.
		// Receivers and bindings are therefore live only between onStart and onStop.
		super.onStop();
		
		// Save the playlist.
		if (playlistExpandable && !Radio91812_PlaylistManager.isSavingOrExpanding(this)) {
			// Update playlist file on local disk.
			savePlaylist();
		}

        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        if (serviceConnected) {
        	unbindService(playerConnection);
    		serviceConnected = false;
    		bindRequested = false;
        }

        if (audioCacheService != null) {
        	unbindService(audioConnection);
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
        
    	// Clearing these makes the next start look them up again, and lets updateNowPlaying refill
    	// the title from the service.
    	trackTitleView = null;
    	seekBar = null;
        
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
