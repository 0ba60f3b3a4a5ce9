/*
 * Shows a radio playlist built from resource arrays and controls its playback through a bound
 * AudioService, while downloads go through a bound AudioCacheService. Loading, expanding and
 * saving are handled by Radio91818_PlaylistManager. onCreate either asks the manager for the
 * cached playlist file or builds the playlist directly; the manager answers by broadcast, and
 * PlaylistManagerReceiver installs the result here. onStart binds both services and registers four
 * receivers that write back into this activity's package-private fields, and onStop undoes all of
 * it and saves an expandable playlist. Commands reach the service as startService intents, and
 * state comes back through broadcasts and updatePlaybackUi.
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

/**
 * An activity that displays the radio playlist and controls its playback.
 */
public class Radio91818 extends SherlockListActivity implements View.OnClickListener {
  /** The unique ID of the playlist for this class. */
  private static final String PLAYLIST_ID = "Radio91818/radio_playlist_457519_412595_91818";
  /** The filename of the cached playlist for this class. */
  private static final String PLAYLIST_FILENAME = "Radio91818_playlist.json";

  /** Key for index of current list item */
  private static final String LISTINDEX_KEY = "listIndex";
  /** Key for top of current list item */
  private static final String LISTTOP_KEY = "listTop";
  /** Key for the current player state */
  private static final String STATUS_KEY = "playerState";
  /** Key for the current track offset */
  private static final String TRACK_KEY = "currentTrack";
  /** Key for the item whose track info is being fetched */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  /** Key for showing track info dialog */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  /** Key for track info title */
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  /** Key for track info album */
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  /** Key for track info artist */
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  /** Key for track info year */
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  /** Key for track info shoutcast text */
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  /** Key for track info description */
  private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
  /** Key for scroll of track info dialog */
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  /** Key for start progress when action ready */
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  /** Key for saving need for progress (ActionBar) */
  private static final String NEED_PROGRESS_KEY = "NeedRefreshAction";
  /** Key for saving result of Playlist.needsExpansion() call in onCreate() */
  private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
  /** Key for the statusText */
  private static final String STATUSTEXT_KEY = "StatusText";

  /** The maximum age, in milliseconds, of the cached playlist (one day). */
  private static final long PLAYLIST_MAX_AGE_MSECS = 86400000L;
  /** The delay, in milliseconds, between updates of the elapsed time. */
  private static final long TIME_UPDATE_DELAY_MSECS = 1000L;

  /** Dialog IDs */
  private static final int DIALOG_ABOUT_ID = 0;
  private static final int DIALOG_TRACK_INFO_ID = 2;
  private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * Shared by all instances; it is used only for the action bar lookup in onCreate.
   */
  private static ThemeHelper helper = new ThemeHelper();

  // Set while the activity is being recreated for a configuration change
  private boolean configChanging;

  /**
   * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
   * instance state, and the service receiver compares it with the "no track" string before
   * blanking the title.
   */
  String statusText;
  /**
   * Looked up lazily. playTrack and onStop set it to null, and updatePlaybackUi rewrites the title
   * only while it is null, so clearing it forces the next update to show the service's now-playing
   * text.
   */
  private TextView trackTitleView;
  /**
   * Looked up lazily by setTimeText. updatePlaybackUi also uses this view to post the timeUpdater.
   */
  TextView timeCurrentView;
  /**
   * Set only through lazy lookups in the service receiver; onStop clears it.
   */
  SeekBar seekBar;

  private ImageView albumArtView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Rotation read in onCreate; it stays -1 if no display was returned.
   */
  private int displayRotation = -1;

  /** The {@link Playlist} used by this activity. */
  Playlist playlist;

  AsyncTask backgroundLoader;

  // State for track info dialog
  AudioItem trackInfoItem;
  /**
   * The track info fields hold what the info dialog shows. onPrepareDialog reads them,
   * onSaveInstanceState stores them, and onCreate restores them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Scroll offset of the track info dialog's scroll view, not of the list. It is stored in
   * onSaveInstanceState only while the dialog is showing.
   */
  int listScrollY;
  /**
   * The running info task. onDestroy cancels it, and it is cleared when opening an asset fails.
   */
  TrackInfoTask trackInfoLoader;
  private View trackInfoView;
  /**
   * onPrepareDialog fills the info dialog only while this is set. It is saved with the instance
   * state.
   */
  boolean showingTrackInfo;

  // The offset to the playlist
  private int playlistOffset;

  /** True when the activity was started without saved state; the first list refresh may then start the first track. */
  boolean firstLaunch;

