/*
 * Radio91851 lists one station's tracks and plays them through a bound AudioService. An
 * AudioCacheService stores tracks on the device and a SetRingtoneService turns them into phone
 * sounds. The playlist is built straight from resource arrays, or, when expandable, loaded or
 * expanded by Radio91851_PlaylistManager, whose results come back through receivers registered in
 * onStart and removed in onStop along with the service bindings. The playlist field is the shared
 * state: receivers replace it, playTrack and syncServicePlaylist push it to the service, and
 * isPlayingPlaylist compares it with the service's playlist to decide whether service events
 * concern this screen. Modes and the list's scroll position persist in shared preferences.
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
import android.os.AsyncTask;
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

public class Radio91851 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills
	 * it every time it is shown.
	 */
	private static final int DIALOG_ALERT = 0;
	
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
		
	/**
	 * Preferences file holding the playlist and repeat modes. The list position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String PRIVATE_PREF_NAME = "com.galrilio.muzicaortodoxa.AudioActivity";
	
	/**
	 * Keys for the first visible row and its pixel offset, written by saveListPosition and read by
	 * refreshList.
	 */
	private static final String CURRENT_LIST_POSITION = "listIndex";
	
	private static final String CURRENT_LIST_POSITION_TOP = "listTop";
	
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys under which onSaveInstanceState keeps the track info dialog's contents and scroll
	 * offset across recreation.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; 
	
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String SAVED_LIST_STATE = "listState";

	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	
	static final String STATUS_TEXT = "StatusText";

	static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; 
	
	// Group ID's for context menus
	
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	
	/**
	 * Each context menu item uses one of these as its group id and the tapped row's list position
	 * as its item id. onContextItemSelected dispatches on the group and adds listOffset to the
	 * item id to get the playlist index.
	 */
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	
	private static final int ALARM_SOUND_GROUP_ID = 3;
	
	private static final int SHARE_MENU_GROUP_ID = 4;

	private static final int TRACK_INFO_MENU_GROUP_ID = 6;

	private static final int CACHE_WITH_AUTOPLAY_ITEM_MENU_GROUP_ID = 11;
	
	private static final int CACHE_ITEM_MENU_GROUP_ID = 12;
	
	private static final int CLEAR_DEVICE_CACHE_MENU_GROUP_ID = 13;

	private static final int PLAY_ITEM_MENU_GROUP_ID = 14;
	
	private static final int PLAY_NEXT_ITEM_MENU_GROUP_ID = 15;
	
	private static final int PAUSE_ITEM_MENU_GROUP_ID = 16;
	
	private static final int STOP_ITEM_MENU_GROUP_ID = 17;
	
	private static final int REMOVE_AUDIO_CACHE_MENU_GROUP_ID = 18;
	
	private static final int DELETE_CACHE_MENU_GROUP_ID = 19;
	
	// End Group ID's for context menus
	
	private static final int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

	private static boolean autoplay = true;

	/**
	 * -1 means not yet resolved; onCreate fills it from UiHelper.getThemeId, and the share text
	 * and action bar theme use it.
	 */
	int themeResId = -1;

	/**
	 * Playlist on screen. It can differ from the one the audio service plays, and
	 * isPlayingPlaylist compares the two.
	 */
	Playlist playlist;
	
	private AsyncTask loadTask;
	
	AsyncTask backgroundTask;
	
	/**
	 * True when the playlist is kept by the playlist manager. Such a playlist is saved in onStop,
	 * reloaded or re-expanded in onRestart, and given a refresh action.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True only after a fresh create. refreshList uses it once, with the service bound, to decide
	 * whether to start the first track, and then clears it.
	 */
	boolean firstLoad;
	
	private boolean configChanging;
	
	/**
	 * List scroll state captured on save and restored. onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	
	private Radio91851$PlaylistManagerReceiver playlistReceiver;

	private View trackInfoView;

	private MenuItem refreshMenuItem;

	/**
	 * showProgress cannot put the spinner on the refresh item before the options menu exists. This
	 * flag remembers the request, and onCreateOptionsMenu replays it; it also survives recreation
	 * through the saved state.
	 */
	private boolean progressPending;

	/**
	 * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	boolean showingTrackInfo;
	
	int trackInfoScrollY;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Last text given to setTrackTitle. It is kept even when no view exists, saved across
	 * recreation, and compared with the no-track string by the audio receiver.
	 */
	String statusText;

	/**
	 * Item whose info is being fetched. onPrepareDialog reads it to pick the fetch task, and it is
	 * saved so the fetch can restart after recreation.
	 */
	AudioItem gettingTrackInfo;

	TrackInfoTask infoTask; 
	
	/**
	 * Added to list row positions to get playlist indexes. Nothing in this class changes it from
	 * 0, so the two are equal here.
	 */
	private int listOffset = 0;
     
    /**
     * Started by the receivers only while playback is paused and stopped in every other player
     * state.
     */
    ProgressTimer scheduler = new ProgressTimer(new Radio91851ProgressTimerCallback(this));
        
    /**
     * Posted by updateNowPlaying one second ahead while the service is playing.
     */
    Runnable timeUpdater = new TimeUpdater(this);
        
    /**
     * Seek bar and time label are package-visible so the receivers can drive them. Both are looked
     * up lazily, and onStop clears the seek bar so it is found again.
     */
    SeekBar seekBar;
        
    TextView timeCurrentView;

    private TextView trackTitleView;
        
    private ImageView artworkView;
    
    private ImageButton playButton;
	
    private ImageButton pauseButton;
	
    private ImageButton stopButton;
    
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Null until the player connection supplies it, and null again after onDestroy; callers check
     * it before use.
     */
    AudioService audioService;
    
	private Radio91851$AudioServiceReceiver audioReceiver;

	boolean isBound;
	
	private Radio91851$SetRingtoneReceiver ringtoneReceiver;

	private Radio91851$AudioCacheServiceReceiver cacheReceiver;

	AudioCacheService cacheService;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Together these keep onStart from binding twice. The bind-requested flag is set whenever
	 * bindService is called, and onStop clears both after unbinding a connected service.
	 */
	boolean serviceConnected = false;
	
	private boolean serviceBindRequested = false;

	/**
	 * Feature switches, all on here. onCreateContextMenu uses them to add menu entries and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	boolean dialogVisible = false;

	// Need handler for callbacks to the UI thread
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate; -1 when no display was available.
	 */
	private int rotationValue = -1;
	
	/**
	 * Our ServiceConnection to the AudioService
	 */
	private ServiceConnection playerConnection = new Radio91851PlayerConnection(this);
	
	private ServiceConnection cacheConnection = new Radio91851CacheConnection(this);
    
    /**
     * Builds the "listening to" text for one item as title (artist, album, year), leaving out
     * empty parts and the parentheses when all three are empty. For example, title "Psalm", artist
     * "Choir" and no album or year gives "Psalm (Choir)". A shared URI is appended after a space,
     * and an untitled item shows its URI instead. A null item still yields the listening_to string
     * with an empty label.
     */
    private String buildTrackLabel(AudioItem item)
    {
    	String trackLabel = "";
    	String title = null;
    	
    	if (item != null)
    	{
    		String itemTitle = item.getTitle();
	    	if (itemTitle != null && itemTitle.length() > 0)
	    	{
		    	trackLabel = itemTitle;
		    	
		    	String title1 = item.getArtist();
		    	String title2 = item.getAlbum();
		    	String title3 = item.getYear();
		    	
		    	boolean titled1 = title1 != null && title1.length() > 0;
		    	boolean titled2 = title2 != null && title2.length() > 0;
		    	boolean titled3 = title3 != null && title3.length() > 0;
		    	
		    	// Comma separators come only between present parts: artist and year without an
		    	// album give "(Choir, Y)", not "(Choir, , Y)".
		    	if (titled1 || titled2 || titled3)
		    	{	
	        		trackLabel = trackLabel + " (";
	        	
	        		if (titled1)
	        		{
	        			trackLabel = trackLabel + title1;
	        			
	        			if (titled2)
	        			{
	        				trackLabel = trackLabel + ", " + title2;
	        			}
	        			
	        			if (titled3)
	        			{
	        				trackLabel = trackLabel + ", " + title3;
	        			}
	        		}
	        		else if (titled2)
	        		{
	        			trackLabel = trackLabel + title2;
	        			
	        			if (titled3)
	        			{
	        				trackLabel = trackLabel + ", " + title3;
	        			}
	        		}
	        		else if (titled3)
	        		{
	        			trackLabel = trackLabel + title3;
	        		}
	        	
	        		trackLabel = trackLabel + ")";
		    	}
	        	
		    	// The URI is appended only to titled items; an untitled item already shows its URI
		    	// as the label.
		    	if (item.isUriShared())
		    	{
		    		if (trackLabel.length() > 0)
		    		{
		    			trackLabel += " ";
		    		}
		    		trackLabel += item.getUri();
		    	}
	    	}
		    else
		    {
		    	title = item.getUri();
		    	if (title != null && title.length() > 0)
		    	{
		    		trackLabel = item.getUri();
		    	}
		    }
    	}
    	return getString(R.string.listening_to, trackLabel);
    }

	/**
	 * Asks SetRingtoneService to use a track as a ringtone, notification or alarm sound. It first
	 * checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and, for ringtones, that the device has a
	 * phone. Each failed check shows its own toast. The service gets the item, the playlist folder
	 * and the RingtoneManager type, and reports back to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type)
    {
    	String externalStorageState = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
    	{
	    	if (playlist != null)
	    	{
	    		AudioItem item = playlist.isValidIndex(position) ? 
	    							playlist.getItem(position) : 
	    								null;
	    		if (item != null)
	    		{
	    			if (item.getTrackType().isStream())
	    			{
	    				Toast.makeText(this, 
	    							getString(R.string.unable_to_set_live_stream, 
    												getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
	    			{
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
	    								Toast.LENGTH_LONG).show();
	    			}
	    			else
	    			{
	    				Intent intent = new Intent(this, 
	    							SetRingtoneService.class);
	
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", 
		        								playlist.getFolder());
		    			intent.putExtra(
		    						"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", 
		    						type);
		    			
		    			startService(intent);
	    			}
	    		}
	    		else
	    		{
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
    								Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else
    	{
    		Toast.makeText(this, 
    						getString(R.string.unable_to_set_no_external_storage, 
    							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 while track info is
	 * shown or being restored.
	 */
	private void loadPlaylist(long maxPlaylistAge)
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.action.LOAD", null, this, 
				Radio91851_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91851_playlist.json");
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}
	
	/**
	 * Shows the current playlist: the adapter is created the first time and given the new playlist
	 * afterwards. The list then scrolls to the position saved by saveListPosition. A null list
	 * view makes this do nothing.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
	            setListAdapter(new PlaylistAdapter(this, playlist, 
	            					R.layout.audio_list_row_radio91851));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
            
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(CURRENT_LIST_POSITION, 0);
				int listTop = prefs.getInt(CURRENT_LIST_POSITION_TOP, 0);
				
				// Defaults to row 0 at offset 0 when nothing was saved. onResume can still
				// override this with listState after recreation.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
	            
            // firstLoad is cleared only once the service is bound, so a refresh before the
            // connection can still start playback later. The first track starts when the service
            // asks for it, or when it is idle and holds a different playlist.
            if (firstLoad && playlist != null && audioService != null)
            {
            	boolean listening = playlist.isSamePlaylist(audioService.getPlaylist());
            					
            	if (audioService.shouldStartPlaying() || 
            			(audioService.isIdle() && !listening))
			    {
			    	playTrack(0);
			    }
            	
            	firstLoad = false;
			}
		}
	}
	
	// Hands the newly loaded playlist to the service, keeping its current track
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				
				if (!servicePlaylist.matches(playlist))
				{
					// The service is playing some other playlist, so it is left untouched; this
					// return skips setPlaylist and refresh below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's own current index is kept while it still points at the
					// service's current item. Otherwise the item is searched for in the new
					// playlist, first as an item and then by URI. For example, a track that moved
					// from index 3 to index 5 is found at 5.
					int newIndex = servicePlaylist.getCurrentIndex();
					
					if (newIndex == -1 || 
							!AudioItem.isSame(
									servicePlaylist.getItem(newIndex), 
									audioService.getCurrentItem()))
					{
						// Try to find the current track in the new playlist
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							newIndex = newPlaylist.indexOf(currentAudioItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(
												currentAudioItem.getUri());
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					
					// Without a match (-1), the new playlist's current index is left unchanged.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				
				// Copying the service's state lets the list show whether the current track is
				// playing, paused or stopped.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * An unbound cache service reads as not cached, so the context menu then offers the download
	 * entries rather than delete.
	 */
	boolean isCached(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && 
				new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Reuses one Toast for the mode messages, changing only its text. Null or empty text shows
	 * nothing.
	 */
	private void showToast(String string) 
	{
		if (string != null && string.length() > 0)
    	{
	    	if (toast == null)
	    	{
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	
	    	if (toast != null)
	    	{
	    		toast.setText(string);
	    		toast.show();
	    	}
    	}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service is playing this playlist, so playback of another playlist shows play here.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
			

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(ImageButton.GONE);
			}
			else
			{
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(ImageButton.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}	
	}
	
	/**
	 * Applies the mode to the local and service playlists and persists it. getPlaylistMode reads
	 * this preference back when no playlist or service is available.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message)
	{
		 if (playlist != null)
         {
			 playlist.setPlaylistMode(playlistMode);
         }
		
        Playlist servicePlaylist = audioService != null ? 
        							audioService.getPlaylist() : null; 
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(playlistMode);
		}
		
		SharedPreferences prefs = 
				getSharedPreferences(
							PRIVATE_PREF_NAME, 
							Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = 
									prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PLAYLIST_MODE,
										playlistMode.name());
				// commit writes synchronously, so getPlaylistMode's preference fallback sees the
				// new mode at once.
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * The repeat mode setRepeatMode saved, OFF if none was saved.
	 */
	RepeatMode getRepeatMode()
	{
		return RepeatMode.valueOf(getSharedPreferences(PRIVATE_PREF_NAME, Context.MODE_PRIVATE)
				.getString(REPEAT_MODE, RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service, the playlist and the preferences that getRepeatMode reads
	 * back. The playlist receivers re-apply it from there to each newly loaded playlist.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(newRepeatMode);
		}
		
		SharedPreferences prefs = 
				getSharedPreferences(
							PRIVATE_PREF_NAME, 
							Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = 
										prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(REPEAT_MODE,
										newRepeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Starts the track at an index. It marks the index current, pushes the playlist to the service
	 * with autoplay off, and sends the service's play action with TRACK_INDEX. The same intent
	 * binds the service if it is not connected; otherwise the now-playing display is refreshed at
	 * once. The list adapter must already be installed by refreshList, since the track is fetched
	 * through it.
	 */
	void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem track = (AudioItem)this.getListAdapter().getItem(
																	trackIndex);
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, 
										audioService.getClass());
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the title view reference makes updateNowPlaying write the service's
			// now-playing text, since it only sets the title while this reference is null.
			// setTrackTitle then finds the view again.
			trackTitleView = null;
			if (!serviceConnected)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateNowPlaying();
			}
		}
	}

	/**
	 * Display name for a RingtoneManager type, used in toasts. Any type other than ringtone,
	 * notification or alarm throws.
	 */
	private String getSoundTypeName(int type)
    {
		String typeName;
		
    	switch (type)
    	{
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
	 * The view is looked up lazily, so this works before the controls are found and after onStop
	 * drops references.
	 */
	void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(
											R.id.time_current);
		}
		
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches the saved
	 * instance state.
	 */
	void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(
											R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Rebuilds the playlist from the station's resource arrays through the playlist manager. A
	 * named, empty-built playlist is published as the manager's current playlist, the EXPAND
	 * intent carries the resource array ids, and progress shows until the receiver hides it. When
	 * the builder returns null, a toast appears and the list is redrawn with the playlist already
	 * held.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.action.EXPAND", null, 
										this.getApplicationContext(), 
										Radio91851_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		
		Playlist expandedPlaylist = expander.setName(
											"Radio91851/radio_playlist_457519_412595_91851")
																					.setLoadMode(
												PlaylistLoadMode.AUTOMATIC)
									.setPlaylistMode(this.getPlaylistMode())
									.setRepeatMode(RepeatMode.OFF)
									.setOwner(
												this.getClass().getName())
														.build();

		if (expandedPlaylist != null)
		{
			Radio91851_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 
								R.array.Radio91851_track_files);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 
								R.array.Radio91851_track_titles);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
								R.array.Radio91851_track_descriptions);
			intent.putExtra(
					"com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Radio91851_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91851_playlist.json");
			// Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does
			// not call savePlaylist itself.
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			this.showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	
			this.refreshList(this.getListView());
		}
	}

 	/**
 	 * Mode of the playlist, else of the service, else the saved mode, SEQUENTIAL if none was saved.
 	 */
 	final PlaylistMode getPlaylistMode()
 	{
 		PlaylistMode playlistMode = null;

 		if (playlistMode == null)
 		{
 			if (playlist != null)
 			{
 				playlistMode = playlist.getPlaylistMode();
 			}
 			else if (audioService != null)
 			{
 				playlistMode = audioService.getPlaylistMode();
 			}
 			else
 			{
 				playlistMode = 
 									PlaylistMode.valueOf(getSharedPreferences(PRIVATE_PREF_NAME, Context.MODE_PRIVATE)
 											.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
 			}
 		}
 		
 		return playlistMode;
 	}
	
	/**
	 * Records the first visible row and the pixel offset of its top edge, 0 when the list has no
	 * children. The player state and current index are also stored when a playlist exists.
	 * refreshList reads the position back after each reload.
	 */
	private void saveListPosition()
	{
		// record the current list position
        final ListView list = getListView();
		int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null)
        	{
        		prefsEditor.putInt(CURRENT_LIST_POSITION, index);
        		prefsEditor.putInt(CURRENT_LIST_POSITION_TOP, top);
        		if (playlist != null)
        		{
        			prefsEditor.putString("playerState", playlist.getPlayerState().name());
        			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		prefsEditor.commit();
        	}
        }
	}
	
	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist; most playback controls and receivers branch on this.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean playingPlaylist = audioService != null && 
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		
		return playingPlaylist; 
	}
	
	/**
	 * A missing TelephonyManager counts as a phone, so the ringtone option is only hidden when the
	 * device reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() 
	{
		boolean phoneDetected;

		TelephonyManager tm = 
			(TelephonyManager)
					getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm == null || 
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			phoneDetected = true;
		}
		else
		{
			phoneDetected = false;
		}
		
		return phoneDetected;
	}

	/**
	 * Share text is taken in order from the service's now-playing text plus any shared URI, then
	 * the playlist's current item, then the station name. The now-playing text is skipped when it
	 * equals the no-track string. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent()
	{
		String trackTitle = "";

		// Is a track active in the service?
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackName = audioService.getNowPlayingText();
			
			if (trackName != null && trackName.length() > 0 && 
					!trackName.equals(getString(R.string.no_track)))
			{
				trackTitle = getString(R.string.listening_to, trackName);
			}
				
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isUriShared())
			{
				if (trackTitle.length() > 0)
				{
					trackTitle += " ";
				}
				
				trackTitle += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			// buildTrackLabel wraps its result in listening_to itself, so it is not wrapped again
			// here.
			trackTitle = buildTrackLabel(playlist.getCurrentItem());
		}
		
		if (trackTitle.length() == 0)
		{
			trackTitle = getString(R.string.listening_to, 
									UiHelper.getStationName(this, themeResId));
		}
	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return intent;
	}

	/**
	 * Puts the indeterminate spinner on the refresh item. Before the menu exists, the request is
	 * only remembered in progressPending.
	 */
	private void showProgress() {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Also clears a pending request, so a menu created later does not show a spinner nobody will
	 * hide.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Refreshes the title, time and buttons from the service, but only when the service plays this
	 * playlist. A position of -1 shows "0:00". While playing, the timer runnable is posted one
	 * second ahead on the time label.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null && this.isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					this.setTrackTitle(audioService.getNowPlayingText());
				}

				int length = audioService.getPosition();
				if (length != -1)
				{
					this.setTimeText(TimeFormatter.format(length));
				}
				else
				{
					this.setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(timeUpdater, 1000);
					}
				}
			}
			else
			{
				this.setTimeText("0:00");
			}
			
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The SAVE intent carries only the filename, so the playlist is published as the manager's
	 * current playlist first.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.action.SAVE", null, this, 
										Radio91851_PlaylistManager.class);
		
		Radio91851_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91851_playlist.json");
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop go to the service. Previous and next go to
	 * the service when it plays this playlist; otherwise they only move the local current index
	 * and redraw the rows. Shuffle toggles: any mode other than SEQUENTIAL turns to SEQUENTIAL.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
            {
				if (audioService != null)
		    	{
					audioService.setPlaylist(playlist);
			    	audioService.refresh();
			    	
			    	Intent intent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
			    	intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", 
			    						playlist != null ? 
			    								playlist.getCurrentIndex() : 
										0);
			    	intent.putExtra(
							"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 
							3);
			        startService(intent);
		    	}
            }
            else if (id == R.id.pause)
            {
            	if (audioService != null)
		    	{
		        	startService(new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass()));
		    	}
            }
            else if (id == R.id.stop)
            {
            	if (audioService != null)
		    	{
		        	startService(new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass()));
		    	}
            }
            else if (id == R.id.prev)
            {
            	if (this.isPlayingPlaylist())
            	{
	        	    startService(
	        	    			new Intent(
	        	    							audioService.getPreviousAction(), null, this, 
												audioService.getClass()));
            	}
            	else if (playlist != null)
            	{
            		// Nothing is played here; only the highlighted current track moves until play
            		// is pressed.
            		playlist.previous();
            		
            		// Update the playlist UI to show the new current playing
		            BaseAdapter adapter = 
		            		(BaseAdapter) this.getListAdapter();
		            if (adapter != null)
		            {
		            	adapter.notifyDataSetChanged();
		            }
            	}
            	else
            	{
            		Toast.makeText(this, R.string.error_no_playlist, 
            										Toast.LENGTH_LONG).show();
            	}
            }
            else if (id == R.id.next)
            {
            	if (this.isPlayingPlaylist())
            	{
	            	startService(
	            	    			new Intent(
	            	    							audioService.getNextAction(), null, this, 
													audioService.getClass()));
            	}
            	else if (playlist != null)
            	{
            		playlist.advance(AdvanceReason.MANUAL);
            		
            		// Update the playlist UI to show the new current playing
		            BaseAdapter adapter = 
		            		(BaseAdapter) this.getListAdapter();
		            if (adapter != null)
		            {
		            	adapter.notifyDataSetChanged();
		            }
            	}
            	else
            	{
            		Toast.makeText(this, R.string.error_no_playlist, 
            										Toast.LENGTH_LONG).show();
            	}
            }
            else if (id == R.id.indicator_shuffle_box)
            {
            	if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
        		{
		            setPlaylistMode(PlaylistMode.SHUFFLE, 
		            				getString(R.string.audio_shuffle_is_on));
        		}
        		else
        		{
        			setPlaylistMode(PlaylistMode.SEQUENTIAL, 
        							getString(R.string.audio_shuffle_is_off));
        		}
            }
			else if (id == R.id.indicator_repeat_box)
			{
				// Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
				switch (getRepeatMode())
        		{
        		case OFF:
			            setRepeatMode(
			            			RepeatMode.ONE_TRACK, 
			            			getString(
			            					R.string.repeating_current_song));
        			break;
        		case ONE_TRACK:
			        setRepeatMode(
				        	RepeatMode.ALL_TRACKS, 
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
	}

	/**
	 * The item id is the list row set in onCreateContextMenu, and listOffset turns it into a
	 * playlist index. The group id picks the action, and each known group is reported as handled
	 * even when its guard does nothing. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean handled;
		
		int menuIndex = item.getItemId();
		
		if (menuIndex != -1)
    	{
			int position = listOffset + menuIndex;
			
			switch (item.getGroupId())
			{
			case RINGTONE_MENU_GROUP_ID:
				if (ringtoneEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_GROUP_ID:
				if (notificationEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_GROUP_ID:
				if (alarmEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_MENU_GROUP_ID:
				if (shareEnabled)
				{
					// menuIndex contains the list position in this case
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null)
						{
							String shareText = "";
				    		
							shareText = buildTrackLabel(currentItem);
							if (shareText.length() == 0)
							{
								shareText = getString(
													R.string.listening_to, 
													UiHelper.getStationName(this, themeResId));
							}
							
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
							
							startActivity(intent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
															Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
														Toast.LENGTH_LONG).show();
					}
				}
				break;
			case TRACK_INFO_MENU_GROUP_ID:
				if (playlist != null)
		    	{
		    		final AudioItem item2 = 
		    					playlist.getItem(position);
			    	if (item2 != null)
			    	{
			    		item2.getTrackType().isStream();
			    		
			    		// Set before showDialog, because onPrepareDialog reads it to choose the
			    		// fetch task.
			    		gettingTrackInfo = item2;
			    		showDialog(DIALOG_GETTING_TRACK_INFO);
			    	}
		    	}
				break;
			case CACHE_WITH_AUTOPLAY_ITEM_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && 
							audioItem.isCacheable() && 
									!audioItem.getTrackType().isStream())
					{
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// starts the service with the same URI and autoplay flag.
						// AudioCacheServiceReceiver plays the track only when the result broadcast
						// carries AUTOPLAY true.
						if (cacheService != null)
						{
				    		cacheService.download(
					    				audioItem.getUri(), 
		    			    			false,  // playback
		    			    			true); // autoPlay
						}
						else
						{
							Intent intent = 
			        				new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
						    			    			null, 
						    			    			getApplicationContext(), 
						    			    			AudioCacheService.class);
					    	intent.putExtra(
					    				"com.galrilio.muzicaortodoxa.extra.FROM_URI", 
					    				audioItem.getUri());
					    	intent.putExtra(
					    				"com.galrilio.muzicaortodoxa.extra.AUTOPLAY", 
					    				true);
					    	startService(intent);
						}
					}
				}
				break;
			case CACHE_ITEM_MENU_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && 
							audioItem.isCacheable() && 
									!audioItem.getTrackType().isStream())
					{
						// Same as cache-and-play, but with autoplay off, so the finished download
						// only updates the title and rows.
						if (cacheService != null)
						{
				    		cacheService.download(
					    				audioItem.getUri(), 
		    			    			false, // playback 
		    			    			false); // autoPlay
						}
						else
						{
							Intent intent = 
			        				new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
						    			    			null, 
						    			    			getApplicationContext(), 
						    			    			AudioCacheService.class);
					    	intent.putExtra(
					    				"com.galrilio.muzicaortodoxa.extra.FROM_URI", 
					    				audioItem.getUri());
					    	intent.putExtra(
					    				"com.galrilio.muzicaortodoxa.extra.AUTOPLAY", 
					    				false);
					    	
					    	startService(intent);
						}
					}
				}
				break;
			case CLEAR_DEVICE_CACHE_MENU_GROUP_ID:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.deleteCached(audioItem.getUri());
					}
				}
				break;
			// Both play entries start the chosen track at once through playTrack.
			case PLAY_ITEM_MENU_GROUP_ID:
				this.playTrack(position);
				break;
			case PLAY_NEXT_ITEM_MENU_GROUP_ID:
				this.playTrack(position);
				break;
			case PAUSE_ITEM_MENU_GROUP_ID:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows are ignored.
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
								playlist.isCurrent(position))
				{
					audioService.refresh();
	    			audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getPauseAction(), null, this, 
												audioService.getClass());
					
	    			startService(intent);
				}
				break;
			case STOP_ITEM_MENU_GROUP_ID:
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
								playlist.isCurrent(position))
				{
					audioService.refresh();
	    			audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getStopAction(), null, this, 
												audioService.getClass());
					
	    			startService(intent);
				}
				break;
			// For the current track, the service first releases it and the cache status is then
			// set to NONE. Other tracks only get the status change. Without a cache service only
			// the current track is released, and the rows are not redrawn.
			case REMOVE_AUDIO_CACHE_MENU_GROUP_ID:
				if (audioService != null && playlist != null)
				{
					boolean clearPlaylist;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrent(position))
					{
						audioService.refresh();
		    			audioService.setAutoPlay(false);
				    	audioService.releaseTrack();
				    	
				    	if (cacheService != null)
				    	{
				    		cacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
				    	}
				    	clearPlaylist = true;
					}
					else if (cacheService != null)
					{
						cacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
						clearPlaylist = true;
					}
					else
					{
						clearPlaylist = false;
					}
					
					if (clearPlaylist)
					{
						BaseAdapter adapter = 
									(BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_CACHE_MENU_GROUP_ID:
				if (playlist != null)
	    		{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes through the bound service, or starts it with a DELETE intent
						// when it is not bound.
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.getUri());
						}
						else
						{
			    				Intent intent = 
			    							new Intent(
			    									"com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", 
			    												null, 
			    												getApplicationContext(), 
			    												AudioCacheService.class);
			    				intent.putExtra(
			    							"com.galrilio.muzicaortodoxa.extra.FROM_URI", 
			    							audioItem.getUri());
			    				
			    				startService(intent);
						}
					}
	    		}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			handled = true;
    	}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Sets up the screen: it inflates the radio controls into the stub, wires the buttons, applies
	 * the theme and action bar, and registers the list for context menus. Saved track info, title
	 * and progress flags are restored. The playlist is then obtained. While the playlist manager
	 * is idle, an expandable playlist is loaded and any other is built straight from resource
	 * arrays. While the manager is busy, progress is shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the layout root's own id on the inflated view.
			viewStub.setInflatedId(View.NO_ID);
			View root = viewStub.inflate();
			if (root == null)
			{
				viewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView) root.findViewById(R.id.track_title);
	    		if (titleView != null)
	    		{
		    		try
					{
						// ColorParser may throw IllegalArgumentException for a colour it cannot
						// read; the title then keeps its layout colour.
						titleView.setTextColor(
													ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e2)
					{
						// ignore
					}
	    		}				
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeResId == -1)
  		{
  			themeResId = UiHelper.getThemeId(this);
  		}
		
  		ActionBar actionBar = getSupportActionBar();

  		if (actionBar != null)
  		{
  			UiHelper.setUpActionBar(
  						actionBar, false, themeHelper.lookup(this, "list"));
  			
  			UiHelper.applyTheme(this, actionBar, themeResId);
  		}
		
        final ListView listView = getListView();
        
        registerForContextMenu(listView);
        
        View frostingView = findViewById(R.id.background_frosting);
    	if (frostingView != null)
    	{
    		int alpha = 0x7f; // 0 - 255
    		int red = 0x33; // 0 - 255
    		int green = 0x33; // 0 - 255
    		int blue = 0x33; // 0 - 255
    		// Packs ARGB by hand: (0x33 << 16) | (0x33 << 8) | 0x33 gives 0x333333, and alpha 0x7f
    		// in the top byte makes 0x7F333333, a dark grey at about half opacity.
    		int color = (red << 16) | (green << 8) | blue;
    		color = (alpha << 24) | color;
    		
    		frostingView.setBackgroundColor(color);
    	}
        
    	boolean restoringTrackInfo;
    	
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
        	gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
        	
        	// Track info is being restored when a fetch was in flight or its dialog was showing.
        	restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
        	
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
        	restoringTrackInfo = false;
        }
        
        firstLoad = savedInstanceState == null;
        
        if (!Radio91851_PlaylistManager.isLoadingOrExpanding(this))
    	{
    		playlistExpandable = 
    					Playlist.isExpandable(
    								this, 
    								R.array.Radio91851_track_types, 
    								R.array.Radio91851_track_files);
    		
    		if (playlistExpandable)
    		{
    			needRefreshAction = true;
    			// While track info is shown or restored, the load is requested with age 0 instead
    			// of MAX_PLAYLIST_AGE.
    			loadPlaylist(
    						!showingTrackInfo && !restoringTrackInfo ? 
    								MAX_PLAYLIST_AGE : 
    									0);
    		}
    		else
    		{
    			// A playlist that cannot be expanded is built at once from the four resource
    			// arrays, so no manager round-trip or progress is involved.
    			playlist = new PlaylistExpander(this)
    					.setName("Radio91851/radio_playlist_457519_412595_91851")
												.setResources(
											this, 
											R.array.Radio91851_track_files, 
											R.array.Radio91851_track_titles, 
											R.array.Radio91851_track_descriptions, 
											R.array.Radio91851_track_types)
									.setLoadMode(PlaylistLoadMode.AUTOMATIC)
									.setPlaylistMode(this.getPlaylistMode())
									.setRepeatMode(RepeatMode.OFF)
									.setOwner(
											this.getClass().getName())
													.build();
    			
    			refreshList(listView);
    		}
    	}
        else
    	{
    		// After recreation, both flags were already restored from the saved state, so they are
    		// only computed on a fresh create.
    		if (savedInstanceState == null)
    		{
    			playlistExpandable = Playlist.isExpandable(
    										this, 
    										R.array.Radio91851_track_types, 
    										R.array.Radio91851_track_files);
    			needRefreshAction = playlistExpandable;
    		}
    		
    		// The PlaylistManager is currently expanding the Playlist
    		if (Radio91851_PlaylistManager.isExpanding(this))
    		{
    			showProgress();
    		}
    	}
    	
    	// Set volume to just media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this);
		
		WindowHelper.applySettings(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
    	{
            rotationValue = display.getRotation();
    	}
	}

	/** Called when the context menu for this view is being built */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
							(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The row position becomes every entry's item id below, so the selection handler can find
		// the playlist index again. Entries appear only for a valid index. The header falls back
		// to a generic title when the item is null.
		int trackIndex = info.position + this.listOffset;
		
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_MENU_GROUP_ID, info.position, 0, 
									R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(RINGTONE_MENU_GROUP_ID, info.position, 0, 
										R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(
						NOTIFICATION_SOUND_GROUP_ID, info.position, 0, 
								R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(ALARM_SOUND_GROUP_ID, info.position, 0, 
									R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(SHARE_MENU_GROUP_ID, info.position, 0, 
									R.string.audio_context_menu_share);
			}
			
			// Files on a server can be cached for offline play, and deleted again once cached.
			if (item != null && item.isCacheable() && !item.getTrackType().isStream())
			{
				// Cached files offer deletion; uncached ones offer caching with or without
				// playback.
				if (isCached(item.getUri()))
				{
					menu.add(DELETE_CACHE_MENU_GROUP_ID, info.position, 0, 
										R.string.audio_context_menu_delete_from_cache);
				}
				else
				{
					menu.add(CACHE_WITH_AUTOPLAY_ITEM_MENU_GROUP_ID, info.position, 0, 
										R.string.audio_context_menu_cache_and_play);
					menu.add(CACHE_ITEM_MENU_GROUP_ID, info.position, 0, 
										R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		LayoutInflater inflater;
		final ProgressDialog dlg;
		
	    switch(id) 
	    {
	    case DIALOG_ALERT:
	    	dialog = DialogFactory.create(this);
	    	break;
	    // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
	    // onSaveInstanceState reads its scroll offset.
	    case DIALOG_TRACK_INFO:
	    	inflater = LayoutInflater.from(this);
	    	trackInfoView = inflater.inflate(
		                       R.layout.audio_track_info,
		                       null);
	    	dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(
		                       android.R.string.ok, 
		                       new Radio91851TrackInfoOkListener(this))
		            .setOnCancelListener(new Radio91851TrackInfoCancelListener(this))
		            .create();
	    	break;
	    case DIALOG_GETTING_TRACK_INFO:
	        dlg = new ProgressDialog(this);
	        dialog = dlg;
	        dlg.setMessage(getString(R.string.getting_track_info));
	        dlg.setIndeterminate(true);
	        dlg.setOnCancelListener(
	        					new Radio91851ProgressCancelListener(this));
	        break;
		default:
			dialog = super.onCreateDialog(id);
			break;
	    }
	    return dialog;
	}
	
	/**
	 * The share provider gets an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when needRefreshAction is set, and a progress
	 * request that came before the menu is replayed here.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// Locate MenuItem with ShareActionProvider
	        MenuItem item = menu.findItem(R.id.share);
	        
	        if (item != null)
	        {
	            // Fetch ShareActionProvider
	        	ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
	        	if (provider != null)
	        	{
	        		provider.setShareHistoryFileName("share_history.xml");
		        	provider.setShareIntent(buildShareIntent());
	        	}
	        }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
      return super.onCreateOptionsMenu(menu); 
    } 
	
	@Override
	protected void onDestroy() 
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService context = audioService;
		
		// Cancelling the fetch and clearing gettingTrackInfo keeps a late result from reaching a
		// destroyed activity.
		if (this.infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		
		audioService = null;
		
		// Drawables are detached so the artwork view no longer holds them after destruction.
		if (artworkView != null)
		{
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		int trackIndex = this.listOffset + position;
		
		// Rows map to playlist indexes through listOffset; a negative result is ignored.
		if (trackIndex >= 0)
    	{
			playTrack(trackIndex);
    	}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onPause() 
	{
		ActivityTracker.onPause(this);
		
		super.onPause();

		// save the current list position and selection
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// Fills the track info dialog from the saved fields. The title falls back to
		// track_has_no_title. Artist, album, year, Shoutcast and description each show their
		// heading, divider line and text only when the value is non-empty, and hide all three
		// otherwise.
		case DIALOG_TRACK_INFO:
			
			if (showingTrackInfo && trackInfoView != null)
	    	{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
				    	titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				 
				View artistHeadingView = 
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = 
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = 
						(TextView) trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
		    		if (artistHeadingView != null)
		    		{
		    			artistHeadingView.setVisibility(View.VISIBLE);
		    		}
		    		if (artistLineView != null)
		    		{
		    			artistLineView.setVisibility(View.VISIBLE);
		    		}
		    		if (artistTextView != null)
		    		{
		    			artistTextView.setText(trackInfoArtist);
		    			artistTextView.setVisibility(View.VISIBLE);
		    		}
				}
		    	else
		    	{
		    		if (artistHeadingView != null)
		    		{
		    			artistHeadingView.setVisibility(View.GONE);
		    		}
		    		if (artistLineView != null)
		    		{
		    			artistLineView.setVisibility(View.GONE);
		    		}
		    		if (artistTextView != null)
		    		{
		    			artistTextView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View albumHeadingView = 
						trackInfoView.findViewById(R.id.album_heading);
		    	View albumLineView = 
						trackInfoView.findViewById(R.id.album_line);
		    	TextView albumTextView = 
						(TextView) trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
		    		if (albumHeadingView != null)
		    		{
		    			albumHeadingView.setVisibility(View.VISIBLE);
		    		}
		    		if (albumLineView != null)
		    		{
		    			albumLineView.setVisibility(View.VISIBLE);
		    		}
		    		if (albumTextView != null)
		    		{
		    			albumTextView.setText(trackInfoAlbum);
		    			albumTextView.setVisibility(View.VISIBLE);
		    		}
				}
		    	else
		    	{
		    		if (albumHeadingView != null)
		    		{
		    			albumHeadingView.setVisibility(View.GONE);
		    		}
		    		if (albumLineView != null)
		    		{
		    			albumLineView.setVisibility(View.GONE);
		    		}
		    		if (albumTextView != null)
		    		{
		    			albumTextView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View yearHeadingView = 
						trackInfoView.findViewById(R.id.year_heading);
		    	View yearLineView = 
						trackInfoView.findViewById(R.id.year_line);
		    	TextView yearTextView = 
						(TextView) trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
		    		if (yearHeadingView != null)
		    		{
		    			yearHeadingView.setVisibility(View.VISIBLE);
		    		}
		    		if (yearLineView != null)
		    		{
		    			yearLineView.setVisibility(View.VISIBLE);
		    		}
		    		if (yearTextView != null)
		    		{
		    			yearTextView.setText(trackInfoYear);
		    			yearTextView.setVisibility(View.VISIBLE);
		    		}
				}
		    	else
		    	{
		    		if (yearHeadingView != null)
		    		{
		    			yearHeadingView.setVisibility(View.GONE);
		    		}
		    		if (yearLineView != null)
		    		{
		    			yearLineView.setVisibility(View.GONE);
		    		}
		    		if (yearTextView != null)
		    		{
		    			yearTextView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View shoutcastHeadingView = 
						trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLineView = 
						trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastTextView = 
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
		    		if (shoutcastHeadingView != null)
		    		{
		    			shoutcastHeadingView.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastLineView != null)
		    		{
		    			shoutcastLineView.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastTextView != null)
		    		{
		    			shoutcastTextView.setText(trackInfoShoutcast);
		    			shoutcastTextView.setVisibility(View.VISIBLE);
		    		}
				}
		    	else
		    	{
		    		if (shoutcastHeadingView != null)
		    		{
		    			shoutcastHeadingView.setVisibility(View.GONE);
		    		}
		    		if (shoutcastLineView != null)
		    		{
		    			shoutcastLineView.setVisibility(View.GONE);
		    		}
		    		if (shoutcastTextView != null)
		    		{
		    			shoutcastTextView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	View descriptionHeadingView = 
						trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLineView = 
						trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionTextView = 
						(TextView) trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
		    		if (descriptionHeadingView != null)
		    		{
		    			descriptionHeadingView.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionLineView != null)
		    		{
		    			descriptionLineView.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionTextView != null)
		    		{
		    			descriptionTextView.setText(trackInfoDescription);
		    			descriptionTextView.setVisibility(View.VISIBLE);

		    			ScrollView scrollView = 
		    					(ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null)
		    			{
		    				// Posted rather than run now, so it runs after the current layout
		    				// pass.
		    				scrollView.post(
		    							new ScrollToBottomRunnable(
		    										this, scrollView));
		    			}
		    		}
				}
		    	else
		    	{
		    		if (descriptionHeadingView != null)
		    		{
		    			descriptionHeadingView.setVisibility(View.GONE);
		    		}
		    		if (descriptionLineView != null)
		    		{
		    			descriptionLineView.setVisibility(View.GONE);
		    		}
		    		if (descriptionTextView != null)
		    		{
		    			descriptionTextView.setVisibility(View.GONE);
		    		}
		    	}
	    	}
			break;
		// Starts the info fetch that matches the item. Streams use StreamInfoTask with the URI,
		// assets open a file descriptor, and other files use FileInfoTask. infoTask keeps the task
		// so onDestroy can cancel it.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = this.gettingTrackInfo;
			if (item != null)
			{
				if (item.getTrackType().isStream())
				{
					gettingTrackInfo = item;
					LoadListener listener = new LoadListener(this, item);
										
					StreamInfoTask task = 
								new StreamInfoTask(listener);
					
					infoTask = task;
					
					task.execute(item.getUri());
				}
				else
				{
					gettingTrackInfo = item;
					TrackLoadListener listener = 
							new TrackLoadListener(this, item);
					
					if (item.isAsset())
					{
						// Get audio file from assets folder
						AssetFileDescriptor afd = null;
						
						AssetLoadTask task = new AssetLoadTask(listener);
						infoTask = task;
						
						try
						{
							String fileUri = item.getUri();
							// A non-empty playlist folder is prefixed: folder "music" and URI
							// "a.mp3" open "music/a.mp3".
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							
							if (audioFolder != null && !"".equals(audioFolder))
							{
								fileUri = audioFolder + '/' + fileUri; 
							}
							
							afd = getAssets().openFd(fileUri);
							task.execute(afd);
						} 
						catch (IOException e)
						{
							// On failure the fetch state is cleared and the error is posted, so it
							// runs after showDialog has returned.
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new TrackErrorPoster(this, item));
							}
						}
					}
					else
					{
						FileInfoTask task = 
											new FileInfoTask(listener);
						
						infoTask = task;
						
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no item to fetch, for example after recreation without one, the dialog
					// is dismissed through a posted runnable rather than from inside
					// onPrepareDialog.
					handler.post(new DialogDismissPoster(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shuffle items leave handled false, so UiHelper.handleOptionsItem and the superclass still
	 * see them after the mode changes. The repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, 
											audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			
			// Saving first lets refreshList return to the current rows once the expanded playlist
			// arrives.
			this.saveListPosition();
			
			this.expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = buildShareIntent();
			
			startActivity(intent);
			
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
            if (playlist != null)
            {
	        	handled = true;
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService context = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, 
        				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		
		// Unhandled items go to UiHelper first and to the superclass only if UiHelper declines.
		return handled ? true : UiHelper.handleOptionsItem(this, item) ? 
										true : 
											super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists: the manager's stored status decides the step. EXPANDED
	 * re-expands, SAVED reloads with the normal age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = 
									Radio91851_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list once and then drops it.
		listState = savedInstanceState.getParcelable(SAVED_LIST_STATE);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}


	/**
	 * Saves list state, the track info fetch and its contents, the progress flags and the title
	 * text. The dialog's scroll offset is recorded only while it is showing; otherwise the last
	 * recorded value stays unsaved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(SAVED_LIST_STATE, listState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, gettingTrackInfo);
		}
		
		outState.putBoolean(
				SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = 
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service with a START intent unless it is connected or a bind is pending,
	 * and binds the cache service when none is held. Each receiver is registered once, guarded by
	 * its null field that onStop resets. It ends with updateNowPlaying, which does nothing until
	 * the service plays this playlist.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		ActivityTracker.onStart(this);
		
		UiHelper.applyActionBarTheme(getSupportActionBar(), themeResId);
		
		this.playerType = PodcastPreferences.getDefaultPlayerType(this);
		
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			
			// Bind to the AudioService        
			Intent intent = 
				new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, 
												AudioService.class);
			intent.putExtra(
						"com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 
						3);
            bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the AudioCacheService, which loads this station's cache
		if (cacheService == null)
		{
			// cacheService is cleared after unbinding in onStop, so every start binds it again.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
						Context.BIND_AUTO_CREATE);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = 
					new IntentFilter(
						"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			// DELETED has no branch of its own in the cache receiver; it only causes the rows to
			// redraw.
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Radio91851$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, cacheFilter);
		}
		
		if (audioReceiver == null)
		{
	        IntentFilter filter = 
							new IntentFilter(
			    					"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
	        filter.addAction(
					"com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction(
					"com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
	        filter.addAction(
					"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
	        filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioReceiver = new Radio91851$AudioServiceReceiver(this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
	        IntentFilter setRingtoneFilter = 
					new IntentFilter(
						"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
	        setRingtoneFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
	        setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			ringtoneReceiver = new Radio91851$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = 
					new IntentFilter(
				"com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.galrilio.muzicaortodoxa.Radio91851.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = 
					new Radio91851$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
			
		}
		
		updateNowPlaying();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. Both services are unbound, all four receivers are unregistered, cached views are
	 * dropped, and the spinner is hidden.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Radio91851_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// The bind flags are reset only after a connected service is unbound.
		if (serviceConnected)
		{
		    // Detach from the AudioService
	    	unbindService(playerConnection);    
	    	serviceConnected = false;
	    	serviceBindRequested = false;
		}
		
		if (cacheService != null)
		{
		    // Detach from the AudioCacheService
			unbindService(cacheConnection);
			cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropped so setTrackTitle and the receivers look the views up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		hideProgress();
		
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() 
	{
		AudioService context = audioService; 
	}
}
