/*
 * Runs a radio station's track list screen. It shows a playlist, drives the audio service with
 * start intents and reads that service's state directly once bound, and offers cache, ringtone,
 * share and track-info actions for each row. The playlist is either built at once from resource
 * arrays or, when it is expandable, requested from a playlist manager service. That service loads
 * a saved file or expands and saves a new list, and reports back by broadcast. Service bindings
 * and the four broadcast receivers are set up in onStart and torn down in onStop. Package-visible
 * fields are shared with the receivers, which read and write them directly.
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

public class Radio91817 extends SherlockListActivity implements View.OnClickListener {
    
    /*************************************************************
     * 
     * Configuration parameters
     * 
     *************************************************************/
    
    static final String PLAYLIST_URL =
    		"Radio91817/radio_playlist_457519_412595_91817";
    /**
     * This is the file the playlist manager loads and saves; the same name goes into the LOAD,
     * SAVE and EXPAND intents.
     */
    static final String PLAYLIST_FILE =
    		"Radio91817_playlist.json";
    
    /**
     * These are parallel arrays describing the tracks. Their resource ids go to PlaylistExpander
     * for a static list, or into the manager's EXPAND intent.
     */
    static final int FILES_RESOURCE = R.array.Radio91817_track_files;
    static final int TITLES_RESOURCE = R.array.Radio91817_track_titles;
    static final int DESCRIPTIONS_RESOURCE = R.array.Radio91817_track_descriptions;
    static final int TYPES_RESOURCE = R.array.Radio91817_track_types;
    
    /*************************************************************/
    
    static final String SI_LIST_STATE = "listState";
    /**
     * These are bundle keys written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState.
     */
    static final String SI_TRACK_INFO = "GettingTrackInfo";
    static final String SI_SHOWING_INFO = "ShowingTrackInfo";
    static final String SI_TI_SCROLL_Y = "TrackInfoScrollY";
    static final String SI_TI_TITLE = "TrackInfoTitle";
    static final String SI_TI_ALBUM = "TrackInfoAlbum";
    static final String SI_TI_ARTIST = "TrackInfoArtist";
    static final String SI_TI_YEAR = "TrackInfoYear";
    static final String SI_TI_SHOUTCAST = "TrackInfoShoutcast";
    static final String SI_TI_DESCRIPTION = "TrackInfoDescription";
    /**
     * This key stores refreshPending, so a spinner request survives recreation and is honored when
     * the menu is built.
     */
    static final String SI_PENDING_REFRESH = "StartProgressWhenActionReady";
    static final String SI_EXPANDABLE = "PlaylistIsExpandable";
    static final String SI_NEED_REFRESH = "NeedRefreshAction";
    static final String SI_STATUS = "StatusText";
    
    private View trackInfoView;
    /**
     * This is the vertical scroll of the track info dialog's scroll view, saved across recreation.
     */
    int trackInfoScrollY;
    
    /**
     * These hold the metadata of the last track info lookup; dialog 2 shows them and they are
     * saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    
    /**
     * The value stays -1 until onCreate fills it from UiHelper.getThemeId.
     */
    int themeIndex = -1;
    private static ThemeHelper themeHelper = new ThemeHelper();
    
    private PlayerType playerType = PlayerType.STREAM;
    
    private static final String ACTIVITY_NAME =
            "com.galrilio.muzicaortodoxa.AudioActivity";
    
    private Toast toast = null;
    
    /**
     * serviceBound and bindRequested together keep the audio service from being bound twice.
     * bindRequested is set when bindService is called, and onStop clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    AudioService audioService;
    private Radio91817$AudioServiceReceiver audioServiceReceiver;
    private Radio91817$AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Callers fall back to start intents when this is null; onStop resets it to null after
     * unbinding.
     */
    AudioCacheService cacheService;
    // Set while the cache service is bound
    boolean playerReady;
    
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    
    private Radio91817$SetRingtoneReceiver ringtoneReceiver;
    /**
     * needRefresh decides whether the refresh menu item exists; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    
    private boolean playlistExpandable;
    
    private Radio91817$PlaylistManagerReceiver playlistReceiver;
    
    /**
     * This is the item whose track info is being fetched. It is set before showDialog(3) and saved
     * as a parcelable across recreation.
     */
    AudioItem trackInfoItem;

    /**
     * This is the running track info task, which onDestroy cancels.
     */
    TrackInfoTask loadTask;
    Playlist playlist;
    /**
     * This is the list scroll state, captured in onSaveInstanceState and onRestoreInstanceState
     * and applied once in onResume.
     */
    private Parcelable listState;
    
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before refreshMenuItem exists; onCreateOptionsMenu then
     * shows the spinner.
     */
    private boolean refreshPending;
    
    /**
     * This guards the filling of dialog 2 in onPrepareDialog and is saved across recreation.
     */
    boolean showingTrackInfo;
    
    private boolean retainingConfig;
    
    /**
     * True only on a fresh creation; updateListView uses it once to decide whether to start
     * playback.
     */
    boolean firstLoad;
    
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * This offset is added to list positions to get playlist indexes in the click and context menu
     * handlers.
     */
    private int positionOffset;

    // Controls added via ViewStub
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView frostingView;
    
    SeekBar seekBar;
    /**
     * This is the last text given to setTrackTitle. It is saved across recreation, and the
     * receivers compare it with the no_track message.
     */
    String statusText;
    
    private Radio91816CacheSyncTaskAlt expandTask;

    /**
     * The service receiver starts this timer on Paused and stops it in other states.
     */
    ProgressTimer progressTimer;
    // Whether the blink shows the time next
    boolean started;
    /**
     * updatePlaybackProgress posts this on the time view one second later when it sees the service
     * playing.
     */
    Runnable progressUpdater;
    
	private ServiceConnection audioConnection = new Radio91817ServiceConnection(this);
    
    private ServiceConnection cacheConnection = new Radio91817CacheServiceConnection(this);

	/**
	 * Creates the timer and the updater once for each instance, with this activity as their
	 * target.
	 */
	public Radio91817() {
		super();
		
		progressTimer = new ProgressTimer
			(new Radio91817BlinkRunnable(this));
		
		progressUpdater = new Radio91817ProgressUpdater(this);
	}

	/**
	 * Builds dialogs by id. Dialog 0 comes from DialogFactory. Dialog 2 is the track info dialog,
	 * whose view is kept in trackInfoView. Dialog 3 is a spinner whose cancel listener receives
	 * this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}
		case 2: {
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState look up
			// its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this))
					.setOnCancelListener(new ResetFlagOnCancelListener(this))
					.create();
			break;
		}
		case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelTaskOnDismissListener(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}

		}

		return dialog;
	}
	
	
	/**
	 * Runs before each showing of a dialog. For dialog 2 it copies the stored metadata into the
	 * view. For dialog 3 it starts the task that fetches the metadata for trackInfoItem; the
	 * callback classes receive the activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional field below shows its heading, line view and text only when its value
			// is non-empty, and hides all three otherwise, so a reused dialog never shows an old
			// value.
			if (showingTrackInfo && (trackInfoView != null)) {
				
				// Title
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						title.setText(this.trackTitle);
					} else {
						// An empty title gets a fixed placeholder instead of being hidden.
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(this.trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(this.trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(this.trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (description != null) {
						description.setText(this.trackDescription);
						description.setVisibility(View.VISIBLE);
						
						// Scroll to the saved position
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after this pass, when the new text
							// is already in the view.
							scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The field is read into a local before any branch clears it on error.
			AudioItem item = trackInfoItem;
			if (item != null) {
				
				// A stream gets its metadata from StreamInfoTask; any other track uses an asset
				// task or a file task.
				if (item.getTrackType().isStream()) {
					
					// Remember item we are getting information about
					trackInfoItem = item;
					
					// Start a task and execute it
					Radio91817MetadataCallback callback = new Radio91817MetadataCallback(this, item);
					StreamInfoTask task = new StreamInfoTask(callback);
					// loadTask is stored so that onDestroy can cancel it.
					loadTask = task;
			    	task.execute(item.getUri());
				} else {
	
					// Remember item we are getting information about
					trackInfoItem = item;
	
					Radio91817TrackInfoCallback callback = new Radio91817TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						loadTask = task;
				    	
				    	AssetFileDescriptor afd = null;
						try {
							String assetPathname = item.getUri();
							// Asset paths are relative to the playlist folder; for example, folder
							// music and URI a.mp3 open music/a.mp3.
							String folder = playlist != null ? playlist.getFolder() : null;
							if ((folder != null) && ! "".equals(folder)) {
								assetPathname = folder + "/" + assetPathname;
							}
			
							// openFd works only for uncompressed assets. A compressed asset throws
							// an IOException and takes the fallback below.
							afd = getAssets().openFd(assetPathname);
							
							task.execute(afd);
						} catch (IOException e) {
							// On failure the fetch state is cleared and a
							// Radio91817ShowInfoRunnable is posted with the item.
							e.printStackTrace();
							
							loadTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								Radio91817ShowInfoRunnable r = new Radio91817ShowInfoRunnable(this, item);
								handler.post(r);
							}
						}
						
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						loadTask = task;
				    	task.execute(item.getUri());
					}
				}
			} else {
				// With no item to look up, a toast runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio91817ToastRunnable(this));
				}
			}
		}
	}
	
	
	/**
	 * Inflates the controls, wires up the buttons and theme, and restores the saved state. It then
	 * obtains the playlist: an expandable one is requested from the playlist manager, and a static
	 * one is built at once from the resource arrays. If the manager is already loading or
	 * expanding, no new request is started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own root id.
			stub.setInflatedId(android.view.View.NO_ID);
			View v = stub.inflate();
			
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) v.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Do nothing, just keep the color from the XML layout
					}
				}
			}
		}
		
        // Button lookups are lazy and check for null, since the stub may not have produced the
        // buttons.
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
		
		// The theme index is computed only once per instance.
		if (themeIndex == -1) {
        	themeIndex = UiHelper.getThemeId(this);
        }
		
    	ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		UiHelper.setUpActionBar(ab, false, themeHelper.lookup(this, "list"));
    		UiHelper.applyTheme(this, ab, themeIndex);
    	}
        
    	// Register to show context menu for list items
    	ListView listView = getListView();
    	// Rows get the context menu built in onCreateContextMenu.
    	registerForContextMenu(listView);
    	
    	// Initialize the background color to the proper ARGB value
    	View bgFrosting = this.findViewById(R.id.background_frosting);
    	if (bgFrosting != null) {
    		bgFrosting.setBackgroundColor(0x7f333333);
    	}
		    	
        // Restore UI state from saved instance.
        boolean delayLoad = false;
        if (savedInstanceState != null) {
        	
        	// Track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean(SI_SHOWING_INFO);
            // delayLoad only chooses the load's age limit below.
            delayLoad = showingTrackInfo;
        	
        	// If we're getting track info, retrieve those values
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SI_TRACK_INFO);
        	delayLoad |= (trackInfoItem != null);
        	
            // Track information
        	trackTitle = savedInstanceState.getString(SI_TI_TITLE);
            trackAlbum = savedInstanceState.getString(SI_TI_ALBUM);
            trackArtist = savedInstanceState.getString(SI_TI_ARTIST);
            trackYear = savedInstanceState.getString(SI_TI_YEAR);
            trackShoutcast = savedInstanceState.getString(SI_TI_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SI_TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SI_TI_SCROLL_Y, 0);
            
            // Status message
            statusText = savedInstanceState.getString(SI_STATUS);
            if (statusText != null) {
            	// setTrackTitle puts the saved status straight into the title line and also stores
            	// it back in statusText.
            	setTrackTitle(statusText);
            }
            
            // Other fields
            refreshPending = savedInstanceState.getBoolean(SI_PENDING_REFRESH);
            needRefresh = savedInstanceState.getBoolean(SI_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SI_EXPANDABLE);
        }
        
        // Load the playlist
        firstLoad = (savedInstanceState == null);
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made.
        if (! Radio91817_PlaylistManager.isLoadingOrExpanding(this)) {
        	
	        // The assignment both stores and tests whether the playlist is expandable.
	        if (playlistExpandable = Playlist.isExpandable(this, TYPES_RESOURCE, FILES_RESOURCE)) {
	
	        	// We have an expandable playlist. We might have a saved file to load first.
	        	needRefresh = true;
	        	
	        	// Accept any saved playlist age when track information is pending
	        	long waitMillisecs = (showingTrackInfo || delayLoad) ? 0 : 24 * 60 * 60 * 1000;
				// Otherwise the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(waitMillisecs);
			} else {
			
				// Static, non-expandable playlist
				playlist = new PlaylistExpander
					(this).setName(PLAYLIST_URL).setResources(this, FILES_RESOURCE, TITLES_RESOURCE,
		        			DESCRIPTIONS_RESOURCE, TYPES_RESOURCE)
		        		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		        		.setPlaylistMode(getPlaylistMode())
		        		.setRepeatMode(RepeatMode.OFF)
		        		.setOwner(this.getClass().getName())
		        		.build();
				// A static list is shown at once, with no round trip to the manager.
				updateListView(listView);
			}
        } else {
        	if (savedInstanceState == null) {
        		// Only a fresh start recomputes these values; a recreated activity already
        		// restored them from the bundle.
        		playlistExpandable = Playlist.isExpandable(this, TYPES_RESOURCE, FILES_RESOURCE);
        		needRefresh = playlistExpandable;
        	}
        	
        	// The Activity was destroyed while the PlaylistManager service
        	// was loading the playlist. Start the refresh animation.
        	if (Radio91817_PlaylistManager.isExpanding(this)) {
        		// A running expansion shows the spinner again; showRefreshProgress defers it until
        		// the menu exists.
        		showRefreshProgress();
        	}
        }
        
		// Direct hardware buttons to adjust media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		WindowHelper.applySettings(this);
		
		Display display =
    			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}
	}

	
    /**
     * Offers actions for a row only when that row maps to a valid playlist index. Each item's
     * group id names the action, and its item id carries the raw list row, which
     * onContextItemSelected offsets again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo ami =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // ami.position is the list row; the playlist index is the row plus positionOffset.
        int position = ami.position + positionOffset;
        
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                
                // Track info
                menu.add(6,
                         ami.position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
        // Ringtones can only be set on devices with a phone radio
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1,
                     ami.position, 0,
                     R.string.audio_context_menu_ringtone);
        }
        
        if (notificationSoundEnabled) {
            menu.add(2,
                     ami.position, 0,
                     R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmSoundEnabled) {
            menu.add(3,
                     ami.position, 0,
                     R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
            menu.add(4,
                     ami.position, 0,
                     R.string.audio_context_menu_share);
        }
        
        // Cache actions apply only to cacheable items that are not streams. A cached file offers
        // deletion, and an uncached one offers download with or without playback.
        if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
            if (isTrackCached(item.getUri())) {
                menu.add(19,
                         ami.position, 0,
                         R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(11,
                         ami.position, 0,
                         R.string.audio_context_menu_cache_and_play);
                menu.add(12,
                         ami.position, 0,
                         R.string.audio_context_menu_cache);
            }
        }
        }
    }
    
    
    /**
     * Dispatches on the group id set in onCreateContextMenu. The item id is the list row, which is
     * offset into a playlist index. Each handled group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean r = false;
        
        int position = item.getItemId();
        // -1 marks an item without a row, and the superclass handles it.
        if (position != -1) {
            position += positionOffset;
            
            switch(item.getGroupId()) {
            // Ringtone
            case 1: {
                // Each enable flag is checked again, so a flag turned off after the menu was built
                // still blocks the action.
                if (ringtoneEnabled) {
                	startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            // Notification sound
            case 2: {
                if (notificationSoundEnabled) {
                	startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            // Alarm sound
            case 3: {
                if (alarmSoundEnabled) {
                	startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Share
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                        	String msg = getTrackDescription(audioItem);
                            
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                                UiHelper.getStationName(this, themeIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                        	Toast.makeText(this, R.string.error_could_not_get_selected_item,
        					               Toast.LENGTH_LONG).show();
                        }
                    } else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Track info
            case 6: {
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(position);
            		if (audioItem != null) {
            			audioItem.getTrackType().isStream();
            			trackInfoItem = audioItem;
            			// onPrepareDialog for dialog 3 starts the lookup for trackInfoItem, so the
            			// field is set first.
            			this.showDialog(3);
            		}
            	}
            	break;
            }
            // Download to the cache and play
            case 11: {
            	if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if ((audioItem != null) && audioItem.isCacheable() &&
	                		! audioItem.getTrackType().isStream()) {
	                	// A bound cache service takes the call directly. Otherwise a DOWNLOAD
	                	// intent starts the cache service with the URI and the AUTOPLAY flag,
	                	// which the cache receiver checks before playing.
	                	if (cacheService != null) {
	                		cacheService.download(audioItem.getUri(), false, true);
	                	} else {
	                		Intent cacheIntent = new Intent
	                        		("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
	                        		 getApplicationContext(),
	                        		 AudioCacheService.class);
	                		cacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
	                				audioItem.getUri());
	                		cacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
	                		startService(cacheIntent);
	                	}
	                }
            	}
                break;
            }
            // Download to the cache
            case 12: {
            	if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if ((audioItem != null) && audioItem.isCacheable() &&
	                		! audioItem.getTrackType().isStream()) {
	                	if (cacheService != null) {
	                		cacheService.download(audioItem.getUri(), false, false);
	                	} else {
	                		Intent cacheIntent = new Intent
	                        		("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
	                        		 getApplicationContext(),
	                        		 AudioCacheService.class);
	                		cacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
	                				audioItem.getUri());
	                		cacheIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
	                		startService(cacheIntent);
	                	}
	                }
            	}
                break;
            }
            case 13: {
            	if (playlist != null) {
            		if (cacheService != null) {
	            		AudioItem audioItem = playlist.getItem(position);
	            		if (audioItem != null) {
	        				cacheService.deleteCached(audioItem.getUri());
	            		}
	            	}
            	}
            	break;
            }
            case 14: {
            	// Both of these groups play the row's track.
            	playTrackAt(position);
            	break;
            }
            case 15: {
            	playTrackAt(position);
            	break;
            }
        	case 16: {
        		// Pause and stop act only when the row is this playlist's current track and the
        		// service is playing this playlist.
        		if (audioService != null) {
	        		if (playlist != null) {
		        		if ((isCurrentPlaylistActive()) &&
		            			playlist.isCurrent(position)) {
		            		audioService.refresh();
		                	audioService.setAutoPlay(false);
		                	Intent intent = new Intent
			                    (audioService.getPauseAction(), null, this, audioService.getClass());
				            startService(intent);
		            	}
	        		}
        		}
        		break;
        	}
        	case 17: {
        		if (audioService != null) {
	        		if (playlist != null) {
		        		if ((isCurrentPlaylistActive()) &&
		            			playlist.isCurrent(position)) {
		            		audioService.refresh();
		                	audioService.setAutoPlay(false);
		                	Intent intent = new Intent
			                    (audioService.getStopAction(), null, this, audioService.getClass());
				            startService(intent);
		            	}
	        		}
        		}
        		break;
        	}
        	case 18: {
	        	if ((audioService != null) && (playlist != null)) {
	        		// changed records whether the player or the cache entry was reset, so the list
	        		// is redrawn only in that case.
	        		boolean changed = false;
	            	if ((isCurrentPlaylistActive()) &&
	            			playlist.isCurrent(position)) {
	            		audioService.refresh();
	                	audioService.setAutoPlay(false);
		            	audioService.releaseTrack();
		            	changed = true;
	            	}
	            	
	            	if (cacheService != null) {
		            	cacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
		            	changed = true;
	            	}

	            	if (changed) {
	            		BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
	            		if (listAdapter != null) {
	            			listAdapter.notifyDataSetChanged();
	            		}
	            	}
	        	}
	        	break;
	        }
            // Delete from the cache
            case 19: {
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(position);
            		if (audioItem != null) {
            			if (cacheService != null) {
            				// This uses the same fallback as the download cases: a bound service
            				// is called directly, and otherwise a DELETE intent is started.
            				cacheService.deleteCached(audioItem.getUri());
            			} else {
            				Intent deleteIntent = new Intent
            						("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
            						 getApplicationContext(),
            						 AudioCacheService.class);
            				deleteIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
            						audioItem.getUri());
            				startService(deleteIntent);
            			}
            		}
            	}
            	break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
            }
            r = true;
        } else {
            r = super.onContextItemSelected(item);
        }
        
        return r;
    }
    
    
    /**
     * Makes index the current track, hands this playlist to the service, and sends a play intent
     * that carries the index. The same intent binds the service when it is not bound yet. Clearing
     * trackTitleView makes the next updatePlaybackProgress rewrite the title from the service.
     */
    void playTrackAt(final int index) {
    	if (playlist != null) {
    		// Without a playlist the index is not stored here, but it still goes to the service in
    		// the play intent.
    		playlist.setCurrentIndex(index);
    	}
    	
    	// The item is read through the adapter, so the adapter must already be set. With no
    	// service, nothing plays, although the playlist index has already moved.
    	AudioItem playItem = (AudioItem)
            getListAdapter().getItem(index);
    	
    	if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio91817.this,
					   				   audioService.getClass());
			// TRACK_INDEX tells the service which track to start.
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
			startService(intent);
            
            trackTitleView = null;
            
            // Bind to the service if we are not bound yet
            if (! serviceBound) {
            	bindRequested = true;
            	// BIND_AUTO_CREATE creates the service if it does not exist yet.
            	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	// The service is already bound, so the controls can be refreshed at once.
            	updatePlaybackProgress();
            }
		}
    }    
    
    
    /*************************************************************
     *
     * Option menu 
     *
     *************************************************************/
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the station menu and then the shared default menu. The refresh item is kept only
        // for playlists that need refreshing. A spinner requested before the menu existed is shown
        // now.
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider keeps its history in share_history.xml and starts with the intent
        // built at menu creation.
        if (showShareAction) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider p = (ShareActionProvider)
        			shareItem.getActionProvider();
        		if (p != null) {
		            p.setShareHistoryFileName("share_history.xml");
		            p.setShareIntent(createShareIntent());
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefresh) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshPending) {
	        	showRefreshProgress();
	        }
        } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	
	/**
	 * Handles the station's menu items. Any item that leaves r false is offered to UiHelper and
	 * then to the superclass; the shuffle items leave r false, so they also reach those handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		
        switch (item.getItemId()) {
		case R.id.stop: {
            // Stop only sends the intent; the controls change when the state broadcast arrives.
            if (audioService != null) {
                Intent intent = new Intent
                    (audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            
            r = true;
            break;
		}
        case R.id.refresh: {
        	// The list position is saved before expanding, so updateListView can return to it when
        	// the new list arrives.
        	saveListPosition();
            expandPlaylist();
            r = true;
            break;
        }
        case R.id.share: {
            Intent intent = createShareIntent();
            startActivity(intent);
            r = true;
            break;
        }
        
        // Playlist mode
        case R.id.shuffle_mode_on: {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        }
        
        // Repeat mode
        case R.id.repeat_mode_off: {
            // The repeat items need a playlist; without one they fall through to UiHelper and the
            // superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                r = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                r = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                r = true;
            }
            break;
        }
        
        case R.id.goto_current_track: {
            if (playlist != null) {
                AudioService service = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            r = true;
            break;
        }
        
        default: {
            break;
        }
        }
        
        if (! r) {
        	r = UiHelper.handleOptionsItem(this, item);
        }
        
        if (!r) {
            r = super.onOptionsItemSelected(item);
        }
        return r;
	}

	
	/**
	 * Tapping a row plays its track; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = positionOffset + position;
		if (index >= 0) {
			playTrackAt(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The saved list state is applied once and then cleared, so later resumes keep the user's
		// scroll position.
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// This marks that the configuration is changing; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember UI state in the bundle
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable(SI_LIST_STATE, listState);
	    if (trackInfoItem != null) {
	    	outState.putParcelable(SI_TRACK_INFO, trackInfoItem);
	    }
	    outState.putBoolean(SI_SHOWING_INFO, showingTrackInfo);
	    if (showingTrackInfo && (trackInfoView != null)) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
	    		// The scroll offset is read from the live view only while the dialog is showing;
	    		// otherwise the key is left out.
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt(SI_TI_SCROLL_Y, trackInfoScrollY);
	    	}
	    }
	    outState.putString(SI_TI_TITLE, trackTitle);
	    outState.putString(SI_TI_ALBUM, trackAlbum);
	    outState.putString(SI_TI_ARTIST, trackArtist);
	    outState.putString(SI_TI_YEAR, trackYear);
	    outState.putString(SI_TI_SHOUTCAST, trackShoutcast);
	    outState.putString(SI_TI_DESCRIPTION, trackDescription);
	    outState.putBoolean(SI_PENDING_REFRESH, refreshPending);
	    outState.putBoolean(SI_NEED_REFRESH, needRefresh);
	    outState.putBoolean(SI_EXPANDABLE, playlistExpandable);
        outState.putString(SI_STATUS, statusText);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// The list state is read here, after onCreate, and onResume applies it.
		super.onRestoreInstanceState(state);
		
	    listState = state.getParcelable(SI_LIST_STATE);
	}
	
	
	/**
	 * Tells ActivityTracker before calling super, and saves the list position each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Save info about the current list view state
		saveListPosition();
		
		retainingConfig = false;
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
	
	
	/**
	 * Binds both services and registers the four receivers, skipping each step that is already
	 * done, then refreshes the controls from the player. onStop reverses these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		UiHelper.applyActionBarTheme(this.getSupportActionBar(), themeIndex);
		
		// Get the common preference
		playerType = PodcastPreferences.getDefaultPlayerType(this);
				
		// Bind the audio service if it's not already bound
		if (! serviceBound && ! bindRequested) {
			// This is set before bindService, so that later starts or playTrackAt do not bind
			// again while serviceBound is still false.
			bindRequested = true;
			
			Intent intent = new Intent
				("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind the audio cache service, which loads this station's cache
		if (cacheService == null) {
			// The cache service is bound whenever none is held, because onStop releases it.
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Listen for Broadcasts from the audio cache
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Radio91817$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, filter);
		}
		
		// Listen for Broadcasts from player
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Radio91817$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Listen for Broadcasts about ringtones
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Radio91817$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Listen for Broadcasts from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Radio91817$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Initialize the UI with current status of player
		updatePlaybackProgress();
	}
	
	
	/**
	 * Saves an expandable playlist, cancels expandTask, and unbinds and unregisters what onStart
	 * set up. It also drops view references so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
        super.onStop();
        
        // Save playlist when leaving the activity
    	if (playlistExpandable &&
    		(! Radio91817_PlaylistManager.isSavingOrExpanding(this))) {
    		// The save is skipped while the manager is saving or expanding, since that work writes
    		// the file itself.
    		savePlaylist();
    	}
    	
    	// Stop any running task
        if (this.expandTask != null) {
        	this.expandTask.cancel(true);
        	this.expandTask = null;
        }
        
        // Unbind the audio service if we were using it
        if (serviceBound) {
        	// Clearing bindRequested lets the next onStart bind again.
        	unbindService(this.audioConnection);
        	serviceBound = false;
        	bindRequested = false;
        }
        
        // Unbind the audio cache service
        if (cacheService != null) {
        	// cacheService is nulled so that onStart binds the cache service again.
        	unbindService(this.cacheConnection);
        	cacheService = null;
        }
        
        if (cacheReceiver != null) {
            // Receivers are nulled after unregistering, so onStart registers new ones.
            unregisterReceiver(this.cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }
        
	    // With trackTitleView null, the next updatePlaybackProgress rewrites the title.
	    trackTitleView = null;
	    seekBar = null;
	    
	    // The spinner is cleared here; onRestart re-runs the expansion or the load according to
	    // the manager's saved status.
	    hideRefreshProgress();
        
        ActivityTracker.onStop(this);
	}
	
	
	/**
	 * Unbinding happens in onStop. Here the track info task is cancelled, and the references to
	 * the service and to the frosting images are dropped.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
        
        // Stop track info fetcher (if active)
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        
        // UI references to any service objects must be destroyed
        audioService = null;
        
        // The frosting view's image and background are cleared so that it holds no drawables.
        if (frostingView != null) {
        	frostingView.setImageDrawable(null);
        	frostingView.setBackgroundDrawable(null);
        	frostingView = null;
        }
	}

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Routes the control buttons. Play, pause and stop send start intents to the service. Previous
	 * and next go to the service only when it plays this playlist; otherwise they move this
	 * playlist's index and redraw the list. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, with a toast at each step.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
        		if (audioService != null) {
        			// Play hands this playlist over first, so the service plays it from its
        			// current index, or from 0 when there is no playlist.
        			audioService.setPlaylist(playlist);
        			audioService.refresh();
        			Intent playIntent = new Intent
        			    (audioService.getPlayAction(), null, Radio91817.this,
     					 audioService.getClass());
		            playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
				         				(playlist != null) ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
        			this.startService(playIntent);
        		}
	        } else if (id == R.id.pause) {
        		if (audioService != null) {
	            	Intent intent = new Intent
	            		(audioService.getPauseAction(),
	            		 null, Radio91817.this, audioService.getClass());
	            	this.startService(intent);
        		}
	        } else if (id == R.id.stop) {
        		if (audioService != null) {
	            	Intent intent = new Intent
	            		(audioService.getStopAction(),
	            		 null, Radio91817.this, audioService.getClass());
	            	this.startService(intent);
        		}
	        } else if (id == R.id.prev) {
        		if (isCurrentPlaylistActive()) {
		            Intent intent = new Intent
		            		(audioService.getPreviousAction(),
		            		 null, Radio91817.this, audioService.getClass());
		            	this.startService(intent);
        		} else if (playlist != null) {
        			// Without the service this only moves the local index, and the redraw reflects
        			// the change.
        			playlist.previous();
        			
        			BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
        			if (listAdapter != null) {
                    	listAdapter.notifyDataSetChanged();
        			}
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
	        } else if (id == R.id.next) {
        		if (isCurrentPlaylistActive()) {
		            Intent intent = new Intent
		            		(audioService.getNextAction(), null,
		            		 Radio91817.this, audioService.getClass());
				    this.startService(intent);
        		} else if (playlist != null) {
        			playlist.advance(AdvanceReason.MANUAL);
        			
        			BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
        			if (listAdapter != null) {
                    	listAdapter.notifyDataSetChanged();
        			}
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
	        } else if (id == R.id.indicator_shuffle_box) {
                // The toggle is based on the saved mode, which getPlaylistMode reads from
                // preferences first.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	        } else if (id == R.id.indicator_repeat_box) {
	        	RepeatMode mode = getCurrentRepeatMode();
	        	switch(mode) {
	        	case OFF: {
	                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                break;
	        	}
	        	case ONE_TRACK: {
	                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                break;
	        	}
	        	case ALL_TRACKS: {
	        		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	}
	        	default: {
	        		break;
	        	}
	        	}
	        }
		}
	}
	
	
	/***************************************************
	 * 
	 * Utility functions (non-UI)
	 * 
	 ***************************************************/
	
	private Intent createShareIntent() {
		// Builds the share text. If the service has a current track, the text is listening_to with
		// the now-playing text, followed by a space and the item URI when that URI is shared. If
		// not, it uses the playlist's current item through getTrackDescription. If the text is
		// still empty, it is listening_to with the station name.
		String msg = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String s = audioService.getNowPlayingText();
            if ((s != null) && (s.length() > 0) &&
            	(! s.equals(getString(R.string.no_track)))) {
                msg = getString(R.string.listening_to, s);
            }
            
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isUriShared()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.getUri();
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                msg = getTrackDescription(playlist.getCurrentItem());
            }
        }
        if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
            		UiHelper.getStationName(this, themeIndex));
        }
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        
        return intent;
	}
	
	
    /**
     * A device with no TelephonyManager counts as having a radio, so the ringtone options stay
     * available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                 TelephonyManager.PHONE_TYPE_NONE));
    }
    
    
	/**
	 * A saved preference wins. Without one, the mode comes from this playlist, then from the
	 * service, then defaults to SEQUENTIAL. A saved name that is not a PlaylistMode makes valueOf
	 * throw.
	 */
	final PlaylistMode getPlaylistMode() {
	    String saved = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE)
	    		.getString("PLAYLIST_MODE", null);
	    PlaylistMode mode = (saved != null) ? PlaylistMode.valueOf(saved) : null;
	    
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
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * object, then saves it so that getPlaylistMode returns it. A null or empty toastMsg shows
	 * nothing.
	 */
	private void setPlaylistMode(PlaylistMode mode, final String toastMsg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist servicePlaylist = 
			(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
        SharedPreferences prefs =
            getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        showToast(toastMsg);
    }
	
	
	/**
	 * Sets the repeat mode on the service and on this playlist, and saves it for
	 * getCurrentRepeatMode, which the playlist receiver uses to carry the mode into new lists.
	 */
	private void setRepeatMode(RepeatMode mode, final String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
        SharedPreferences prefs =
            getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        showToast(toastMsg);
    }
    
    
	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getCurrentRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Reuses one Toast, so quick changes replace its text instead of stacking new toasts.
	 */
	private void showToast(final String s) {
		if ((s != null) && (s.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
		}
	}
    
    
    /**
     * Stores the first visible row and its pixel offset from the top; updateListView reads them
     * back through setSelectionFromTop. For example, row 5 scrolled 30 px up gives listIndex 5 and
     * listTop -30. The player state name and the current index are stored too.
     */
    private void saveListPosition() {
        
        // Remember our current top position
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child 0, which gives a top offset of 0.
        int listTop = (v == null) ? 0 : v.getTop();
        
        // Save the top position so we can return to it later
        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent starts the service.
     */
    final void savePlaylist() {
        Intent saveIntent =
            new Intent("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.action.SAVE",
                       null, this,
                       Radio91817_PlaylistManager.class);
        saveIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                         PLAYLIST_FILE);
        
        // Setting the current playlist saves work for the PlaylistManager
        Radio91817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
    
    
    /**
     * Places a new playlist, built without the resource arrays, in the manager's static slot. It
     * then sends EXPAND with the resource ids, the file name and SAVE_AFTER_EXPANDING true; the
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
    	Intent expandIntent =
            new Intent("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.action.EXPAND",
                       null, this.getApplicationContext(),
                       Radio91817_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
        		.setName(PLAYLIST_URL)
        		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        		.setPlaylistMode(getPlaylistMode())
        		.setRepeatMode(RepeatMode.OFF)
        		.setOwner(this.getClass().getName())
        		.build();
        if (newPlaylist != null) {
        	Radio91817_PlaylistManager.setCurrentPlaylist(newPlaylist);
        	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", FILES_RESOURCE);
        	expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", TITLES_RESOURCE);
    		expandIntent.putExtra
    		    ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    		     DESCRIPTIONS_RESOURCE);
    		expandIntent.putExtra
			    ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			     TYPES_RESOURCE);
        	expandIntent.putExtra
        	    ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
        	     PLAYLIST_FILE);
        	expandIntent.putExtra
        	    ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        	     true);
        	startService(expandIntent);
        	
        	// The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        	// status.
        	showRefreshProgress();
        } else {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	updateListView(getListView());
        }
    }
    

    @Override
    public void onBackPressed() {
    	ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    
    /**
     * Only an expandable playlist reacts here. An EXPANDED status expands again, and a SAVED
     * status reloads the file with a one-day age limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            ActivityTracker.onRestart();
        	
        	PlaylistStatus status = Radio91817_PlaylistManager
        		.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((24 * 60 * 60 * 1000));
        	}
        }
    }
    
    
    /**
     * Sends LOAD with the file name and maxAgeMillis as its age limit; the receiver handles
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
    	Intent loadIntent =
    	    new Intent("com.galrilio.muzicaortodoxa.Radio91817.PlaylistManager.action.LOAD",
    	               null, this,
    	               Radio91817_PlaylistManager.class);
    	loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
    	                    PLAYLIST_FILE);
    	loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
    	                    maxAgeMillis);
    	startService(loadIntent);
    }
	
	
	/***************************************************
     *
     * Action Bar
     *
     ***************************************************/
    
    private void showRefreshProgress() {
    	// Swaps the refresh item for a spinner view. Before the menu exists, it only sets
    	// refreshPending for onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshPending = false;
    	} else {
    		// Start the progress once the menu is created
    		refreshPending = true;
    	}
    }
    
    
    /**
     * Setting the action view to null brings back the plain refresh item, and any deferred spinner
     * request is dropped.
     */
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	refreshPending = false;
    }
    
    
    /***************************************************
     *
     * Updaters
     *
     ***************************************************/

    private String getTrackDescription(AudioItem currentItem) {
        // Formats the title followed by album, artist and year in brackets, leaving out empty
        // parts, adds the URI when it is shared, and wraps the result in listening_to. For
        // example, title Song with no album, artist Choir and year 1999 gives Song (Choir, 1999).
        // Without a title, only the URI is used.
        String msg = "";

        if (currentItem != null) {
        	
            msg = currentItem.getTitle();
            
            if ((msg != null) && (msg.length() > 0)) {

            	String album = currentItem.getAlbum();
            	String artist = currentItem.getArtist();
            	String year = currentItem.getYear();
            	
            	boolean hasAlbum = ((album != null) && (album.length() > 0));
            	boolean hasArtist = ((artist != null) && (artist.length() > 0));
            	boolean hasYear = ((year != null) && (year.length() > 0));
            	
            	if (hasAlbum || hasArtist || hasYear) {
	                msg += " (";
	                
	                if (hasAlbum) {
	                    msg += album;
                    	if (hasArtist) {
                    		msg += ", " + artist;
                    	}
                    	if (hasYear) {
                    		msg += ", " + year;
                    	}
	                } else if (hasArtist) {
	                	msg += artist;
                    	if (hasYear) {
                    		msg += ", " + year;
                    	}
	                } else if (hasYear) {
	                	msg += year;
	                }
	                
	                msg += ")";
            	}

                if (currentItem.isUriShared()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.getUri();
                }
            } else {
                msg = currentItem.getUri();
                if ((msg == null) || (msg.length() == 0)) {
                    msg = "";
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    
    /**
     * True only when the service and the playlist both exist and the service holds this same
     * playlist. The receivers and button handlers use this to tell whether the service is acting
     * for this screen.
     */
    final boolean isCurrentPlaylistActive() {
        return ((audioService != null) && (playlist != null) &&
        		playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    
    /**
     * Checks whether the cache service's file path for the URI exists on disk; the result is false
     * when the service is unbound or the URI is empty.
     */
    boolean isTrackCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
        		new File(cacheService.getFilePath(uri)).exists();
    }
    
    
    // Adopts the service's current track and state into the new playlist
    void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service's playlist matches this.playlist, only the player state is copied.
        // Otherwise, a service playlist that is not the same playlist as the new one causes an
        // early return and the service is left alone. For the same playlist, the new list's
        // current index comes from the service, and is searched by item and then by URI when the
        // service's index does not point at its current item. Finally the new playlist replaces
        // the one the service holds.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // This compares against the field, which the playlist receiver has just set to
                // newPlaylist.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An item found by neither search leaves index at -1, and the new list's index
                    // is left unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the playlists already match.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // The service gets the new playlist even when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    
    /**
     * Refreshes the title, time and buttons from the service only while it plays this playlist.
     * The title is written only when trackTitleView is null, as it is after onStop or playTrackAt.
     * A position of -1 shows 0:00.
     */
    final void updatePlaybackProgress() {
        if ((audioService != null) && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
            	
            	if (trackTitleView == null) {
            		setTrackTitle(audioService.getNowPlayingText());
            	}
            	
            	int pos = audioService.getPosition();
            	if (pos != -1) {
            		setTimeText(TimeFormatter.format(pos));
            	} else {
            		setTimeText("0:00");
            	}

            	// Only start the progress updater if we are playing
            	if (audioService.isPlaying() && (timeCurrentView != null)) {
            		// Each call while playing posts one more delayed run of progressUpdater, one
            		// second later.
            		timeCurrentView.postDelayed(progressUpdater, 1000L);
            	}
            } else {
            	setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then restores the position saved by saveListPosition. On the first load after a fresh start,
     * it plays track 0 when the service says playback should start, or when the service is paused
     * on another playlist. firstLoad is then cleared so this happens only once.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                setListAdapter
                    (new PlaylistAdapter
                     	(this, playlist, R.layout.audio_list_row_radio91817));
            } else {
                PlaylistAdapter pA =
                    (PlaylistAdapter) getListAdapter();
                if (pA != null) {
                    pA.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // With nothing saved, the list goes to row 0 at offset 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // If this is the first time we are loading the playlist, see
            // if the state of the audio service requires a different track
            // to be played.
            if (firstLoad && (playlist != null) && (audioService != null)) {
            	boolean isThisService = playlist.isSamePlaylist
            		(audioService.getPlaylist());
            	
            	// A service paused on another list is also switched to this list's first track.
            	if ((audioService.shouldStartPlaying()) ||
            		(audioService.isPaused() && (! isThisService))) {
            		playTrackAt(0);
            	}
            	
            	firstLoad = false;
            }
        }
    }


	/**
	 * Shows exactly one of the play and pause buttons, showing pause only when the service is
	 * playing this activity's playlist.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isShowingPause = isPlaying && isCurrentPlaylistActive();
    	if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
    	if (this.playButton != null) {
        	if (isShowingPause) {
        		this.playButton.setVisibility(View.GONE);
        	} else {
        		this.playButton.setVisibility(View.VISIBLE);
        	}
    	}
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
    	if (this.pauseButton != null) {
        	if (isShowingPause) {
        		this.pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		this.pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	
	/**
	 * Stores the text in statusText, which is saved across recreation, and writes it to the title
	 * view when that view is found.
	 */
	void setTrackTitle(final String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}
	
	
	/**
	 * Looking the view up here also sets timeCurrentView, which updatePlaybackProgress needs
	 * before it can post the updater.
	 */
	void setTimeText(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}
	
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws.
	 */
	private String getRingtoneTypeName(final int type) {
		String rt = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			rt = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			rt = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			rt = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		
		return rt;
	}
	
	
    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the item is
     * valid, that it is not a stream, and that a phone radio exists for the ringtone type. The
     * first check that fails shows a toast. Only after all of them pass does SetRingtoneService
     * get the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (this.playlist != null) {
            	AudioItem item = null;
	        	if (this.playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}

	        	if (item != null) {
	        		if (item.getTrackType().isStream()) {
			    		Toast.makeText
			    			(this, getString(R.string.unable_to_set_live_stream,
			    					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	        		} else if (! hasPhoneRadio() &&
	    					   (type == RingtoneManager.TYPE_RINGTONE)) {
	        			// Only the ringtone type needs a phone radio; the notification and alarm
	        			// types pass this check.
	        			Toast.makeText(this,
	        					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		} else {
	        			Intent ringtoneIntent =
	                        new Intent(this, SetRingtoneService.class);
	                    ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
	                    ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService(ringtoneIntent);
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        			           Toast.LENGTH_LONG).show();
	        	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText
    			(this, getString(R.string.unable_to_set_no_external_storage,
    					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
}
