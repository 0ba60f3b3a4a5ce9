/*
 * Shows a station's playlist as a list with play, pause and stop controls. Playback runs through a
 * bound audio service and offline copies through a bound cache service; long presses offer
 * sharing, ringtone, notification and alarm sounds, downloads and track info. The playlist is
 * built at once from resource arrays, or, when expandable, loaded or expanded by a manager service
 * that returns it by broadcast. onStart binds both services and registers four receivers, and
 * onStop undoes all of it. Receivers and connection callbacks update the controls through
 * package-visible fields, and repeat mode and order persist in shared preferences.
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

public class Radio91824 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no-track string by the service receiver.
     */
    String statusText;
    
    /**
     * Set through playerConnection and cleared in onDestroy. Almost every control checks it for
     * null before use, because presses can arrive before the bind completes.
     */
    AudioService audioService;
    private Radio91824$AudioServiceReceiver audioServiceReceiver;
    boolean serviceBound;

    /**
     * -1 until onCreate reads the theme through UiHelper. It is then used to theme the action bar
     * and to name the station in share text.
     */
    int themeId = -1;
    private static boolean sAutoStart = true;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    boolean serviceConnected = false;
    /**
     * Keeps onStart from asking for a second bind while one is pending. onStop resets it together
     * with serviceConnected after unbinding.
     */
    private boolean bindRequested = false;
	
	/**
	 * Each flag gates both adding a context-menu entry and acting on it when chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean shareMenuEnabled = true;

    AudioCacheService audioCacheService;
    private Radio91824$AudioCacheServiceReceiver cacheServiceReceiver;
    private Radio91824$SetRingtoneReceiver ringtoneReceiver;

	boolean restorePending = false;

    private Radio91824$PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track arrays describe a playlist that the manager service must expand rather
	 * than one built directly. It is saved across recreation and decides whether onRestart and
	 * onStop touch the manager.
	 */
	private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio91824CacheSyncTask playlistLoadTask;
	/**
	 * True only on a fresh start with no saved state. updateListView uses it to start playback
	 * once and clears it only after the service is bound.
	 */
	boolean initialLoad;

    Playlist playlist;

    private final Handler handler = new Handler();
	
	private static ThemeHelper sThemeManager = new ThemeHelper();
	private int displayRotation = -1;
	private boolean configChanging;

    /**
     * Carries the list scroll state from onRestoreInstanceState to onResume, which applies it and
     * then clears it.
     */
    private Parcelable listState;
    /**
     * Added to a list row position to get the playlist index, in row clicks and in both
     * context-menu methods. For example, row 2 with offset 0 is playlist item 2.
     */
    private int listOffset;

    /**
     * Row whose track info is being fetched. It is saved as GettingTrackInfo, and its presence on
     * restore forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Shown by the info dialog (id 2). A null or empty value hides that field's heading, rule and
     * text, except the title, which falls back to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Bound in onStart, or in playTrack when not yet connected, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new PlayerConnection3(this);
    private ServiceConnection cacheConnection = new Radio91824CacheConnection(this);

    /**
     * Present only while needRefreshAction is true; its action view becomes the spinner.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Set for expandable playlists; it decides whether the refresh item stays in the options menu
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu shows
	 * the spinner once the refresh item is found.
	 */
	private boolean progressPending;

    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Looked up lazily by setElapsedTime. The receivers touch the blink timer only when it is
     * non-null.
     */
    TextView timeCurrentView;
    PendingLoad itemLoader;
    /**
     * Cleared in onStop and looked up again by the service receiver; its max and progress are in
     * milliseconds.
     */
    SeekBar seekBar;
    /**
     * Null makes setTrackTitle look the view up again. updateProgress also treats null as "title
     * not set yet", which is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageView backgroundView;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Started only on Paused and stopped by every other state the service receiver handles.
     */
    ProgressTimer progressController = new ProgressTimer(new Radio91824BlinkTask(this));

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
    	
    	if (view == null) {
    		return;
    	}

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // Hands the activity's playlist to the service before the play intent, so that
                // TRACK_INDEX refers to this list. With no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);

                audioService.refresh();

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {

                // Pause or resume
                String action = audioService.getPauseAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {

                // Stop
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // if playing an item from this playlist, use prev
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // not playing anything from this playlist so move the selected item in the list back
                playlist.previous();
                // and refresh display
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no track list either, so show message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // if playing an item from this playlist, use next
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // not playing anything from this playlist so increment selected item in list
                playlist.advance(AdvanceReason.MANUAL);
                // and refresh display
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no track list either, so show message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Flips between the two orders; any order other than SEQUENTIAL counts as shuffled and
            // turns into SEQUENTIAL.
            if (getPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
                setPlaybackOrder(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // The switch tests the saved mode, so each press of the repeat box moves to the
            // next mode.
            switch (getPlaybackMode()) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The item id is the list position the menu was opened on, not a playlist index, because
		// onCreateContextMenu stores menuInfo.position there.
		final int index = item.getItemId();
		if (index != -1) {
			final int adjustedIndex = listOffset + index;
			// Group ids pick the action; groups 1, 2, 3, 4, 6, 11, 12 and 19 match the items added in
			// onCreateContextMenu.
			switch (item.getGroupId()) {
			
			case 4: // share
				if (shareEnabled) {
                    Intent intent = null;
					if (playlist != null) {
						final AudioItem rowData = playlist.getItem(adjustedIndex);
                        if (rowData != null) {
                            // Get share text for this item
                            String shareText = getNowPlayingText(rowData);
                            if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										UiHelper.getStationName(this, themeId));
                            }

                            intent = new android.content.Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
				// Reported as handled even when sharing is off, so the superclass never sees these
				// groups.
				handled = true;
				break;
				
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                	setRingtoneFromItem(adjustedIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;

            case 2: // set as notification sound
                if (notificationEnabled) {
                    setRingtoneFromItem(adjustedIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;

            case 3: // set as alarm sound
                if (alarmEnabled) {
                    setRingtoneFromItem(adjustedIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
                
            case 6: // track info
                if (playlist != null) {
                    AudioItem rowData = playlist.getItem(adjustedIndex);
                    if (rowData != null) {
                    	rowData.getTrackType().isStream();
                        pendingTrackItem = rowData;
                        // Dialog 3 is the busy dialog. Its onPrepareDialog starts fetching info
                        // for pendingTrackItem, so the item must be set before this call.
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11: // save for offline listening
                if (playlist != null) {
                    AudioItem rowData = playlist.getItem(adjustedIndex);
                    // Streams and rows that cannot be cached are skipped. With the cache service
                    // bound the download is requested directly; otherwise a DOWNLOAD intent starts
                    // the service, and its AUTOPLAY extra lets the cache receiver play the row
                    // when the download finishes.
                    if (rowData != null && rowData.isCacheable() && !rowData.getTrackType().isStream()) {
                    	if (audioCacheService != null) {
                        	audioCacheService.download(rowData.getUri(), false, true);
                    	} else {
                    		Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    		intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", rowData.getUri());
                    		intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                    		startService(intent);
                    	}
                    }
                }
                handled = true;
                break;
                
            case 12: // save for later
                if (playlist != null) {
                    AudioItem rowData = playlist.getItem(adjustedIndex);
                    // Same as group 11 but without autoplay, so a finished download only updates
                    // the title and the rows.
                    if (rowData != null && rowData.isCacheable() && !rowData.getTrackType().isStream()) {
                    	if (audioCacheService != null) {
                        	audioCacheService.download(rowData.getUri(), false, false);
                    	} else {
                    		Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    		intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", rowData.getUri());
                    		intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                    		startService(intent);
                    	}
                    }
                }
                handled = true;
                break;
                
            case 13: // cancel download request
                // Needs the bound cache service; without it the press does nothing but is still
                // reported as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem rowData = playlist.getItem(adjustedIndex);
                    if (rowData != null) {
                    	audioCacheService.cancelDownload(rowData.getUri());
                    }
                }
                handled = true;
                break;
                
            case 14: // play now
            	playTrack(adjustedIndex);
                handled = true;
                break;
                
            case 15: // resume playback
            	// just resume playback on selected item
            	playTrack(adjustedIndex);
                handled = true;
                break;
                
            case 16: // pause
            	// pause playback now
                if (audioService != null && playlist != null) {
                	// Acts only when the row is the current item of the same playlist the service
                	// holds. Any other row is ignored but still reported as handled.
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isCurrent(adjustedIndex)) {
                    	audioService.refresh();
                    	audioService.setAutoPlay(false);
        				String action = audioService.getPauseAction();
        				startService(new Intent(action, null, this, audioService.getClass()));
                	}
                }
                handled = true;
                break;
                
            case 17: // stop
                if (audioService != null && playlist != null) {
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isCurrent(adjustedIndex)) {
                    	audioService.refresh();
                    	audioService.setAutoPlay(false);
        				String action = audioService.getStopAction();
        				startService(new Intent(action, null, this, audioService.getClass()));
                	}
                }
                handled = true;
                break;
                
            case 18: // reset (stop and mark new)
                if (audioService != null && playlist != null) {
                	boolean updated = false;
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isCurrent(adjustedIndex)) {
                    	audioService.refresh();
                    	audioService.setAutoPlay(false);
                    	// Releases the loaded track and sets the cache service's stored progress
                    	// for the row's uri back to 0.
                    	audioService.releaseTrack();
                    	if (audioCacheService != null) {
                    		audioCacheService.setProgress(playlist.getUriAt(adjustedIndex), 0);
                    	}
                    	updated = true;
                	} else if (audioCacheService != null) {
                		audioCacheService.setProgress(playlist.getUriAt(adjustedIndex), 0);
                		updated = true;
                	}
                	if (updated) {
                        // and refresh display
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	}
                }
                handled = true;
                break;
                
            case 19: // remove all offline data locally
                if (playlist != null) {
                    AudioItem rowData = playlist.getItem(adjustedIndex);
                    if (rowData != null) {
                    	if (audioCacheService != null) {
                    		// Deletes the cached copy directly or through a DELETE intent. The
                    		// resulting DELETED broadcast makes the cache receiver redraw the
                    		// rows.
                    		audioCacheService.deleteCached(rowData.getUri());
                    	} else {
                    		Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    		intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", rowData.getUri());
                    		startService(intent);
                    	}
                    }
                }
                handled = true;
                break;
                
            default:
                break;
            }
        }
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // realize the music controls ViewStub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated controls keep the id from their own layout rather than take
            // one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View root = musicControls.inflate();
            if (root == null) {
            	musicControls.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) root.findViewById(R.id.track_title);
                if (textView != null) {
	                try {
	                	textView.setTextColor(ColorParser.parse("#bebebe"));
	                } catch (IllegalArgumentException e) {
	                }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All three buttons share onClick, which tells them apart by view id.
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
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar(actionBar, false, sThemeManager.lookup(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		
        ListView lv = getListView();
        // Registering the list makes a long press call onCreateContextMenu; this list is the only
        // registered view.
        registerForContextMenu(lv);
        
        // set background frosting
        View frosting  = findViewById(R.id.background_frosting);
        if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
        }

		// restore transient state
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Reads back what onSaveInstanceState wrote under the same keys. A saved
            // pendingTrackItem means an info fetch was under way, which makes the load below use a
            // maximum age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
            	trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may start playback automatically in updateListView.
        initialLoad = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is loaded and any other is built at
        // once. When the manager is busy, its broadcast will deliver the playlist, so only the
        // flags and, during expansion, the spinner are restored.
        if (!Radio91824_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio91824_track_types, R.array.Radio91824_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// load cached playlist
	        	long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 86400000L;
	        	loadPlaylist(maxAge);
	        } else {
				// A non-expandable playlist is built from the four resource arrays and shown at
				// once. It takes the current order, but repeat is always OFF.
				playlist = new PlaylistExpander(this)
                	.setName("Radio91824/radio_playlist_457519_412595_91824")
                	.setResources(this, R.array.Radio91824_track_files, R.array.Radio91824_track_titles, R.array.Radio91824_track_descriptions, R.array.Radio91824_track_types)
                	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
                	.setPlaylistMode(getPlaybackOrder())
                	.setRepeatMode(RepeatMode.OFF)
                	.setOwner(getClass().getName())
                	.build();
				updateListView(lv);
	        }
        } else {
        	if (savedInstanceState == null) {
        		// not restored from a saved state
		        playlistExpandable = Playlist.isExpandable(this, R.array.Radio91824_track_types, R.array.Radio91824_track_files);
		        needRefreshAction = playlistExpandable;
        	}
        	// Only an expansion shows the spinner; a load in progress does not.
        	if (Radio91824_PlaylistManager.isExpanding(this)) {
        		// restore progress state
        		showProgressIndicator();
        	}
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		ActivityTracker.onCreate(this);
		
		WindowHelper.applySettings(this);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		// The cast holds because the list is the only view registered for a context menu.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
		final int adjustedIndex = menuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(adjustedIndex)) {
            AudioItem rowData = playlist.getItem(adjustedIndex);
            if (rowData != null) {
                menu.setHeaderTitle(rowData.getTitle());
                // Each entry's group id selects the action and its item id carries
                // menuInfo.position, which onContextItemSelected turns back into a playlist index.
                menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        	
        	// isGsmPhone is false only when the device reports no phone type, so such devices get
        	// no ringtone entry.
        	if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
                menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
                menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
                menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
        	}
        	// Cached rows offer deletion; uncached ones offer download with or without playing.
        	// This check needs the cache service bound, since isCachedLocally is false without it.
        	if (rowData != null && rowData.isCacheable() && !rowData.getTrackType().isStream()) {
        		if (isCachedLocally(rowData.getUri())) {
                    menu.add(19, menuInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
        		} else {
                    menu.add(11, menuInfo.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, menuInfo.position, 0, R.string.audio_context_menu_cache);
        		}
        	}
        }
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Context context = this;
		
		switch (id) {
		
		case 0:
			dialog = DialogFactory.create(context);
			break;

        case 2: // track info
            // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can read
            // its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, new Radio91824ClickListener(this)).setOnCancelListener(
                    new Radio91824CancelListener(this)).create();
            break;
        case 3: // getting track info
        	{
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio91824TaskCancelListener(this));
        	}
            break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com
	 * .actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share intent is set once, when the menu is built, so the share action
                // carries whatever was playing at that moment.
                ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
    
        // The refresh item is kept only for expandable playlists. A spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending) {
	        	showProgressIndicator();
	        }
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
        AudioService svc = audioService;

		// Cancels any running info fetch and drops the references to the service and the
		// background images.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
        audioService = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
    protected void onListItemClick(ListView list, View view, int index, long id) {
		int position = index + listOffset;
		// Plays the clicked row at once; a negative position is ignored.
		if (position >= 0) {
			playTrack(position);
        }
        super.onListItemClick(list, view, index, id);
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com
	 * .actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            
        case R.id.stop:
            if (audioService != null) {
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
			handled = true;
            break;
            
        case R.id.refresh:
        	// Saves the list position and the playback state before the manager rebuilds the
        	// playlist.
        	savePlaybackState();
	        expandPlaylist();
			handled = true;
            break;

        case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
        case R.id.shuffle_mode_on:
            // The shuffle items do not set handled, so they also reach UiHelper and the
            // superclass. No toast is shown here, unlike with the shuffle box.
            setPlaybackOrder(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
        	// The repeat items need a playlist; without one they fall through to the other
        	// handlers.
        	if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
        	}
            break;
            
        case R.id.repeat_mode_single:
        	if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
        	}
            break;
            
        case R.id.repeat_mode_all:
        	if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
        	}
            break;
            
        case R.id.goto_current_track:
        	if (playlist != null) {
        		AudioService svc = audioService;
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
        	break;

        default:
            break;
        }
        
        // Short-circuits: UiHelper sees the item only if it was not handled here, and the
        // superclass only if UiHelper declines it.
        if (handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
    	// Saved on every pause so that updateListView can return the list to the same scroll
    	// position later.
    	savePlaybackState();
    	configChanging = false;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Fills the info dialog from the trackInfo fields. Artist, album, year, stream info and
		// description each hide their heading, rule and text together when empty, so no blank
		// section shows.
		if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
            	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (textView != null) {
	                // A missing title shows the no-title string instead of hiding the row.
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                	textView.setText(trackInfoTitle);
	                } else {
	                	textView.setText(getString(R.string.track_has_no_title));
	                }
                }
            	View headerView = trackInfoView.findViewById(R.id.artist_heading);
            	View lineView = trackInfoView.findViewById(R.id.artist_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoArtist);
                		textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
            	headerView = trackInfoView.findViewById(R.id.album_heading);
            	lineView = trackInfoView.findViewById(R.id.album_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoAlbum);
                		textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
            	headerView = trackInfoView.findViewById(R.id.year_heading);
            	lineView = trackInfoView.findViewById(R.id.year_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoYear);
                		textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
            	headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoShoutcast);
                		textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
            	headerView = trackInfoView.findViewById(R.id.description_heading);
            	lineView = trackInfoView.findViewById(R.id.description_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (headerView != null) {
                		headerView.setVisibility(View.VISIBLE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.VISIBLE);
                	}
                	if (textView != null) {
                		textView.setText(trackInfoDescription);
                		textView.setVisibility(View.VISIBLE);
                		
		                ScrollView scrollView= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the description text is laid out; it is
							// posted only when a description is shown.
							scrollView.post(new Radio91824ScrollRunnable(this, scrollView));
						}
                    }
                } else {
                	if (headerView != null) {
                		headerView.setVisibility(View.GONE);
                	}
                	if (lineView != null) {
                		lineView.setVisibility(View.GONE);
                	}
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
            }

        } else if (id == 3) {
            // Starts the info fetch: streams use StreamInfoTask on the uri, assets use
            // AssetLoadTask on an opened file descriptor, and other items use FileInfoTask. The
            // running task is kept in trackInfoTask so onDestroy can cancel it.
            AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
            	if (pendingItem.getTrackType().isStream()) {
	                pendingTrackItem = pendingItem;
	                AudioLoadCallback callback = new AudioLoadCallback(this, pendingItem);
	                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                trackInfoTask = streamInfoTask;
	                streamInfoTask.execute(new String[] { pendingItem.getUri() } );
            		
            	} else {
	                pendingTrackItem = pendingItem;
	                Radio91824TrackInfoCallback callback = new Radio91824TrackInfoCallback(this, pendingItem);
	                if (pendingItem.isAsset()) {
	                    AssetLoadTask assetInfoTask = new AssetLoadTask(callback);
	                    trackInfoTask = assetInfoTask;
	                    try {
	                    	String fileName = pendingItem.getUri();
		                    if (playlist != null) {
		                    	String folder = playlist.getFolder();
		                    	// Assets live in the playlist's folder when it has one. For
		                    	// example, folder "a" and uri "b.mp3" open "a/b.mp3".
		                    	if (folder != null && ! "".equals(folder)) {
		                    		fileName = folder + "/" + fileName;
		                    	}
		                    }
	    	        		AssetFileDescriptor afd = getAssets().openFd(fileName);
	                    	assetInfoTask.execute(new AssetFileDescriptor[] { afd } );
	                    } catch (IOException e) {
	                    	// handle in callback runnable
	                    	e.printStackTrace();
	                    	// When the asset cannot be opened, both fields are cleared and the
	                    	// failure is reported through a posted runnable, which runs after this
	                    	// method returns.
	                    	trackInfoTask = null;
	                    	pendingTrackItem = null;
	                    	if (handler != null) {
		                        handler.post(new Radio91824TrackInfoRunnable(this, pendingItem));
	                    	}
	                    }
	                } else {
	                    FileInfoTask fileInfoTask = new FileInfoTask(callback);
	                    trackInfoTask = fileInfoTask;
	                    fileInfoTask.execute(new String[] { pendingItem.getUri() } );
	                }
	            }
            } else {
                // cancel the busy dialog if item is missing
            	if (handler != null) {
                	// Posted rather than run here, so it closes the busy dialog after it has been
                	// prepared and shown.
                	handler.post(new Radio91824TrackErrorRunnable(this));
            	}
            }
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onPrepareOptionsMenu(com
	 * .actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
    	// Only expandable playlists are refreshed on restart. EXPANDED and SAVED each trigger
    	// their action; any other status does nothing.
    	if (playlistExpandable) {
    		ActivityTracker.onRestart();
    		PlaylistStatus status = Radio91824_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			// expand cached playlist
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			// load and cache playlist
    			loadPlaylist(86400000L);
    		}
    	}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
        
        // cache the reference to the list state so its ready to restore in onResume
        listState = state.getParcelable("listState");
    }

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
	        // bring the list back to the saved position
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
		}
		ActivityTracker.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onSaveInstanceState(android
	 * .os.Bundle)
	 */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save transient state

		// save list state
		listState = getListView().onSaveInstanceState();
		// Read back in onRestoreInstanceState under the same key and applied in onResume.
		outState.putParcelable("listState", listState);
		
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key here must match the key read in onCreate; a null string is stored and restored
        // as null.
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

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);

		// update the action bar
		ActionBar actionBar = getSupportActionBar();
	    UiHelper.applyActionBarTheme(actionBar, themeId);

		streamType = PodcastPreferences.getDefaultPlayerType(this);

        // connect to AudioService while starting it
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to AudioCacheService, which loads this station's cache
        if (audioCacheService == null) {
            // Bound again on each start, because onStop unbinds the cache service and sets it to
            // null.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up cache receiver
        if (cacheServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters all four and nulls them, so each start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio91824$AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, filter);
        }
        
        // Set up receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91824$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio91824$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio91824$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // in case service connected before onResume
        updateProgress();
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
        
		// Writes the playlist back unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Radio91824_PlaylistManager.isSavingOrExpanding(this)) {
			// save cached playlist
			savePlaylist();
		}
        // Cancels a playlist load task that is still running.
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

		// unhook from the service so it knows it can shut down
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        // unhook from the cache service
        if (audioCacheService != null) {
            unbindService(cacheConnection);
            audioCacheService = null;
        }
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clean up receiver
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

        // These views are looked up again on next use. A null trackTitleView also makes the next
        // updateProgress set the title from the service.
        trackTitleView = null;
        seekBar = null;
        
		// Hidden here because the playlist receiver is gone and no EXPANDED or ERROR broadcast can
		// hide the spinner later.
		hideProgressIndicator();

		ActivityTracker.onStop(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
        AudioService svc = audioService;
	}

	/**
	 * Builds share text for a row. It takes the title, adds in brackets whichever of artist, album
	 * and year exist, then adds the uri for items that share it; with no title it uses the uri
	 * alone. For example, title "Psalm", artist "Choir" and year "1999" give "Psalm (Choir,
	 * 1999)". The result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem rowData) {
        String nowPlayingText = "";
    	if (rowData != null) {
    		// This is type AudioItem 
    		String trackTitle = rowData.getTitle();
    		if (trackTitle != null && trackTitle.length() > 0) {
    			nowPlayingText = trackTitle;
                
    			// Append track-related info
	    		String artist = rowData.getArtist();
	    		String album = rowData.getAlbum();
	    		String year = rowData.getYear();
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            if (hasArtist || hasAlbum || hasYear) {
	                nowPlayingText += " (";
	                if (hasArtist) {
	                    nowPlayingText += artist;
	                    if (hasAlbum) {
	                        nowPlayingText += ", " + album;
	                    }
	                    if (hasYear) {
	                        nowPlayingText += ", " + year;
	                    }
	                } else if (hasAlbum) {
	                    nowPlayingText += album;
	                    if (hasYear) {
	                        nowPlayingText += ", " + year;
	                    }
	                } else if (hasYear) {
                        nowPlayingText += year;
	                }
	                nowPlayingText += ")";
	            }
	            
	            // Append the item's uri
	            if (rowData.isUriShared()) {
	                String summary = rowData.getUri();
                	// The title is non-empty here, so the separating space is always added.
                	if (nowPlayingText.length() > 0) {
                		nowPlayingText += " ";
                	}
                    nowPlayingText += summary;
	            }
    		} else {
    			String trackUri = rowData.getUri();
    			if (trackUri != null && trackUri.length() > 0) {
    				nowPlayingText = rowData.getUri();
    			}
    		}
    	}
    	return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Passes the row, the playlist folder and the sound type to SetRingtoneService. This needs
     * mounted external storage, a valid row that is not a stream, and, for the ringtone type, a
     * device that reports a phone type; each failure shows its own toast.
     */
    private void setRingtoneFromItem(final int position, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
	    		AudioItem rowData = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	            if (rowData != null) {
	            	if (rowData.getTrackType().isStream()) {
	            		// getRingtoneTypeName accepts only the ringtone, notification and alarm
	            		// types, the three that callers pass.
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
	            	} else if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", rowData);
	                    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                    startService(intent);
	            	} else {
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	}
	            } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The reply arrives at the playlist receiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.LOAD", null, this, Radio91824_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91824_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position saved by savePlaybackState. On the first load after a fresh start it
     * plays track 0 if the service asks to start or sits idle on another playlist. initialLoad is
     * cleared only once the service is bound, so the check can repeat until then.
     */
    void updateListView(ListView list) {
        if (list != null) {
        	if (getListAdapter() == null) {
	            PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91824);
	            setListAdapter(adapter);
        	} else {
            	// PlaylistAdapter is the only adapter set in this class, so the cast holds.
            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
        	}
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	    		int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Index 0 and offset 0 apply when nothing has been saved yet.
				getListView().setSelectionFromTop(index, top);
	    	}
	        if (initialLoad && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldStartPlaying() ||
						(audioService.isIdle() && ! playingThisPlaylist)) {
                    // start playing new list
                    playTrack(0);
                }
            	initialLoad = false;
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its current track. When the service's old
     * list does not match the activity's playlist, the new list must be the same playlist as the
     * old one, or nothing changes. The current index then carries over, found by item and then by
     * uri when the old index no longer names the playing item. The new list also takes the
     * service's player state.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
        	Playlist oldPlaylist = audioService.getPlaylist();
        	if (oldPlaylist != null) {
        		Playlist.prepareComparison();
        		if (! oldPlaylist.matches(playlist)) {
        			// only adopt a playlist holding the same tracks as the service's
	        		if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
	        			return;
	        		}
	        		int position = oldPlaylist.getCurrentIndex();
	        		// If the old index still names the playing item, the same index is used in the
	        		// new list. For example, old index 4 stays 4, but if the item now sits at 7,
	        		// indexOf finds 7.
	        		if (position == -1 || ! AudioItem.isSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                		// try to find the same item in the new playlist and select it
	                    AudioItem oldItem = audioService.getCurrentItem();
	                    if (oldItem != null) {
	                    	position = newPlaylist.indexOf(oldItem);
	                    	if (position == -1) {
	                    		// not found, so try looking up by uri only
	                    		position = newPlaylist.indexOfUri(oldItem.getUri());
	                    	}
	                    } else {
	                    	position = -1;
	                    }
	        		}
        			// An index of -1, or one outside the new list, leaves that list's current
        			// index unchanged.
        			if (newPlaylist.isValidIndex(position)) {
		                newPlaylist.setCurrentIndex(position);
        			}
        		}

            	// adjust new playlist to match old one
	    		newPlaylist.setPlayerState(audioService.getState());
        	}
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * True only with the cache service bound and a file present at the path it gives for the uri.
     * When the service is unbound, every row counts as uncached.
     */
    boolean isCachedLocally(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the order to the activity's playlist and the service's playlist and saves it under
     * PLAYLIST_MODE. getPlaybackOrder reads it back from a playlist, not from preferences.
     */
    private void setPlaybackOrder(PlaylistMode playbackOrder, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playbackOrder);
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playbackOrder);
        }
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
	            prefsEditor.putString("PLAYLIST_MODE", playbackOrder.name());
	            prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the playlist, saves it under REPEAT_MODE for
     * getPlaybackMode, and shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
	            prefsEditor.putString("REPEAT_MODE", repeat.name());
	            prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode getPlaybackMode() {
        // valueOf throws if the stored name is not a RepeatMode.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick presses replace its text instead of queueing new
            // toasts.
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
        // Pause shows only while the service plays this activity's playlist. When another playlist
        // is playing, the play button stays visible here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        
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
     * Makes the position current, hands the playlist to the service and sends a play intent
     * carrying the index. If not yet connected, it binds with that same intent; otherwise it
     * refreshes progress at once.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Reading the adapter row needs the adapter set by updateListView; a null row skips
        // playback.
        AudioItem rowData = (AudioItem) getListAdapter().getItem(position);
        if (rowData != null && audioService != null) {
            // connect to service with track index
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
	        startService(intent);

	        // Clearing the view makes updateProgress set the title from the service again.
	        trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

	/**
	 * Puts a playlist built without resource arrays into the manager's static slot, then asks the
	 * manager to expand the arrays into it and save the result. PLAYLIST_EXPANDED or ERROR later
	 * reaches the playlist receiver, which adopts the result or hides the spinner started here.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91824_PlaylistManager.class);
    	Playlist cache = new PlaylistExpander(this)
        	.setName("Radio91824/radio_playlist_457519_412595_91824")
        	.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        	.setPlaylistMode(getPlaybackOrder())
        	.setRepeatMode(RepeatMode.OFF)
        	.setOwner(getClass().getName())
        	.build();
    	if (cache != null) {
    		Radio91824_PlaylistManager.setCurrentPlaylist(cache);
	        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91824_track_files);
	        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91824_track_titles);
	        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91824_track_descriptions);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91824_track_types);
	        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91824_playlist.json");
	        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	    	
	    	showProgressIndicator();
    	} else {
	        // If the builder returns nothing, the current playlist is shown again with a toast.
	        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	updateListView(getListView());
    	}
    }

	final PlaylistMode getPlaybackOrder() {
		PlaylistMode playbackOrder = null;
		// The mode comes from the playlist, then from the service, and is SEQUENTIAL when
		// neither is there.
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaylistMode();
			} else {
				playbackOrder = PlaylistMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Saves the first visible row and its pixel offset for updateListView, along with the player
	 * state name and current index. For example, a list scrolled so that row 5 is first with 12
	 * pixels hidden stores index 5 and top -12.
	 */
	private void savePlaybackState() {
		ListView list = getListView();
        final int index = list.getFirstVisiblePosition();
        View view = list.getChildAt(0);
        final int top = view == null ? 0 : view.getTop();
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

	/**
	 * Guards every place where service broadcasts or controls act on service state.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) ;
	}

	 private boolean isGsmPhone() {
	        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	        // A missing telephony service also counts as a phone, so only a reported phone type of
	        // NONE returns false.
	        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	 }

	/**
	 * Uses the service's now-playing text when the service has a current track, adding the uri for
	 * items that share it. Otherwise it describes the playlist's current row, and with no text at
	 * all it names the station.
	 */
	private Intent createShareIntent() {
		String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            // The no-track placeholder is never shared.
            if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
            	shareText = getString(R.string.listening_to, new Object[] {title});
            }
            AudioItem showInfo = audioService.getCurrentItem();
            if (showInfo != null && showInfo.isUriShared()) {
                final String summary = showInfo.getUri();
            	if (shareText.length() > 0) {
            		shareText += " ";
            	}
                shareText += summary;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
        	shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        }
		
		// Create intent to be shared
		Intent intent = new android.content.Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before the options menu exists, the request is stored in progressPending and shown by
	 * onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
    }

	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also cancels a request still waiting for the menu.
		progressPending = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service when it plays this playlist.
     * While it plays, progressUpdater is posted to run after 1000 ms. A position of -1 shows 0:00.
     */
    final void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only after the view was dropped, so a title
                // set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                	setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedTime(TimeFormatter.format(position));
                } else {
                	setElapsedTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
            	setElapsedTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    void setElapsedTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
        	timeCurrentView.setText(text);
        }
    }

    void setTrackTitle(String text) {
		// The text is stored before the view lookup, so it is saved even if the layout has no
		// title view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    private String getRingtoneTypeName(final int type) {
        String assetTypeName;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            assetTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            assetTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            assetTypeName = getString(R.string.alarm_sound);
            break;
        default:
            // Only the ringtone, notification and alarm types have names.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return assetTypeName;
    }

	/**
	 * Puts the activity's playlist into the manager's static slot and asks the manager to save it
	 * to the JSON file; the PLAYLIST_SAVED reply has no effect.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91824.PlaylistManager.action.SAVE", null, this, Radio91824_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91824_playlist.json");
        Radio91824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Created with the activity and posted by updateProgress while the service plays.
	 */
	Runnable progressUpdater = new Radio91824ProgressTask(this);

}
