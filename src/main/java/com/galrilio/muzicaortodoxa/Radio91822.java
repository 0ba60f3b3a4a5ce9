/*
 * Drives a list screen for one radio playlist: it shows the tracks, handles play, pause, stop,
 * skip, shuffle and repeat, and offers per-track ringtone, share, info and cache actions from a
 * context menu. Playback runs in a bound AudioService and caching in a bound AudioCacheService.
 * Both are bound in onStart and released in onStop, together with four broadcast receivers that
 * call back into this activity's package-visible fields and methods. The playlist comes either
 * straight from resource arrays or, when expandable, through Radio91822_PlaylistManager, which is
 * handed a playlist with setCurrentPlaylist and answers with broadcasts. Scroll position, modes
 * and dialog details are kept in preferences and in the saved-instance bundle.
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


public class Radio91822 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean initialized = true;
	boolean ready;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	boolean pendingStop = false;
	private Parcelable listState;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	boolean firstLoad;
    /**
     * This offset is added to list row positions to get playlist indices in clicks, context menus
     * and their selections.
     */
    private int playlistOffset;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * The playlist shown in the list. The playlist manager receiver replaces it when a playlist is
	 * loaded or expanded.
	 */
	Playlist playlist;
	PendingLoad pendingLoad;
	/**
	 * Blinks the time text while playback is paused. startBlinking starts it; stopBlinking stops
	 * it and shows the time again.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new Radio91822BlinkRunnable(this));
	// Whether the blink shows the time next
	boolean blinkVisible;
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * A cached lookup of the title view. Clearing it makes updateControls rewrite the title from
	 * the service's now-playing text.
	 */
	private TextView trackTitleView;
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string by the audio receiver.
	 */
	String statusText;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Toast toast = null;
	boolean bound = false;
	/**
	 * Set when a bind to AudioService is started, so onStart doesn't bind again while that request
	 * is pending. It is cleared in onStop together with bound.
	 */
	private boolean bindRequested = false;
	private Radio91822$AudioServiceReceiver audioServiceReceiver;
	private Radio91822$SetRingtoneReceiver setRingtoneReceiver;
	private Radio91822$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio91822$AudioCacheServiceReceiver audioCacheServiceReceiver;
	private final Handler handler = new Handler();
	/**
	 * The running track-info lookup and the item it is for. onDestroy cancels the task.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;
	private AsyncTask loadPlaylistTask;
	/**
	 * These details are shown by the track-info dialog (id 2) and are saved and restored with the
	 * instance state, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private boolean playlistIsExpandable;
	private boolean retainingInstance;
    private int rotation = -1;
	
	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new Radio91822ServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio91822CacheConnection(this);
	
	/**
	 * Posted one second after updateControls while the service is playing.
	 */
	Runnable progressUpdater = new Radio91822ProgressUpdater(this);
	
	/**
	 * Builds share text for an item: its title, then whichever of artist, album and year it has,
	 * in parentheses and joined by commas, then its URI when the item shares it, all placed into
	 * the listening_to string. For example, title "Psalm", artist "Choir", no album and year
	 * "1990" give "Psalm (Choir, 1990)". An item without a title uses its URI instead, and a null
	 * item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) 
	{
		CharSequence title = "";
		if (item != null)
		{
			StringBuilder concatenate = new StringBuilder();
			title = item.getTitle();
	        if (title != null && title.length() > 0)
	        {
	        	// articleTitle holds the artist, articleRoyalty the album and articleAuthor the
	        	// year.
	        	String articleTitle = item.getArtist();
	        	String articleRoyalty = item.getAlbum();
	        	String articleAuthor = item.getYear();
	        	boolean haveArticleTitle = (articleTitle != null && 
	        			articleTitle.length() > 0)? true : false;
	        	boolean haveArticleRoyalty = (articleRoyalty != null && 
	        			articleRoyalty.length() > 0)? true : false;
	        	boolean haveArticleAuthor = (articleAuthor != null && 
	        			articleAuthor.length() > 0)? true : false;
	        	if (haveArticleTitle || haveArticleRoyalty || haveArticleAuthor)
	        	{
		        	concatenate.append(title);
		        	concatenate.append(" (");
		        	if (haveArticleTitle)
		        	{
		        		concatenate.append(articleTitle);
		        		if (haveArticleRoyalty)
		            	{
		            		concatenate.append(", ");
		            		concatenate.append(articleRoyalty);
		            	}
		        		if (haveArticleAuthor)
		        		{
		            		concatenate.append(", ");
		            		concatenate.append(articleAuthor);		        			
		        		}
		        	}
		        	else if (haveArticleRoyalty)
		        	{
		        		concatenate.append(articleRoyalty);
		        		if (haveArticleAuthor)
		        		{
		            		concatenate.append(", ");
		            		concatenate.append(articleAuthor);		        			
		        		}
		        	}
		        	else if (haveArticleAuthor)
	        		{
	        			concatenate.append(articleAuthor);		        			
	        		}
		        	concatenate.append(")");
		        	title = concatenate.toString();
	        	}
				// The URI is appended only when a title exists; in the untitled branch below, the
				// text already is the URI.
				if (item.isUriShared())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + item.getUri();
				}
	        }
	        else
	        {
	        	title = item.getUri();
	        	if (title == null || title.length() == 0)
	        	{
		        	title = "";
	        	}
	        }
		}
		title = Radio91822.this.getString(R.string.listening_to, 
				title);
		return title.toString();
	}
    
    /**
     * Each check shows a long toast and returns if it fails: external storage must be mounted, the
     * position must name a playlist item, the item must not be a live stream, and for a ringtone
     * the device must have a phone. When all checks pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) 
    {
		String title = null;
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	AudioItem item = null;
    	if (playlist != null)
    	{
    		if (playlist.isValidIndex(position))
    		{
	        	item = playlist.getItem(position);
    		}
	        if (item != null)
	        {
	        	if (item.getTrackType().isStream())
	        	{
	        		title = getString(R.string.unable_to_set_live_stream,
	        				getRingtoneTypeName(type));
	        		Toast.makeText(Radio91822.this, title, Toast.LENGTH_LONG).show();
	        		return;
	        	}	        	
	        	if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) 
	        	{
	        		Toast.makeText(Radio91822.this, 
	        			R.string.unable_to_set_ringtone_on_wifi, 
	        			Toast.LENGTH_LONG).show();
	        		return;
	        	}
	        }
	        else
	        {
	        	Toast.makeText(Radio91822.this, 
	        			R.string.error_could_not_get_selected_item, 
	        			Toast.LENGTH_LONG).show();
	        	return;
	        }
    	}
    	else
    	{
        	Toast.makeText(Radio91822.this, 
        			R.string.error_no_playlist, 
        			Toast.LENGTH_LONG).show();
        	return;    		
    	}
    	
	    Intent intent = new Intent(Radio91822.this, SetRingtoneService.class);
	    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", 
	    				item);
	    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", 
	    				playlist.getFolder());
	    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", 
	    				type);	    
	    startService(intent);
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, giving in milliseconds how old
     * the saved copy may be. The receiver registered in onStart handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startLoadPlaylist(long maxAgeMillis)
	{
        String playlistFileName = "Radio91822_playlist.json";
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.LOAD", null,
        		this, Radio91822_PlaylistManager.class);
    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
    	intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and otherwise handing the
	 * existing adapter the new playlist. It then scrolls to the row and pixel offset saved by
	 * saveListPosition, or to row 0 at offset 0 if none were saved. Nothing happens when the list
	 * view is null.
	 */
	void updateListAdapter(ListView lv) 
	{
    	if (lv != null)
    	{
	        if (getListAdapter() == null) 
	        {
	        	PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, 
	        			R.layout.audio_list_row_radio91822);
	        	setListAdapter(adapter);
	        } 
	        else 
	        {
	        	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null)
	        	{
		        	adapter.setPlaylist(playlist);	        		
	        	}
	        }
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
	    	{
		   		int index = prefs.getInt("listIndex", 0);
		   		int top = prefs.getInt("listTop", 0);
		   		getListView().setSelectionFromTop(index, top);
	        }
			
	        // Autoplay happens on the first load after a fresh start. Track 0 plays when the
	        // service is idle, or when it has a current track from another playlist (&& binds
	        // tighter than ||). firstLoad stays set until both the playlist and the service exist,
	        // so a later call can still autoplay.
	        if (firstLoad && playlist != null && audioService != null)
	        {
	        	boolean track_in_list = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isIdle() || audioService.hasCurrentTrack() && !track_in_list)
	        	{
	        		playTrack(0);
	        	}
			    firstLoad = false;
	        }
    	}
    }
	
	/**
	 * Applies the mode to the shown playlist and to the service's playlist, which may be a
	 * different object. It persists the mode under PLAYLIST_MODE, the last fallback of
	 * getPlaylistMode. The toast is skipped for a null or empty message, which is what the options
	 * menu passes.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
    {
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		Playlist audioPlaylist = (audioService != null)? 
				audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
			"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
    	}
    	if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
    }
    
	/**
	 * Follows the same pattern for repeat mode. The mode is set through the service rather than
	 * its playlist and persisted under REPEAT_MODE for currentRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
			"com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	editor.commit();
	        }
    	}
    	if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
    }
	
	/**
	 * The repeat mode saved by setRepeatMode, OFF if none was saved.
	 */
	RepeatMode currentRepeatMode()
	{
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
			Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Reuses one Toast, so a quick series of mode taps updates that toast's text instead of
	 * creating a new toast each time.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is shown: pause when starting is true and the service holds
	 * this playlist, play otherwise. Both buttons are looked up on first use.
	 */
	void updatePlayPauseButtons(boolean starting) 
    {
    	boolean playing = starting && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null) 
    	{
        	if (playing)
	        {
        		playButton.setVisibility(View.GONE);
	        }
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
	        if (playing) 
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } 
	        else 
	        {
	        	pauseButton.setVisibility(View.GONE);
	        }
    	}
    }
	
	/**
	 * Returns false whenever the cache service is unbound or the URI is empty. The context menu
	 * then offers caching rather than deletion.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
    
    /**
     * Makes position the playlist's current index, hands the playlist to the service and starts
     * its play action with that index. The item is read through the list adapter, so the adapter
     * must already be set. Nothing is sent when the item is null or the service isn't bound yet.
     * Clearing trackTitleView makes the next updateControls rewrite the title. When not yet bound,
     * a bind is started with the same intent instead of updating the controls now.
     */
    void playTrack(int position) 
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}
    	
    	AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);
    	if (trackItem != null && audioService != null)
    	{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
   		    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
   		    		audioService.getClass());
   		 	intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
   		    startService(intent);
   		    
   		 	trackTitleView = null;
   		
   		    if (bound == false)
   		    {
   		    	bindRequested = true;
   		    	bindService(intent, serviceConnection, 
   		    		Context.BIND_AUTO_CREATE);
   		    }
   		    else
   		    {
	       		updateControls();
   		    }
    	}
    }
    
    // Adopts the reloaded playlist in the audio service, keeping its current track
    void syncServicePlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist audioPlaylist = audioService.getPlaylist();
    		if (audioPlaylist != null)
    		{
    			Playlist.prepareComparison();
    			// This compares against the playlist field, which the callers set to newPlaylist
    			// just before calling. When the service's list differs and is not the same
    			// playlist, the service keeps its own list and this method returns.
    			if (!audioPlaylist.matches(playlist))
    			{
    				if (!audioPlaylist.isSamePlaylist(newPlaylist))
    				{
    					return;
    				}
    				// The service's own index is used when it points at the item the service is
    				// playing. Otherwise the playing item is searched for in the new list, first
    				// as an item and then by URI. Example: the service's index is 4, but its
    				// current item now sits at 2 in the reloaded list, so 2 is used. A result of
    				// -1 leaves the new list's index alone.
    				int index = audioPlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.isSame(
    					audioPlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null)
    					{
    						index = newPlaylist.indexOf(item);
    						if (index == -1)
    						{
    							index = newPlaylist.indexOfUri(item.getUri());
    						}
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index))
    				{
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// This is also reached when the lists match. The player state is copied into the
    			// new list in both cases.
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		// A service without a playlist simply receives the new one.
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
	    
	/**
	 * The time view is looked up on first use and again after onStop has cleared it.
	 */
	void setTimeText(String time) 
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) 
		{
    		timeCurrentView.setText(time);
		}
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Only the ringtone, notification and alarm
     * types are passed here; any other value throws.
     */
    private String getRingtoneTypeName(int type) 
    {
    	String name;
    	switch (type)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
	    		name = getString(R.string.ringtone);
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		name = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		name = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: "+type);
    	}
    	return name;
    }
	
    /**
     * The text is recorded in statusText even when the title view can't be found, so it is still
     * saved and restored with the instance state.
     */
    void setTrackTitle(String title)
    {
    	statusText = title;
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
			trackTitleView.setText(title);
    	}
    }
    
	/**
	 * Builds the named playlist shell with automatic load mode, the current playlist mode and
	 * repeat off. It makes the shell the manager's current playlist and sends EXPAND with the four
	 * resource array ids, the JSON file name and SAVE_AFTER_EXPANDING. The refresh spinner then
	 * runs until the EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio91822_PlaylistManager.class);
		Playlist unexpandedPlaylist = new PlaylistExpander(this)
			.setName("Radio91822/radio_playlist_457519_412595_91822")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// When no shell can be built, the user is told and the list is redrawn from whatever
		// playlist is already held.
		if (unexpandedPlaylist != null) 
		{
			Radio91822_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);
			
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91822_track_files);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91822_track_titles);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91822_track_descriptions);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91822_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91822_playlist.json");
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showProgress();
		} 
		else 
		{
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
		}
	}
    
    /**
     * The playlist's mode, else the service's, else the mode saved by setPlaylistMode.
     */
    final PlaylistMode getPlaylistMode()
    {
    	PlaylistMode mode = null;
    	if (mode == null)
    	{
    		if (playlist != null)
    		{
    			mode = playlist.getPlaylistMode();
    		}
    		else if (audioService != null)
        	{
        		mode = audioService.getPlaylistMode();
        	}
        	else
        	{
        		// Falls back to SEQUENTIAL when nothing was saved. valueOf throws if the stored
        		// name isn't a PlaylistMode.
        		mode = PlaylistMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
        			Context.MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        	}
    	}
    	return mode;
    }
    
    /**
     * Saves the first visible row and its top's pixel offset, which updateListAdapter restores,
     * plus the player state and current index when there is a playlist. Example: if row 12 is
     * first and scrolled 30 px up, its top is -30, so listIndex is 12 and listTop is -30. An empty
     * list saves a listTop of 0. The values go to this activity's private preferences, not to the
     * AudioActivity file used for the modes.
     */
    private void saveListPosition()
    {
		int listIndex = getListView().getFirstVisiblePosition();
		View top = getListView().getChildAt(0);
		int listTop = (top == null)? 0 : top.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
    	{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putInt("listIndex", listIndex);
	        	editor.putInt("listTop", listTop);
		        if (playlist != null)
		        {
			        editor.putString("playerState", 
			        	playlist.getPlayerState().name());
			        editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
	        	editor.commit();
	        }
        }
    }
    
    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown.
     * The receivers and controls use this to ignore playback of other playlists.
     */
    final boolean isPlayingCurrentPlaylist()       
    {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Does nothing until the time view has been found. Showing the view afterwards undoes a blink
     * that stopped on its hidden phase.
     */
    void stopBlinking()
    {
    	if (progressTimer != null && timeCurrentView != null)
    	{
    		progressTimer.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }
    	
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
    	TelephonyManager telephonyManager = 
    		(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null || 
    			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Picks the share text in this order: the service's now-playing text (unless it is the
     * no_track string) plus the URI of a shared current item; else the shown playlist's current
     * item through buildNowPlayingText; else the station name for the current theme. The text is
     * returned in a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent()
    {
		String completedText = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
					!title.equals(
						getString(R.string.no_track)))
			{
				completedText = getString(R.string.listening_to, 
						title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isUriShared())
			{
				if (completedText.length() > 0)
				{
					completedText += " ";
				}
				completedText += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			completedText = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (completedText.length() == 0)
		{
			completedText = getString(R.string.listening_to, 
				UiHelper.getStationName(this, 
					themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, completedText);
		return shareIntent;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Before then the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu acts on and the instance
     * state keeps.
     */
    private void showProgress()
    {
		if (refreshMenuItem != null)
		{
		    refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    	startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
    
    /**
     * The seek bar is looked up again if onStop cleared it, then its progress and the time text
     * are set to zero.
     */
    void resetSeekBar()
    {
    	if (seekBar == null)
    	{
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null)
    	{
    		seekBar.setProgress(0);
    	}
    	setTimeText("0:00");
    }
    
    /**
     * Also drops a pending request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    final void hideProgress()
    {
	    if (refreshMenuItem != null)
	    {
		    refreshMenuItem.setActionView(null);
	    }
    	startProgressWhenReady = false;
	}
    
    /**
     * Refreshes the time, title and buttons only while the service plays this playlist. The title
     * is written only when trackTitleView is null, which playTrack and onStop arrange. A position
     * of -1 shows 0:00. While playing, the progress updater is posted to run in 1000 ms.
     */
    final void updateControls()
    {
    	if (audioService != null && isPlayingCurrentPlaylist())
    	{
    		if (audioService.hasCurrentTrack())
    		{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
			    int audioTime = audioService.getPosition();
		        if (audioTime != -1)
		        {
		        	setTimeText(TimeFormatter.format(audioTime));
		        }
		        else
		        {
		        	setTimeText("0:00");
		        }
		        if (audioService.isPlaying() && timeCurrentView != null)
		        {
		    		timeCurrentView.postDelayed(progressUpdater, 1000L);
		        }
    		}
    		else
    		{
    			setTimeText("0:00");
    		}
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
    
    /**
     * Sets the shown playlist as the manager's current one, then sends SAVE with the same JSON
     * file name that startLoadPlaylist and expandPlaylist use.
     */
    final void savePlaylist() 
    {
	    Intent transmit = new Intent("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.action.SAVE", null,
	    		this, Radio91822_PlaylistManager.class);
    	String playlistFileName = "Radio91822_playlist.json";
	    transmit.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio91822_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(transmit);
    }
    
    void startBlinking()
    {
    	if (progressTimer != null)
    	{
    		progressTimer.start();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onBackPressed() 
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) 
    {
		if (view != null)
		{
			int id = view.getId();
	    	if (id == R.id.play)
	    	{
	    		// Play hands the shown playlist to the service and starts at its current index, or
	    		// at 0 when there is no playlist.
	    		if (audioService != null)
	    		{
		    		audioService.setPlaylist(playlist);
		    		audioService.refresh();
		    	    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
		    	    		audioService.getClass());
		    	 	intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null)? 
		    	 			playlist.getCurrentIndex() : 0);
		    	    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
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
		    	 // When the service plays another playlist or none, prev and next only move the
		    	 // shown playlist's current index and redraw the rows, without playing anything.
		    	 if (isPlayingCurrentPlaylist())
		    	 {
		    		 Intent advanceTrack = new Intent(audioService.getPreviousAction(), 
		    				 null, this, audioService.getClass());
		    		 startService(advanceTrack);
		    	 }
		    	 else if (playlist != null)
		    	 {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
		    	 if (isPlayingCurrentPlaylist())
		    	 {
		    		 Intent intent = new Intent(audioService.getNextAction(), null, this, 
				    	audioService.getClass());
					 startService(intent);
		    	 }
		    	 else if (playlist != null)
		    	 {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
				// Toggles between sequential and shuffle.
				PlaylistMode shuffleMode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (shuffleMode == PlaylistMode.SEQUENTIAL)
				{
					shuffleMode = PlaylistMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = PlaylistMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
		     }
	         else if (id == R.id.indicator_repeat_box)
	         {
				// Each tap moves to the next repeat mode.
				RepeatMode modeRepeat = currentRepeatMode();
				// OFF goes to ONE_TRACK, then to ALL_TRACKS, then back to OFF, each step with its
				// own toast.
				switch (modeRepeat)
				{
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
    }
	
	/**
	 * The item id is the list row the menu was opened on, and the group id picks the action. Row
	 * plus playlistOffset gives the playlist index; for example, row 5 with offset 0 acts on
	 * playlist item 5. An id of -1 or an unknown group goes to the default handling. Each known
	 * group reports the selection as handled, even when its action was skipped.
	 */
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
    {
    	boolean processed = false;
		int position = item.getItemId();
		if (position != -1)
		{
			position += playlistOffset;
			final int groupId = item.getGroupId();
			switch (groupId)
			{
			    case 1:
			    	if (ringtoneAllowed)
			    	{
			    		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			    	}
			        processed = true;
			        break;
			    case 2:
			    	if (notificationAllowed)
			    	{
			    		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			    	}
			        processed = true;
			        break;
			    case 3:
			    	if (alarmAllowed)
			    	{
			    		setRingtone(position, RingtoneManager.TYPE_ALARM);
			    	}
			        processed = true;
			        break;
			    case 4:
			    	if (shareAllowed)
			    	{
			    		// Shares the chosen item's text, falling back to the station name when the
			    		// text is empty.
			    		Intent sendIntent = null;
			    		
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null)
							{
		    					String text = buildNowPlayingText(item2);
		    		        	if (text.length() == 0)
		    		        	{
		    		    			text = getString(R.string.listening_to, 
		    		    					UiHelper.getStationName(this, 
		    		    						themeId));
		    		        	}
		    					
		    			    	sendIntent = new Intent(Intent.ACTION_SEND);
		    			    	sendIntent.setType("text/plain");
		    			    	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, 
										R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
					        this.startActivity(sendIntent);
						}
			    	}
	    		    processed = true;
	    		    break;
			    case 6:
				    if (playlist != null)
				    {
		    			AudioItem item2 = playlist.getItem(position);
				        if (item2 != null)
				        {
				        	item2.getTrackType().isStream();
				        	// The progress dialog (id 3) reads trackInfoItem in onPrepareDialog to
				        	// start the lookup.
				        	trackInfoItem = item2;
				            showDialog(3);
				        }
				    }
			        processed = true;
	    		    break;
			    // Cache and play: a bound cache service is called directly. Otherwise the service
			    // is started with AUTOPLAY true, and the cache receiver plays a track when a
			    // finished-download broadcast carries that flag.
			    case 11:
			    	if (playlist != null)
			    	{
			    		AudioItem item2 = playlist.getItem(position);
		    			if (item2 != null && item2.isCacheable() && !item2.getTrackType().isStream())
		    			{
	    	    			if (this.audioCacheService != null)
	    	    			{
		    	                this.audioCacheService.download(item2.getUri(), false, true);	    	    				
	    	    			}
	    	    			else
	    	    			{
	    	    				Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
	    	    						null, this.getApplicationContext(), AudioCacheService.class);
	    	    				intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item2.getUri());
	    		            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
	    		            	startService(intent);
	    	    			}
		    			}
			    	}
			    	processed = true;
			    	break;
			    // The same download request as group 11, without autoplay.
			    case 12:
			    	if (playlist != null)
			    	{
		    			AudioItem item2 = playlist.getItem(position);
		    			if (item2 != null && item2.isCacheable() && !item2.getTrackType().isStream())
		    			{
	    			    	if (audioCacheService != null)
		    	    		{
		    		        	audioCacheService.download(item2.getUri(), false, false);		    						
		    	    		}
	    			    	else
	    			    	{
	    						Intent intent = new Intent(
	    							"com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", 
	    							null, this.getApplicationContext(), AudioCacheService.class);
	    						intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", 
	    							item2.getUri());
	    		            	intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", 
	    		            		false);
	    		            	startService(intent);
	    			    	}
		    			}
			    	}
			    	processed = true;
			    	break;
			    // Cancelling needs the bound service; this group has no intent fallback.
			    case 13:
			    	if (playlist != null && audioCacheService != null)
			    	{
				    	AudioItem item2 = playlist.getItem(position);
		        		if (item2 != null)
		        		{
		    				audioCacheService.cancelDownload(item2.getUri());
		        		}
			    	}
			    	processed = true;
			    	break;
			    case 14:
			    	playTrack(position);
			    	processed = true;
			    	break;
			    case 15:
			    	playTrack(position);
			    	processed = true;
			    	break;
			    // Pause and stop (16 and 17) act only when the row is the current track of the
			    // playlist the service holds.
			    case 16:
	        		if (audioService != null && playlist != null &&
	        			playlist.isSamePlaylist(audioService.getPlaylist()) && 
	        			playlist.isCurrent(position))
	        		{
	                	audioService.refresh();
	                	audioService.setAutoPlay(false);
	        			startService(new Intent(audioService.getPauseAction(), 
	        					null, this, audioService.getClass()));
	                }
			        processed = true;
			    	break;
			    case 17:
	        		if (audioService != null && playlist != null &&
	        			playlist.isSamePlaylist(audioService.getPlaylist()) && 
	        			playlist.isCurrent(position))
	        		{
	                	audioService.refresh();
	                	audioService.setAutoPlay(false);
	                	Intent transmit = new Intent(audioService.getStopAction(), null, this, 
	        					audioService.getClass());
	        			startService(transmit);
	                }
			        processed = true;
			    	break;
			    // Resets the item's saved cache progress to 0. For the service's current track,
			    // the track is released first. The rows are redrawn only if something changed.
			    case 18:
			    	if (audioService != null && playlist != null)
			    	{
		        		boolean change;
			    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
			    		{
		            		audioService.refresh();
		                	audioService.setAutoPlay(false);
		                	audioService.releaseTrack();
		    		    	if (audioCacheService != null)
		    	    		{
		    		        	audioCacheService.setProgress(playlist.getUriAt(position), 0);		    						
		    	    		}
		    		    	change = true;
			    		}
			    		else if (audioCacheService != null)
			    		{
			    			audioCacheService.setProgress(playlist.getUriAt(position), 0);
			    	    	change = true;
			    		}
			    		else
			    		{
			    			change = false;
			    		}
			    		if (change)
			    		{
			    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    			if (adapter != null)
			    			{
					            adapter.notifyDataSetChanged();
			    			}
			    		}
			    	}
			    	processed = true;
			    	break;
			    // Deletes the cached file directly or through a DELETE intent. A DELETED broadcast
			    // redraws the rows through the cache receiver.
			    case 19:
			    	if (playlist != null)
			    	{
				    	AudioItem item2 = playlist.getItem(position);
		        		if (item2 != null)
		        		{
		        			if (audioCacheService != null)
		        			{
		        				audioCacheService.deleteCached(item2.getUri());
		        			}
		        			else
		        			{
		        				Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", 
		        						null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item2.getUri());
		        				startService(intent);
		        			}
		        		}
			    	}
			    	processed = true;
			    	break;
			    default:
			        processed = super.onContextItemSelected(item);
			}
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}
		return processed;		
    }
    
    /**
     * Sets up the layout, the control buttons and the theme, and restores saved state. It then
     * gets the playlist in one of three ways: it leaves a running manager load or expansion alone,
     * loads the saved expandable playlist, or builds a fixed playlist from the resource arrays at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // The controls layout is placed into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
	        stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        {
	        	stub.setVisibility(View.GONE);
	        }
	        else
	        {
		        TextView  textView = (TextView)inflated.findViewById(R.id.track_title);
		        if (textView != null)
		        {
		        	// A parse failure keeps the layout's text color.
		        	try
		        	{
		        		int textColor = ColorParser.parse("#bebebe");
		        		textView.setTextColor(textColor);
		        	}
		        	catch (IllegalArgumentException e)
		        	{
		        		;
		        	}
		        }
	        }
        }

        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
	    {
	    	playButton.setOnClickListener(this);
	    }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener(this);
	    }
        if (stopButton == null)
        {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
	    {
	    	stopButton.setOnClickListener(this);
	    }
        if (themeId == -1)
    	{
    		themeId = UiHelper.getThemeId(this);
    	}
        
	   	ActionBar ab = getSupportActionBar();
    	if (ab != null) 
    	{
    		UiHelper.setUpActionBar(ab, false, 
    				themeHelper.lookup(this, "list"));
    		UiHelper.applyTheme(this, ab, themeId);
    	}
    	
        ListView lv = getListView();
        registerForContextMenu(lv);        
 
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
        	frosting.setBackgroundColor(0x7F333333);
        }
        
        // These keys match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // firstLoad lets updateListAdapter autoplay only on a fresh start, not after recreation.
        firstLoad = (savedInstanceState == null);
        
    	// A load or expansion that is still running is not started again; its broadcasts go to the
    	// receiver registered in onStart.
    	if (Radio91822_PlaylistManager.isLoadingOrExpanding(this))
		{
            // Expandability is recomputed only on a fresh start; otherwise the restored flags are
            // kept.
            if (savedInstanceState == null)
            {
            	needRefreshAction = playlistIsExpandable = 
    			Playlist.isExpandable(this,
    					R.array.Radio91822_track_types,
    					R.array.Radio91822_track_files);
		    }
    		if (Radio91822_PlaylistManager.isExpanding(this))
    		{
    			showProgress();
    		}
		}
		else
		{
        	playlistIsExpandable = 
	    			Playlist.isExpandable(this,
						R.array.Radio91822_track_types,
						R.array.Radio91822_track_files);
        	if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Loads the saved playlist, accepting a copy up to 86,400,000 ms (24 hours) old,
				// or passes 0 while track info is showing or pending.
				startLoadPlaylist((!showingTrackInfo && 
					(trackInfoItem == null))? 86400000L : 0L);
			}
        	else
        	{
            	// A playlist that isn't expandable is built directly from the four resource
            	// arrays, and needRefreshAction is not set on this path.
            	playlist = new PlaylistExpander(this)
    			.setName("Radio91822/radio_playlist_457519_412595_91822")
    			.setResources(this, 
    				R.array.Radio91822_track_files, 
    				R.array.Radio91822_track_titles, 
    				R.array.Radio91822_track_descriptions,
    				R.array.Radio91822_track_types)
    			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
    			.setOwner(getClass().getName())
    			.build();
	            updateListAdapter(lv);
        	}
        }
    	
    	// The hardware volume keys adjust the music stream while this screen is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
       	   
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    {
	    	rotation = display.getRotation();
	    }
	}
	
	/**
	 * Builds the per-track menu for a valid playlist index. Item ids are the list row
	 * (info.position), not the playlist index; onContextItemSelected adds playlistOffset back. The
	 * entries depend on the allow flags, on having a phone for ringtones, and, for cacheable
	 * non-stream items, on whether the file is cached: delete when cached, otherwise
	 * cache-and-play and cache.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
    	ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + playlistOffset;
    	if (playlist != null)
    	{
	    	if (playlist.isValidIndex(position))
	    	{
	        	AudioItem item = playlist.getItem(position);
	    		if (item != null)
	    		{
	    			menu.setHeaderTitle(item.getTitle());
		            menu.add(6, info.position, 0, 
		            		R.string.audio_context_menu_track_info);
	    		}
	    		else
	    		{
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
	    		
	    		if (ringtoneAllowed && hasPhone())
	    		{
	                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    		}
	    		
	    		if (notificationAllowed)
	    		{
	    			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    		}
	    		
	    		if (alarmAllowed)
	    		{
	    			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    		}
	    		
	    		if (shareAllowed)
	    		{
	    			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	    		}
	    		
	    		if (item != null && item.isCacheable() && !item.getTrackType().isStream())
	    		{
	    			if (isCached(item.getUri()))
	    			{
	    				menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
	    			}
	    			else
	    			{
	    				menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
	    				menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
	    			}
	    		}
	    	}
    	}
    }
	
	/**
	 * Creates dialog 0 from DialogFactory, dialog 2 as the track-info view in an OK dialog, and
	 * dialog 3 as an indeterminate progress dialog while info is fetched. Their contents are
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id)
		{
			case 0:
				dialog = DialogFactory.create(this);
				break;
				
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, 
						null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new Radio91822DismissListener(this))
					.setOnCancelListener(new Radio91822CancelListener(this))
					.create();
				break;
				
			case 3:
                dialog = new ProgressDialog(this);
    		    ((ProgressDialog)dialog).setMessage(
    		    	getString(R.string.getting_track_info));
            	((ProgressDialog)dialog).setIndeterminate(true);
            	((ProgressDialog)dialog).setOnCancelListener(new Radio91822ProgressCancelListener(this));
				break;
		        
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * The share provider gets its intent once here, so it reflects the track at the time the menu
	 * is created. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater mi = getSupportMenuInflater();
		
		mi.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				final ShareActionProvider shareProvider = 
					(ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		mi.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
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
	
	/**
	 * Cancels a running info lookup and drops the references to the service and to the album art
	 * drawables. The service connections themselves are released in onStop.
	 */
	@Override
	protected void onDestroy() 
	{
		ActivityTracker.onDestroy(this);
        super.onDestroy();
        
        AudioService audioService = this.audioService;
        if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
        }
        trackInfoItem = null;
        
        this.audioService = null;
        
        if (albumArtView != null)
        {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        }
	}
	
	/**
	 * Plays the clicked row's playlist index; negative results are ignored.
	 */
	@Override
    protected void onListItemClick(ListView lv, View v, int position, long id) 
    {
		int playlistPosition = position + playlistOffset;
	    if (playlistPosition >= 0)
	    {
        	playTrack(playlistPosition);
	    }
        super.onListItemClick(lv, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean wasHandled = false;
        switch (item.getItemId()) 
    	{
            case R.id.stop:
            	if (audioService != null)
            	{
        			Intent stopIntent = new Intent(audioService.getStopAction(), null,
        				this, audioService.getClass());
        			startService(stopIntent);
            	}
            	wasHandled = true;
	        	break;
	        	
		    // Saves the scroll position first, then rebuilds the playlist by expansion.
		    // updateListAdapter restores the saved position when the new playlist arrives.
		    case R.id.refresh:
	    		saveListPosition();
			    expandPlaylist();
	    	    wasHandled = true;
			    break;
			    
			case R.id.share:
				startActivity(createShareIntent());
				wasHandled = true;
				break;
	        	
            case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	break;
            	
            case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
				
            // Repeat options apply only when a playlist exists; otherwise they fall through to
            // UiHelper and the default handling.
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
            		wasHandled = true;
            	}
            	break;
				        		
    		case R.id.repeat_mode_single:
    			if (playlist != null)
    			{
    				setRepeatMode(RepeatMode.ONE_TRACK, null);
            		wasHandled = true;
    			}
        		break;
        		
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		wasHandled = true;
            	}
            	break;

            case R.id.goto_current_track:
            	if (playlist != null)
            	{
	            	AudioService service = audioService;
            	}
        		Toast.makeText(this, R.string.no_current_track, 
        				Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
				
			default:
				break;
        }
        
        // Items not marked handled here are offered to UiHelper, then to the default handling.
        return wasHandled || UiHelper.handleOptionsItem(this, item) 
        	|| super.onOptionsItemSelected(item);
    }
	
    /**
     * Saves the scroll position each time the screen leaves the foreground, and clears
     * retainingInstance, which onRetainNonConfigurationInstance sets.
     */
    @Override
	protected void onPause() 
    {
		ActivityTracker.onPause(this);
		
        super.onPause();

		saveListPosition();
        
        retainingInstance = false;
	}
    
    /**
     * For dialog 2, fills the track-info view. The title gets a placeholder when empty. Artist,
     * album, year, shoutcast and description each show their heading, divider and text when they
     * have text, and hide all three otherwise. For dialog 3, starts the lookup that matches the
     * item's kind.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) 
    {
		super.onPrepareDialog(id, dialog);
		switch(id)
    	{
		    case 2:
		    	if (showingTrackInfo && trackInfoView != null)
		    	{
		            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		            if (tv != null)
		            {
		            	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		            	{
		            		tv.setText(trackInfoTitle);
		            	}
		            	else
		            	{
		            		tv.setText(getString(R.string.track_has_no_title));
		            	}
		            }
		            
		            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
		            View artistBorder = trackInfoView.findViewById(R.id.artist_line);
		            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		            {
		            	if (artistTitle != null) 
		            	{
		            		artistTitle.setVisibility(View.VISIBLE);
		            	}
		            	if (artistBorder != null) 
		            	{
		            		artistBorder.setVisibility(View.VISIBLE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setText(trackInfoArtist);
		            		tv.setVisibility(View.VISIBLE);
		            	}
		            }
		            else
		            {
		            	if (artistTitle != null) 
		            	{
		            		artistTitle.setVisibility(View.GONE);
		            	}
		            	if (artistBorder != null) 
		            	{
		            		artistBorder.setVisibility(View.GONE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setVisibility(View.GONE);
		            	}
		            }
		            
		            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
		            View albumBorder = trackInfoView.findViewById(R.id.album_line);
		            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		            {
		            	if (albumTitle != null) 
		            	{
		            		albumTitle.setVisibility(View.VISIBLE);
		            	}
		            	if (albumBorder != null) 
		            	{
		            		albumBorder.setVisibility(View.VISIBLE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setText(trackInfoAlbum);
		            		tv.setVisibility(View.VISIBLE);
		            	}
		            }
		            else
		            {
		            	if (albumTitle != null) 
		            	{
		            		albumTitle.setVisibility(View.GONE);
		            	}
		            	if (albumBorder != null) 
		            	{
		            		albumBorder.setVisibility(View.GONE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setVisibility(View.GONE);
		            	}
		            }
		            
		            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
		            View yearBorder = trackInfoView.findViewById(R.id.year_line);
		            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		            if (trackInfoYear != null && trackInfoYear.length() > 0)
		            {
		            	if (yearTitle != null) 
		            	{
		            		yearTitle.setVisibility(View.VISIBLE);
		            	}
		            	if (yearBorder != null) 
		            	{
		            		yearBorder.setVisibility(View.VISIBLE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setText(trackInfoYear);
		            		tv.setVisibility(View.VISIBLE);
		            	}
		            }
		            else
		            {
		            	if (yearTitle != null) 
		            	{
		            		yearTitle.setVisibility(View.GONE);
		            	}
		            	if (yearBorder != null) 
		            	{
		            		yearBorder.setVisibility(View.GONE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setVisibility(View.GONE);
		            	}
		            }
		            
		            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
		            View shoutcastBorder = trackInfoView.findViewById(R.id.shoutcast_line);
		            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		            {
		            	if (shoutcastTitle != null) 
		            	{
		            		shoutcastTitle.setVisibility(View.VISIBLE);
		            	}
		            	if (shoutcastBorder != null) 
		            	{
		            		shoutcastBorder.setVisibility(View.VISIBLE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setText(trackInfoShoutcast);
		            		tv.setVisibility(View.VISIBLE);
		            	}
		            }
		            else
		            {
		            	if (shoutcastTitle != null) 
		            	{
		            		shoutcastTitle.setVisibility(View.GONE);
		            	}
		            	if (shoutcastBorder != null) 
		            	{
		            		shoutcastBorder.setVisibility(View.GONE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setVisibility(View.GONE);
		            	}
		            }
			        
			        View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
			        View descriptionBorder = trackInfoView.findViewById(R.id.description_line);
			        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		            {
		            	if (descriptionTitle != null) 
		            	{
		            		descriptionTitle.setVisibility(View.VISIBLE);
		            	}
		            	if (descriptionBorder != null) 
		            	{
		            		descriptionBorder.setVisibility(View.VISIBLE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setText(trackInfoDescription);
		            		tv.setVisibility(View.VISIBLE);
		            		// The scroll is posted to the scroller rather than done now, while the
		            		// dialog is still being prepared.
		            		final ScrollView scroller = 
		            			(ScrollView)trackInfoView.findViewById(R.id.scrollview);
				            if (scroller != null)
				            {
				            	scroller.post(new Radio91822ScrollRunnable(this, scroller));
				            }
		            	}
		            }
		            else
		            {
		            	if (descriptionTitle != null) 
		            	{
		            		descriptionTitle.setVisibility(View.GONE);
		            	}
		            	if (descriptionBorder != null) 
		            	{
		            		descriptionBorder.setVisibility(View.GONE);
		            	}
		            	if (tv != null)
		            	{
		            		tv.setVisibility(View.GONE);
		            	}
		            }
		    	}
		    	break;
		    	
		    case 3:
		    	AudioItem item = trackInfoItem;
		        if (item != null)
		    	{
		    		// Streams are queried by StreamInfoTask, assets by AssetLoadTask on an opened
		    		// file descriptor, and anything else by FileInfoTask. The task is kept in
		    		// trackInfoTask so onDestroy can cancel it.
		    		if (item.getTrackType().isStream())
		    		{
		    			trackInfoItem = item;
		    			Radio91822StreamInfoListener streamListener = new Radio91822StreamInfoListener(this, item);
		    			StreamInfoTask streamTask = new StreamInfoTask(streamListener);
		    			trackInfoTask = streamTask;
		    			streamTask.execute(new String[]{item.getUri()});
		    		}
		    		else 
		    		{
		    			trackInfoItem = item;
		    			Radio91822TrackInfoListener trackListener = new Radio91822TrackInfoListener(this, item);
		    			if (item.isAsset())
		    			{
		    				AssetLoadTask assetTask = new AssetLoadTask(trackListener);
		    				trackInfoTask = assetTask;
		    				try
		    				{
		    					// The asset path is the playlist folder plus the URI; for example,
		    					// folder "audio" and URI "a.mp3" give "audio/a.mp3". With no
		    					// folder or an empty one, the URI is used alone.
		    					String fileName = item.getUri();
		    					String folder = (playlist != null)? playlist.getFolder() : null;
		    					String assetPath = folder != null && !"".equals(folder) 
		    						? folder + "/" + fileName : fileName;
		    					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
		    				}
		    				catch (IOException e)
		    				{
		    					// If the asset can't be opened, the lookup is abandoned and a play
		    					// runnable for the item is posted instead.
		    					e.printStackTrace();
		    					trackInfoTask = null;
		    					trackInfoItem = null;
		    					if (handler != null)
		    					{
		    						handler.post(new Radio91822PlayRunnable(this, item));
		    					}
		    				}
		    			}
		    			else
		    			{
		    				FileInfoTask uriTask = new FileInfoTask(trackListener);
		    				trackInfoTask = uriTask;
		    				uriTask.execute(new String[]{item.getUri()});
		    			}
		    		}	    		
		    	}
		        else 
		        {
		        	// With no item to look up, a toast runnable is posted to the handler.
		        	if (handler != null)
		        	{
			        	handler.post(new Radio91822UnableToGetInfoToast(this));
		        	}
		        }
		        break;
		        
		    default:
		    	;
    	}	
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For an expandable playlist, picks up after the manager's last status. EXPANDED expands again
	 * from resources, SAVED reloads the saved file up to 24 hours old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus loadStatus = 
				Radio91822_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (loadStatus == PlaylistStatus.SAVED)
			{
				startLoadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * The list state is only stored here. onResume applies it once and then clears it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
	 * track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
		
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
        if (showingTrackInfo && trackInfoView != null)
        {
        	View view = trackInfoView.findViewById(R.id.scrollview);
        	if (view != null)
        	{
        		trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
                
        savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService unless already bound or a bind is pending, and binds the cache service
	 * whenever it isn't connected. It registers each of the four receivers that isn't registered
	 * yet, then refreshes the controls. onStop undoes every binding and registration, so each
	 * start is matched by one stop.
	 */
	@Override
    protected void onStart() 
    {
        super.onStart();
        
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        playerType = PodcastPreferences.getDefaultPlayerType(this);

		if (!bound && !bindRequested)
		{
			bindRequested = true;
    	    // PLAYER_TYPE 3 matches what the play button sends.
    	    Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
    	    	AudioService.class);
    	    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
    	    bindService(intent, serviceConnection, 
    	    	Context.BIND_AUTO_CREATE);
		}
		
		// The cache service loads this activity's cache once bound.
		if (audioCacheService == null)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		}
		
		if (audioCacheServiceReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter(
	        	"com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new Radio91822$AudioCacheServiceReceiver(this);
	        registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		
		if (audioServiceReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter(
	        	"com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new Radio91822$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null)
	        {
		        registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
		if (setRingtoneReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter(
	    		"com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        setRingtoneReceiver = new Radio91822$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null)
	        {
		        registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}
		if (playlistManagerReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter(
	        	"com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91822.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new Radio91822$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null)
	        {
		        registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
		
		updateControls();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * load task, unbinds both services and unregisters the receivers. It clears the cached title
	 * view and seek bar so they are looked up again after the next start.
	 */
	@Override
    protected void onStop() 
    {
        super.onStop();

		if (playlistIsExpandable && !Radio91822_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (loadPlaylistTask != null)
		{
			loadPlaylistTask.cancel(true);
			loadPlaylistTask = null;
		}
		
		if (bound)
		{
            unbindService(serviceConnection);
            bound = false;
			bindRequested = false;
	    }
		if (audioCacheService != null)
		{
			unbindService(cacheConnection);
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
	        unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
	        unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}

		trackTitleView = null;
        seekBar = null;
        
        hideProgress();
        
        ActivityTracker.onStop(this);
    }
	
	@Override
	protected void onUserLeaveHint() 
	{
		AudioService audioService = this.audioService;
	}
}
