/*
 * Runs a station screen: a list of tracks from a playlist, with play, pause, stop, next and
 * previous controls, shuffle and repeat toggles, per-track context actions and a share action.
 * Playback goes through the bound AudioService and caching through AudioCacheService. Both are
 * bound in onStart and unbound in onStop, as are four broadcast receivers that call back into this
 * class's package-visible fields and methods. An expandable playlist is loaded, expanded and saved
 * by Radio91845_PlaylistManager, whose broadcasts deliver the result; otherwise it is built from
 * resource arrays in onCreate.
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

public class Radio91845 
	extends SherlockListActivity 
	implements View.OnClickListener
{
	private static boolean defaultFlag = true;

	//---------------------------------------------------------------------
	// Supplies the theme resources used for the action bar.
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a non-null receiver is a registered one.
	 */
	private Radio91845$AudioServiceReceiver audioServiceReceiver;
	private Radio91845$SetRingtoneReceiver ringtoneReceiver;
	private Radio91845$PlaylistManagerReceiver playlistReceiver;
	private Radio91845$AudioCacheServiceReceiver cacheReceiver;
    
	// Whether the Share action provider is used in the options menu instead
	// of a plain Share item.
	private boolean shareProviderEnabled = true;
	
	// Set when the refresh progress should be shown as soon as the refresh
	// menu item exists.
	private boolean refreshPending;

	// Set while the activity is being recreated for a configuration change.
	private boolean retainingConfig;
	
	// The saved scroll state of the track list.
	private Parcelable listState;
    
	// Offset added to list positions to get playlist indexes.
	private int playlistOffset;

	// This displays the current playback time.
	TextView currentTimeView;
	
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item
	 * otherwise. The flag is kept across restarts.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, or when the refresh item was removed; while it is null,
	 * showRefreshProgress records the request in refreshPending.
	 */
	private MenuItem refreshMenuItem;
	
	// The content view of the track info dialog.
	private View trackInfoView;
	
	// State of the track info dialog and the task that fetches its data.
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched; it is saved in onSaveInstanceState so onCreate can
	 * resume the fetch after a restart.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	
	/**
	 * Filled for onPrepareDialog, where each null or empty field hides its row; all six are saved
	 * across restarts.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The last known scroll position of the track info dialog.
	int trackInfoScrollY;
	
	// The playlist whose tracks are displayed for the user.
	Playlist playlist;
		
	/**
	 * True when the track list goes through the playlist manager (load, expand, save) rather than
	 * being built straight from resources.
	 */
	private boolean playlistExpandable;
	
	// Set on a fresh start so that playback is synchronised with the audio
	// service once the list is shown.
	boolean pendingSync;

	PendingLoad pendingTask;
	
	//---------------------------------------------------------------------
    // These are the UI elements you see on the screen. 
	private TextView trackTitleView;
	private ImageView backgroundImage; 
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    SeekBar seekBar;
    
	// The text last shown in the track title view.
    String statusText;

    //---------------------------------------------------------------------
	// This defines whether or not we allow the user to designate this track
	// as an Android system sound.
	private boolean ringtoneAllowed    = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed       = true;
	
	// Setting this to false disables the sharing context menu option.
	private boolean shareAllowed = true;

	//---------------------------------------------------------------------
	// The bound services.
	AudioService audioService;
	AudioCacheService audioCacheService;
	
	// Set once the audio service connection is established.
	boolean serviceConnected = false;
	
	// Set while a bind request to the audio service is outstanding.
	private boolean serviceBindPending = false;
	
	boolean resumed;
	boolean pendingPlay = false;
		 
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    //---------------------------------------------------------------------
	private ServiceConnection serviceConnection = new AudioServiceConnection91845 (this);
	private ServiceConnection playlistServiceConnection = new CacheServiceConnection91845 (this);
	
	// Drives the display of the playback position.
    ProgressTimer progressUpdater = new ProgressTimer (new ToggleVisibilityRunnable91845 (this));
	// Whether the blink shows the time next.
	boolean autoScroll;
	/**
	 * Posted by updateNowPlaying one second ahead while playback runs.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable91845 (this);
	private final Handler handler = new Handler();

	//---------------------------------------------------------------------
	// This is the Toast that will be re-used for this entire activity.
	private Toast toast = null;
	
	/**
	 * -1 means not yet read; onCreate fills it from UiHelper.getThemeId, and the share texts use
	 * it for the station name.
	 */
	int themeIndex = -1;
	
    //---------------------------------------------------------------------
	private static final int DIALOG_PROGRESS = 0;
	/**
	 * onPrepareDialog fills the view for DIALOG_TRACK_INFO and starts the fetch for
	 * DIALOG_GET_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// The display rotation at creation time.
	private int rotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistStatusTask loadTask;
	
    //=====================================================================
    // PUBLIC METHODS

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult (requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed (this);		
		super.onBackPressed();
	}
	
	@Override
	public void onClick (View view)
	{
		if (view == null) return;
		
		switch (view.getId()) {
			case R.id.play :
				if (audioService != null) {
					// Hand the current playlist to the service and start
					// playing at the currently-selected track.
					audioService.setPlaylist (playlist);
					audioService.refresh();
						
					// PLAYER_TYPE carries 3, the same value as the bind intent in onStart.
					Intent svc = new Intent (audioService.getPlayAction(),
							null,
							Radio91845.this,
							audioService.getClass());
	
					// With no playlist the service is told to start at index 0.
					svc.putExtra ("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					svc.putExtra ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
					startService (svc);
				}
				break;
			
			case R.id.pause :
				if (audioService != null) {
					startService (new Intent (audioService.getPauseAction(),
							null,
							Radio91845.this,
							audioService.getClass()));
				}
				break;		

			case R.id.stop :
				if (audioService != null) {
					startService (new Intent (audioService.getStopAction(),
							null,
							Radio91845.this,
							audioService.getClass()));
				}
				break;
				
			case R.id.prev :
				// When the service plays this playlist it changes track itself; otherwise only the
				// local selection moves and the list is redrawn, with no playback started.
				if (isPlayingPlaylist()) {
					startService (new Intent (audioService.getPreviousAction(),
							null,
							Radio91845.this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
			            if (adapter != null)
			            	adapter.notifyDataSetChanged(); 
					}
					else {
						Toast.makeText (Radio91845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next :
				if (isPlayingPlaylist()) {
					startService (new Intent (audioService.getNextAction(),
							null,
							Radio91845.this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance (AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
		                if (adapter != null)
		                	adapter.notifyDataSetChanged(); 
					}
					else {
						Toast.makeText (Radio91845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle_box :
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				PlaylistMode mode = getPlaybackMode();
				if (mode == PlaylistMode.SEQUENTIAL)
					setShuffleMode (PlaylistMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				else
					setShuffleMode (PlaylistMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				
				break;
			}
			
			case R.id.indicator_repeat_box :
			{
				RepeatMode mode = getRepeatMode();

				// Cycles ONE_TRACK to ALL_TRACKS to OFF and back to ONE_TRACK, toasting the new
				// state.
				switch (mode) {
					case ONE_TRACK :
						setRepeatMode (RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS :
						setRepeatMode (RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;

					case OFF :
						setRepeatMode (RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
				}
				
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem aItem)
	{
		boolean result;
		// The item id holds the list row set in onCreateContextMenu, and the group id the action;
		// adding playlistOffset gives the playlist index, e.g. offset 0 and row 4 give track 4. An
		// id of -1 and any unknown group go to the superclass.
		final int tag = aItem.getItemId();
		
		if (tag != -1) {
			final int track = playlistOffset + tag;
			
			switch (aItem.getGroupId()) {
				// These are the menu actions for setting android system sounds.
				case 1 :
					if (ringtoneAllowed) {
						setAsRingtone (track, RingtoneManager.TYPE_RINGTONE);
					}
					break;
						
				case 2 :
					if (notificationAllowed) {
						setAsRingtone (track, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3 :
					if (alarmAllowed) {
						setAsRingtone (track, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4 :
					if (shareAllowed) {
						// Shares the track description as plain text, with a station line when it
						// is empty; with no playlist or no item a toast shows and nothing is sent.
						Intent activity = null;
						String streamTitle;
						
						if (playlist != null) {
							AudioItem item = playlist.getItem (track);
							if (item != null) {
								streamTitle = describeTrack (item);
								if (streamTitle.length() == 0) {
									streamTitle = getString (R.string.listening_to, UiHelper.getStationName (this, this.themeIndex));
								}
								activity = new Intent (Intent.ACTION_SEND);
				    			activity.setType ("text/plain");
				    			activity.putExtra (Intent.EXTRA_TEXT, streamTitle);
							}
							else {
				                Toast.makeText (Radio91845.this,
				                		R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				            }
						}
						else {
			                Toast.makeText (Radio91845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			            }

						if (activity != null) {
							startActivity (activity);
						}
					}
					break;

				case 6 :
					if (playlist != null) {
						AudioItem item = playlist.getItem (track);
						if (item != null) {
							item.getTrackType().isStream();
				       		
							// The item is kept for onPrepareDialog, which starts the fetch when
							// the progress dialog is shown.
							trackInfoItem = item;
							
							showDialog (DIALOG_GET_TRACK_INFO);
						}
					}
					break;
					
				case 11 :
					if (playlist != null) {
						AudioItem item = playlist.getItem (track);
						// Only cacheable non-stream tracks are downloaded. With the cache service
						// bound the call is direct; otherwise a DOWNLOAD intent starts it with
						// AUTOPLAY true, so the cache receiver plays the track once it is stored.
						if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download (item.getUri(), false, true);
							}
							else {
								Intent audioCache = new Intent ("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
			    					null,
			    					getApplicationContext(),
			    					AudioCacheService.class);
								
								audioCache.putExtra ("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
								audioCache.putExtra ("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
								startService (audioCache);
							}
						}
					}
					break;
					
				case 12 :
					if (playlist != null) {
						AudioItem item = playlist.getItem (track);
						// As for group 11, but AUTOPLAY is false, so the track is only cached.
						if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download (item.getUri(), false, false);
							}
							else {
								Intent audioCache = new Intent ("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
			    					null,
			    					getApplicationContext(),
			    					AudioCacheService.class);
								
								audioCache.putExtra ("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
								audioCache.putExtra ("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
								startService (audioCache);
							}
						}
					}
					break;

				case 13 :
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item = playlist.getItem (track);
						if (item != null) {
							audioCacheService.cancelDownload (item.getUri());
						}
					}
					break;
					
				case 14 :
					// Groups 14 and 15 both start playback at the chosen track.
					playTrackAt (track);
					break;
					
				case 15 :
					playTrackAt (track);
					break;
					
				case 16 :
				    // Pause and stop act only when the service plays this playlist and the chosen
				    // track is its current one; autoplay is switched off before the request.
				    if ((audioService != null) && (playlist != null)
				    		&& playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrent (track)) {
		    			audioService.refresh();
		    			audioService.setAutoPlay (false);
		    			
    					startService (new Intent (audioService.getPauseAction(),
        							null,
        							Radio91845.this,
        							audioService.getClass()));
				    }
					break;
				
				case 17 :
				    if ((audioService != null) && (playlist != null)
				    		&& playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrent (track)) {
		    			audioService.refresh();
		    			audioService.setAutoPlay (false);
		    			
    					startService (new Intent (audioService.getStopAction(),
        							null,
        							Radio91845.this,
        							audioService.getClass()));
				    }
					break;

				case 18 :
				    // Clears the track's cached progress to 0. For the current track of the
				    // playing list the service also releases the track. The list is redrawn only
				    // when some progress was cleared.
				    if ((audioService != null) && (playlist != null)) {
				    	boolean reset;
				    	
				    	if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrent (track)) {
	 	    				audioService.refresh();
		    				audioService.setAutoPlay (false);
		    				audioService.releaseTrack();
		    				
		    				if (audioCacheService != null)
		    		    		audioCacheService.setProgress (playlist.getUriAt (track), 0);
		    				
		    				reset = true;
		    			}
				    	else if (audioCacheService != null) {
		    		    	audioCacheService.setProgress (playlist.getUriAt (track), 0);
		    		    	reset = true;
				    	}
				    	else {
				    		reset = false;
				    	}
					
		    			if (reset) {
		    				BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
		    	            if (adapter != null)
		    	            	adapter.notifyDataSetChanged(); 
		    			}
				    }
					break;
					
				case 19 :
					if (playlist != null) {
						AudioItem item = playlist.getItem (track);
						if (item != null) {
							if (audioCacheService != null) {
								// Deletes the cached copy, through a DELETE intent when the cache
								// service is not bound.
								audioCacheService.deleteCached (item.getUri());
							}
							else {
								Intent audioCache = new Intent ("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
			    					null,
			    					getApplicationContext(),
			    					AudioCacheService.class);
								
								audioCache.putExtra ("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
								startService (audioCache);
							}
						}
					}
					break;
					
				default :
					return super.onContextItemSelected (aItem);
			}
			
			result = true;
		}
		else {
			result = super.onContextItemSelected (aItem);
		}
		
		return result;
	}
	
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate (savedInstanceState);

		// Set up the view and get references to all the visible elements. 
		setContentView (R.layout.audio_list);

		// The controls layout is inflated into the music_controls stub; if inflation yields no
		// view the stub is hidden.
		ViewStub controllerView = (ViewStub) findViewById (R.id.music_controls);
		if (controllerView != null) {
			controllerView.setLayoutResource (R.layout.radio_controls);
			controllerView.setInflatedId (-1);
			View inflated = controllerView.inflate();
		
			if (inflated == null) {
				controllerView.setVisibility (View.GONE);
			}
			else {
				TextView trackTitleView = (TextView) inflated.findViewById (R.id.track_title);
			
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor (ColorParser.parse ("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}				
			}
		}
		
		// Each button is looked up here and again on demand in updatePlayPauseButtons, and its
		// clicks go to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById (R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener (this);
		}
        
		// Apply the app theme to the action bar.
		if (this.themeIndex == -1)
			this.themeIndex = UiHelper.getThemeId (this);

		// UiHelper applies the list look and the theme chosen by themeIndex to the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setUpActionBar (actionBar, false, themeHelper.lookup (this, "list"));
			UiHelper.applyTheme (this, actionBar, themeIndex);
		}
				
		ListView l = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu (l);
		
        View frosting = findViewById (R.id.background_frosting);
        if (frosting != null)
        	frosting.setBackgroundColor (0x7F333333);
        
		// Restore the dialog and status state saved before a restart.
		boolean toldToGetTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			trackInfoItem    = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			
			// True when a fetch was under way or the info dialog was showing.
			toldToGetTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			
			trackInfoTitle       = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");

		 	trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			statusText  = savedInstanceState.getString ("StatusText");
			
			if (statusText != null) {
				setTrackTitle (statusText);
			}
			
			refreshPending = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		
		// Only a fresh start lets refreshList start playback; a recreated activity leaves the
		// service as it is.
		pendingSync = (savedInstanceState == null);

		// Either load (or expand) the playlist through the playlist manager,
		// or build it directly from the resources.
		if (!Radio91845_PlaylistManager.isLoadingOrExpanding (this)) {
			// With the manager idle, an expandable playlist is loaded from its saved file,
			// accepting one up to 86400000 ms (24 hours) old, or with a max age of 0 when track
			// info was being shown. Otherwise the playlist is built from the resource arrays at
			// once and shown.
			playlistExpandable = Playlist.isExpandable (this, 
					R.array.Radio91845_track_types,
					R.array.Radio91845_track_files);
		
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist ((showingTrackInfo || toldToGetTrackInfo) ? 0L : 86400000L);
			}
			else {
				playlist = (new PlaylistExpander (this))
					.setName ("Radio91845/radio_playlist_457519_412595_91845")
					.setResources (this,
						R.array.Radio91845_track_files,
						R.array.Radio91845_track_titles,
						R.array.Radio91845_track_descriptions,
						R.array.Radio91845_track_types)
					.setLoadMode (PlaylistLoadMode.AUTOMATIC)
					.setPlaylistMode (getPlaybackMode())
					.setRepeatMode (RepeatMode.OFF)
					.setOwner (getClass().getName())
					.build();
				
				refreshList (l);
			}
		}
		else {
			// While the manager is busy, its broadcast will deliver the playlist; only a fresh
			// start recomputes the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable (this,
						R.array.Radio91845_track_types,
						R.array.Radio91845_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio91845_PlaylistManager.isExpanding (this))
				showRefreshProgress(); 
		}
		
		// The volume keys adjust the media volume.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate (this);

        WindowHelper.applySettings (this);
        
		// rotation stays -1 when no default display is returned.
		Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu (contextMenu, v, menuInfo);
		// info.position is the list row; it becomes the item id of each entry so
		// onContextItemSelected can add playlistOffset again.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
		final int track = info.position + playlistOffset;
		
		// No entries are added for an index outside the playlist. The track info entry needs an
		// item, and the ringtone entry also needs a phone.
		if ((playlist != null) && playlist.isValidIndex (track)) {
			AudioItem item = playlist.getItem (track);
			if (item != null) {
				contextMenu.setHeaderTitle (item.getTitle());
				contextMenu.add (6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle (R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneAvailable())
				contextMenu.add (1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add (2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add (3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add (4, info.position, 0, R.string.audio_context_menu_share);
			// Cache entries appear only for cacheable non-stream tracks: delete when a cached file
			// exists, otherwise cache-and-play and cache-only.
			if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
				if (isCached (item.getUri()))
					contextMenu.add (19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				else {
					contextMenu.add (11, info.position, 0, R.string.audio_context_menu_cache_and_play);
					contextMenu.add (12, info.position, 0, R.string.audio_context_menu_cache);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		
		switch (id) {
			case DIALOG_PROGRESS :
				dialog = DialogFactory.create (this);
				break;

			case DIALOG_TRACK_INFO :
				// The view is filled in by onPrepareDialog.
				LayoutInflater inflater = LayoutInflater.from (Radio91845.this);
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
			    
				dialog = new AlertDialog.Builder (this)
			        .setTitle (R.string.track_info_dialog_title)
			        .setView (trackInfoView)
			        .setPositiveButton (android.R.string.ok, new RadioDialogOkListener (this))
			        .setOnCancelListener (new RadioDialogCancelListener (this))
			        .create();
				break;
				
			case DIALOG_GET_TRACK_INFO :
				ProgressDialog taskDialog = new ProgressDialog (this);
				dialog = taskDialog;
				taskDialog.setMessage (getString (R.string.getting_track_info));
				taskDialog.setIndeterminate (true);
				taskDialog.setOnCancelListener (new RadioTaskCancelListener (this));
				break;
				
			default :
				dialog = super.onCreateDialog (id);
				break;
		}
		
		return dialog;
	}	
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
    {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate (R.menu.radio_list_options_menu, menu);
    	
        // With the share provider the intent is built once, from the track current when the menu
        // is created; otherwise the share item is removed.
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem (R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName ("share_history.xml");
                    provider.setShareIntent (buildShareIntent());
                }
            }
        }
        else menu.removeItem (R.id.share);
        
		inflater.inflate (R.menu.default_options_menu, menu);
		
		// A spinner requested before the menu existed (refreshPending) is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem (R.id.refresh);

			if (refreshPending)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}
		
		return super.onCreateOptionsMenu (menu);
    }
	
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy (this);
		super.onDestroy();
		
		// The running info task is cancelled and the references to the item, the service and the
		// background image are dropped.
		if (infoTask != null) {
			infoTask.cancel (true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;

    	if (backgroundImage != null) {
        	backgroundImage.setImageDrawable (null);
        	backgroundImage.setBackgroundDrawable (null);
        	backgroundImage = null;
        }
	}	

	@Override
	protected void onListItemClick (ListView listView, View view, int position, long id) 
	{
		// Row plus playlistOffset gives the track index; a negative result is ignored.
		int realPosition = playlistOffset + position;

		if (realPosition >= 0) {
			playTrackAt (realPosition);
		}
		
		super.onListItemClick (listView, view, position, id);
	}
		
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.stop :
				if (audioService != null) {
					startService (new Intent (audioService.getStopAction(),
							null,
							Radio91845.this,
							audioService.getClass()));
				}
				result = true;
				break;
			
			case R.id.refresh :
				// Refresh saves the scroll position and then asks the manager to rebuild the
				// playlist.
				savePreferences();
				expandPlaylist();
				result = true;
				break;
				
			case R.id.share :
				startActivity (buildShareIntent());
				result = true;
				break;
			
			case R.id.shuffle_mode_on :
				// The shuffle items leave result false, so after the mode changes the item still
				// goes on to UiHelper.handleOptionsItem and the superclass.
				setShuffleMode (PlaylistMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off :
				setShuffleMode (PlaylistMode.SEQUENTIAL, null);
				break;
			
			case R.id.repeat_mode_off :
				// The repeat items are consumed only when a playlist exists; with none they fall
				// through to UiHelper.
				if (playlist != null) {
					setRepeatMode (RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode (RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode (RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track :
				Toast.makeText (Radio91845.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				
		}
		
		if (!result) {
			result = UiHelper.handleOptionsItem (this, item) || super.onOptionsItemSelected (item);
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause (this);
		super.onPause();
		
		// Each pause saves the scroll position and the player state.
		savePreferences();
		
		retainingConfig = false;
	}	

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each field shows its heading, rule line and text only when it is non-empty;
			// otherwise all three are hidden. A missing title shows track_has_no_title instead.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (text != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						text.setText (trackInfoTitle);
					}
					else {
						text.setText (getString (R.string.track_has_no_title));
					}						
				}
				
			    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine   = trackInfoView.findViewById(R.id.artist_line);
			    
			    text = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null)
						artistHeader.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);
					
					if (text != null) {
						text.setText (trackInfoArtist);
						text.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (artistHeader != null)
						artistHeader.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

			    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			    View albumLine   = trackInfoView.findViewById(R.id.album_line);

			    text = (TextView) trackInfoView.findViewById (R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null)
						albumHeader.setVisibility (View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);
					
					if (text != null) {
						text.setText (trackInfoAlbum);
						text.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (albumHeader != null)
						albumHeader.setVisibility (View.GONE);
					if (albumLine != null)
						albumLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

			    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			    View yearLine   = trackInfoView.findViewById(R.id.year_line);

			    text = (TextView) trackInfoView.findViewById (R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null)
						yearHeader.setVisibility (View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);
					
					if (text != null) {
						text.setText (trackInfoYear);
						text.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (yearHeader != null)
						yearHeader.setVisibility (View.GONE);
					if (yearLine != null)
						yearLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}

			    View shoutcastHeader = trackInfoView.findViewById (R.id.shoutcast_heading);
			    View shoutcastLine   = trackInfoView.findViewById (R.id.shoutcast_line);

			    text = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility (View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);
					
					if (text != null) {
						text.setText (trackInfoShoutcast);
						text.setVisibility (View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility (View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}
				
			    View descriptionHeader = trackInfoView.findViewById (R.id.description_heading);
			    View descriptionLine   = trackInfoView.findViewById (R.id.description_line);

			    text = (TextView) trackInfoView.findViewById (R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility (View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);
					
					if (text != null) {
						text.setText (trackInfoDescription);
						text.setVisibility (View.VISIBLE);

						ScrollView results = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (results != null) {
							// Posted to the scroll view so it runs later on the UI thread, after
							// this pass has set the text.
							results.post (new ScrollViewScrollRunnable (Radio91845.this, results));
						}
					}
				 }
				else {
					if (descriptionHeader != null)
						descriptionHeader.setVisibility (View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE);
					if (text != null)
						text.setVisibility (View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			
			if (item != null) {
				// Streams are read by StreamInfoTask, asset tracks by AssetLoadTask from an opened
				// file descriptor, and other tracks by FileInfoTask from their URI; infoTask keeps
				// the running task for onDestroy to cancel.
				if (item.getTrackType().isStream()) {
					trackInfoItem = item;
		    		
					MetadataLoadedListener91845 metadataCallback = new MetadataLoadedListener91845 (Radio91845.this, item);
			    		
					StreamInfoTask streamTask = new StreamInfoTask (metadataCallback);
			    	infoTask = streamTask;
					
					streamTask.execute (item.getUri());
				}
				else {
					trackInfoItem = item;
					
					final RadioTrackInfoCallback2 trackCallback = new RadioTrackInfoCallback2 (Radio91845.this, item);
					
					if (item.isAsset()) {
						final AssetLoadTask assetTask = new AssetLoadTask (trackCallback);
                        infoTask = assetTask;
						
                        try {
							String  stringSource = item.getUri();
							// The playlist can still be null after a rotation; then no folder
							// is used.
							String folder = playlist != null ? playlist.getFolder() : null;
							
							// Prefix the path with the playlist's folder if there is one.
		    	    		if ((folder != null) && !"".equals (folder)) {
		    	    			// E.g. folder "audio" and URI "t1.mp3" open the asset
		    	    			// "audio/t1.mp3".
		    	    			stringSource = folder + "/" + stringSource;
		    	    		}
		    	    		
		            		AssetFileDescriptor afd = getAssets().openFd (stringSource);
		            		assetTask.execute (afd);
                        } 
                        catch (IOException e2) {
							// When the asset cannot be opened, the fetch state is cleared and
							// RadioTrackUpdateRunnable is posted for the item.
							e2.printStackTrace();
							infoTask = null;
	                        trackInfoItem = null;
	                        if (handler != null)
	                        	handler.post (new RadioTrackUpdateRunnable (Radio91845.this, item));
                        }
					}
					else {
                        final FileInfoTask fileTask = new FileInfoTask (trackCallback);
                        infoTask = fileTask;
						
                        fileTask.execute (item.getUri());
					}
				}
			}
			else {
				// With no item to fetch, an error toast is posted.
				if (handler != null)
					handler.post (new TrackInfoErrorToastRunnable2 (Radio91845.this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		boolean result;
		
		result = super.onPrepareOptionsMenu (menu);
		
		return result;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only a manager-backed playlist reloads: EXPANDED status runs the expansion again, and
		// SAVED loads the file if it is at most a day old; any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio91845_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
		// Kept until onResume, which applies it to the list once and then drops it.
		listState = savedInstanceState.getParcelable ("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState (listState);
			listState = null;
		}
		ActivityTracker.onResume (this);
	}
		

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable ("listState", listState);
		
		if (trackInfoItem != null)
			outState.putParcelable ("GettingTrackInfo", trackInfoItem);

		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog's scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && (trackInfoView != null)) {
			View results = trackInfoView.findViewById (R.id.scrollview);
			if (results != null) {
				trackInfoScrollY = results.getScrollY();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
			
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean ("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean ("NeedRefreshAction", needRefreshAction);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}
		
	@Override
	protected void onStart()
	{	
		super.onStart();
		ActivityTracker.onStart (this);
		
		// Update the action bar's theme colours.
		UiHelper.applyActionBarTheme (getSupportActionBar(), themeIndex);
			
		// Load preferences that can be changed while this activity is not running.
		playerType = PodcastPreferences.getDefaultPlayerType (this);

		// Bind to the audio service unless a connection exists or is pending.
		if (!serviceConnected && !serviceBindPending) {
			// Marked pending before binding, so another onStart before the connection arrives does
			// not bind again.
			serviceBindPending = true;
			Intent playerServiceIntent = new Intent ("com.galrilio.muzicaortodoxa.audio.action.START",
					null,
					Radio91845.this,
					AudioService.class);
			
			playerServiceIntent.putExtra ("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			
			bindService (playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the audio cache service, which loads this station's cache.
		if (audioCacheService == null)
			bindService (new Intent (Radio91845.this, AudioCacheService.class), playlistServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Register to receive audio cache service updates.
		if (cacheReceiver == null) {
			IntentFilter itemFilter = new IntentFilter ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");

			itemFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
	        cacheReceiver = new Radio91845$AudioCacheServiceReceiver (this);
	    	registerReceiver (cacheReceiver, itemFilter); 
		}
		
		// Register to receive audio service updates.
		if (audioServiceReceiver == null) {
			IntentFilter itemFilter = new IntentFilter ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.broadcast.ERROR");

			itemFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
	        audioServiceReceiver = new Radio91845$AudioServiceReceiver (this);
	    	if (audioServiceReceiver != null)
	    		registerReceiver (audioServiceReceiver, itemFilter); 
		}
		
		// Register to enable SetRingtone updates.
		if (ringtoneReceiver == null) {
			IntentFilter itemFilter = new IntentFilter ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");

			itemFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
	        ringtoneReceiver = new Radio91845$SetRingtoneReceiver (this);
	    	if (ringtoneReceiver != null)
	    		registerReceiver (ringtoneReceiver, itemFilter); 
		}
		
		// Register to enable actions broadcast from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter itemFilter = new IntentFilter ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_LOADED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_SAVED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			itemFilter.addAction ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.broadcast.ERROR");

			itemFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
	        playlistReceiver = new Radio91845$PlaylistManagerReceiver (this);
	    	if (playlistReceiver != null)
	    		registerReceiver (playlistReceiver, itemFilter); 
		}		
        
        // Brings the controls up to date; does nothing until the service is bound and plays this
        // playlist.
        updateNowPlaying();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio91845_PlaylistManager.isSavingOrExpanding (this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel (true);
			loadTask = null;
		}
		
		// Detach our existing connection to the audio service.
		if (serviceConnected) {
			// Both flags are reset so the next onStart binds again.
			unbindService (serviceConnection);
			
			serviceConnected = false;
			serviceBindPending = false;
		}
		
		if (audioCacheService != null) {
			unbindService (playlistServiceConnection);
			audioCacheService = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}
		
       	// The views are forgotten and looked up again on next use; a null trackTitleView also
       	// makes updateNowPlaying set the title from the service.
       	trackTitleView = null;
       	seekBar = null;
		
       	// Clears the spinner and any pending request for it.
       	hideRefreshProgress();
		ActivityTracker.onStop (this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
		
    //=====================================================================
    // PRIVATE METHODS

	// Builds the "listening to" text for a track from its title, artist,
	// album, year and, where shown, its source.
	private String describeTrack (AudioItem playing)
	{
		String description;
		
		if (playing != null) {
			description = playing.getTitle();
			
			if ((description != null) && (description.length() > 0)) {
				String artist = playing.getArtist();
				String album = playing.getAlbum();
				String year = playing.getYear();
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
				boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
				boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
				
				// Details go in brackets, comma-separated, in artist, album, year order, skipping
				// empty ones; e.g. title "Psalm", artist "Choir", no album and year "1999" give
				// "Psalm (Choir, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = description + " (";
					
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear) {
						details = details + year;
					}
					
					description = details + ")";
				}

				// A shareable URI is appended after a space.
				if (playing.isUriShared()) {
					if (description.length() > 0) {
						description = description + " ";
	                }
	                
					description += playing.getUri();
				}
			}
			else {
	            // Without a title the URI stands alone, or the text is empty when there is no URI.
	            String source = playing.getUri();
				if ((source != null) && (source.length() > 0))
					description = playing.getUri();
				else description = "";
			}
		}
		else {
			description = "";
		}
		
		// Every result, even an empty one, passes through the listening_to format.
		return getString (R.string.listening_to, description);
	}

	//---------------------------------------------------------------------
    // Sets the ringtone for the user.
    private void setAsRingtone (int index, int type)
    {
        final String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid index, not a stream, and
        // for a ringtone a phone. Each failure shows a toast, most with the type label.
        if (Environment.MEDIA_MOUNTED.equals (state)) {
            if (playlist != null) {
            	AudioItem selected = playlist.isValidIndex (index) ? playlist.getItem (index) : null;
                if (selected != null) {
                	if (selected.getTrackType().isStream()) {
                		Toast.makeText (Radio91845.this, getString (R.string.unable_to_set_live_stream, getTypeLabel (type)), Toast.LENGTH_LONG).show();
                	}
                	else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                		Toast.makeText (Radio91845.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	}
                	else {
	                    // SetRingtoneService gets the item, the playlist folder and the
	                    // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
	                    Intent intent = new Intent (Radio91845.this, SetRingtoneService.class);
	                    
	                    intent.putExtra ("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", selected);
	                    intent.putExtra ("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService (intent);
                	}
                }
                else {
                    Toast.makeText (Radio91845.this,
                    		R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText (Radio91845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText (Radio91845.this,
            		getString (R.string.unable_to_set_no_external_storage, getTypeLabel (type)), Toast.LENGTH_LONG).show();
        }
    }
    
    //---------------------------------------------------------------------
	// Asks the playlist manager to load the saved playlist if it is not
	// older than the given age.
    private void loadPlaylist (long expiryPeriod)
	{
		Intent intent = new Intent ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.action.LOAD",
				null,
				this,
				Radio91845_PlaylistManager.class);
		
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist
		// receiver, and the latter leads to expandPlaylist.
		intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91845_playlist.json");
		intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriod);
		startService (intent);
	}
	
	//---------------------------------------------------------------------
	void refreshList (ListView list)
    {
		if (list != null) {
			// The first call creates the adapter; later calls put the current playlist into the
			// existing one.
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter (Radio91845.this, playlist, R.layout.audio_list_row_radio91845);
				setListAdapter (adapter);
			}
			else {
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter()); 
	            if (adapter != null)
	                adapter.setPlaylist (playlist);
			}
			
			// Restores the position saved by savePreferences; e.g. row 5 with top -12 puts row 5
			// twelve pixels above the list top.
			SharedPreferences prefs = getPreferences (0);
            if (prefs != null) {
            	int listIndex = prefs.getInt ("listIndex", 0);
		    	int listTop = prefs.getInt ("listTop", 0);
				getListView().setSelectionFromTop (listIndex, listTop);
            }
			
			// On a fresh start the first track plays when the service says it should start, or
			// when it is idle with another playlist. The flag clears only once the service is
			// bound, so a later call tries again.
			if (pendingSync && (playlist != null)) {
				if (audioService != null) {
					boolean playlistPlaying = playlist.isSamePlaylist (audioService.getPlaylist());
						
					if (audioService.shouldStartPlaying()
							|| (audioService.isIdle() && !playlistPlaying)) {
						playTrackAt (0);
					}
					
					pendingSync = false;
				}
			}
		}
	}
	
	//---------------------------------------------------------------------
	// Hands the given playlist to the audio service, keeping the service's
	// current track selected when both playlists hold the same tracks.
	void syncServicePlaylist (Playlist playlist)
	{
		if ((audioService != null) && (playlist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist(); 
			
			// With no service playlist the new one is handed over without index matching.
			if (currentPlaylist != null) {
				Playlist.prepareComparison();
				
				// Lists that already match keep their index. Otherwise a different playlist ends
				// the method without handing anything to the service.
				if (!currentPlaylist.matches (this.playlist)) {
					if (!currentPlaylist.isSamePlaylist (playlist)) {
						return;
					}
					
					int lastTrack = currentPlaylist.getCurrentIndex();
					
					// The service's own index is kept if it points at the service's current item;
					// otherwise that item is looked up in the new playlist, first by identity and
					// then by URI. A result of -1 or out of range leaves the index alone.
					if ((lastTrack == -1) || !AudioItem.isSame (currentPlaylist.getItem (lastTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							lastTrack = playlist.indexOf (currentItem);
							if (lastTrack == -1)
								lastTrack = playlist.indexOfUri (currentItem.getUri());
						}
						else lastTrack = -1;
					}
					
					if (playlist.isValidIndex (lastTrack))
						playlist.setCurrentIndex (lastTrack);
				}
				
				playlist.setPlayerState (audioService.getState());
			}
			
			audioService.setPlaylist (playlist);
			audioService.refresh();
		}
	}
	
	//---------------------------------------------------------------------
	// Changes the track-ordering mode and saves it.
	private void setShuffleMode (PlaylistMode mode, String announcement)
	{
		if (playlist != null) {
			playlist.setPlaylistMode (mode);
		}
		
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlaylistMode (mode);
		}
		
		// Stored in the shared AudioActivity preferences under PLAYLIST_MODE, which
		// getPlaybackMode reads first.
		SharedPreferences prefs = getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString ("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Menu callers pass null, so only the indicator button shows a toast.
		if ((announcement != null) && (announcement.length() > 0)) {
			showToast (announcement);
		}
	}

	//---------------------------------------------------------------------
	// Changes the track-repeat mode and saves it.
	private void setRepeatMode (RepeatMode repeat, String confirmation)
	{
		if (audioService != null) {
			audioService.setRepeatMode (repeat);
		}
	
		if (playlist != null) {
			playlist.setRepeatMode (repeat);
		}
	    
		SharedPreferences prefs = getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Read back by getRepeatMode, which the playlist receiver applies to each loaded
				// or expanded playlist.
				ed.putString ("REPEAT_MODE", repeat.name());
				ed.commit();
			}
		}

		if ((confirmation != null) && (confirmation.length() > 0)) {
			showToast (confirmation);
		}
	}
		
	//---------------------------------------------------------------------
	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getRepeatMode()
	{
		return RepeatMode.valueOf (getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", 0)
				.getString ("REPEAT_MODE", RepeatMode.OFF.name()));
	}
		
	//---------------------------------------------------------------------
	// Show the chosen message in the shared Toast.
	private void showToast (String message)
	{
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created on first use, and later messages replace its text.
			if (toast == null)
		        toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
	    
			if (toast != null) {
		        toast.setText (message);
    			toast.show();
			}
		}
	}

	//---------------------------------------------------------------------
	// Shows the pause button while this playlist is playing and the play
	// button otherwise.
	void updatePlayPauseButtons (boolean playing)
	{
		// A state counts as playing only when this playlist is the service's, so playback of
		// another list shows the play button here.
		playing = (playing && isPlayingPlaylist()) ? true : false;
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
     		if (playing)
				playButton.setVisibility (View.GONE);
     		else
				playButton.setVisibility (View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
     		if (playing)
				pauseButton.setVisibility (View.VISIBLE);
			else
				pauseButton.setVisibility (View.GONE);
		}
	}
	
	//---------------------------------------------------------------------
	// Whether the given source has a cached copy on disk.
	boolean isCached (String filename)
	{
		// Needs the bound cache service to map the source to a file path; without it the answer is
		// false.
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File (audioCacheService.getFilePath (filename)).exists();
	}
	
	//---------------------------------------------------------------------
	// Starts playing this playlist at the given track.
	void playTrackAt (int index) 
	{
		if (playlist != null) {
			playlist.setCurrentIndex (index);
		}

		// The adapter's item at the index decides whether anything starts; with no item or no
		// service only the selection changes.
		AudioItem item = (AudioItem) getListAdapter().getItem (index);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist (playlist);
			audioService.refresh();
            // Autoplay is switched off and TRACK_INDEX names the track the service starts.
            audioService.setAutoPlay (false);
					
            Intent audioSvc = new Intent (audioService.getPlayAction(),
					null,
					Radio91845.this,
					audioService.getClass());
		
			audioSvc.putExtra ("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
			startService (audioSvc);
			
			// Clearing the view reference makes updateNowPlaying set the title from the service
			// again.
			trackTitleView = null;
			
			// When not yet connected, the service is bound with the same intent; otherwise the
			// controls are updated now.
			if (!serviceConnected) {
				serviceBindPending = true;
				bindService (audioSvc, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else updateNowPlaying();
		}
	}
	
	//---------------------------------------------------------------------
	void setCurrentTime (String times) 
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById (R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText (times);
	}
	
	//---------------------------------------------------------------------
	private String getTypeLabel (int type)
	{
		final String label;
		
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				label = getString (R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				label = getString (R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				label = getString (R.string.alarm_sound);
				break;	
			default :
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
			
		return label;
	}
	
	//---------------------------------------------------------------------
	void setTrackTitle (String msg) 
	{
		// statusText is saved in onSaveInstanceState and compared with no_track by the audio
		// receiver, so it is set even when no view exists.
		statusText = msg;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById (R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText (msg);
	}
	
	//---------------------------------------------------------------------
	// This tells the playlist manager to expand the playlist from the
	// resources and save it.
	final void expandPlaylist()
	{
		Intent intent = new Intent ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio91845_PlaylistManager.class);
			
		// This playlist is built without resources; the manager fills it from the resource ids in
		// the intent, so it becomes the manager's current playlist before the service starts.
		final Playlist playlist = new PlaylistExpander (this)
			.setName ("Radio91845/radio_playlist_457519_412595_91845")
			.setLoadMode (PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode (getPlaybackMode())
			.setRepeatMode (RepeatMode.OFF)
			.setOwner (getClass().getName())
			.build();
	
		if (playlist != null) {			
			Radio91845_PlaylistManager.setCurrentPlaylist (playlist);
				
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91845_track_files);
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91845_track_titles);
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91845_track_descriptions);
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91845_track_types);
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91845_playlist.json");
			// The manager saves the result, and its PLAYLIST_EXPANDED or ERROR broadcast later
			// hides the spinner shown here.
			intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService (intent);
			
			showRefreshProgress();
		}
		else {
			Toast.makeText (this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is redrawn with the playlist already held.
			refreshList (getListView());
		}
	}
	
	//----------------------------------------------------------------------
	// Returns the playback mode used for this activity's playlists.
	final PlaylistMode getPlaybackMode()
	{
		String saved = getSharedPreferences ("com.galrilio.muzicaortodoxa.AudioActivity", 0).getString ("PLAYLIST_MODE", null);
		// A saved name wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
		PlaylistMode mode = (saved != null) ? PlaylistMode.valueOf (saved) : null;
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else mode = PlaylistMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	//----------------------------------------------------------------------
	private void savePreferences()
	{
		// Saves the first visible row and its top offset, read back by refreshList, plus the
		// playlist's player state and current index, in this activity's own preferences.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt (0);
		int listTop = (firstView == null) ? 0 : firstView.getTop();
		
		SharedPreferences prefs = getPreferences (0);
        if (prefs != null) {
        	SharedPreferences.Editor ed = prefs.edit();
			
        	if (ed != null) {
        		ed.putInt ("listIndex", listIndex);
        		ed.putInt ("listTop", listTop);
        		
        		if (playlist != null) {
        			ed.putString ("playerState", playlist.getPlayerState().name());
        			ed.putInt ("currentTrack", playlist.getCurrentIndex());
        		}
        		
        		ed.commit();
        	}
        }
	}
	
    //---------------------------------------------------------------------
	final boolean isPlayingPlaylist()
    {
    	return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist (audioService.getPlaylist())) ? true : false;
    }
    
    //---------------------------------------------------------------------
    private boolean isPhoneAvailable()
    {
    	boolean result = false;
    	
        TelephonyManager tm = (TelephonyManager)getSystemService (TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
        	result = true;
        }
       
        return result;
    }

    //---------------------------------------------------------------------
    private Intent buildShareIntent()
    {
    	String streamTitle = "";
    	
        // A service with a current track supplies the text, unless it is empty or the no_track
        // string, and a shareable URI is added after it.
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals (getString (R.string.no_track))) {
            	streamTitle = getString (R.string.listening_to, trackTitle);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isUriShared()) {
  	    		if (streamTitle.length() > 0) {
                    streamTitle = streamTitle + " ";
                }
                
  	    		streamTitle = streamTitle + item.getUri();
  	    	}
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        	streamTitle = describeTrack (playlist.getCurrentItem());
        }
        
        if (streamTitle.length() == 0) {
        	streamTitle = getString (R.string.listening_to, UiHelper.getStationName (this, themeIndex));
        }
        
        Intent activity = new Intent (Intent.ACTION_SEND);
        
        activity.setType ("text/plain");
        activity.putExtra (Intent.EXTRA_TEXT, streamTitle);
        return activity;
    }
    
    //---------------------------------------------------------------------
	private void showRefreshProgress()
	{
		// Before the menu item exists, refreshPending asks onCreateOptionsMenu to show the
		// spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView (R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else refreshPending = true;
	}
	
	//----------------------------------------------------------------------
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView (null);
		refreshPending = false;
	}

	//----------------------------------------------------------------------
	final void updateNowPlaying()
	{
		if ((audioService != null) && isPlayingPlaylist()) {
        	if (audioService.hasCurrentTrack()) {
        		// The title is taken from the service only when the view reference was cleared, by
        		// onStop or playTrackAt.
        		if (trackTitleView == null) {
        			setTrackTitle(audioService.getNowPlayingText());
        		}
        		
                // A position of -1 shows 0:00.
                int dur = audioService.getPosition();
                if (dur != -1) {
                    setCurrentTime (TimeFormatter.format (dur));
                }
                else {
                	setCurrentTime ("0:00");
                }

                // Keep the position display running while playing.
                if (audioService.isPlaying()) {
                	if (currentTimeView != null) {
                		currentTimeView.postDelayed (positionUpdater, 1000);
                	}
                }
            }
        	else {
        		setCurrentTime ("0:00");
        	}
        	
        	// Passes the service's playing state; updatePlayPauseButtons then checks that this
        	// playlist is the one playing.
        	updatePlayPauseButtons (audioService.isPlaying());
        }
	}
	
	//---------------------------------------------------------------------
	// Asks the playlist manager to save the current playlist.
	final void savePlaylist()
	{
		Intent intent = new Intent ("com.galrilio.muzicaortodoxa.Radio91845.PlaylistManager.action.SAVE",
				null,
				this,
				Radio91845_PlaylistManager.class);
	
		intent.putExtra ("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91845_playlist.json");
		// The intent carries only the file name, so the playlist reaches the manager through its
		// static current playlist, set before the service starts.
		Radio91845_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}
}
