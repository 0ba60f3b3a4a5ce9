/*
 * Shows a list of radio tracks and drives their playback through a bound audio service, using a
 * cache service for downloads and a playlist manager service that loads, expands and saves the
 * playlist. onCreate builds the playlist or requests it from the manager. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes all of that. Taps on buttons,
 * list rows, the context menu and the options menu become intents or calls to the services. The
 * receivers bring results back into the title line, seek bar, time text, play and pause buttons
 * and list rows. The playlist field is shared state: it is replaced whenever the manager delivers
 * a loaded or expanded playlist, and it is pushed into the audio service before playback starts.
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
 * The activity is its own click listener; onCreate attaches it to the play, pause and stop
 * buttons, and onClick dispatches on the view id.
 */
public class Radio91838 extends SherlockListActivity implements View.OnClickListener
{
  private static boolean loggingEnabled = true;
  /**
   * Static, so every instance of the activity shares one helper; onCreate asks it for the action
   * bar setup under the key "list".
   */
  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * Created while the activity object is constructed, so it posts to the main thread;
   * onPrepareDialog uses it to run the fallback info display or the failure toast after dialog
   * preparation returns.
   */
  final private Handler handler = new Handler();
  /**
   * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
   * reads its scroll view position.
   */
  private View trackInfoView;
  /**
   * Replaced by PlaylistManagerReceiver when a loaded or expanded playlist arrives, and pushed
   * into the audio service before play. When the playlist is expandable, it stays null until the
   * manager answers, so every use checks for null.
   */
  Playlist playlist;
  /**
   * Null until the service connection supplies it and again after onDestroy, so each caller checks
   * it before use.
   */
  AudioService audioService;
  /**
   * Non-null only while bound. onStart binds when it is null and onStop unbinds and clears it;
   * while it is null, context menu actions fall back to intents sent to AudioCacheService.
   */
  AudioCacheService audioCacheService;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playbackType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and reused, so rapid messages change the text of one toast.
   */
  private Toast toast = null;
  /**
   * Once true, onStop unbinds playerConnection and clears this flag and serviceBindRequested
   * together.
   */
  boolean serviceBound = false;
  /**
   * Set before each bindService call so that onStart and playTrack do not both ask for a bind
   * while the first one is still pending.
   */
  private boolean serviceBindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Set in onRetainNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfiguration;
  boolean playerStarted;
  /**
   * These four flags gate both the context menu entries that are added and the handlers that act
   * on them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationSoundAllowed = true;
  private boolean alarmSoundAllowed = true;
  private boolean shareAllowed = true;
  boolean streamingEnabled = false;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of attaching a share intent to
   * its action provider.
   */
  private boolean shareProviderEnabled = true;
  /**
   * Holds -1 until onCreate reads the default display's rotation.
   */
  private int screenRotationValue = -1;
  /**
   * Decides whether the playlist comes from the manager (load, expand, save) or is built directly
   * from the resource arrays; it is kept across recreation through the saved state.
   */
  private boolean playlistIsExpandable;
  /**
   * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;
  /**
   * Null before the menu exists or when the refresh item was removed; showRefreshProgress falls
   * back to progressPending in that case.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
   * show the spinner once the menu is built.
   */
  private boolean progressPending;
  /**
   * Added to every list position to turn it into a playlist index, in list clicks and in both
   * context menu methods.
   */
  private int listOffset;
  /**
   * The item whose details are being fetched; it is saved in instance state and read when the
   * progress dialog 3 is prepared.
   */
  AudioItem trackInfoItem;
  /**
   * Kept so onDestroy can cancel an info fetch that is still running.
   */
  TrackInfoTask trackInfoTask;
  PendingLoad backgroundTask;
  /**
   * Tells onPrepareDialog to fill the info view; it is restored from saved state.
   */
  boolean showingTrackInfo;
  /**
   * The track info strings are saved and restored with the instance state, so the info dialog can
   * be rebuilt after recreation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the info dialog, captured in onSaveInstanceState and read back through the
   * scroll runnable posted in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Restored in onRestoreInstanceState and applied once in onResume, after which it is cleared.
   */
  private Parcelable listState;
  /**
   * True only for a create without saved state; updateListAdapter clears it after its one chance
   * to auto-start playback.
   */
  boolean firstLaunch;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheStateRefreshTask pendingLoadTask;
  private TextView trackTitleView;
  private ImageView albumArtView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Mirrors the title line text; it is saved in instance state and compared with the no_track
   * string when playback stops.
   */
  String statusText;
  /**
   * -1 means not yet resolved; onCreate replaces it with the theme id from UiHelper.
   */
  int accentColor = -1;