  boolean audioCacheBound;
  /**
   * Null until the service connection supplies it, and null again after onDestroy. Callers check
   * it before every use.
   */
  AudioService audioService;
  /**
   * Null while unbound. onStart binds only while it is null, and onStop unbinds and clears it.
   * Menu actions fall back to startService intents when it is null.
   */
  AudioCacheService audioCacheService;

  /** Saved state of the ListView. */
  private Parcelable listState;

  /** Refresh menu button */
  private MenuItem refreshMenuItem;
  /** Flag set if refresh menu item needed */
  private boolean needRefreshAction;
  /** Flag set if the refresh progress should be shown once the menu item exists */
  private boolean refreshPending;
  /** Background task cancelled when the activity stops */
  private AsyncTask playlistLoader;

  // Set if the playlist owned by this activity is "expandable", e.g. more data will be added to the cached playlist
  private boolean playlistExpandable;

  // The index of the theme used by this activity
  int playingIndex = -1;

  // The player type for all tracks in this activity
  private PlayerType playerType = PlayerType.STREAM;

  /** Toast used to display status information */
  private Toast statusToast = null;

  /** Set to true if service is bound to the activity. */
  boolean serviceBound = false;
  /** Set while a bind request is pending */
  private boolean serviceBindRequested = false;

  /** Set if the ringtone menu item should show. */
  private boolean ringtoneEnabled = true;
  /** Set if the notification menu item should show. */
  private boolean notificationEnabled = true;
  /** Set if the alarm menu item should show. */
  private boolean alarmEnabled = true;
  /** Set if the share menu item should show. */
  private boolean shareEnabled = true;

  /**
   * When false, onCreateOptionsMenu removes the share item instead of setting up its provider.
   */
  private boolean shareAvailable = true;

  boolean pendingAction = false;

  // Handler for posting to the UI thread
  private final Handler uiHandler = new Handler();

  /** BroadcastReceiver that receives playback state changes from the AudioService. */
  private Radio91818$AudioServiceReceiver audioServiceReceiver;
  /** BroadcastReceiver that receives ringtone status changes from the SetRingtoneService. */
  private Radio91818$SetRingtoneReceiver setRingtoneReceiver;
  /** BroadcastReceiver that receives reports from the playlist manager. */
  private Radio91818$PlaylistManagerReceiver playlistManagerReceiver;
  /** BroadcastReceiver that receives download reports from the audio cache service. */
  private Radio91818$AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Bound in onStart and in playTrack. serviceBound and serviceBindRequested keep these paths from
   * binding twice.
   */
  private ServiceConnection playerConnection = new Radio91818ServiceConnection(this);

  private ServiceConnection cacheConnection = new Radio91818CacheServiceConnection(this);

  /**
   * The service receivers start it on Paused and stop it on every other state.
   */
  ProgressTimer progressTimer = new ProgressTimer(new Radio91818ProgressTimerListener(this));

  // Updates the timeline each second while audio is playing.
  // Runs on the UI thread.
  Runnable timeUpdater = new Radio91818TimeUpdateRunnable(this);

