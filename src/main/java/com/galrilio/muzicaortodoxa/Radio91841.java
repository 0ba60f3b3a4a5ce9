/*
 * Runs one station's screen: a list of the tracks in a playlist, playback controls, an options
 * menu and a context menu for each row. Playback never happens here; each action becomes an intent
 * to AudioService, and the service's broadcasts come back through receivers that are registered in
 * onStart and removed in onStop, and that update the screen through the package static helpers.
 * The playlist is built straight from the track resources or, when those are expandable, comes
 * through Radio91841_PlaylistManager, which loads a saved JSON copy or expands the resources and
 * answers with broadcasts. Playback and repeat modes are kept in the
 * com.galrilio.muzicaortodoxa.AudioActivity shared preferences, and the list position in the
 * activity's own preferences.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

/**
 * This class provides the functionality of the radio.
 * <br /><br />
 * It presents a scrollable, selectable list of radio stations, with
 * transport controls for pause and play.   Pressing play sends an intent
 * to the Audio Service in this library.   The Audio Service is then
 * responsible for notifying this Activity of any changes in playback
 * state.<br /><br />
 *
 */
public class Radio91841 extends SherlockListActivity
                         implements View.OnClickListener
{  
    private static boolean enabled = true;

    // Provides the action bar title for this list.
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Registered in onStart only while null, then unregistered and cleared in onStop, so a
     * non-null value means the receiver is registered; the other three receivers follow the same
     * rule.
     */
    private Radio91841$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption allowed, and cleared, in onStop.
     */
    private CacheStateRefreshTask2 cacheSyncTask;

    // Content view of the track info dialog.
    private View trackInfoView;

    // Saved scroll position of the track info dialog.
    int scrollY;

    // Track info shown in the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The AudioItem whose track info is being requested.
    AudioItem trackInfoItem;

    // Task retrieving the track info of trackInfoItem.
    TrackInfoTask trackInfoTask;

    /**
     * True when the track resources describe a playlist to expand. In that case the playlist goes
     * through the playlist manager, onStop saves it and onRestart reloads or re-expands it. The
     * value survives recreation through the instance bundle.
     */
    private boolean playlistExpandable;

    /**
     * True only when onCreate ran without saved state; refreshList uses it once to decide whether
     * to start the first track and then clears it.
     */
    boolean firstLoad;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

	/**
	 * List view state from the instance bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

    /**
     * The action bar refresh item, or null before the options menu exists or when the menu has no
     * refresh action.
     */
    private MenuItem refreshItem;

    /**
     * A request to show refresh progress that waits until refreshItem exists; onCreateOptionsMenu
     * carries it out, and it is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Whether the track info dialog is currently being shown.
	boolean showingTrackInfo;

    // Offset between list positions and playlist indices.
    private int listOffset;

    // Track list of this station.
	Playlist playlist;

    PendingLoad pendingLoad;

    // Seek bar that reflects the current playback position.
    SeekBar seekBar;

    // The current playback time in the selected track.
    TextView timeCurrentView;

	/**
	 * Found on first use. playTrack and onStop clear it, and a cleared value also makes the next
	 * updateNowPlaying rewrite the title.
	 */
	private TextView trackTitleView;

	private ImageView frostingView;

	/**
	 * Found on first use; updatePlayButtons shows exactly one of the play and pause buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    // Text last shown as the track title.
    String statusText;

    /**
     * Null after onDestroy and whenever no service has been set. The methods here check it, or
     * isPlaylistActive, before use.
     */
    AudioService audioService;

	private Radio91841$AudioServiceReceiver audioServiceReceiver;

    boolean pendingStart;

    /**
     * Bound in onStart while null, then unbound and cleared in onStop. While it is null, the
     * context menu sends intents to AudioCacheService instead of calling the service directly.
     */
    AudioCacheService cacheService;

	private Radio91841$SetRingtoneReceiver setRingtoneReceiver;

	private Radio91841$AudioCacheServiceReceiver cacheServiceReceiver;

    // The current theme index; -1 until it has been looked up.
    int themeIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    // Toast used to display feedback to the user
    //
    private Toast toast = null;

    // Whether the service is bound, and whether a bind request has been made
    // through bindService(). Binding is asynchronous, so only one request is sent.
    boolean serviceBound = false;
    private boolean bindRequested = false;

    // Which sound types the context menu offers to set.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    // Whether a share context menu item is offered, and whether sharing
    // is offered in the options menu.
    private boolean shareAllowed = true;
    private boolean shareInOptionsMenu = true;

    boolean trackInfoShown = false;

    /**
     * Created with the activity on the main thread, so runnables posted from onPrepareDialog run
     * after that method has returned.
     */
    private final Handler handler = new Handler();

    // Rotation of the default display when the activity was created.
    private int rotation = -1;

    /**
     * The same connection object serves both bind calls, in onStart and playTrack, and the unbind
     * in onStop.
     */
    private ServiceConnection playbackConnection = new PlaybackServiceConnection5(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection14(this);

    // Used to track the time of playback; can pause and reveal the time display.
    ProgressTimer progressTimer = new ProgressTimer(new VisibilityToggleTask(this));

    // Updates the playback time once a second while playing.
    Runnable progressUpdater = new ProgressUpdater5(this);

    /**
     * The receivers and updateNowPlaying both format time through TimeFormatter, so every time
     * display uses the same format.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

	/**
	 * Retrieves a text description of any passed AudioItem,
	 * packaging the track name with formatting for the user's
	 * benefit.
     *
	 * @param audioItem
	 * @return
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		// Starts empty, so an item with neither a title nor a URI still yields the listening_to
		// text around an empty name.
		String name = "";
		
		if (audioItem != null) {
			String trackInfo = audioItem.getTitle();
			if (trackInfo != null && trackInfo.length() > 0) {
				// artist holds getArtist, title holds getAlbum, and album holds getYear.
				String artist = audioItem.getArtist();
				String title = audioItem.getAlbum();
				String album = audioItem.getYear();
		        boolean haveArtist = artist != null && artist.length() > 0;
		        boolean haveTitle = title != null && title.length() > 0;
		        boolean haveAlbum = album != null && album.length() > 0;
		        // Example: title Psalm, artist Choir, album Vespers and no year gives "Psalm
		        // (Choir, Vespers)". With only a year it gives "Psalm (year)", and with no details
		        // at all just "Psalm".
		        if (haveArtist || haveTitle || haveAlbum) {
		        	// Place the available details in parentheses after the title
		        	name = trackInfo + " (";
		        	if (haveArtist) {
			           	name += artist;
			    		if (haveTitle) {
		                   	name += ", " + title;
		               	}
			    		if (haveAlbum) {
		                   	name += ", " + album;
		               	}
                    } else if (haveTitle) {
                       	name += title;
                       	if (haveAlbum) {
		                   	name += ", " + album;
		               	}
                    } else if (haveAlbum) {
                       	name += album;
                    }
		        	name += ")"; 
				} else {
					// Display only the title in the track info
					name = trackInfo;
				}
				// Append the URI if it should be shared
				if (audioItem.isUriShared()) {
					// When the item allows its URI to be shared, the URI follows after one space,
					// or stands alone if the name is still empty.
					if (name.length() > 0) {
						name += " ";
					}
				    name = name + audioItem.getUri(); 
				}
			} else {
				// With no title, the URI alone is the name; if the URI is empty too, the name
				// stays empty.
				trackInfo = audioItem.getUri();
				if (trackInfo != null && trackInfo.length() > 0) {
					// Retrieve the title / path
					name = audioItem.getUri();
		        }
			}
		}

		// The name is always wrapped in the listening_to text, so callers never get an empty
		// string back.
		String listening = getString(R.string.listening_to, name);
		return listening;
	}

	/**
	 * Set the selected track as the default ringtone, notification, or alarm
     * settings on the device, or generate an appropriate error if needed.
     *
	 * @param position
	 * @param ringtoneType
	 */
	private void setAsSound(final int position, final int ringtoneType) {
		// The checks run in order: external storage mounted, playlist loaded, index valid, item
		// not a stream, and, for ringtones, a phone present. The first one that fails shows a long
		// toast and nothing is set. Example: a stream item on a device without mounted storage
		// reports the storage error, not the stream one.
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
        		// Get metadata for the selected track
    			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    			// An index outside the playlist is treated like a missing item.
    			if (audioItem != null) {
            		if (audioItem.getTrackType().isStream()) {
            			String text = getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType));
                    	Toast toast = Toast.makeText(
                			Radio91841.this, text, 
                			Toast.LENGTH_LONG
                		);
                		toast.show();
            		} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    	// Only the ringtone type needs telephony; notification and alarm sounds
                    	// pass this check on any device.
                    	Toast toast = Toast.makeText(
                			Radio91841.this, R.string.unable_to_set_ringtone_on_wifi, 
                			Toast.LENGTH_LONG
                		);
                		toast.show();
            		} else {
            			// Let the service create the sound from this item
	        			Intent intent = new Intent(Radio91841.this, SetRingtoneService.class);
	        			// The item, its playlist folder and the type go to SetRingtoneService,
	        			// whose result broadcasts reach SetRingtoneReceiver.
	        			intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", audioItem);
	        			intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	        			intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        	    	startService(intent);
            		}
            	} else {
        			Toast toast = Toast.makeText(
        				Radio91841.this, R.string.error_could_not_get_selected_item, 
        				Toast.LENGTH_LONG
        			);
        			toast.show();
        		}
        	} else {
    			Toast toast = Toast.makeText(
    				Radio91841.this, R.string.error_no_playlist, 
    				Toast.LENGTH_LONG
    			);
    			toast.show();
    		}
        } else {
        	String text = getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType));
        	Toast toast = Toast.makeText(
    			Radio91841.this, text, 
    			Toast.LENGTH_LONG
    		);
    		toast.show();
        }
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 */
	private void requestPlaylistLoad(long cap) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the playlist
		// receiver expands the resources in the second case.
		Intent intent = new Intent(
			"com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.LOAD", null, this, 
			Radio91841_PlaylistManager.class
		);
		// expandPlaylist and persistPlaylist use the same file name, so all three read and write
		// one saved playlist.
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91841_playlist.json");
		// cap is sent as the manager's MAX_AGE_MILLISECS. onCreate passes 0 when track info was
		// shown or being fetched and 86400000, or 24 hours, otherwise; onRestart always passes 24
		// hours.
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", cap);
		startService(intent);
	}

	/**
	 * Connects the list UI to the underlying audio playlist.
     *
	 * @param listView
	 */
    private void refreshList(final ListView listView) {
        // Without a list view nothing happens, including the first-load playback check below.
        if (listView == null)
            return;
        
        final ListAdapter listAdapter = getListAdapter();
        if (listAdapter == null) {
        	// The adapter is created once; later calls give the current playlist to that same
        	// adapter.
        	final PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                this, playlist, R.layout.audio_list_row_radio91841
        	);
            setListAdapter(playlistAdapter);
        } else {
            // Give the existing adapter the current playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null) {
            // Restores the first visible row and its pixel offset written by savePreferences; the
            // defaults of 0 and 0 put the list at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0); 
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // On a fresh start, track 0 plays when the service says it should start playing, or when
        // it is idle and its playlist is not this one. firstLoad is cleared only once both the
        // playlist and the service exist, so a later call can still make this check.
        if (firstLoad && playlist != null && audioService != null) {
    	    final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.shouldStartPlaying() ||
                (audioService.isIdle() && !playlistActive)) {
                playTrack(0);
            }
            firstLoad = false;
        }
    }

    /**
     * Gives the receivers, which are separate classes, a way to reach the private refreshList.
     */
    static void accessRefreshList(Radio91841 radio, ListView listView) {
        radio.refreshList(listView);
    }
    
	/**
	 * Changes between shuffle and sequential mode.
	 *
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String message) {
		// The mode goes to the local playlist and to the service's playlist, which can be a
		// different object, then to the PLAYLIST_MODE preference that getPlaybackMode reads first.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		} 
		
		AudioService audioService = this.audioService;
        // This local playlist is the service's playlist, shadowing the field of the same name.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
        	playlist.setPlaylistMode(mode);
        }
		
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Menu callers pass null to change the mode silently; the shuffle indicator passes a
        // message to show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Apply the repeat mode to the audio service and the playlist,
	 * and save it.
     *
	 */
	private void setRepeatMode(final RepeatMode repeat, final String message) {
		// The mode is set on the service first, then the local playlist, then the REPEAT_MODE
		// preference that savedRepeatMode reads for the repeat indicator's cycle and for loaded
		// playlists.
		if (audioService != null) {
        	audioService.setRepeatMode(repeat);
        }
		
		if (playlist != null) {
        	playlist.setRepeatMode(repeat);
        }
		
		SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

    /**
	 * Shows a floating message to the user.
     *
	 * @param message
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
        	// Limit instances of Toast to one per Activity
        	if (toast == null) {
        	    // One Toast is reused, so a new message replaces the one on screen instead of
        	    // waiting behind it.
        	    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
	}

    /**
     * Reflect whether the current track is playing by showing or
     * hiding the appropriate controls.
     *
     * @param playing
     */
    private void updatePlayButtons(boolean playing) {
    	// Playing counts only when the service plays this playlist; otherwise the play button
    	// shows. The stop button is never changed here.
    	playing = playing && isPlaylistActive();
    	
    	if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    static boolean isSeekingEnabled() {
        return false;
    }

    static boolean isCached(Radio91841 radio, String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // service's path for it. While the service is unbound, cached items look uncached, so the
        // context menu offers downloads for them.
        return radio.cacheService != null && uri != null && uri.length() > 0
                && new File(radio.cacheService.getFilePath(uri)).exists();
    }
    
    /**
	 * Requests that the audio service start playback of the 
	 * selected track.
	 *
	 */
	void playTrack(final int trackIndex) {
    	// The playlist gets this index before it is handed to the service, so the playlist the
    	// service receives already points at this track.
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
        // Needs a list adapter, which refreshList sets; without one getListAdapter returns null
        // and this line throws NullPointerException.
        AudioItem audioItem = (AudioItem)
            getListAdapter().getItem(trackIndex);
        
        // Nothing is sent while no item or no service is available.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-play is turned off, so the service does not start a track of its own instead.
            audioService.setAutoPlay(false);
            
            Class<? extends Service> serviceClass = audioService.getClass();
            Intent playIntent = new Intent(
                audioService.getPlayAction(), 
                null, this, serviceClass
            );
            // The same intent also serves as the bind intent below when the service is not bound
            // yet.
            playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes updateNowPlaying write the new track's title.
            trackTitleView = null;

            // bindRequested keeps onStart from sending a second bind while this one is pending.
            if (!serviceBound)
            {
            	bindRequested = true;
                bindService(
            		playIntent, this.playbackConnection, 
            		Context.BIND_AUTO_CREATE
            	);
            } else {
    	        // Update the onscreen information about the now-playing track
    	        updateNowPlaying();
            }
        }
    }
    
	/**
	 * Hands the local playlist to the audio service, keeping the service's
	 * current track selected in it.
     *
	 * @param radio
	 * @param localPlaylist
	 */
	static void applyPlaylistToService(Radio91841 radio, Playlist localPlaylist) {
        // Does nothing without a service or a playlist. When the service holds no playlist,
        // localPlaylist is simply handed over.
        if (radio.audioService != null && localPlaylist != null) {
    	 	Playlist audioMgrPlaylist = radio.audioService.getPlaylist();
        	if (audioMgrPlaylist != null) {
        		Playlist.prepareComparison();
        		// A matching playlist is handed over as it is, keeping its own current index.
        		if (!audioMgrPlaylist.matches(radio.playlist)) {
        			if (!audioMgrPlaylist.isSamePlaylist(localPlaylist)) {
        				// The service keeps a different playlist, and this one is not handed over.
        				return;
        			}
                	// Find the service's current track in the local playlist
                	int itemIndex = audioMgrPlaylist.getCurrentIndex();
                	// The service's own index is used when the item there is the service's current
                	// item. Otherwise the current item is searched in localPlaylist, first with
                	// indexOf and then by URI. If it is found neither way, the index is -1 and the
                	// local current index stays as it was.
                	if (itemIndex == -1 ||
                		!AudioItem.isSame(audioMgrPlaylist.getItem(itemIndex), 
                				radio.audioService.getCurrentItem())) {
	                	AudioItem item = radio.audioService.getCurrentItem();
	                	if (item != null) {
	                		itemIndex = localPlaylist.indexOf(item);
	                		if (itemIndex == -1) {
	                			itemIndex = localPlaylist.indexOfUri(item.getUri());
	                		}
	                	} else {
	                		itemIndex = -1;
	                	}
                	}
            		if (localPlaylist.isValidIndex(itemIndex)) {
            			localPlaylist.setCurrentIndex(itemIndex);
            		}
        		}
	        	// The service's player state is copied onto the local playlist whenever the
	        	// service had a playlist.
	        	localPlaylist.setPlayerState(radio.audioService.getState());
            }
            radio.audioService.setPlaylist(localPlaylist);
            radio.audioService.refresh();
        }
	}

    static void accessUpdatePlayButtons(Radio91841 radio, boolean playing) {
        radio.updatePlayButtons(playing);
    }
	
	/**
	 * Set the time display to show the required text.
     *
	 * @param time
	 */
	private void setTimeText(final String time) {
        // Found on first use; without the view the text is dropped.
        if (timeCurrentView == null) { 
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
	}

    static boolean isTimeVisible() {
        return true;
    }

	/**
	 * Get the user-visible description of a ringtone type,
     * such as ringtone, notification sound, or alarm sound.
     *
	 * @param ringtoneType
     *
	 * @return
	 */
	private String describeRingtoneType(int ringtoneType) {
		String description = null;
		
		// Only the three RingtoneManager types are accepted. The callers here pass only those, and
		// any other value throws IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			description = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			description = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			description = getString(R.string.alarm_sound);
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return description;
	}

	/**
	 * Set the title of the currently played track in the audio controls.
     *
	 * @param title
	 */
	private void setTrackTitle(final String title) {
		// statusText is set even without a title view, because the receivers compare it with the
		// no_track text and onSaveInstanceState saves it.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    static boolean isNowPlayingEnabled() {
        return true;
    }

    static AudioItem clearTrackInfoItem(Radio91841 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static boolean isCacheInfoStale() {
        return false;
    }

    static int resetScrollY(Radio91841 radio) {
        radio.scrollY = 0;
        return 0;
    }

    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * The repeat mode saved by setRepeatMode, the default mode if none was saved.
     */
    RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // With nothing saved the mode is OFF; an unknown saved name throws
        // IllegalArgumentException.
        return saved != null ? RepeatMode.valueOf(saved) : defaultRepeatMode();
    }

    static TrackInfoTask clearTrackInfoTask(Radio91841 radio) {
        radio.trackInfoTask = null;
        return null;
    }
	
	/**
	 * Expand the playlist from the track resources.
	 *
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
			"com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Radio91841_PlaylistManager.class
		);

        final String rootDir = "Radio91841/radio_playlist_457519_412595_91841";
        
        // The built playlist carries only a name, modes and owner; the manager fills it from the
        // resource arrays named in the intent and answers with PLAYLIST_EXPANDED or an ERROR
        // status. Repeat starts OFF, and the receiver applies the saved repeat mode afterwards.
        Playlist playlist = new PlaylistExpander(this)
            .setName(rootDir)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaybackMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        
		if (playlist != null) {
            // Made the manager's current playlist before the request starts; the receiver reads
            // the result back with getCurrentPlaylist.
            Radio91841_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio91841_track_files
            );
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio91841_track_titles
            );
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio91841_track_descriptions
            );
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio91841_track_types
            );
    		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91841_playlist.json");
    		// The manager is asked to save after expanding, so the expanded case in the receiver
    		// does not save again.
    		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The receiver hides this progress on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
            // status.
            showRefreshProgress();
    	} else {
    		Toast toast = Toast.makeText(
				Radio91841.this, R.string.unable_to_expand_playlist, 
				Toast.LENGTH_LONG
			);
			toast.show();
			// If no playlist could be built, the list is refreshed with whatever playlist is
			// already held.
			refreshList(getListView());
    	}
 	}

	/**
	 * Retrieves the currently set playback mode for this
     * stream.
     *
	 * @return
	 */
	final PlaylistMode getPlaybackMode() {
		// Sources in order: the saved PLAYLIST_MODE, then the local playlist's mode, then the
		// service's, then SEQUENTIAL. Example: nothing saved and no playlist, but a set service
		// whose mode is SHUFFLE, gives SHUFFLE. An unknown saved name throws
		// IllegalArgumentException.
		SharedPreferences modePrefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
		String savedMode = modePrefs != null ? modePrefs.getString("PLAYLIST_MODE", null) : null;
		PlaylistMode playbackMode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
		if (playbackMode == null) {
			if (playlist != null) {
        		playbackMode = playlist.getPlaylistMode();
    		} else if (audioService != null) {
    			playbackMode = audioService.getPlaylistMode();
    		} else {
    			playbackMode = PlaylistMode.SEQUENTIAL;
    		}
		}
		
		return playbackMode;
	}
	
	/**
	 * Stores the list scroll position and, if there is a playlist,
	 * its player state and current track index.
	 *
	 */
	private void savePreferences() {
        // The first visible row and the top offset of its view; an empty list has no child, so the
        // offset saved is 0. refreshList restores both with setSelectionFromTop.
        final int index = getListView().getFirstVisiblePosition();

        View v = getListView().getChildAt(0);
        final int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the first visible index
                editor.putInt("listIndex", index);

                // Save the offset value, in pixels, of the listview
                // scroll position.
            	editor.putInt("listTop", listTop); 

            	// Player state and current index are stored only while a playlist is loaded.
            	if (playlist != null) {
                	String state = playlist.getPlayerState().name();
            		editor.putString("playerState", state);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
            	}
                
                editor.commit();
            }
    	}
    }

    static void accessSetTrackTitle(Radio91841 radio, String title) {
        radio.setTrackTitle(title);
    }

    static void accessSetTimeText(Radio91841 radio, String time) {
        radio.setTimeText(time);
    }

	/**
     * Returns true if the audio service is playing this playlist.
	 * @return
	 */
	final boolean isPlaylistActive() {
		// Gates each audio service broadcast, the play and pause button states, and whether prev
		// and next go to the service. It is false with no service or no playlist.
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Show the view for the current time of playback.
     *
	 */
	static void revealTimeCurrent(Radio91841 radio) {
    	// Stops the progress timer and shows the time, but does nothing until the time view has
    	// been found.
    	if (radio.progressTimer != null && radio.timeCurrentView != null) {
			radio.progressTimer.stop();
    		radio.timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * Check if the device has a valid phone service capability
	 * or not.
     *
	 * @return
	 */
	private boolean isPhoneAvailable() {
		// Without a TelephonyManager the device is taken to have a phone.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Wifi-only tablets set the phone type as "none"
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Create the share intent for this station. If a track is
	 * loaded in the service, share information about it; otherwise,
	 * share the playlist's current track.
	 *
	 * @return
	 */
	private Intent createShareIntent() {
        String messageBody = "";
        
        // Text sources by priority: the service's current track, unless its text is empty or the
        // no_track text; then the local playlist's current item through buildTrackLabel; then the
        // station name.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                messageBody = getString(R.string.listening_to, title);
            }
            // Include the URI if it should be shared
            AudioItem item = audioService.getCurrentItem();
            // The URI can be added even when the title was skipped, so the text may be just the
            // URI.
            if (item != null && item.isUriShared()) {
               	if (messageBody.length() > 0) {
               		messageBody += " ";
               	}
               	messageBody += item.getUri();
           	}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			messageBody = buildTrackLabel(audioItem);
        }
        
        // Used only when neither source above produced any text.
        String shareText = messageBody.length() == 0
                // Default text naming this station
                ? getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex))
                : messageBody;
        
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        
	    return shareIntent;
	}
	
	/**
     * If the refresh menu item is available, reveal an indeterminate
     * progress indicator in the action bar; otherwise, set a saved flag
     * to do that whenever the item becomes available.
     *
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

	/**
	 * Reset the seek bar to 0 and the time display to 0:00.
     *
	 */
	static void resetSeekBar(Radio91841 radio) {
        // The seek bar is looked up again if needed, because onStop clears the field.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);        
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

	/**
	 * Hide the progress indicator in the action bar.
     *
	 */
	final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the flag also drops a request that is still waiting for the menu.
        progressWhenReady = false;
    }

	/**
	 * Get the title and position of the currently playing
	 * track and update the onscreen controls to display that 
	 * information.
	 *
	 */
	final void updateNowPlaying() {
        // Returns with nothing changed unless a service is set and it plays this playlist.
        if (audioService == null) {
            return;
        } else if (!isPlaylistActive()) {
        	return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is written only when the title view is not cached yet. playTrack and
            // onStop clear that cache to force a rewrite, while the broadcasts set titles
            // themselves.
            if (trackTitleView == null) 
				setTrackTitle(audioService.getNowPlayingText());
            
    		int seekPos = audioService.getPosition();
            // -1 means the service has no position, which shows as 0:00.
            if (seekPos != -1) {
            	setTimeText(TimeFormatter.format(seekPos));
            } else {
            	setTimeText("0:00");
            }

            // While playing, update the time field again in a second.
            if (audioService.isPlaying()) {
        		if (timeCurrentView != null) {
            		// Posted on the time view, so nothing is scheduled until that view has been
            		// found.
            		timeCurrentView.postDelayed(progressUpdater, 1000L);
        		}
            }
        } else {
        	setTimeText("0:00");
        }
        
        // The buttons follow the service's playing state, which updatePlayButtons also checks
        // against this playlist.
        updatePlayButtons(audioService.isPlaying());
    }

	/**
	 * Save the current playlist in the local filesystem.
     *
	 */
    final void persistPlaylist() {
        final Intent intent = new Intent(
            "com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.action.SAVE", null, this, 
            Radio91841_PlaylistManager.class
        );
        
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91841_playlist.json");
        // This playlist is made the manager's current one before the SAVE request, as
        // expandPlaylist does before EXPAND.
        Radio91841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Pause the timer showing the current playback time.
     *
     */
    static void pauseProgressTimer(Radio91841 radio) {
    	if (radio.progressTimer != null) {
    		// Starts the timer; revealTimeCurrent stops it again and makes the time view visible.
    		radio.progressTimer.start();
    	}
    }

    static void playFirstTrack(Radio91841 radio) {
        radio.playTrack(0);
    }

    static boolean clearFirstLoad(Radio91841 radio) {
        radio.firstLoad = false;
        return false;
    }

    static PendingLoad clearPendingLoad(Radio91841 radio) {
        radio.pendingLoad = null;
        return null;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
 		super.onActivityResult(requestCode, resultCode, intent);
	}
    
	@Override
    public void onBackPressed() {   
        // ActivityTracker is told before the default handling, which can finish the activity.
        ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

    @Override
    public void onClick(View v) {
   		if (v != null) {
   			final int viewId = v.getId();
   			if (viewId == R.id.play) {
                // Play hands the playlist over first, so the service resumes this station at the
                // playlist's current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    // Start resume intent through the service
                    Class<? extends Service> serviceClass = audioService.getClass();
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), 
                        null, this, serviceClass
                    );
                    playIntent.putExtra(
                        "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    // Player type 3 is the same value onStart sends with its bind intent.
                    playIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
               	if (audioService != null) {
                    // Start pause intent through service
                    Class<? extends Service> serviceClass = audioService.getClass();
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), 
                        null, this, serviceClass
                    );
                    startService(pauseIntent);
                }
      		} else if (viewId == R.id.stop) {
               	if (audioService != null) {
                    // Start stop intent through service
                    Class<? extends Service> audioServiceClass = audioService.getClass();
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, this, audioServiceClass
                    );
                    startService(stopIntent);
                }
      		} else if (viewId == R.id.prev) {
                // Let the service skip back if it plays this playlist,
                // otherwise move back in the playlist itself.
                if (isPlaylistActive()) {
                    // Prev and next go to the service only while it plays this playlist. Otherwise
                    // only the local current index moves and the list redraws, without starting
                    // playback.
                    Class<? extends Service> serviceClass = audioService.getClass();
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), 
                        null, this, serviceClass
                    );
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
        			    Toast toast = Toast.makeText(
        				    Radio91841.this, R.string.error_no_playlist, 
        				    Toast.LENGTH_LONG
        		    	);
        			    toast.show();
                    }
                }
       		} else if (viewId == R.id.next) {
       			// Let the service skip ahead if it plays this playlist,
                // otherwise move ahead in the playlist itself.
                if (isPlaylistActive()) {
                    Class<? extends Service> serviceClass = audioService.getClass();
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(), 
                        null, this, serviceClass
                    );
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                	    playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
        			    Toast toast = Toast.makeText(
        				    Radio91841.this, R.string.error_no_playlist, 
        				    Toast.LENGTH_LONG
        		    	);
        			    toast.show();
                    }
        		}
       		} else if (viewId == R.id.indicator_shuffle_box) {
       			// Toggles from the saved mode; any mode other than SEQUENTIAL switches to
       			// SEQUENTIAL.
       			if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
	    			setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
	    		}
       		} else if (viewId == R.id.indicator_repeat_box) {
       			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved mode
       			// rather than the playlist's, so the cycle carries on across restarts.
       			RepeatMode repeatType = savedRepeatMode();
       			switch (repeatType) {
       			case OFF: {
       				setRepeatMode(
       					RepeatMode.ONE_TRACK, 
       					getString(R.string.repeating_current_song)
       				);
    				break;
       			}
       			case ONE_TRACK: {
       				setRepeatMode(
           				RepeatMode.ALL_TRACKS, 
           				getString(R.string.repeating_all_songs)
           			);
    				break;
       			}
       			case ALL_TRACKS: {
       				setRepeatMode(
           				RepeatMode.OFF, 
           				getString(R.string.repeat_is_off)
           			);
    				break;
       			}
       			default:
       				break;
       			}
       		}
   		}
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean processed = false;
        
        // The item ID is the list position the menu was created for
        final int itemId = menuItem.getItemId();
        
        // An item id of -1 goes straight to the default handling.
        if (itemId == -1) {
            processed = super.onContextItemSelected(menuItem);
            return processed;
        }

        // Item ids are the list positions set in onCreateContextMenu; adding listOffset turns them
        // into playlist indices, as was done when the menu was built.
        final int position = listOffset + itemId;

        // Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
        // play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 release and
        // clear cache progress, 19 delete the cached file. Unknown groups go to the default
        // handling.
        switch (menuItem.getGroupId()) {
        case 1:
    		if (ringtoneAllowed) {
    			setAsSound(position, RingtoneManager.TYPE_RINGTONE);            
    		}
    		break;
        case 2:
    		if (notificationAllowed) {
    			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);        
    		}
    		break;
        case 3:
    		if (alarmAllowed) {
    			setAsSound(position, RingtoneManager.TYPE_ALARM);              
    		}
    		break;
        case 4:
   			if (shareAllowed) {
   				Intent shareIntent = null;
    			if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	String messageBody = buildTrackLabel(audioItem);
                        if (messageBody.length() == 0) {
                            messageBody = getString(R.string.listening_to, UiHelper.getStationName(this, themeIndex));
                        }

        	            shareIntent = new Intent(Intent.ACTION_SEND);
        	            shareIntent.setType("text/plain");
        	            shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
    	            } else {
                    	Toast toast = Toast.makeText(
            				Radio91841.this, R.string.error_could_not_get_selected_item, 
            				Toast.LENGTH_LONG
            			);
            			toast.show();
                    }
        		} else {
    				Toast toast = Toast.makeText(
        				Radio91841.this, R.string.error_no_playlist, 
        				Toast.LENGTH_LONG
        			);
    				toast.show();
                }
    			if (shareIntent != null) {
    				startActivity(shareIntent);
    			}
   			}
            break;
        case 6:
			// Remember the selected track and show the track info request dialog.
       		if (playlist != null) {
       			AudioItem audioItem = playlist.getItem(position);
       			if (audioItem != null) {
       				audioItem.getTrackType().isStream();
        			trackInfoItem = audioItem;
        			// Dialog 3 is the progress dialog; its onPrepareDialog starts the track info
        			// task for trackInfoItem.
        			showDialog(3);
    	    	}
        	}
            break;
        case 11:
            // Download the file and play it when done.
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		// Same test that decided whether to offer the download items: cacheable and not a
        		// stream.
        		if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
					if (cacheService != null) {
        				// With the service bound the call is direct. Otherwise an intent starts
        				// AudioCacheService with the URI and the AUTOPLAY flag, and the cache
        				// receiver plays a downloaded track when its broadcast carries AUTOPLAY as
        				// true.
        				cacheService.download(audioItem.getUri(), false, true);
					} else {
	    			    final Intent intent = new Intent(
	    			        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
	    			        null, 
	    			        getApplicationContext(), AudioCacheService.class
	    			    );
	    			    intent.putExtra(
	    			        "com.galrilio.muzicaortodoxa.extra.FROM_URI", 
	    			        audioItem.getUri()
	    			    );
	            	    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
	    			    startService(intent);
					}
        		}
        	}
            break;
        case 12:
            // Download the file without playing it.
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
					if (cacheService != null) {
        				cacheService.download(audioItem.getUri(), false, false);
					} else {
	    			    final Intent intent = new Intent(
	    			        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
	    			        null, 
	    			        getApplicationContext(), AudioCacheService.class
	    			    );
	    			    intent.putExtra(
	    			        "com.galrilio.muzicaortodoxa.extra.FROM_URI", 
	    			        audioItem.getUri()
	    			    );
	            	    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
	    			    startService(intent);
					}
        		}
        	}
            break;
        case 13:
            // Cancel the download of this item.
        	if (playlist != null && cacheService != null) {
    			// Cancelling works only through the bound service; there is no intent for it.
    			AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
        			cacheService.cancelDownload(audioItem.getUri());
				}
        	}
            break;
        case 14:
        	playTrack(position);
            break;
        case 15:
        	playTrack(position);
            break;
        case 16:
        	if (audioService != null && playlist != null) {
	            // Pause acts only when this row is the current track of the playlist the service
	            // plays; the service is refreshed and autoplay turned off before the pause intent.
	            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
	        		audioService.refresh();
	                audioService.setAutoPlay(false);
					// Start pause intent through service
					Class<? extends Service> serviceClass = audioService.getClass();
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), 
						null, this, serviceClass
					);
					startService(pauseIntent);
	            }
        	}
            break;
        case 17:
        	if (audioService != null && playlist != null) {
        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            		audioService.refresh();
                    audioService.setAutoPlay(false);
			    	// Start stop intent through service
			    	Class<? extends Service> audioServiceClass = audioService.getClass();
			    	Intent stopIntent = new Intent(
			    		audioService.getStopAction(), 
				    	null, this, audioServiceClass
				    );
			    	startService(stopIntent);
        		}
        	}
            break;
        case 18:
            // Remove the item from the cache, stopping it first if it is playing
    		if (audioService != null && playlist != null) {
				boolean needUpdate;
				// A playing row has its track released before its cache progress goes back to 0,
				// while any other row only has its progress reset. The list redraws whenever
				// either happened.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
	    		    audioService.refresh();
	    	        audioService.setAutoPlay(false);
    				audioService.releaseTrack();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(position), 0);
					}
					needUpdate = true;
				} else if (cacheService != null) {
        		    cacheService.setProgress(playlist.getUriAt(position), 0);
					needUpdate = true;
				} else {
					needUpdate = false;
				}
				
				// Update the list if needed
				if (needUpdate) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
				}
    		}
            break;
        case 19:
            // Delete the cached file of this item.
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null) {
					if (cacheService != null) {
        				cacheService.deleteCached(audioItem.getUri());
					} else {
                        final Intent intent = new Intent(
                            "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", 
        					null, 
        					getApplicationContext(), AudioCacheService.class
        				);
                        intent.putExtra(
                            "com.galrilio.muzicaortodoxa.extra.FROM_URI", 
        					audioItem.getUri()
                        );
	    			    startService(intent);
					}
                }
        	}
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        
        // Every handled group reports the item as consumed, including groups whose guard did
        // nothing.
        processed = true;
        return processed;
    }

 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.audio_list);
		// Inflate the radio playback controls into their stub.
  		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
  		// The controls are inflated into the stub before any button lookup, so the buttons found
  		// below come from this layout.
  		if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
  			View controlsView = stub.inflate();
  			if (controlsView == null) {
  				stub.setVisibility(View.GONE);
  			} else {
  				// If there's a track title view, set it to a constant color
  				TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
  				if (titleView != null)
  				{
  					// A color that cannot be parsed leaves the title's default color.
  					try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException be) {
                    }
  				}
  			}
  		}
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
		
		// Look up the theme unless one has already been assigned.
		if (this.themeIndex == -1) {
            // themeIndex is -1 until it has been looked up, so a value set before onCreate is
            // kept.
            this.themeIndex = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
	 	if (actionBar != null) {
	 		UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, this.themeIndex);
	 	}
		  
      	ListView listView = getListView();
      	// Registering the list for context menus makes a long press call onCreateContextMenu.
      	registerForContextMenu(listView);

	  	// Tint the frosting background in this activity
		View frostView = findViewById(R.id.background_frosting);
	 	if (frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
	 	}

      	boolean showTrackInfo = false;
      	
     	// Restores the track info dialog data, the title text and the refresh flags saved by
     	// onSaveInstanceState; a saved trackInfoItem means track info was being fetched.
     	if (savedInstanceState != null) {
     		// Restore the track info dialog state.
    		this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null) {
    			showTrackInfo = true;
    		}
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
             
            this.statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
                setTrackTitle(statusText);
        	}
          
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");                  
     	}

     	// True only without saved state, so a recreated activity does not start track 0 on its
     	// own.
     	this.firstLoad = savedInstanceState == null;

        // When the manager is not already loading, the playlist is requested now. Expandable
        // resources go through a load; otherwise the playlist is built directly and shown at once.
        if (!Radio91841_PlaylistManager.isLoading(this)) {
    		playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio91841_track_types, R.array.Radio91841_track_files
            );
            if (playlistExpandable) {
            	needRefreshAction = true;
        	    // Max age 0 when track info was shown or being fetched, 24 hours otherwise.
        	    requestPlaylistLoad(
                    showTrackInfo || showingTrackInfo ? 0L : 86400000L
                );
            } else {
            	// Build the playlist directly from the track resources.
            	final String rootDir = "Radio91841/radio_playlist_457519_412595_91841";
            	playlist = new PlaylistExpander(this)
            	    .setName(rootDir)
            	    .setResources(
                        this, 
                        R.array.Radio91841_track_files,
                        R.array.Radio91841_track_titles, 
                        R.array.Radio91841_track_descriptions,
                        R.array.Radio91841_track_types
                    )
            	    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            	    .setPlaylistMode(getPlaybackMode())
            	    .setRepeatMode(RepeatMode.OFF)
            	    .setOwner(getClass().getName())
            	    .build();
            	refreshList(listView);
            }
    	} else {
    		// While the manager is busy, a fresh activity only recomputes the flags and shows
    		// progress if the manager is expanding; the result arrives through the playlist
    		// receiver registered in onStart.
    		if (savedInstanceState == null) {
    			needRefreshAction = Playlist.isExpandable(this, R.array.Radio91841_track_types, R.array.Radio91841_track_files);
	    		playlistExpandable = needRefreshAction;
    		}
	    	if (Radio91841_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
	    	}
    	}
    	
		// Control the music volume even when nothing is playing.
   		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        
        WindowHelper.applySettings(this);
        
        // Find out what the rotation is
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The menu items carry the list position as their id, and the playlist index adds
        // listOffset, as onContextItemSelected does again.
        int itemIndex = info.position + listOffset;
        
    	// No items are added unless the index is valid for the loaded playlist.
    	if (playlist != null && playlist.isValidIndex(itemIndex)) {
           AudioItem audioItem = playlist.getItem(itemIndex);
           if (audioItem != null) {
               menu.setHeaderTitle(audioItem.getTitle());
               menu.add(
                   6, info.position, 0, 
                   R.string.audio_context_menu_track_info
               );
           } else {
        	   menu.setHeaderTitle(R.string.audio_context_menu_title);
           }

           // The ringtone item also needs a phone, matching the check in setAsSound.
           if (ringtoneAllowed && isPhoneAvailable()) {
               menu.add(
                   1, info.position, 0, 
                   R.string.audio_context_menu_ringtone
               );
           }
           if (notificationAllowed) {
               menu.add(
                   2, info.position, 0, 
                   R.string.audio_context_menu_notification_sound
               );
           }
           if (alarmAllowed) {
               menu.add(
                   3, info.position, 0, 
                   R.string.audio_context_menu_alarm_sound
               );
           }
           if (shareAllowed) {
               menu.add(
                   4, info.position, 0, 
                   R.string.audio_context_menu_share
               );
           }
           // A cached item offers deletion; an uncached one offers download with and without
           // playback.
           if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
               if (isCached(this, audioItem.getUri())) {
                   menu.add(
                       19, info.position, 0, 
                       R.string.audio_context_menu_delete_from_cache
                   );
               } else {
                   menu.add(
                       11, info.position, 0, 
                       R.string.audio_context_menu_cache_and_play
                   );
                   menu.add(
                       12, info.position, 0, 
                       R.string.audio_context_menu_cache
                   );
               }
           }
        }
   }
    
    /**
     * Creates the dialogs: 0 from the dialog factory, 2 the track info
     * dialog, 3 the progress dialog shown while track info is requested.
     *
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch (id) {
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	case 2:
    		LayoutInflater inflater = LayoutInflater.from(Radio91841.this);
    		
    		// trackInfoView is kept for onPrepareDialog, which fills it, and for
    		// onSaveInstanceState, which reads its scroll position.
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		final AlertDialog.Builder builder = new AlertDialog.Builder(Radio91841.this)
            	.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
    		builder.setPositiveButton(android.R.string.ok, new DialogClickListener6(this));
    		builder.setOnCancelListener(new DialogCancelListener6(Radio91841.this));
    		dialog = builder.create();
    		break;
    	case 3: {
    		final ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    	    
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new TaskCancelListener2(this));
    		break;
    	}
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

        // The share intent is built once here, from what is playing when the menu is created.
        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
            	    shareActionProvider.setShareIntent(createShareIntent());
                }
            }

        } else {
        	menu.removeItem(R.id.share);
        }

        // The default items are inflated after the station's own items.
        inflater.inflate(R.menu.default_options_menu, menu);

  		// The refresh item is kept only for expandable playlists, and a progress request made
  		// before the menu existed is carried out now.
  		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
  		} else {
  			refreshItem = null;
            menu.removeItem(R.id.refresh);
  		}

        return super.onCreateOptionsMenu(menu);
    }

	@Override
    protected void onDestroy() {
    	ActivityTracker.onDestroy(this);
    	super.onDestroy();
    	AudioService audioService = this.audioService;
  
    	// The running track info task is cancelled with interruption allowed.
    	if (trackInfoTask != null) {
    	    trackInfoTask.cancel(true);
    	    trackInfoTask = null;
    	}
    	  
    	trackInfoItem = null;
    	// With the service reference dropped, isPlaylistActive is false from here on.
    	this.audioService = null;
          
        if (frostingView != null) {
  			frostingView.setImageDrawable(null);
  			frostingView.setBackgroundDrawable(null);
  	    	frostingView = null;
  	    }
    }

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
    	// Tapping a row plays it; with listOffset 0, row 3 plays playlist index 3. Negative
    	// positions are ignored.
    	int pos = position + listOffset;
    	if (pos >= 0) {
            playTrack(pos);
		}

        super.onListItemClick(listView, v, position, id);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean processed = false;
    	
        switch (item.getItemId())
		{
    	case R.id.stop: {
            if (audioService != null) {
                Class<? extends Service> audioServiceClass = audioService.getClass();
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), 
                    null, Radio91841.this, audioServiceClass
                );
                startService(stopIntent);
            }
            processed = true;
    		break;
    	}
        case R.id.refresh: {
			// Save the list state before refreshing the list, which might
			// cause the count of the list items to change.
			savePreferences();
			
			expandPlaylist();
        	
        	processed = true;
    		break;
        }
    	case R.id.share: {
    		startActivity(createShareIntent());
                	
        	processed = true;
    		break;
        }
        case R.id.shuffle_mode_on: {
			setPlaylistMode(
				PlaylistMode.SHUFFLE, null
			);
	
			// The shuffle items leave processed false, so UiHelper and the default handling still
			// get the item after the mode has changed.
			processed = false;
	    	break;
        }
        case R.id.shuffle_mode_off: {
			setPlaylistMode(
				PlaylistMode.SEQUENTIAL, null
			);
			
			processed = false;
	    	break;
        }
        case R.id.repeat_mode_off: {
        	// The repeat items act only with a playlist loaded; without one they fall through to
        	// the other handlers.
        	if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
            } else {
       			processed = false;
            }
            break;
       	}
       	case R.id.repeat_mode_single: {
        	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		processed = true;
   			} else {
       			processed = false;
            }
    		break;
       	}
       	case R.id.repeat_mode_all: {
        	if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
            } else {
       			processed = false;
            }
    		break;
       	}
        case R.id.goto_current_track: {
        	if (playlist != null) {
        		AudioService audioService = this.audioService;
        	}
			// This item always shows the no_current_track toast.
			Toast.makeText(this,
				R.string.no_current_track, Toast.LENGTH_LONG
			).show();
            
            processed = true;
        	break;
       	}
        default:
       		processed = false;
       		break;
        }
        
		// Process the event using the default behavior if it wasn't handled here
    	if (processed || UiHelper.handleOptionsItem(this, item) ||
    		super.onOptionsItemSelected(item)) {
    		processed = true;
    	}
    	return processed;
	}

    @Override
    protected void onPause() {
  		ActivityTracker.onPause(this);
    	super.onPause();
    	
    	// List position and player state are saved on every pause.
    	savePreferences();
    	retainingInstance = false;
    }
    
    /**
     * Fills the track info dialog (2) with the stored track info, or
     * starts the track info request for the progress dialog (3).
     * 
     * @param id
     * @param dialog
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
        	// Fills the dialog only while showingTrackInfo is set and the view exists. Artist,
        	// album, year, shoutcast and description each show their heading, line and text
        	// together, or hide all three when the value is null or empty.
        	if (showingTrackInfo && trackInfoView != null) {
        		// Record the track title at the top
        		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			// A null or empty title shows the track_has_no_title text.
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleText.setText(trackInfoTitle);
        			} else {
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
 
 				// Show each line of the track info only if it's present, also
        		// hiding the heading if the field is empty
       			
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
           		View artistLine = trackInfoView.findViewById(R.id.artist_line);
           		TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
           		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
           			if (artistHeading != null) {
           				artistHeading.setVisibility(View.VISIBLE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.VISIBLE);
           			}
           			if (artistLabel != null) {
           				artistLabel.setText(trackInfoArtist);
           				artistLabel.setVisibility(View.VISIBLE);
           			}
        		} else {
           			if (artistHeading != null) {
           				artistHeading.setVisibility(View.GONE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.GONE);
           			}
           			if (artistLabel != null) {
           				artistLabel.setVisibility(View.GONE);
           			}
           		}

           		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
           		View albumLine = trackInfoView.findViewById(R.id.album_line);
           		TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
           		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
           			if (albumHeading != null) {
           				albumHeading.setVisibility(View.VISIBLE);
           			}
           			if (albumLine != null) {
           				albumLine.setVisibility(View.VISIBLE);
           			}
           			if (albumLabel != null) {
           				albumLabel.setText(trackInfoAlbum);
           				albumLabel.setVisibility(View.VISIBLE);
           			}
        		} else {
           			if (albumHeading != null) {
           				albumHeading.setVisibility(View.GONE);
           			}
           			if (albumLine != null) {
           				albumLine.setVisibility(View.GONE);
           			}
           			if (albumLabel != null) {
           				albumLabel.setVisibility(View.GONE);
           			}
           		}

           		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
           		View yearLine = trackInfoView.findViewById(R.id.year_line);
           		TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
           		if (trackInfoYear != null && trackInfoYear.length() > 0) {
           			if (yearHeading != null) {
           				yearHeading.setVisibility(View.VISIBLE);
           			}
           			if (yearLine != null) {
           				yearLine.setVisibility(View.VISIBLE);
           			}
           			if (yearLabel != null) {
           				yearLabel.setText(trackInfoYear);
           				yearLabel.setVisibility(View.VISIBLE);
           			}
        		} else {
           			if (yearHeading != null) {
           				yearHeading.setVisibility(View.GONE);
           			}
           			if (yearLine != null) {
           				yearLine.setVisibility(View.GONE);
           			}
           			if (yearLabel != null) {
           				yearLabel.setVisibility(View.GONE);
           			}
           		}
           		
           		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
           		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
           		TextView shoutcastLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
           		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
           			if (shoutcastHeading != null) {
           				shoutcastHeading.setVisibility(View.VISIBLE);
           			}
           			if (shoutcastLine != null) {
           				shoutcastLine.setVisibility(View.VISIBLE);
           			}
           			if (shoutcastLabel != null) {
           				shoutcastLabel.setText(trackInfoShoutcast);
           				shoutcastLabel.setVisibility(View.VISIBLE);
           			}
        		} else {
           			if (shoutcastHeading != null) {
           				shoutcastHeading.setVisibility(View.GONE);
           			}
           			if (shoutcastLine != null) {
           				shoutcastLine.setVisibility(View.GONE);
           			}
           			if (shoutcastLabel != null) {
           				shoutcastLabel.setVisibility(View.GONE);
           			}
           		}

           		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
           		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
           		TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
           		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
           			if (descriptionHeading != null) {
           				descriptionHeading.setVisibility(View.VISIBLE);
           			}
           			if (descriptionLine != null) {
           				descriptionLine.setVisibility(View.VISIBLE);
           			}
           			if (descriptionLabel != null) {
           				descriptionLabel.setText(trackInfoDescription);
           				descriptionLabel.setVisibility(View.VISIBLE);

           				// Scroll to the saved position
           			    ScrollView scrollview = 
           			        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
           			    if (scrollview != null) {
           			       // Posted, so the scroll runs after this method returns with the
           			       // description text in place; it is done only when there is a
           			       // description.
           			       scrollview.post(new ScrollToPositionTask2(this, scrollview));
           			    }
           			}
        		} else {
           			if (descriptionHeading != null) {
           				descriptionHeading.setVisibility(View.GONE);
           			}
           			if (descriptionLine != null) {
           				descriptionLine.setVisibility(View.GONE);
           			}
           			if (descriptionLabel != null) {
           				descriptionLabel.setVisibility(View.GONE);
           			}
           		}
        	}
		} else if (id == 3) {
		    final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
            	// A stream gets a StreamInfoTask on its URI, an asset an AssetLoadTask on an
            	// opened file descriptor, and anything else a FileInfoTask on its URI. The task is
            	// kept in trackInfoTask so onDestroy can cancel it.
            	if (audioItem.getTrackType().isStream()) {
            		this.trackInfoItem = audioItem;
            		MetadataListener listener = new MetadataListener2(this, audioItem);
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] {audioItem.getUri()});
            	} else {
                    this.trackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener3(this, audioItem);

                    if (audioItem.isAsset()) {
	                    AssetLoadTask assetTask = new AssetLoadTask(listener);
	                    trackInfoTask = assetTask;
	                    try {
	                    	String path = audioItem.getUri();
	                    	final String playlistDir = playlist != null ? playlist.getFolder() : null;
	                    	// Example: folder music and path a.mp3 give music/a.mp3; a null or
	                    	// empty folder leaves the path as it is.
	                    	String assetPath = playlistDir != null && !"".equals(playlistDir)
	                    		? playlistDir + "/" + path : path;
	                    	assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
	                    } catch (IOException e) {
	                    	// If the asset cannot be opened, the fetch state is cleared and
	                    	// ShowTrackInfoTask is posted for the item instead.
	                    	e.printStackTrace();
	                    	trackInfoTask = null;
	                    	trackInfoItem = null;
	                    	if (handler != null) {
		                    	handler.post(
		                    		new ShowTrackInfoTask(this, audioItem)
	                    		);
	                    	}
	                    }
                    } else {
	                    FileInfoTask fileTask = new FileInfoTask(listener);
	                    trackInfoTask = fileTask;
	                    fileTask.execute(new String[] {audioItem.getUri()});
                    }
            	}
        	} else if (handler != null) {
        		// Without a selected item, a load-error toast task is posted instead.
        		handler.post(new LoadErrorToastTask(this));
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
        if (playlistExpandable) {
		     ActivityTracker.onRestart();
        
             // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
             // one reloads with a 24-hour max age, and any other status does nothing.
             PlaylistStatus status = Radio91841_PlaylistManager.getStatus(this);
		     if (status == PlaylistStatus.EXPANDED) {
			     expandPlaylist();
		     } else if (status == PlaylistStatus.SAVED) {
        	     requestPlaylistLoad(86400000L);
             }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		
        // Kept until onResume, which applies it to the list.
        listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
  		super.onResume();

   		// Restore the list position and selection
        if (listState != null) {
        	// Applied once and cleared, so later resumes keep the current scroll position.
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
        
       	ActivityTracker.onResume(this);
   	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the retain; onPause clears the flag again.
        retainingInstance = true;

    	return super.onRetainNonConfigurationInstance();
    }

  @Override
  public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Record the list state so it can be restored.
        listState = getListView().onSaveInstanceState();
        // The same state also stays in listState.
        outState.putParcelable("listState", listState);

        // The keys here match the reads in onCreate. The item is saved only while it is set, and
        // onCreate takes it as track info being fetched.
        if (trackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                scrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onStart() {
    	super.onStart();

        ActivityTracker.onStart(this);
        
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
        
        // Read again on every start.
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        
		// A bind is sent only when the service is neither bound nor requested; onStop resets both
		// flags.
		if (!this.serviceBound && !bindRequested) {
			// Mark that a bind request has now been made
            bindRequested = true;
            
            Intent startIntent = new Intent(
                "com.galrilio.muzicaortodoxa.audio.action.START", null, Radio91841.this, AudioService.class
            );	            
            
            startIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(
        	    startIntent, this.playbackConnection, 
        	    Context.BIND_AUTO_CREATE
            );
        }
        
        // Bind to the audio cache service, which loads this station's cache
        if (cacheService == null) {
            // The cache service is bound on each start while it is not held.
            bindService(
                new Intent(Radio91841.this, AudioCacheService.class), cacheConnection, 
                Context.BIND_AUTO_CREATE
            );
        }
        
    	// Register a broadcast receiver for updates from the audio cache service
        if (cacheServiceReceiver == null) {
        	// DELETED has no branch in the cache receiver but still makes it redraw the list.
        	final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
        
        	filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
        	filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheServiceReceiver = new Radio91841$AudioCacheServiceReceiver(this);
            registerReceiver(
                cacheServiceReceiver, filter
            );
        }
        
    	// Register a broadcast receiver for updates from the audio service
        if (audioServiceReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
        
        	filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Radio91841$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null) {
    	        registerReceiver(
                    audioServiceReceiver, filter
            	);
            }
        }
        
    	// Register a broadcast receiver for updates from the SetRingtoneService
        if (setRingtoneReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
        
        	filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio91841$SetRingtoneReceiver(this);
            
            if (setRingtoneReceiver != null) {
    	        registerReceiver(
                    setRingtoneReceiver, filter
            	);
            }
        }
        
    	// Register a broadcast receiver for the PlaylistManager messages
        if (playlistManagerReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_LOADED");
        
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.galrilio.muzicaortodoxa.Radio91841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Radio91841$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null) {
                registerReceiver(
                    playlistManagerReceiver, filter
                );
            }
        }

        // Updates the controls at once when a service is already set; otherwise it returns, and
        // the broadcasts fill the controls in later.
        this.updateNowPlaying();
	}

    @Override
	protected void onStop() {
		super.onStop();
        		
		// The expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable) {
      		if (!Radio91841_PlaylistManager.isSaving(this)) {
   	            persistPlaylist();
        	}
    	}

    	if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
    	}
    	
        // bindRequested is reset along with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the audio cache service
        if (cacheService != null) {
            // cacheService is cleared after unbinding, which lets onStart bind again.
            unbindService(cacheConnection);
            cacheService = null;
        }

        // Unregister the broadcast receivers
        if (cacheServiceReceiver != null) {
            // Each receiver registered in onStart is removed and cleared, so the next onStart
            // registers fresh ones.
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
       
        // Cleared views are looked up again on next use, and the refresh progress is hidden along
        // with any pending request.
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