  /**
   * Replace the %1$s pattern in a string to "listening to" followed by
   * the track description in parentheses
   * 
   * @param audioItem
   *          AudioItem describing the track to include in the string
   * 
   * @return String with %1$s replaced
   */
  private String describeTrack(AudioItem audioItem)
  {
    // Stays empty when audioItem is null, so the result is then the listening_to text with an
    // empty argument.
    String trackDescription = "";
    
    if (audioItem != null)
    {
      // Try using the Title tag if one exists
      trackDescription = audioItem.getTitle();
      
      // An item without a title is described by its URI alone; the artist, album and year suffix
      // and the shared URI are added only when a title exists.
      if (trackDescription == null || trackDescription.length() <= 0)
      {
        // Fall back to the track's URI
        trackDescription = audioItem.getUri();
        if (trackDescription == null || trackDescription.length() <= 0) trackDescription = "";
        else trackDescription = audioItem.getUri();
      }
      else
      {
        // We have a tag, try to fetch the artist, album, and year
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // The fields present are joined with ", " inside one pair of parentheses. For example,
        // title "Kyrie", artist "Choir", no album and year "1998" give "Kyrie (Choir, 1998)". With
        // none of the three present, no parentheses are added.
        if (hasArtist || hasAlbum || hasYear)
        {
          trackDescription += " (";
          
          if (hasArtist)
          {
            trackDescription += artist;
            if (hasAlbum)
            {
              trackDescription += ", " + album;
            }
            if (hasYear)
            {
              trackDescription += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            trackDescription += album;
            if (hasYear)
            {
              trackDescription += ", " + year;
            }
          }
          else if (hasYear)
          {
            trackDescription += year;
          }
          
          trackDescription += ")";
        }        
 
        // A server URI is appended only on the tagged branch. An untagged track already shows
        // its URI as the description.
        boolean isLiveStream = audioItem.isUriShared();
        if (isLiveStream)
        {
          // The space is added only when text already precedes the URI.
          if (trackDescription.length() > 0)
            trackDescription += " ";
          
          trackDescription += audioItem.getUri();
        }
      }
    }
    
    // getString formats the listening_to resource with the description as its only argument.
    return this.getString(R.string.listening_to, trackDescription);
  }
  
  /*
   * Save the specified audio item as the ringtone, notification sound, or
   * alarm sound
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    // See if storage is mounted
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {    
      // Checks run in order: mounted storage, a playlist, a valid index, then the track type. Each
      // failure shows its own long toast and starts nothing.
      if (playlist != null)
      {
        // Stays null for an out-of-range index, which leads to the could-not-get-item toast.
        AudioItem item = null;
        
        // Get the item to save as the ringtone
        if (playlist.isValidIndex(itemIndex))
        {
          item = playlist.getItem(itemIndex);
        }
        if (item != null)
        {
          // Live streams cannot be used as ringtones
          boolean isLiveStream = item.getTrackType().isStream();
          if (isLiveStream)
          {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            // See if the device has a telephony interface capable of handling a ringtone
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              // Only the ringtone type needs a phone; notification and alarm sounds are still set
              // on devices without telephony.
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // Set the ringtone
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              // The work is handed to SetRingtoneService along with the item, the playlist folder
              // and the type; its result comes back as a broadcast to SetRingtoneReceiver.
              ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              ringtoneIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);              
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }  
    else
    {
      // getRingtoneTypeName throws for any type other than ringtone, notification or alarm; every
      // caller in this class passes one of those three constants.
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  
  /*
   * Start a PlaylistManager service to load the playlist
   */
  private void loadPlaylist(long maxAge)
  {
    // The result arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
    // the second one triggers expandPlaylist. The maximum age is passed to the manager in
    // milliseconds.
    Intent playlistManagerIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.action.LOAD", null, this, Radio91838_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91838_playlist.json");
    playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistManagerIntent);
  }
  
  /*
   * Update the playlist in the adapter
   */
  void updateListAdapter(ListView listView)
  {
    // A null list view skips everything, including the first-launch auto-play check.
    if (listView != null)
    {    
      PlaylistAdapter listAdapter = null;
      
      // Set the list adapter
      if (this.getListAdapter() == null)
      {
        // The first call creates and installs the adapter; later calls swap the playlist into the
        // existing adapter instead of replacing it.
        listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91838);
        this.setListAdapter(listAdapter);
      }
      else
      {
        listAdapter = (PlaylistAdapter)this.getListAdapter();
        if (listAdapter != null)
        {
          listAdapter.setPlaylist(playlist);
        }
      }

      // Scroll to previously-set position
      SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        // These values are written by savePlaybackState; without them the list starts at row 0
        // with no offset.
        int listIndex = settings.getInt("listIndex", 0);
        int listTop = settings.getInt("listTop", 0);
        this.getListView().setSelectionFromTop(listIndex, listTop);
      }

      // On the first launch, start the first track if the service is not playing this playlist
      if (firstLaunch)
      {
        // firstLaunch is cleared only once both the playlist and the service exist, so a call made
        // before the service connects leaves it set and a later call retries.
        if (playlist != null && audioService != null)
        {
          boolean audioServicePlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
          // Starts track 0 when the service asks to start playing, or when it is idle and holds a
          // different playlist; a service already on this playlist keeps its track.
          if (audioService.shouldStartPlaying() || (audioService.isIdle() && !audioServicePlaylistIsSame))
          {
            playTrack(0);
          }
          firstLaunch = false;
        }
      }
    }
  }
  
  /*
   * Set the playlist mode (sequential or shuffle) and optionally show a meessage on-screen
   */
  private void setPlaylistMode(PlaylistMode playlistMode, String messageText)
  {    
    // Set both the local playlist and the service playlist's modes
    if (playlist != null) playlist.setPlaylistMode(playlistMode);
    
    // The service may hold its own playlist object, so the mode is set on it as well as on the
    // local one.
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();      
    }
    if (servicePlaylist != null) servicePlaylist.setPlaylistMode(playlistMode);
    
    // Write the preferences
    SharedPreferences settings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        // Stored by enum name in the shared AudioActivity preferences file, unlike the list
        // position, which goes to this activity's own preferences; commit writes synchronously.
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    
    // The options menu passes null, so changes made there show no toast.
    if (messageText != null && messageText.length() > 0)
    {
      showToast(messageText);
    }
  }


  /*
   * Set the repeat mode (none, one, all) and optionally show a meessage on-screen
   */
  private void setRepeatMode(RepeatMode repeatMode, String messageText)
  {    
    // Set both the local playlist and the service playlist's modes
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.setRepeatMode(repeatMode);
    
    // Write the preferences
    SharedPreferences settings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        // readRepeatMode parses this name back with RepeatMode.valueOf, so the key must only ever
        // hold an enum constant name.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (messageText != null && messageText.length() > 0)
    {
      showToast(messageText);
    }
  }
  
  /*
   * Creates a text message
   */
  private void showToast(String messageText)
  {
    if (messageText != null && messageText.length() > 0)
    {
      // One Toast is kept and its text replaced, so repeated shuffle or repeat taps update one
      // toast instead of creating a new one each time.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(messageText);
        toast.show();
      }
    }
  }
  
  /*
   * Update the pause and play buttons according to the current playback state
   */
  void updatePlayPauseButtons(boolean playing)
  {
    // Update the play and pause button
    boolean streaming = playing && isPlayingPlaylist();

    // The buttons are looked up on first use and cached. Pause shows only while audio is playing
    // and the service holds this playlist; playback of another playlist still shows play.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (streaming)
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
      if (streaming)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /*
   * See if the track with the specified URI is in the audio cache
   */
  private boolean isTrackCached(String uri)
  {
    // Returns false whenever the cache service is unbound, so the context menu then offers to
    // cache the track rather than delete it.
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }
  
  /*
   * Play the specified item
   */
  private void playTrack(int position)
  {
    // The position is used both as the playlist index and as the adapter position, so the two must
    // line up.
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    // Requires a list adapter to be installed already; updateListAdapter sets it, and this call
    // fails without one.
    AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(position);
    if (audioItem != null)
    {
      if (audioService != null)
      {
        // The service receives the playlist, refreshes and has auto-play turned off before the
        // play intent, which carries the track index, is started.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setAutoPlay(false);
        
        Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
        startService(audioServiceIntent);
        
        // Clearing the cached view makes the next updateProgress reset the title from
        // getNowPlayingText, because updateProgress writes the title only while this field is
        // null.
        trackTitleView = null;
        
        // When not yet bound, the same play intent is used to bind, and progress updates wait for
        // the connection; when already bound, progress is refreshed at once.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          this.bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateProgress();
        }
      }
    }
  }
  
  /*
   * Apply the specified playlist to the audio service, keeping the current track
   */
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    // Does nothing without a bound service or a new playlist. When the service has no playlist
    // yet, the new one is applied directly.
    if (audioService != null && newPlaylist != null)
    {      
      Playlist oldPlaylist = audioService.getPlaylist();
      
      if (oldPlaylist != null)
      {
        // prepareComparison is called before matches, so it runs first on every comparison made
        // here.
        Playlist.prepareComparison();        
        // When the service's playlist still matches the activity's current playlist, the index
        // search is skipped and only the player state is copied.
        if (!oldPlaylist.matches(playlist))
        {
          // A service holding some other playlist keeps it: the method returns before setPlaylist.
          if (!oldPlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
        
          int currentTrack = -1;
          
          // Try to find a matching item
          currentTrack = oldPlaylist.getCurrentIndex();
          // The old index is reused only when the item at that index is the one the service is
          // playing; otherwise the playing item is searched for in the new playlist.
          if (currentTrack == -1 || (!AudioItem.isSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
          {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null)
            {
              // Try to find the current item in the new playlist by comparing objects
              currentTrack = newPlaylist.indexOf(currentAudioItem);
              if (currentTrack == -1)
              {
                // Could not find it by object, try to find it by name
                currentTrack = newPlaylist.indexOfUri(currentAudioItem.getUri());
              }
            }
            else
            {
              currentTrack = -1;
            }
          }
          
          // When no valid index was found (-1), the new playlist's current index is left
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
        }
        // Copying the service state into the new playlist gives the list rows the same playing or
        // paused state.
        newPlaylist.setPlayerState(audioService.getState());
      }
      
      // Apply the playlist to the service
      audioService.setPlaylist(newPlaylist);      
      audioService.refresh();
    }
  }
  
  /*
   * Set the playback time indicator according to the specified position
   */
  void setTimeText(String time)
  {
    // The view is looked up once and cached; onStop does not clear this cache.
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(time);
    }
  }
  
  /*
   * Get the name of the ringtone, notification, or alarm from its type
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String ringtoneTypeName = "";
    
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = this.getString(R.string.alarm_sound);
        break;
      default:
        // Any other type is rejected with an exception rather than a blank name.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    
    return ringtoneTypeName;
  }
  
  /*
   * Set the status text at the top of the activity
   */
  private void setTrackTitle(String title)
  {
    // Stored even when the view cannot be found, so the saved state and the Stopped handling still
    // see the latest text.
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

  /*
   * Stop the blink timer and show the time
   */
  private void startProgressTimer()
  {
    // The timer is stopped only once the time view has been found, so that the view is shown
    // again.
    if (hideControlsTimer != null)
    {
      if (timeCurrentView != null)
      {
        hideControlsTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /*
   * Reset the seek bar to zero
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    // The time text resets to "0:00" even when no seek bar exists in the layout.
    setTimeText("0:00");
  }
  
  /*
   * Start the blink timer, which blinks the time while playback is paused
   */
  private void stopProgressTimer()
  {
    if (hideControlsTimer != null)
    {
      // When no timer exists, nothing happens.
      hideControlsTimer.start();
    }
  }

  /*
   * Start the playlist manager to expand the playlist
   */
  final void expandPlaylist()
  {
    // Start the process to expand the playlist
    Intent playlistManagerIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio91838_PlaylistManager.class);
    
    // Start with an empty playlist with the current the repeat and shuffle states applied
    Playlist emptyPlaylist = new PlaylistExpander(this)
      .setName("Radio91838/radio_playlist_457519_412595_91838")
      .setLoadMode(PlaylistLoadMode.AUTOMATIC)
      .setPlaylistMode(getPlaylistMode())
      .setRepeatMode(RepeatMode.OFF)
      .setOwner(this.getClass().getName())
      .build();
    
    // If the builder returns null, a toast is shown and the list is redrawn with the existing
    // playlist, and no expansion is started.
    if (emptyPlaylist != null)
    {
      // The playlist is passed to the manager through its static current-playlist slot rather than
      // in the intent, so it must be set before startService.
      Radio91838_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
      
      // The manager receives resource array ids for files, titles, descriptions and track types,
      // and reads the arrays itself.
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91838_track_files);
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91838_track_titles);
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91838_track_descriptions);
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91838_track_types);
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91838_playlist.json");
      // The manager is asked to save after expanding, which is why the EXPANDED branch of
      // PlaylistManagerReceiver does not call savePlaylist.
      playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  
      startService(playlistManagerIntent);
      
      // If the menu has not been created yet, this only sets progressPending.
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(this.getListView());
    }
  }

  /*
   * Get the repeat mode saved by setRepeatMode, OFF if none was saved
   */
  RepeatMode readRepeatMode()
  {
    // valueOf throws IllegalArgumentException on a value that is not a constant name; with nothing
    // saved, the default OFF is parsed.
    return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  /*
   * Get the playlist mode
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode playlistMode = null;
      
    if (playlistMode == null)
    {
      // Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL when
      // neither exists.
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
        playlistMode = PlaylistMode.SEQUENTIAL;
      }
    }
    
    return playlistMode;
  }  
  /*
   * Save the player state, the track position, and the list position to
   * the settings
   */
  private void savePlaybackState()
  {    
    // Records the first visible row and that row's pixel top. For example, row 5 scrolled up by 12
    // px stores listIndex 5 and listTop -12, which updateListAdapter passes to
    // setSelectionFromTop.
    int listIndex = this.getListView().getFirstVisiblePosition();
    View topView = this.getListView().getChildAt(0);
    int listTop = (topView == null) ? 0 : topView.getTop();
    
    SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      // Write the current player state out to the shared preferences
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", listTop);
        if (playlist != null)
        {
          // The player state and current track are written only when a playlist exists; otherwise
          // only the list position is stored.
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  /*
   * See if this activity's playlist is the one loaded in the audio service
   */
  final boolean isPlayingPlaylist()
  {
    boolean isPlayingPlaylist = false;
    
    if (audioService != null && playlist != null)
    {
      // The playlists are compared with isSamePlaylist(), not by identity, so a reloaded copy of the same
      // playlist still counts.
      isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    return isPlayingPlaylist;
  }

  
  /*
   * Determines if the device has a phone that can receive phone calls
   * and set a ringtone
   */
  private boolean hasTelephony()
  {
    // Defaults to true when no TelephonyManager is available, so the ringtone entry is still
    // offered then.
    boolean hasTelephony = true;

    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      // Any phone type other than PHONE_TYPE_NONE counts as telephony.
      hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasTelephony;
  }

  /*
   * Create an intent to share the audio currently being played
   */
  private Intent createShareIntent()
  {
    String shareText = "";
    // The text comes from the service's now-playing text when the service has a current track,
    // otherwise from the playlist's current item, and otherwise from the station name.
    if (audioService != null && audioService.hasCurrentTrack())
    {
      String nowPlayingText = audioService.getNowPlayingText();
      // The no_track placeholder is never shared as a title.
      if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) shareText = this.getString(R.string.listening_to, nowPlayingText);

      AudioItem nowPlayingItem = audioService.getCurrentItem();
      if (nowPlayingItem != null)
      {
        // Only items marked with a shared URI add their URI after the text.
        if (nowPlayingItem.isUriShared())
        {
          if (shareText.length() > 0) shareText += " ";
          shareText += nowPlayingItem.getUri();
        }
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      // describeTrack always returns listening_to formatted text, even for a null item.
      shareText = describeTrack(playlist.getCurrentItem());
    }
    
    // With no text from either source, the share names the station, using the accent color to pick
    // it.
    if (shareText.length() == 0) shareText = this.getString(R.string.listening_to, UiHelper.getStationName(this, accentColor));
        
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    
    return shareIntent;
  }
  
  /*
   * Show the refresh progress indicator
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      // Replaces the refresh icon with an indeterminate progress layout.
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      // No menu item exists yet, so onCreateOptionsMenu shows the progress when it finds this flag
      // set.
      progressPending = true;
    }
  }
  
  /*
   * Hide the refresh progress indicator
   */
  final void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    
    // Clearing the flag stops a later menu rebuild from showing the spinner again.
    progressPending = false;
  }

  /*
   * Update the progress information and update again in one second if playing
   */
  final void updateProgress()
  {    
    // Does nothing unless the service is bound and playing this activity's playlist.
    if (audioService != null && isPlayingPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        // The title is written only when the cached view is null, which playTrack and onStop
        // arrange on purpose.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int position = audioService.getPosition();
        // -1 from getPosition means no position is known, and it shows as "0:00".
        if (position != -1)
        {
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          setTimeText("0:00");
        }
      
        // Update again in one second
        boolean playing = audioService.isPlaying();
        // Reposts itself every 1000 ms only while playing and only once the time view is found; a
        // pause or stop ends the chain.
        if (playing && timeCurrentView != null)
        {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /*
   * Save the current playlist as a JSON file
   */
  final void savePlaylist()
  {
    // Start the process to save the playlist
    Intent playlistManagerIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.action.SAVE", null, this, Radio91838_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91838_playlist.json");
    
    // Passed through the manager's static slot before the save intent starts, as in
    // expandPlaylist.
    Radio91838_PlaylistManager.setCurrentPlaylist(playlist);
        
    startService(playlistManagerIntent);
  }  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {    
    super.onActivityResult(requestCode, resultCode, resultData);
  }
  
  @Override
  public void onBackPressed()
  {
    // The tracker is told about the back press before the activity finishes.
    ActivityTracker.onBackPressed(this);
    
    super.onBackPressed();
  }
  
  /*
   * Handle button clicks
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      
      // Play pushes this playlist into the service and plays its current index, or index 0 when
      // there is no playlist.
      if (id == R.id.play)
      {
        if (audioService != null)
        {         
          audioService.setPlaylist(playlist);
          audioService.refresh();
 
          Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
          startService(audioServiceIntent);
        }        
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioServiceIntent);
        }        
      }
      
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioServiceIntent);
        }        
      }
      
      else if (id == R.id.prev)
      {
        // Prev and next go to the service when it plays this playlist; otherwise they only move
        // the local playlist's current index and redraw the rows.
        if (isPlayingPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);          
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();                  
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);          
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(AdvanceReason.MANUAL);
            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();              
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      else if (id == R.id.indicator_shuffle_box)
      {
        // Toggles between shuffle and sequential, starting from whichever mode getPlaylistMode
        // reports.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from the saved preference
        // rather than from the playlist's mode.
        RepeatMode repeatMode = readRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }
  
  /*
   * Handle clicks on the context menu items
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean retValue;
    int itemId = item.getItemId();
    
    // An item id of -1 is passed straight to the superclass.
    if (itemId == -1)
    {
      retValue = super.onContextItemSelected(item); 
    }
    else
    {       
      retValue = true;
      
      // The item id carries the list position set in onCreateContextMenu; listOffset turns it into
      // a playlist index.
      int itemIndex = listOffset + itemId;
      
      // The group id selects the action: 1 to 3 set a sound, 4 shares, 6 shows info, 11 and 12
      // cache, 13 cancels, 19 deletes from the cache, 14 and 15 play, 16 pauses, 17 stops and 18
      // resets.
      switch (item.getGroupId())
      {
      case 1:
        {
          // Each sound group is checked again against its allow flag before setRingtone is called.
          if (ringtoneAllowed)
          {
            setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          }
          
          break;
        }
        
      case 2:
        {
          if (notificationSoundAllowed)
          {
            setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          
          break;
        }

      case 3:
        {
          if (alarmSoundAllowed)
          {
            setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          }
          
          break;
        }
        
      case 4: {
        
        if (shareAllowed)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex); 
            if (audioItem != null)
            {
              String shareText = describeTrack(audioItem);
              // describeTrack fills its text into listening_to, so this fallback applies only when
              // that formatted result is empty.
              if (shareText.length() == 0) shareText = this.getString(R.string.listening_to, UiHelper.getStationName(Radio91838.this, accentColor));              
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
       
        break;
      }
  
      case 6:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              audioItem.getTrackType().isStream();
              // The item is stored for onPrepareDialog, which starts the right info task when the
              // progress dialog 3 is prepared.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          
          break;
        }
        
      case 11:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              // Caching applies only to cacheable items that are not live streams; other items are
              // ignored without a message.
              if (audioItem.isCacheable())
              {
                boolean isLiveStream = audioItem.getTrackType().isStream();
                if (!isLiveStream)
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(audioItem.getUri(), false, true);
                  }
                  else
                  {
                    // Without a bound cache service, the download request goes as an intent.
                    // AUTOPLAY is true here, so the DOWNLOADED broadcast later makes
                    // AudioCacheServiceReceiver start the track.
                    Intent cacheServiceIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                    cacheServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                    this.startService(cacheServiceIntent); 
                  }
                }
              }
            }
          }
          break;
        }
        
      case 12:
        {          
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              if (audioItem.isCacheable())
              {
                boolean isLiveStream = audioItem.getTrackType().isStream();
                if (!isLiveStream)
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(audioItem.getUri(), false, false);
                  }
                  else
                  {
                    Intent cacheServiceIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                    // The cache-only request sets AUTOPLAY to false, so the finished download is
                    // not played.
                    cacheServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                    this.startService(cacheServiceIntent);
                  }
                }
              }
            }
          }
          
          break;
        }
        
      case 13:
        {
          // Cancelling needs a bound cache service; there is no intent fallback.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          } 
          break;
        }
        
      case 19:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              // Deletion goes to the bound service, or else to a DELETE intent; the DELETED
              // broadcast only triggers a list redraw.
              audioCacheService.deleteCached(audioItem.getUri());
            }
            else
            {
              Intent cacheServiceIntent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
              startService(cacheServiceIntent); 
            }
          }
        }
        
        break;
      }
      
      case 14:
        {
          // Groups 14 and 15 both play the chosen item.
          playTrack(itemIndex);
          break;
        }
        
      case 15:
      {
        playTrack(itemIndex);
        break;
      }
        
      case 16:
        {
          boolean playPlaylist = false;
          
          if (audioService != null && playlist != null)
          {
            // The pause is sent only when the service holds this playlist and the chosen item is
            // its current one.
            playPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
            if (playPlaylist)
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
              Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(playIntent);
            }
          }
          
          break;
        }
        
      case 17:
        {
          boolean stopPlaylist = false;
          
          if (audioService != null && playlist != null)
          {
            stopPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
            if (stopPlaylist)
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
            
          break;
        }
        
      case 18:
        {
          boolean resetPlaylist = false;
          boolean reset = false;
          
          if (audioService != null && playlist != null)
          {
            // For the playing item, the service releases the track and its saved progress is reset
            // to 0. For any other item, only the cache progress is reset, and that needs the cache
            // service.
            resetPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
            if (resetPlaylist)
            {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.releaseTrack();              
              reset = true;
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
              }
            }
            else if (audioCacheService != null)
            {
              reset = true;
              audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
            }
          }
            
          // The rows are redrawn only when a reset actually happened.
          if (reset)
          {
            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
          }
          
          break;
        }        
        
      default:  
        // Unknown groups are passed to the superclass, which sets the return value.
        retValue = super.onContextItemSelected(item);
        break;
      }
    }
    
    return retValue;
  }
  
  /*
   * Called when the activity is first launched
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // The content view must be set before the stub and the buttons below are looked up.
    this.setContentView(R.layout.audio_list);
        
    // Inflate the music controller
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The stub is inflated with the radio control layout; NO_ID leaves the inflated view with
      // its own id.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls != null)
      {
        TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
          try
          {
            // A parse failure raises IllegalArgumentException, which is caught and leaves the
            // layout's own text color.
            final String titleForeground = "#bebebe";
            trackTitle.setTextColor(ColorParser.parse(titleForeground));
          }
          catch (IllegalArgumentException e)
          {
          }
        }
      }
      else
      {
        stub.setVisibility(View.GONE);
      }
    }
    
    // The buttons found here are cached, so updatePlayPauseButtons reuses them.
    if (playButton == null)
    {
      playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null)
    {
      stopButton = (ImageButton)this.findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // Resolved only while still at the -1 sentinel.
    if (accentColor == -1) accentColor = UiHelper.getThemeId(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
      UiHelper.applyTheme(this, actionBar, accentColor);
    }
    
    // setBackgroundColor reads this as ARGB, so the top byte 0x7F makes the dark overlay partly
    // transparent.
    final int listFrostingColor = 0x7F333333;
    View frostingView = findViewById(R.id.background_frosting);
    if (frostingView != null)
    {
      frostingView.setBackgroundColor(listFrostingColor);
    }

    // Prepare to create audio list
    ListView listView = getListView();
    // Long presses on the list open the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    boolean wasPlaying = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a track info item was saved, meaning an info fetch was in progress before
      // recreation.
      wasPlaying = trackInfoItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      
      // Puts the saved status text back into the title line.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Drives the one-time auto-play check in updateListAdapter.
    firstLaunch = (savedInstanceState == null);

    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist.
    if (!Radio91838_PlaylistManager.isLoadingOrExpanding(this))
    {
      // See if playlist expansion is enabled; if it is, load the saved playlist,
      // otherwise, build it from the static resources
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio91838_track_types, R.array.Radio91838_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // The maximum age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a plain start. It
        // drops to 0 when the info dialog was showing or an info item was saved.
        loadPlaylist((!showingTrackInfo && !wasPlaying) ? 86400000L : 0L);
      }
      else
      {
        // Create the playlist from a static description
        playlist = new PlaylistExpander(this)
          .setName("Radio91838/radio_playlist_457519_412595_91838")
          .setResources(this, R.array.Radio91838_track_files, R.array.Radio91838_track_titles, R.array.Radio91838_track_descriptions, R.array.Radio91838_track_types)
          .setLoadMode(PlaylistLoadMode.AUTOMATIC)
          .setPlaylistMode(getPlaylistMode())
          .setRepeatMode(RepeatMode.OFF)
          .setOwner(this.getClass().getName())
          .build();

        // The static playlist is built synchronously here, so the adapter can be installed at
        // once.
        this.updateListAdapter(listView);
      }
    }
    else
    {
      // On recreation, the expandable flag and refresh action come from saved state; only a fresh
      // start recomputes them.
      if (savedInstanceState == null)
      {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio91838_track_types, R.array.Radio91838_track_files);
        needRefreshAction = playlistIsExpandable;        
      }
      
      // Shows the spinner for an expansion that is still running.
      if (Radio91838_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // Set up to change the volume when the volume buttons are pressed
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.onCreate(this);
    
    WindowHelper.applySettings(this);
    
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Records the display rotation; it stays -1 if no display is returned.
    if (display != null) screenRotationValue = display.getRotation();
  }

  /*
   * Create context menu
   * 
   * @see android.app.ListActivity#onCreateContextMenu(android.view.ContextMenu,
   * android.view.View, android.view.ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Adds listOffset to the row position to get the playlist index; menu items store the raw
    // position, which onContextItemSelected offsets again.
    int itemIndex = info.position + listOffset;
    
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem audioItem = playlist.getItem(itemIndex);
      
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.getTitle());
        // The info entry and a title header are added only for a non-null item; otherwise a
        // generic header title is used.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if (ringtoneAllowed && hasTelephony()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      // Cache entries appear only for cacheable non-stream items: delete when the file is already
      // cached, otherwise cache-and-play and cache-only.
      if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream())
      {
        if (isTrackCached(audioItem.getUri()))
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
  
  /*
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 0: {
        // Dialog 0 comes from DialogFactory.
        dialog = DialogFactory.create(this);          
        break;
      }
      
      case 2: {
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The view is kept in a field so onPrepareDialog can fill it each time dialog 2 is shown.
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
  
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                              .setView(trackInfoView)
                                              .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener2(this))
                                              .setOnCancelListener(new ResetFlagOnCancelListener2(this))
                                              .create();
        
        break;
      }
        
      case 3: {
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog 3 goes to AbortTaskOnCancelListener.
        progressDialog.setOnCancelListener(new AbortTaskOnCancelListener(this));
        dialog = progressDialog;
        break;
      }
      
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // Create the share intent if the menu item has an action provider
    if (shareProviderEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
        if (shareActionProvider != null)
        {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          // The share intent is built once when the menu is created, from whatever is playing at
          // that moment.
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
      
    // The default menu is inflated after the radio menu, so its items follow.
    menuInflater.inflate(R.menu.default_options_menu, menu);
    
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Shows progress that was requested before this menu existed.
      if (progressPending)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    // The superclass result is returned unchanged.
    boolean retVal = super.onCreateOptionsMenu(menu);
    
    return retVal;
  }

  @Override
  protected void onDestroy()
  {
    ActivityTracker.onDestroy(this);
    
    super.onDestroy();
    
    if (trackInfoTask != null)
    {
      // cancel(true) also asks a running fetch to interrupt; the field is cleared afterwards.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    audioService = null;
    
    // Both drawables are released from the album art view before the reference is dropped.
    if (albumArtView != null)
    {
      albumArtView.setImageDrawable(null);
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Negative indexes are not played, but the superclass is still called.
    int itemIndex = position + listOffset;
    if (itemIndex >= 0)
    {
      playTrack(itemIndex);
    }
    super.onListItemClick(l, v, position, id);
  }

  /*
   * Handle clicks on the options menu items
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    
    switch (item.getItemId())
    {
      case R.id.stop: {
        if (audioService != null)
        {
          Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioServiceIntent);
        }        
        handled = true;
        break;
      }
      
      case R.id.refresh: {

        // The list position and player state are saved before expanding, so the list can return to
        // the same place after the new playlist arrives.
        savePlaybackState();
        expandPlaylist();
        
        handled = true;
        break;
      }   
      case R.id.share: {
        startActivity(createShareIntent());
        handled = true;
        break;
      }
      
      case R.id.shuffle_mode_on: {
        // Shuffle items leave handled false, so UiHelper and then the superclass still receive the
        // item after the mode is set.
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        handled = false;
        break;
      }
      
      case R.id.shuffle_mode_off: {
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      
      case R.id.repeat_mode_off: {
        // Repeat items are handled only when a playlist exists; otherwise they fall through to
        // UiHelper.
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      
      case R.id.repeat_mode_single: {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
    
      case R.id.repeat_mode_all: {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      
      case R.id.goto_current_track: {
        // Always shows the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        
        handled = true;
        break;
      }
    }
    
    if (!handled)
    {
      // Items not handled here are offered to UiHelper first and then to the superclass.
      handled = UiHelper.handleOptionsItem(this, item);
    }
    
    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean retVal = super.onPrepareOptionsMenu(menu);
    
    return retVal;
  }
  
  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);
    super.onPause();
    // The list position and player state are saved on every pause, after the superclass call.
    savePlaybackState();
    
    // Cleared on every pause; onRetainNonConfigurationInstance sets it again.
    retainingConfiguration = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    switch (id)
    {
      case 2: {

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (showingTrackInfo)
        {
          if (trackInfoView != null)
          {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            
            if (textView != null)
            {       
              // An empty or missing title shows the track_has_no_title text instead.
              if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                textView.setText(trackInfoTitle);
              else
                textView.setText(this.getString(R.string.track_has_no_title));              
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            
            // The artist, album, year, shoutcast and description sections follow one rule: a
            // non-empty value shows its heading, line and text, and an empty one hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              
              if (textView != null)
              {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);              
              }
            }            
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              
              if (textView != null)
              {
                textView.setVisibility(View.GONE);              
              }              
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              
              if (textView != null)
              {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);              
              }
            }            
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              
              if (textView != null)
              {
                textView.setVisibility(View.GONE);              
              }              
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
              if (heading != null)
              {
                heading.setVisibility(View.VISIBLE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.VISIBLE);
              }
              
              if (textView != null)
              {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);              
              }
            }            
            else
            {
              if (heading != null)
              {
                heading.setVisibility(View.GONE);
              }
              
              if (line != null)
              {
                line.setVisibility(View.GONE);
              }
              
              if (textView != null)
              {
                textView.setVisibility(View.GONE);              
              }              
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              
              if (line != null)
                line.setVisibility(View.VISIBLE);
              
              if (textView != null)
              {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);              
              }
            }            
            else
            {
              if (heading != null)
                heading.setVisibility(View.GONE);
              
              if (line != null)
                line.setVisibility(View.GONE);
              
              if (textView != null)
                textView.setVisibility(View.GONE);              
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              
              if (line != null)
                line.setVisibility(View.VISIBLE);
              
              if (textView != null)
              {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                
                // Scroll a little later when the layout is ready
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                  // The scroll is posted so it runs after the dialog's layout has been done.
                  Runnable scrollRunnable = new ScrollToSavedPositionRunnable(this, scrollView);
                  scrollView.post(scrollRunnable);
                } 
              }
            }            
            else
            {
              if (heading != null)
                heading.setVisibility(View.GONE);
              
              if (line != null)
                line.setVisibility(View.GONE);
              
              if (textView != null)
                textView.setVisibility(View.GONE);              
            }
          } 
        }
        break;
      }
      
      case 3: {
        // Dialog 3 starts the info fetch for trackInfoItem; its callback receives the result.
        AudioItem item = trackInfoItem;
        if (item != null)
        {
          boolean isLiveStream = item.getTrackType().isStream();
          // Live streams get StreamInfoTask, assets get AssetLoadTask and every other item gets
          // FileInfoTask.
          if (isLiveStream)
          {
            trackInfoItem = item;
            ExtendedMetadataCallback callback = new ExtendedMetadataCallback(this, item);
            
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback); 
            trackInfoTask = streamInfoTask; // Save in member variable so we can cancel in onDestroy
            streamInfoTask.execute(item.getUri());
          }
          else
          {
            trackInfoItem = item;
            
            TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
            if (item.isAsset())
            {
              AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
              trackInfoTask = assetLoadTask; // Save in member variable so we can cancel in onDestroy
              try
              {
                String fileName = item.getUri();
                String audioFolder = playlist != null ? playlist.getFolder() : null;
                // The folder is prefixed only when it is non-empty. For example, folder "audio"
                // and file "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
                String audioUri = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + fileName : fileName;
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioUri);                
                assetLoadTask.execute(assetFileDescriptor);
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the task and item are dropped and
                // ShowTrackInfoRunnable6 is posted to the handler instead.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new ShowTrackInfoRunnable6(this, item));
                }
              }
            }
            else
            {
              FileInfoTask fileInfoTask = new FileInfoTask(callback);
              
              trackInfoTask = fileInfoTask; // Save in member variable so we can cancel in onDestroy
              fileInfoTask.execute(item.getUri());
            }

          }
        }
        else
        {
          // With no item to fetch, ToastOnFailureRunnable is posted.
          if (handler != null)
          {
            handler.post(new ToastOnFailureRunnable(this));
          }
        }
        break;
      }
      
      default:
        break;
    }
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a SAVED
    // status reloads with a one-day maximum age, and any other status does nothing.
    if (playlistIsExpandable)
    {
      ActivityTracker.onRestart();
      PlaylistStatus playlistStatus = Radio91838_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
      
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
    // Held until onResume, after the list exists again.
    listState = state.getParcelable("listState");
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    // Restore the list position saved earlier
    if (listState != null)
    {
      // Applied once and then cleared, so a later resume does not jump back to this position.
      this.getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Set before the superclass call, whose result is returned unchanged.
    retainingConfiguration = true;
    Object retObject = super.onRetainNonConfigurationInstance();
    
    return retObject;
  }
  
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    
    // The list state is also kept in the field, not only in the bundle.
    listState = this.getListView().onSaveInstanceState();
    state.putParcelable("listState", listState);
    // The info item is saved only when one is set; onCreate treats its presence as a fetch that
    // was under way.
    if (trackInfoItem != null)
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing; otherwise the
    // last stored value is written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressPending);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    state.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    ActivityTracker.onStart(this);
    
    UiHelper.applyActionBarTheme(getSupportActionBar(), accentColor);
    
    // Read on every start, so preference changes apply when the activity returns.
    playbackType = PodcastPreferences.getDefaultPlayerType(this);

    // Bind the service
    if (!serviceBound && !serviceBindRequested)
    {
      // Marked before bindService so a second start does not bind again while this bind is
      // pending.
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
      
      // Create a player state if one did not exist
      serviceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
      
      // BIND_AUTO_CREATE creates the audio service if it is not running; the START action and
      // player type extra travel with the bind intent.
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind the cache service, which loads this activity's cache
    if (audioCacheService == null)
    {
      // Binding again happens only while the field is null, which onStop restores.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // clears the field, so start and stop stay paired.
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
      filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
      registerReceiver(audioCacheServiceReceiver, filter);
    }
     
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
      filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
      filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
      filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");      
      filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      } 
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the title, time and buttons up to date from the service if it is already known.
    updateProgress();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding.
    if (playlistIsExpandable)
    {
      if (!Radio91838_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (pendingLoadTask != null)
    {
      pendingLoadTask.cancel(true);
      pendingLoadTask = null;
    }
    
    // Unbinds only after a completed bind, and clears both bind flags so the next onStart binds
    // again.
    if (serviceBound)
    {
      this.unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    
    // Unbind the cache service
    if (audioCacheService != null)
    {
      this.unbindService(cacheConnection);
      audioCacheService = null;
    }
    
    if (audioCacheServiceReceiver != null)
    {
      this.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    if (audioServiceReceiver != null)
    {
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }    
    
    if (setRingtoneReceiver != null)
    {
      this.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null)
    {
      this.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Clears the cached title view and seek bar so they are looked up again; clearing the title
    // view also lets updateProgress rewrite the title.
    trackTitleView = null;
    seekBar = null;
    
    // Also clears progressPending, so a spinner does not reappear after restart.
    hideRefreshProgress();
    
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Posted on the time view by updateProgress with a 1000 ms delay while playback runs.
   */
  Runnable progressUpdater = new ProgressUpdateRunnable6(this);

  /*
   * Broadcast receiver for results from the SetRingtoneService
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    final Radio91838 radio;
    
    public SetRingtoneReceiver(Radio91838 radio)
    {
      this.radio = radio;
    }
    
    /*
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action))
      {        
        // Nothing is shown when the ringtone was set
      }
      else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action))
      {
        // Errors are not shown
      }
    }
  }
  
  /**
   * Receives the playlist manager's results; onStart registers it for the loaded, not-loaded,
   * saved, expanded and error actions.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Radio91838 radio;
    
    public PlaylistManagerReceiver(Radio91838 radio)
    {
      this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the one this activity showed until now.
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        // The repeat mode comes from preferences, and the playlist mode is read while playlist
        // still holds the old object, so the user's modes carry over to the new playlist.
        RepeatMode repeatMode = readRepeatMode();
        PlaylistMode playlistMode = getPlaylistMode();
        
        Playlist newPlaylist = Radio91838_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // The manager's static slot holds the result; nothing happens when it is empty.
          playlist = newPlaylist;
        
          playlist.setRepeatMode(repeatMode);
          playlist.setPlaylistMode(playlistMode);
          
          applyPlaylistToService(playlist);
          
          Radio91838.this.updateListAdapter(getListView());
          
          // The loaded playlist is saved straight away, unlike the expanded one, which the manager
          // saves itself.
          savePlaylist();
          
          // Apply the playlist to the service
          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.refresh();
          }
          
          updateProgress();
          
          // A paused service starts the blinking time display.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlayerState.Paused)
          {
            stopProgressTimer();
          }
        }
      } 
      else if ("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A playlist that could not be loaded is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        RepeatMode repeatMode = readRepeatMode();
        PlaylistMode playlistMode = getPlaylistMode();
        
        Playlist newPlaylist = Radio91838_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          
          playlist.setRepeatMode(repeatMode);
          playlist.setPlaylistMode(playlistMode);
          
          applyPlaylistToService(playlist);
          
          Radio91838.this.updateListAdapter(getListView());
          
          // Apply the playlist to the service
          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.refresh();
          }
        }
        
        // Progress is hidden even when no playlist came back.
        hideRefreshProgress();
      } 
      else if ("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
       // Intentionally blank
      }
      else if ("com.galrilio.muzicaortodoxa.Radio91838.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String playlistStatus = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
        
        if (playlistStatus != null)
        {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect, which is
          // to hide the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshProgress();
              break;
            }
            
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Found lazily by the Playing state and resetSeekBar; onStop clears it so it is looked up again.
   */
  SeekBar seekBar;
  /**
   * Found lazily by setTimeText; updateProgress posts its one-second updates on this view.
   */
  TextView timeCurrentView;
  /**
   * Runs BlinkRunnable9; stopProgressTimer starts it and startProgressTimer stops it and shows the
   * time.
   */
  ProgressTimer hideControlsTimer = new ProgressTimer(new BlinkRunnable9(this));

  /*
   * Broadcast receiver for the audio cache service
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    // Reference to the parent activity
    final Radio91838 radio;
    
    public AudioCacheServiceReceiver(Radio91838 radio)
    {
      this.radio = radio;
    }
    
    /*
     * Shows how a download goes in the title line, plays a track downloaded to be played, and
     * redraws the list, whose rows show what is cached.
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
      // The download URI is mapped to a playlist index, or -1 when there is no playlist, no URI or
      // no match.
      int itemIndex = (radio.playlist != null && fromUri != null) ? radio.playlist.indexOfUri(fromUri) : -1;
      // The row's title labels the message, or the raw URI when the track is not in the playlist.
      String title = (itemIndex != -1) ? radio.playlist.getItem(itemIndex).getTitle() : fromUri;
      
      if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        setTrackTitle(Radio91838.this.getString(R.string.downloading, title));
      }
      else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        setTrackTitle(Radio91838.this.getString(R.string.downloaded, title));
        // The track is played only when it is in the playlist and the broadcast asks for
        // auto-play.
        if (itemIndex != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false))
        {
          playTrack(itemIndex);
        }
      }
      else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action))
      {
        // The error text is taken from the FILE extra and shown only when non-empty.
        String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
        if (error != null && error.length() > 0)
        {
          setTrackTitle(error);
        }
      }
      
      // Every cache broadcast, including DELETED, ends with a redraw, because the rows show cache
      // state.
      BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
      if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Receives the audio service's state, position, now-playing text, track and error broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    final Radio91838 radio;
    
    public AudioServiceReceiver(Radio91838 radio)
    {
      this.radio = radio;
    }
    
    /*
     * Handle various broadcasts coming from the audio service
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();      
      // Every broadcast is ignored unless the service is playing this activity's playlist.
      boolean isPlayingPlaylist = isPlayingPlaylist();
      
      if (isPlayingPlaylist)
      {
        // Handle state change broadcasts
        if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action))
        {
          String playerStateValue = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
          intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
          
          // valueOf throws on a missing or unknown state string.
          PlayerState playerState = PlayerState.valueOf(playerStateValue);
          switch (playerState)
          {
          case Preparing:
            // Preparing shows the new title, switches to the pause button, stops the blink and
            // resets the seek bar and time to zero.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);

            startProgressTimer();
            
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");     
            break;
            
          case Playing:
            // The seek bar spans the track, in milliseconds like its progress.
            if (seekBar == null)
            {
              seekBar = (SeekBar)Radio91838.this.findViewById(R.id.seekbar);
            }
            if (seekBar != null && audioService != null)
            {
              // The seek bar maximum is set from the service's duration, which gives the
              // POSITION_CHANGED values a scale to fill.
              seekBar.setMax(audioService.getDuration());
            }
   
            updateProgress();

            updatePlayPauseButtons(true);
            
            startProgressTimer();
            break;
            
          case Paused:
            
            // Paused shows the play button and starts the blinking time.
            updatePlayPauseButtons(false);
            stopProgressTimer();
           
            break;
            
          case Stopped:

            // Stopped resets the seek bar and time, shows play, stops the blink and clears the
            // title unless it already shows no_track.
            resetSeekBar();
            
            // Show the play button
            updatePlayPauseButtons(false);
            
            startProgressTimer();
            
            // Reset the now playing text unless it already shows "no track"
            if (statusText != null && !statusText.equals(Radio91838.this.getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            
            break;

          default:
            break;
          }
          BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
          if (listAdapter != null) listAdapter.notifyDataSetChanged();          
        }
  
        else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // The time text is updated even when the seek bar is not found; only the bar update is
            // skipped.
            int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String trackLabel = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. While stopped, other text is blanked unless the title
          // already reads no_track.
          if (trackLabel == null || trackLabel.length() == 0)
          {
            trackLabel = Radio91838.this.getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == PlayerState.Stopped)
          {
            // While stopped, clear the text unless it already shows "no track"
            if (statusText != null && !statusText.equals(Radio91838.this.getString(R.string.no_track)))
            {
              trackLabel = "";
            }
          }
          
          setTrackTitle(trackLabel);
        }
        else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action))
        {

        }
        else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action))
        {
          // A null message leaves the title unchanged.
          String trackErrorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
          
          if (trackErrorMessage != null)
          {
            setTrackTitle(trackErrorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Bound in onStart and playTrack and unbound in onStop.
   */
  private ServiceConnection playerConnection = new PlaybackServiceConnection3(this);

  /*
   * Bind to the cache service
   */
  private ServiceConnection cacheConnection = new CacheServiceConnection12(this);

}