  /**
   * Builds a string indicating what is playing.
   */
  private String getNowPlayingText(AudioItem item) {
    // The result is wrapped in the listening_to string. It stays empty for a null item and for an
    // item with neither a title nor a URI.
    String trackName = "";

    String text = "";
    if (item != null) {
      String title = item.getTitle();
      if ((title != null) && (title.length() > 0)) {
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        text = title;
        // Example: title "Hymn", album "Live", no artist, year "1999" gives "Hymn (Live, 1999)".
        // With only an artist "Choir" it gives "Hymn (Choir)".
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        trackName = text;
        // For a shared URI, the URI itself is appended after a space so the link travels with the
        // text.
        if (item.isUriShared()) {
          String filename = item.getUri();
          if (trackName.length() > 0) trackName += " ";
          trackName += filename;
        }
      } else {
        // Without a title, the URI alone names the track.
        String filename = item.getUri();
        if ((filename != null) && (filename.length() > 0)) {
          trackName = item.getUri();
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  private void setAsRingtone(int index, int ringtoneType) {
    // Request the ringtone be set
    String state = Environment.getExternalStorageState();
    // External storage must be mounted before anything else is checked. Otherwise the user gets a
    // toast naming the sound type.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      Playlist p = playlist;
      if (p != null) {
        AudioItem item = null;
        if (p.isValidIndex(index)) {
          item = p.getItem(index);
        }
        if (item != null) {
          // Live streams are rejected before the telephony check, for every ringtone type.
          if (item.getTrackType().isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The service gets the item, the playlist folder and the type. Its answer comes back
            // as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      // getRingtoneTypeName throws for any type other than the three RingtoneManager types the
      // callers pass.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * maxAge bounds how old the cached file may be. onCreate passes 0 while track info is pending
   * and one day otherwise. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
   * which makes the receiver call expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.LOAD", null,
        this, Radio91818_PlaylistManager.class);
    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Binds the track names to the list.
   */
  void refreshList(ListView list) {
    // A null list leaves everything untouched, including the firstLaunch check.
    if (list == null) return;

    // Set the new Adapter for the list
    if (getListAdapter() == null) {
      // The first call creates the adapter. Later calls only swap the playlist into the existing
      // adapter, so the list keeps its adapter instance.
      PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91818);
      setListAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Set the list to its most recent saved state
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // These are the first visible row and its pixel offset written by savePlaybackState; both
      // default to 0.
      int index = prefs.getInt(LISTINDEX_KEY, 0);
      int top = prefs.getInt(LISTTOP_KEY, 0);
      ListView lw = getListView();
      lw.setSelectionFromTop(index, top);
    }

    // If this is the first time the playlist has been loaded,
    if (firstLaunch) {
      // If nothing has been playing, or if something has been playing but it is not part of the
      // current playlist, then automatically start playing the first track.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistPlaying = playlist.matches(servicePlaylist);
        // Track 0 starts when the service says it should start, or when it is paused on another
        // playlist. firstLaunch is cleared only once both the playlist and the service exist, so a
        // refresh before the service binds leaves the check for a later refresh.
        if (audioService.shouldStartPlaying() ||
            (audioService.isPaused() && !playlistPlaying)) {
          playTrack(0);
        }
        firstLaunch = false;
      }
    }
  }

  /**
   * Sets the playlist playback order.
   * @param mode new mode to set
   */
  private void setPlaylistMode(PlaylistMode mode, String msg) {
    // The activity's playlist and the service's playlist are updated separately, because the
    // service may hold a different Playlist object.
    if (playlist != null) {
      playlist.setPlaylistMode(mode);
    }

    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);
    }

    // Save the current player options
    SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0)) {
      showStatusToast(msg);
    }
  }

  /**
   * Sets the repeat mode.
   * @param repeatMode new mode to set
   */
  private void setRepeatMode(RepeatMode repeatMode, String msg) {
    // The service's setting and the playlist's setting are both updated. The stored name is what
    // getCurrentRepeatMode returns afterwards.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    // Save the current player options
    SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }

    if ((msg != null) && (msg.length() > 0)) {
      showStatusToast(msg);
    }
  }

  /**
   * Gets the repeat mode saved by setRepeatMode.
   * @return the saved mode, OFF if none was saved
   */
  RepeatMode getCurrentRepeatMode() {
    // OFF is used when nothing is stored. valueOf throws if the stored string is not a RepeatMode
    // constant name.
    return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  /**
   * Displays a status message in a Toast.
   * @param msg message to display
   */
  private void showStatusToast(String msg) {
    // One Toast is reused, so each new message replaces the text of the previous one instead of
    // creating another toast.
    if ((msg != null) && (msg.length() > 0)) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(msg);
        statusToast.show();
      }
    }
  }

  /**
   * Updates the Play and Pause buttons for the current player state
   * @param canStop if true, state allows stopping
   */
  void updatePlayPauseButtons(boolean canStop) {
    // canStop alone is not enough: while the service plays another playlist, the play button stays
    // visible and pause stays hidden.
    boolean playlistMatches = isPlayingThisPlaylist();
    boolean showStop = (canStop && playlistMatches);

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showStop) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showStop) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks whether the cache holds a local file for the given URI.
   * @param uri the URI of the audio file
   * @return true if the cached file exists
   */
  boolean isCached(String uri) {
    // The short-circuit means getFilePath is never called without a bound cache service or with a
    // null or empty URI.
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Starts the audio service and requests it to play the given track.
   * @param trackIndex the index of the track to be played
   */
  void playTrack(int trackIndex) {
    // Prepare the AudioList for the audio service
    if (playlist != null) {
      // The current index is set before the playlist is handed to the service, so the service sees
      // the requested track as current.
      playlist.setCurrentIndex(trackIndex);
    }

    // The item is taken from the list adapter at trackIndex, so refreshList must have installed an
    // adapter before any track is played.
    AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      // Autoplay is turned off here because playback is requested explicitly through the intent
      // below.
      audioService.setAutoPlay(false);

      // Start the service
      Intent intent = new Intent(audioService.getPlayAction(), null, Radio91818.this,
          audioService.getClass());

      intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clear the current track title so that it won't be displayed when we bind to the service.
      trackTitleView = null;

      // Once bound, the UI is refreshed immediately. Otherwise the same intent is used to bind,
      // and serviceBindRequested stops onStart from binding again.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Replaces the current playlist with a new one.
   * @param newlist new playlist to substitute
   */
  void attachPlaylist(Playlist newlist) {
    // Nothing happens until the service is bound and newlist is non-null.
    if ((audioService != null) && (newlist != null)) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepareComparison();
        // Don't touch the list if it matches the one in the audio service
        if (!currentPlaylist.matches(playlist)) {
          // Leave the service alone if the loaded list doesn't match the current list
          if (!currentPlaylist.isSamePlaylist(newlist)) {
            return;
          }
          // If the service list's current index still points at the service's current item, that
          // index is carried over to newlist unchanged, which relies on newlist keeping the same
          // order. Otherwise the item is searched in newlist, first by item and then by URI.
          int index = currentPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newlist.indexOf(item);
              if (index == -1) {
                index = newlist.indexOfUri(item.getUri());
              }
            } else {
              index = -1;
            }
          }
          // When no valid index was found, newlist keeps whatever current index it already had.
          if (newlist.isValidIndex(index)) {
            newlist.setCurrentIndex(index);
          }
        }
        // newlist takes the service's player state whenever the service had a playlist, so its
        // rows show the live state.
        newlist.setPlayerState(audioService.getState());
      }

      // This is also reached when the service had no playlist; only the early return keeps newlist
      // away from the service.
      audioService.setPlaylist(newlist);
      audioService.refresh();
    }
  }

  void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String name;

    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * statusText is stored even if the view cannot be found, so the text can still be saved and
   * compared.
   */
  void setTrackTitle(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Expand the playlist
   */
  final void expandPlaylist() {
    // Expand the list
    Intent intent = new Intent(
        "com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio91818_PlaylistManager.class);
    // First make sure there is a new playlist
    String id = PLAYLIST_ID;
    // Unlike onCreate's playlist, this one is built without resources. The resource array IDs
    // travel in the intent instead.
    Playlist p = new PlaylistExpander(this)
        .setName(id)
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
    // If there is one, pass it and its resources to the playlist manager
    if (p != null) {
      // The playlist is handed over through the manager's static slot rather than the intent.
      // PlaylistManagerReceiver reads the result back with getCurrentPlaylist.
      Radio91818_PlaylistManager.setCurrentPlaylist(p);

      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio91818_track_files);
      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio91818_track_titles);
      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91818_track_descriptions);
      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio91818_track_types);
      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",            PLAYLIST_FILENAME);
      // The manager is told to save the expanded playlist to PLAYLIST_FILENAME, so the next
      // loadPlaylist finds it.
      intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
      // ERROR_EXPANDING.
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      // When no playlist could be built, the list is redrawn from the existing playlist.
      refreshList(getListView());
    }
  }

  /**
   * Gets the playlist playback mode.
   * @return mode for the playlist
   */
  final PlaylistMode getPlaylistMode() {
    // Starts as null, so the mode is read from the playlist or the service below.
    PlaylistMode mode = null;

    if (mode == null) {
      // The precedence is the activity's playlist, then the service's mode, then SEQUENTIAL when
      // neither exists.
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

  private void savePlaybackState() {
    // Store the index of the currently visible item and its header top
    int index = getListView().getFirstVisiblePosition();
    View topView = getListView().getChildAt(0);
    int top = (topView == null ? 0 : topView.getTop());

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putInt(LISTINDEX_KEY, index);
        edit.putInt(LISTTOP_KEY, top);

        // The player state and current index are written only when a playlist exists; the scroll
        // position is written in every case.
        if (playlist != null) {
          edit.putString(STATUS_KEY, playlist.getPlayerState().name());
          edit.putInt(TRACK_KEY, playlist.getCurrentIndex());
        }
        edit.commit();
      }
    }
  }

  /**
   * Determines if the service is playing this playlist.
   * @return true if the service is playing this playlist.
   */
  final boolean isPlayingThisPlaylist() {
    boolean success = false;    // assume failure

    // The result is false whenever either the service or the playlist is missing.
    if ((audioService != null) && (playlist != null)) {
      success = playlist.matches(audioService.getPlaylist());
    }

    return success;
  }

  private boolean hasTelephony() {
    boolean result = true;        // assume has telephony

    // Telephony is assumed when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
    // having no telephony.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    return result;
  }

  private Intent createShareIntent() {
    String nowPlaying = "";
    // The service's now-playing text is preferred unless it is empty or reads "no track", and the
    // URI of a shared item is appended. Next comes the activity playlist's current item, and last
    // the station name.
    if ((audioService != null) && (audioService.hasCurrentTrack())) {
      String title = audioService.getNowPlayingText();
      if ((title != null) && (title.length() > 0) && (!(title.equals(getString(R.string.no_track))))) {
        nowPlaying = getString(R.string.listening_to, title);
      }
      AudioItem item = audioService.getCurrentItem();
      if ((item != null) && (item.isUriShared())) {
        if (nowPlaying.length() > 0) nowPlaying += " ";
        nowPlaying += item.getUri();
      }
    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
      AudioItem item = playlist.getCurrentItem();
      nowPlaying = getNowPlayingText(item);
    }
    if (nowPlaying.length() == 0) {
      // The station is chosen by playingIndex, the theme ID from onCreate.
      nowPlaying = getString(R.string.listening_to, UiHelper.getStationName(this, playingIndex));
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

    return shareIntent;
  }

  /**
   * Displays a progress indicator in the menu while the playlist is refreshed.
   */
  private void showRefreshProgress() {
    // The menu item does not exist before onCreateOptionsMenu runs. refreshPending remembers the
    // request, and onCreateOptionsMenu replays it.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Hides the progress indicator in the menu while the playlist is refreshed.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    // The pending flag is cleared as well, so a hide that comes before the menu exists cancels an
    // earlier show.
    refreshPending = false;
  }

  /**
   * Updates the current player state.
   */
  final void updatePlaybackUi() {
    // Nothing is updated while the service plays another playlist.
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        // The title is rewritten only after the view reference was cleared, by playTrack or
        // onStop. Otherwise the receivers keep it current.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        // A position of -1 means the service has no position yet, and 0:00 is shown instead.
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying() && (timeCurrentView != null)) {
          // The first tick is posted one second later on the UI thread, and only while the service
          // is actually playing.
          timeCurrentView.postDelayed(timeUpdater, TIME_UPDATE_DELAY_MSECS);
        }
      } else {
        // No current track, set the timer to zero
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Save the current playlist.
   */
  final void savePlaylist() {
    Intent intent = new Intent(
        "com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.action.SAVE", null,
        this, Radio91818_PlaylistManager.class);
    intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist is put in the manager's static slot before the service is started.
    Radio91818_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
  }

  @Override
  public void onBackPressed() {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this playlist to the service and resumes at its current index, or at 0 without
      // a playlist. PLAYER_TYPE 3 matches the bind intent sent in onStart.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays another playlist, prev and next only move this playlist's cursor
        // and redraw the rows. No playback starts.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        PlaylistMode mode = getPlaylistMode();
        if (mode == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        // Starts from the saved mode, so each tap moves to the next one.
        RepeatMode repeatMode = getCurrentRepeatMode();
        // The taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example, a
        // stored ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
        switch (repeatMode) {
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
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;

    // The item ID is the list position stored by onCreateContextMenu. Adding playlistOffset turns
    // it into a playlist index.
    int index = item.getItemId();
    if (index != -1) {
      // Offset the index into the playlist
      index += playlistOffset;

      int groupId = item.getGroupId();

      // The group IDs are the ones used by onCreateContextMenu. Flags such as ringtoneEnabled are
      // checked again here.
      switch (groupId) {

      case 1: // Ringtone
        if (ringtoneEnabled) {
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2: // Notification
        if (notificationEnabled) {
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3: // Alarm
        if (alarmEnabled) {
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        }
        break;

      case 4: // Share
        if (shareEnabled) {
          Intent intent = null;
          Playlist p = playlist;
          if (p != null) {
            AudioItem selectedItem = p.getItem(index);
            if (selectedItem != null) {
              String text = getNowPlayingText(selectedItem);
              // A share falls back to the station name when the item's text is empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, UiHelper.getStationName(this, playingIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
        break;

      case 6: // Track info
        {
          Playlist p = playlist;
          if (p != null) {
            AudioItem selectedItem = p.getItem(index);
            if (selectedItem != null) {
              // The item is stored before showDialog, because onPrepareDialog reads trackInfoItem
              // to choose and start the right info task.
              trackInfoItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        }
        break;

      case 11: // Download now and listen
        {
          Playlist p = playlist;
          if (p != null) {
            AudioItem selectedItem = p.getItem(index);
            // Only cacheable, non-stream items are downloaded. When the cache service is unbound,
            // the fallback intent sets AUTOPLAY true, so AudioCacheServiceReceiver plays the track
            // once DOWNLOADED or ALREADY_IN_CACHE arrives.
            if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.getTrackType().isStream())) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.getUri(), false, true);
              } else {
                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
        }
        break;

      case 12: // Download now
        {
          Playlist p = playlist;
          if (p != null) {
            AudioItem selectedItem = p.getItem(index);
            // This is the same as group 11, except that AUTOPLAY is false, so a finished download
            // only updates the title and rows.
            if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.getTrackType().isStream())) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.getUri(), false, false);
              } else {
                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      case 13: // Stop download
        {
          Playlist p = playlist;
          if ((p != null) && (audioCacheService != null)) {
            AudioItem selectedItem = p.getItem(index);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.getUri());
            }
          }
        }
        break;

      case 14: // Start playing
        {
          playTrack(index);
        }
        break;

      case 15:
        {
          playTrack(index);
        }
        break;

      case 16: // Pause playing
        {
          // Pause acts only on the row that is current in the playlist the service is playing. Any
          // other row is ignored.
          if ((audioService != null) && (playlist != null) &&
              (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17: // Stop playing
        {
          if ((audioService != null) && (playlist != null) &&
              (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 18: // Set to 0:00
        {
          if ((audioService != null) && (playlist != null)) {
            boolean updated = false;
            // For the current track, the service first releases it and then the stored progress is
            // zeroed. For other rows only the progress is zeroed, which needs the cache service.
            // The rows redraw only when something changed.
            if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
              audioService.refresh();
              audioService.setAutoPlay(false);
              audioService.releaseTrack();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUriAt(index), 0);
              }
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUriAt(index), 0);
              updated = true;
            }

            if (updated) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

      case 19: // Delete cached file
        {
          Playlist p = playlist;
          if (p != null) {
            AudioItem selectedItem = p.getItem(index);
            if (selectedItem != null) {
              // Without a bound cache service, deletion is requested by intent. The DELETED
              // broadcast then makes the receiver redraw the rows.
              if (audioCacheService != null) {
                audioCacheService.deleteCached(selectedItem.getUri());
              } else {
                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                startService(intent);
              }
            }
          }
        }
        break;

      default:
        // Unknown groups go to the superclass, as do items whose ID is -1.
        handled = super.onContextItemSelected(item);
        break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
    if (stub != null) {
      // NO_ID keeps the inflated layout's own root ID instead of replacing it with the stub's ID.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v != null) {
        TextView trackTitle = (TextView) v.findViewById(R.id.track_title);
        if (trackTitle != null) {
          try {
            // If the colour cannot be parsed, the exception is swallowed and the layout's colour
            // stays.
            trackTitle.setTextColor(ColorParser.parse("#bebebe"));
          } catch (IllegalArgumentException e) {
          }
        }
      } else {
        // If nothing was inflated, the stub is hidden.
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById (R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById (R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById (R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // playingIndex is the theme ID used for the action bar and for the station name.
    if (playingIndex == -1) {
      playingIndex = UiHelper.getThemeId(this);
    }

    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      UiHelper.setUpActionBar(bar, false, helper.lookup(this, "list"));
      UiHelper.applyTheme(this, bar, playingIndex);
    }

    ListView list = getListView();
    registerForContextMenu(list);

    View background = findViewById(R.id.background_frosting);
    if (background != null) {
      background.setBackgroundColor(0x7F333333);
    }

    // Restore any saved state
    boolean gotTrackInfo = false;
    // The track info, the title and the refresh flags survive recreation through the bundle.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (trackInfoItem != null) {
        gotTrackInfo = true;
      } else {
        // A dialog that was showing counts as pending track info even when no item was saved.
        gotTrackInfo = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
      listScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      statusText = savedInstanceState.getString(STATUSTEXT_KEY);
      if (statusText != null) {
        // The title is restored before any service binding, so the text is there straight away.
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_PROGRESS_KEY);
      playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
    }
    // firstLaunch is set only without saved state, so a rotation never auto-starts track 0.
    firstLaunch = (savedInstanceState == null);

    // Check to see if the existing playlist is being loaded or expanded
    if (!Radio91818_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio91818_track_types, R.array.Radio91818_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Use a max age of zero while track info is shown or being fetched
        boolean gettingTrackInfo = (showingTrackInfo || gotTrackInfo);
        // For example, pending track info gives max age 0, so the cached file is not accepted;
        // otherwise a file up to one day old is used.
        loadPlaylist((gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MSECS));
      } else {
        // Create the default internal playlist
        playlist = new PlaylistExpander(this)
            .setName(PLAYLIST_ID)
            .setResources(this, R.array.Radio91818_track_files, R.array.Radio91818_track_titles,
                R.array.Radio91818_track_descriptions, R.array.Radio91818_track_types)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        // A non-expandable playlist is built from the resource arrays and shown at once, with no
        // manager round trip.
        refreshList(list);
      }
    } else {
      // After recreation these flags came from the bundle; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio91818_track_types, R.array.Radio91818_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If an expansion is already running, the spinner is shown (or kept pending until the menu
      // exists).
      if (Radio91818_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Set the hardware volume control to control music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onCreate(this);

    WindowHelper.applySettings(this);

    // Get the initial orientation of the device
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The rotation is read once, when the activity is created.
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The item ID stores the raw list position, and onContextItemSelected adds playlistOffset
    // again.
    int index = mInfo.position + playlistOffset;

    Playlist p = playlist;
    // For an invalid index the menu is left without a header or items.
    if ((p != null) && (p.isValidIndex(index))) {
      AudioItem item = p.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());

        menu.add(6, mInfo.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs both the flag and telephony, the same rule that setAsRingtone
      // applies.
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, mInfo.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, mInfo.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, mInfo.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, mInfo.position, 0, R.string.audio_context_menu_share);
      }
      // A cached item offers only deletion. An uncached one offers "download and play" and
      // "download".
      if ((item != null) && (item.isCacheable()) && (!item.getTrackType().isStream())) {
        if (isCached(item.getUri())) {
          menu.add(19, mInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
        } else {
          menu.add(11, mInfo.position, 0, R.string.audio_context_menu_cache_and_play);
          menu.add(12, mInfo.position, 0, R.string.audio_context_menu_cache);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_ABOUT_ID:
      dialog = DialogFactory.create(this);
      break;

    // Cancelling this progress dialog is handled by Radio91818ProgressCancelListener.
    case DIALOG_GETTING_TRACK_INFO_ID:
      // Get the track info and show it
      ProgressDialog getInfoDialog = new ProgressDialog(this);
      dialog = getInfoDialog;
      getInfoDialog.setMessage(getString(R.string.getting_track_info));
      getInfoDialog.setIndeterminate(true);
      getInfoDialog.setOnCancelListener(new Radio91818ProgressCancelListener(this));
      break;

    case DIALOG_TRACK_INFO_ID:
      LayoutInflater mInflater = LayoutInflater.from(this);
      // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
      // its scroll offset.
      trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new Radio91818TrackInfoOkListener(this))
          .setOnCancelListener(new Radio91818TrackInfoCancelListener(this));

      dialog = builder.create();
      break;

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
    // The share text is fixed when the menu is built; later track changes do not update the
    // provider here.
    if (shareAvailable) {
      ShareActionProvider shareActionProvider = null;

      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Create default menu
    inflater.inflate(R.menu.default_options_menu, menu);

    // Refresh menu
    if (needRefreshAction) {
      // The refresh item is kept so showRefreshProgress can swap in the spinner, and a spinner
      // request made before the menu existed is replayed now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      // The refresh item is removed for playlists that cannot be refreshed.
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);

    super.onDestroy();

    AudioService service = audioService;

    // Clean up the track info loader, if it exists
    if (trackInfoLoader != null) {
      // The info task is cancelled, allowing interruption, so it does not keep running after the
      // activity is gone.
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    trackInfoItem = null;

    audioService = null;

    if (albumArtView != null) {
      albumArtView.setImageDrawable(null);
      // The album art is cleared from the image view.
      albumArtView.setBackgroundDrawable(null);
      albumArtView = null;
    }
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    int playlistPosition = position + playlistOffset;
    // playTrack is called only for a non-negative playlist index.
    if (playlistPosition >= 0) {
      playTrack(playlistPosition);
    }

    super.onListItemClick(listView, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;    // assume success

    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;

    case R.id.refresh:
      // The scroll position is saved first, so the refreshList that follows the expansion restores
      // it.
      savePlaybackState();
      expandPlaylist();
      break;

    case R.id.share:
      startActivity(createShareIntent());
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      // Returning false lets UiHelper or the superclass handle the item too.
      handled = false;
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;

    case R.id.repeat_mode_off:
      // Without a playlist these items fall through to UiHelper and then to the superclass.
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;

    case R.id.goto_current_track:
      {
        if (playlist != null) {
          AudioService service = audioService;
        }

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

    default:
      handled = false;
      break;
    }

    // An unhandled item is offered to UiHelper first and then to the superclass.
    if ((!handled) && (UiHelper.handleOptionsItem(this, item))) {
      handled = true;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    ActivityTracker.onPause(this);

    super.onPause();

    // Save player state to preferences
    savePlaybackState();

    // The flag set by onRetainNonConfigurationInstance is cleared here.
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID) {
      // Each optional field hides its heading, separator line and text when it is empty. The title
      // instead falls back to "track has no title".
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView text;

        text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            text.setText(trackInfoTitle);
          } else {
            text.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // The scroll runnable is posted to run after this pass rather than immediately.
              scroller.post(new Radio91818ScrollRunnable(this, scroller));
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
      AudioItem item = trackInfoItem;
      if (item != null) {
        // Streams get a metadata task on their URI, assets an AssetLoadTask on an opened
        // descriptor, and any other item a FileInfoTask on its URI.
        if (item.getTrackType().isStream()) {
          trackInfoItem = item;
          Radio91818MetadataCallback callback = new Radio91818MetadataCallback(this, item);
          StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
          trackInfoLoader = streamInfoTask;
          String metadataUrl = item.getUri();
          streamInfoTask.execute(new String[] {metadataUrl});
        } else {
          trackInfoItem = item;
          Radio91818TrackInfoCallback trackInfoCallback = new Radio91818TrackInfoCallback(this, item);
          if (item.isAsset()) {
            AssetLoadTask assetLoadTask = new AssetLoadTask(trackInfoCallback);
            trackInfoLoader = assetLoadTask;
            try {
              String assetName = item.getUri();
              String assetPath = assetName;
              String folder = playlist != null ? playlist.getFolder() : null;
              // For example, folder "audio" and asset "a.mp3" give "audio/a.mp3"; a null or empty
              // folder leaves the bare name.
              if ((folder != null) && (!("".equals(folder)))) {
                assetPath = folder + "/" + assetName;
              }
              AssetFileDescriptor[] params = new AssetFileDescriptor[] {getAssets().openFd(assetPath)};
              assetLoadTask.execute(params);
            } catch (IOException e) {
              // If the asset cannot be opened, the pending state is cleared and the failure
              // runnable is posted instead.
              e.printStackTrace();
              trackInfoLoader = null;
              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new TrackInfoFailedRunnable(this, item));
              }
            }
          } else {
            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
            trackInfoLoader = fileInfoTask;
            String contentUriPath = item.getUri();
            fileInfoTask.execute(new String[] {contentUriPath});
          }
        }
      } else if (uiHandler != null) {
        // Without an item, NoItemRunnable is posted to the UI thread.
        uiHandler.post(new NoItemRunnable(this));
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

    // Only expandable playlists are reloaded on restart.
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      PlaylistStatus status = Radio91818_PlaylistManager.readStatus(this);
      // EXPANDED triggers a fresh expansion, and SAVED a load that accepts a file up to one day
      // old. Any other status does nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE_MSECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore the scroller position
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Restore list scroller position
    if (listState != null) {
      ListView list = getListView();
      list.onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // configChanging marks the recreation; onPause clears it again.
    configChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save the list scroll state
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
    }
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        // The dialog's scroll offset is stored only while the dialog is showing.
        listScrollY = v.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, listScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);

    savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshPending);
    savedInstanceState.putBoolean(NEED_PROGRESS_KEY, needRefreshAction);
    savedInstanceState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
    savedInstanceState.putString(STATUSTEXT_KEY, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityTracker.onStart(this);

    // Update the ActionBar in case the theme changes
    ActionBar bar = getSupportActionBar();
    UiHelper.applyActionBarTheme(bar, playingIndex);

    // Load the player type from the preferences
    playerType = PodcastPreferences.getDefaultPlayerType(this);

    // Connect the app to the audio service
    if ((!serviceBound) && (!serviceBindRequested)) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect the app to the audio cache service, which loads this activity's cache
    if (audioCacheService == null) {
      // The cache service is bound only while no connection has supplied it.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up the audio cache service receiver
    if (audioCacheServiceReceiver == null) {
      // Each receiver is registered only when its field is null. onStop unregisters the receivers
      // and clears the fields, so every start registers them exactly once.
      IntentFilter ifilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
      ifilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
      ifilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new Radio91818$AudioCacheServiceReceiver(this);
      registerReceiver(audioCacheServiceReceiver, ifilter);
    }

    // Set up the player service receiver
    if (audioServiceReceiver == null) {
      IntentFilter ifilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
      ifilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Radio91818$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, ifilter);
      }
    }

    // Set up the SetRingtoneService receiver
    if (setRingtoneReceiver == null) {
      IntentFilter ifilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
      ifilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Radio91818$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, ifilter);
      }
    }

    // Set up a receiver to catch PlaylistManager reports
    if (playlistManagerReceiver == null) {
      IntentFilter f = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_LOADED");
      f.addAction("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      f.addAction("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_SAVED");
      f.addAction("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      f.addAction("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Radio91818$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, f);
      }
    }

    // Update the current player state
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Radio91818_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (playlistLoader != null) {
      playlistLoader.cancel(true);
      playlistLoader = null;
    }

    // Disconnect from the audio service
    if (serviceBound) {
      // Unbinding resets both bind flags so the next onStart binds again.
      unbindService(playerConnection);

      serviceBound = false;
      serviceBindRequested = false;
    }

    // Disconnect from the audio cache service
    if (audioCacheService != null) {
      unbindService(cacheConnection);
      audioCacheService = null;
    }

    // Release the audio cache service receiver
    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Release receivers registered in onStart()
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

    // Clearing these views makes the next start look them up again and lets updatePlaybackUi
    // rewrite the title.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();

    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

}
