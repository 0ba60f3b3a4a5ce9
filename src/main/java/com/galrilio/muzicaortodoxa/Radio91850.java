/*
 * Presents one station's playlist as a list with play, pause, stop, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is built at once from resource arrays in onCreate, or, when
 * those arrays make it expandable, comes from Radio91850_PlaylistManager: intents ask it to load,
 * expand or save, a static field hands the Playlist across, and PlaylistManagerReceiver installs
 * the result, passes it to the service and refreshes the list. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes each step.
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

public class Radio91850 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance of this activity shares one helper; onCreate asks it for the
     * "list" entry when setting up the action bar.
     */
    private static ThemeHelper sThemeHelper = new ThemeHelper();
    private static boolean sFirstRun = true;
    /**
     * Replaced in every onStart by the default player type read from PodcastPreferences, so STREAM
     * only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is null until onCreate builds it from resources or
     * PlaylistManagerReceiver installs a loaded or expanded one, which is why nearly every method
     * checks it before use.
     */
    Playlist playlist;
    /**
     * Cancelled and cleared in onStop, so a load task belongs to one start/stop cycle.
     */
    private AsyncTask currentLoadTask;
    /**
     * Inflated when dialog 2 is created, filled field by field in onPrepareDialog, and read again
     * in onSaveInstanceState to record the scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. The track info context action sets it before
     * showing dialog 3, and it is saved under "GettingTrackInfo" so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * These strings feed dialog 2: a null or empty one hides that field's heading, divider and
     * text. Each is saved in onSaveInstanceState and read back in onCreate, so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's scroll view in onSaveInstanceState only while the dialog is showing,
     * and restored in onCreate with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * Whichever metadata task onPrepareDialog started last; onDestroy cancels it, and a failed
     * asset open clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created on first use by showToast and then reused, so each mode change updates one toast
     * object instead of making a new one.
     */
    private Toast toast = null;
    /**
     * Cleared with serviceBindRequested in onStop after unbinding the audio service; playItemAt
     * checks it to decide between binding and refreshing the UI.
     */
    boolean isServiceBound = false;
    /**
     * Set just before bindService in onStart and playItemAt, so a later onStart doesn't issue a
     * second bind while the first is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the handlers in onContextItemSelected;
     * the share menu flag decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Captured in onSaveInstanceState, stored by onRestoreInstanceState, then applied once in
     * onResume and cleared so later resumes don't jump back.
     */
    private Parcelable listState;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found. Saved across recreation.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether onCreate loads through the manager, whether onRestart reloads,
     * and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * The refresh item of the current options menu, or null when the menu isn't created yet or the
     * item was removed; show and hide refresh progress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onCreate from the default display's rotation; -1 means it wasn't read.
     */
    private int lastRotation = -1;
    boolean pendingInit = false;
    PendingLoad pendingLoadTask;
    /**
     * Created without a looper argument, so it posts to the thread that constructed the activity.
     * onPrepareDialog posts the retry and error runnables through it so they run after dialog
     * preparation returns.
     */
    private final Handler handler = new Handler();
    /**
     * The bound audio service, null while unbound; onDestroy drops the reference. Controls that
     * need it do nothing while it is null.
     */
    AudioService audioService;
    /**
     * Null while unbound. Cache actions then fall back to startService intents, and isCached
     * reports false. onStop unbinds only when this is set, and clears it.
     */
    AudioCacheService audioCacheService;
    boolean initialized;
    /**
     * Started when the service reports Paused or a loaded playlist is paused, and stopped on
     * Preparing, Stopped and Playing, after which the time view is made visible again.
     */
    ProgressTimer progressUpdater = new ProgressTimer(new BlinkVisibilityTask(this));
    /**
     * Posted on the time view with a one second delay by updatePlaybackUi while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressTicker(this);
    // The position within the playlist of the first row in the list view.
    private int itemOffset;
    // Controls
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    /**
     * Looked up lazily by setTrackTitle. onStop and playItemAt set it to null, and
     * updatePlaybackUi rewrites the title only while it is null, so clearing it forces the next UI
     * update to fetch fresh now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; the receiver toggles its visibility only once it has been
     * found.
     */
    TextView timeCurrentView;
    /**
     * The last text given to setTrackTitle. It is saved under "StatusText", and it is compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    String statusText;
    /**
     * Its maximum is set to the track duration on Playing and its progress comes from
     * POSITION_CHANGED broadcasts, both in milliseconds; onStop clears it so it is looked up
     * again.
     */
    SeekBar seekBar;
    private ImageView albumArtView;
    /**
     * True only for a creation without saved state. The first updateListAdapter call that has both
     * a playlist and a service may start item 0 and then clears it.
     */
    boolean firstLoad;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean isRetainingInstance;
    /**
     * Restored from saved state; dialog 2 fills its fields only while it is true, and the scroll
     * offset is saved only then.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fetches the theme through UiHelper only in that case,
     * and the share text uses it to name the station.
     */
    int themeId = -1;
    // Service connections
    private ServiceConnection audioServiceConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private Radio91850.AudioServiceReceiver audioServiceReceiver;
    private Radio91850.SetRingtoneReceiver setRingtoneReceiver;
    private Radio91850.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio91850.AudioCacheServiceReceiver cacheServiceReceiver;
    
    /**
     * Builds the share text for one item. With a title it appends the non-empty artist, album and
     * year in parentheses, joined by ", ", then the URI if the item shares it. Without a title it
     * uses the URI, or "" when that is empty too. The result always goes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
          nowPlaying = item.getTitle();
          // Append information about the track, if available
          if (nowPlaying != null && nowPlaying.length() > 0) {
              String part1 = item.getArtist();
              String part2 = item.getAlbum();
              String part3 = item.getYear();
              boolean hasPart1 = part1 != null && part1.length() > 0;
              boolean hasPart2 = part2 != null && part2.length() > 0;
              boolean hasPart3 = part3 != null && part3.length() > 0;
              // Each part is optional. With title "Kyrie", artist empty, album "Vespers" and year
              // "2001" this yields "Kyrie (Vespers, 2001)"; with no parts at all, no parentheses
              // are added.
              if (hasPart1 || hasPart2 || hasPart3) {
                  nowPlaying += " (";
                  if (hasPart1) {
                      nowPlaying += part1;
                      if (hasPart2) {
                          nowPlaying += ", " + part2;
                      }
                      if (hasPart3) {
                          nowPlaying += ", " + part3;
                      }
                  } else if (hasPart2) {
                      nowPlaying += part2;
                      if (hasPart3) {
                          nowPlaying += ", " + part3;
                      }
                  } else if (hasPart3) {
                      nowPlaying += part3;
                  }
                  nowPlaying += ")";
              }
              // Append the URI if the item asks for it
              if (item.isUriShared()) {
                  if (nowPlaying.length() > 0) {
                      nowPlaying += " ";
                  }
                  nowPlaying += item.getUri();
              }
          } else {
              // Fall back to the URI if there is no title
              String uri = item.getUri();
              if (uri != null && uri.length() > 0) {
                  nowPlaying = item.getUri();
              } else {
                  nowPlaying = "";
              }
          }
      }
      return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track isn't a stream and, for ringtones only, that the device has phone service. Each failed
     * check shows a long toast. When every check passes it hands the item, folder and type to
     * SetRingtoneService, whose reply arrives at SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        // Make sure we can access external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Make sure playlist is not null
            if (this.playlist != null) {
                // Get the playlist item
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file that can be stored as a sound, so it is refused
                    // with a message naming the sound type.
                    if (item.getTrackType().isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Disallow ringtones on non-cellular devices
                        if (!this.hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Send intent to set as ringtone/notification
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                            
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                                    
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();                                                                                                    
        }
    }

    /**
     * Asks the playlist manager to load the saved "Radio91850_playlist.json", passing the age
     * limit as an extra. The manager answers with PLAYLIST_LOADED, handled by installing the
     * playlist, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.LOAD", null, this, Radio91850_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91850_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the scroll position saved by savePlaybackState. On the first load it may also
     * start playback. It does nothing when listView is null.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91850));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore selected index
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE); 
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                int y = prefs.getInt("listTop", 0); 
                getListView().setSelectionFromTop(firstVisibleItem, y);
            }
            // See if we should start playing the playlist automatically
            if (this.firstLoad && playlist != null && audioService != null) {
                // If nothing is playing, or if the current playlist is not playing...
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.hasCurrentTrack() && !playlistIsCurrent)) {
                    // Start playing automatically
                    this.playItemAt(0);
                }
                this.firstLoad = false;
            }                
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * separate objects, then commits its name under "PLAYLIST_MODE". getPlaybackMode reads that
     * value back only when neither a playlist nor a service is available. A non-empty statusText
     * is also shown as a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String statusText) {
        // Set the playlist mode
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
        }
        // Also save settings for future

        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // If specified, set the status text
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, then commits its name under
     * "REPEAT_MODE". readPlaybackMode reads it back, so the repeat button's cycle follows this
     * saved value. A non-empty statusText is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String statusText) {
        // Set the repeat mode
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Also save settings for future
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // If specified, set the status text
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }
    
    /**
     * Null or empty text is ignored, so callers can pass null to change a mode silently.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();            
            }                                
        }        
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and holds this activity's playlist; if another playlist is playing, this screen still offers
     * play.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if the current playlist is playing
        boolean buttonsEnabled = false;
        if (playing && this.isCurrentPlaylistPlaying()) {
            buttonsEnabled = true;
        }
        // Show either the play or the pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }            
    }

    // Whether the given URI has already been cached by the audio cache service
    boolean isCached(String uri) {
        // getFilePath maps the URI to where the cache service keeps the file. While the service is
        // unbound this reports false, so the context menu then offers the download entries rather
        // than delete.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Expects the list adapter to be set already; updateListAdapter creates it. Marks the position
     * current, hands the playlist to the service and starts the play action with TRACK_INDEX. If
     * the service isn't bound yet, the same intent is used to bind, and the UI refreshes through
     * the connection rather than directly.
     */
    private void playItemAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) this.getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);
                // The service's own class and action are used, so the intent reaches the running
                // service instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
                this.startService(intent);                            
                trackTitleView = null; // force view refresh
                if (!isServiceBound) {
                    // Bind to the audio service
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }            
            }
        }
    }
    
    /**
     * Looks the time view up lazily and silently skips the update while the layout has none.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }        
    }
    
    /**
     * Gives the user-visible name used in error toasts. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException; the callers in this class pass only
     * those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }    
    }
    
    /**
     * statusText is stored even when the view can't be found, so the text still survives in saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        // Save the status text
        statusText = title;
        // Set the text view
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist carrying the name, modes and owner, and places it in the manager's
     * static field for the manager to fill. It then sends EXPAND and shows refresh progress. The
     * manager answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both hide the
     * progress again. If the builder returns null, a toast appears and the list is refreshed with
     * whatever playlist is already held.
     */
    final void expandPlaylist() {
        // Send an intent to get the track files and add them to the playlist
        // We'll get back a broadcast when the service is done
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio91850_PlaylistManager.class);
        // Create the playlist in memory
        Playlist newPlaylist = new PlaylistExpander(this)
            .setName("Radio91850/radio_playlist_457519_412595_91850")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaybackMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        // Start the expansion process
        if (newPlaylist != null) {
            // Pass the playlist to the service via the static field
            Radio91850_PlaylistManager.setCurrentPlaylist(newPlaylist);
            // The manager receives resource ids rather than the arrays themselves.
            // SAVE_AFTER_EXPANDING asks it to write the result to the same file that
            // loadPlaylistWithMaxAge later reads.
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91850_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91850_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91850_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91850_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91850_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);        
            // Show progress indicator in the actionbar
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();           
            // Assume load completed 
            this.updateListAdapter(this.getListView());
        }
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode readPlaybackMode() {
        // The stored string comes only from setRepeatMode as mode.name(), so valueOf gets back the
        // same constant. Preferences are read on each call rather than taken from the playlist.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Takes the first available source: the activity's playlist, then the service, then the saved
     * "PLAYLIST_MODE" value, which defaults to SEQUENTIAL.
     */
    final PlaylistMode getPlaybackMode() {
        PlaylistMode currentMode = null;
        if (currentMode == null) {
            // Get from current playlist (if available)
            if (playlist != null) {
                currentMode = this.playlist.getPlaylistMode();
            } else if (audioService != null) {
                currentMode = audioService.getPlaylistMode();
            } else {
                currentMode = PlaylistMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return currentMode;
    }

    /**
     * Records the first visible row and its top edge in pixels. For example, when row 7 is the
     * first row and sits 12 pixels above the list top, this saves listIndex 7 and listTop -12, and
     * setSelectionFromTop later puts it back. The player state and current track index are saved
     * as well when there is a playlist.
     */
    private void savePlaybackState() {
        // Also save the selected index
        int firstVisibleItem = getListView().getFirstVisiblePosition();
        View firstItem = getListView().getChildAt(0);
        int y = (firstItem == null) ? 0 : firstItem.getTop();
        // Save the chosen list index
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                editor.putInt("listTop", y);
                // Save the current playlist state
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }                
                editor.commit();
            }
        }
    }
    
    /**
     * Here "playing" means the service holds the same playlist as this activity, not that audio is
     * sounding; a paused or stopped service still counts.
     */
    final boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }    

    // Hands the given playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches the activity's playlist, no search is done and only
        // the player state is copied. If it matches neither that playlist nor the new one, the
        // service is left alone. Otherwise the service's current track is carried into the new
        // playlist. A service without a playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareComparison is called before matches, which may depend on it.
                Playlist.prepareComparison();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to find the current track in the new playlist
                    int newTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is reused as it stands when it still points at the
                    // service's current item. Otherwise the item is searched for, and then its
                    // URI. For example, with index -1 and the current item's URI found at 6 in the
                    // new playlist, the new playlist's current index becomes 6.
                    if (newTrackIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        // The index could have changed, so look the item up
                        AudioItem currentAudioServiceItem = audioService.getCurrentItem();
                        if (currentAudioServiceItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentAudioServiceItem);
                            // If that fails, try to find the item via its URI
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentAudioServiceItem.getUri());
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // When nothing is found (-1) the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        // Found the same track in the new playlist, so make it the current item
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copying the service's state lets the list show the track as playing or paused
                // without the service restarting it.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Reports phone service unless the telephony manager says PHONE_TYPE_NONE; a missing telephony
     * manager counts as having service.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCellularService = true;
        if (telephonyManager != null) {
            hasCellularService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellularService;
    }
    
    /**
     * Chooses the share text in order. First comes the service's now-playing text wrapped in
     * listening_to, unless it is empty or equals no_track, plus the URI when the item shares it.
     * Next comes the activity playlist's current item. Last, when the text is still empty,
     * "listening to" the station name. The text goes out as a plain-text ACTION_SEND.
     */
    private Intent createShareIntent() {
        // Create a sharing intent, which can be used to initialize the ShareActionProvider
        String nowPlaying = "";
        // If playing, use the current track.
        // Otherwise use the current selected track
        if (audioService != null && audioService.hasCurrentTrack()) {
            nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(this.getString(R.string.no_track))) {
                nowPlaying = "";
            } else {
                nowPlaying = this.getString(R.string.listening_to, nowPlaying);
            }
            // Add information about the track, if available
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                // Append the URI if the item asks for it
                if (item.isUriShared()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = this.getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        }
        // Build and share the information
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return sharingIntent;
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered and
     * onCreateOptionsMenu shows the progress once the refresh item is found.
     */
    private void showRefreshProgress() {
        // Show progress indicator
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);                    
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }

    }

    /**
     * Also clears a deferred request, so a menu created after a finished load doesn't show stale
     * progress.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenActionReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched only while the title
     * view is unset. A position of -1 shows "0:00". While playing, progressRunnable is scheduled
     * one second ahead, and the buttons are set from the service's playing flag.
     */
    final void updatePlaybackUi() {
        // Show the state on the track time and play/pause button
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Get the status text
                if (trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                // Get current position if possible
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels to the manager through its static field, set before the intent is sent
     * so the manager finds it; the reply PLAYLIST_SAVED needs no UI.
     */
    final void savePlaylist() {
        // Ask the playlist manager to save the playlist
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.action.SAVE", null, this, Radio91850_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91850_playlist.json");
        Radio91850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The tracker is told before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * play, pause and stop go to the service as intents and do nothing while it is unbound.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move the playlist's current index and redraw the list. The shuffle and repeat boxes change
     * modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);                            
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {                        
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // This branch moves only the highlighted row; nothing starts playing until play is
                // pressed.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    // Just redraw the list
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                                                                
                }                    
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    // Just redraw the list
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                                                                                    
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL is treated as shuffle on, so the press turns it
                // off.
                if (this.getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
                    String statusText = this.getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(PlaylistMode.SHUFFLE, statusText);                        
                } else {
                    String statusText = this.getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, statusText);                                            
                }
            } else if (id == R.id.indicator_repeat_box) {
                String statusText;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
                // Because the current mode comes from preferences, the cycle continues where the
                // last saved choice left it.
                RepeatMode currentMode = readPlaybackMode();
                switch (currentMode) {
                case OFF:
                    statusText = this.getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, statusText);
                    break;
                case ONE_TRACK:
                    statusText = this.getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, statusText);
                    break;
                case ALL_TRACKS:
                    statusText = this.getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, statusText);
                    break;
                }
            }
        }
    }
    
    /**
     * The menu item's id is the list row position set in onCreateContextMenu, and its group id
     * picks the action. Adding itemOffset gives the playlist position. Groups 1, 2, 3, 4, 6, 11,
     * 12 and 19 match the items added there. Every known group reports handled even when it did
     * nothing, so the superclass sees only unknown groups or id -1.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Handle clicks on the context menu items
        // If the list item was 'unselected', the item ID will be -1
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Get the track associated with the list item 
            int position = itemId + itemOffset;
            switch (item.getGroupId()) { 
                // Cache the item without playing it
                case 12: {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        // Live streams can't be cached
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                // Already connected
                                audioCacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                // Start the service now in order to start the download
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(intent);                                                    
                            }
                        }
                    }
                    handled = true;
                }
                break;
            // Cache the item and play it
            case 11: {
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    // Live streams can't be cached
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isStream()) {
                        if (audioCacheService != null) {
                            // Already connected
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            // Start the service now in order to start the download
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                            startService(intent);                                                    
                        }
                    }
                }
                handled = true;
            } 
            break;
            // Group 19 deletes the cached file; the DELETED broadcast then makes
            // AudioCacheServiceReceiver redraw the list so the row no longer shows it as cached.
            case 19:
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.getUri());
                        } else {
                            // Start the service now in order to delete the file
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
                // Track info selected
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isStream();
                        // Get the metadata in the background and show when ready
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
                // Set as ringtone selected
            case 1:
                // The flags are checked again here, so a menu built before a flag changed still
                // can't run a disabled action.
                if (this.ringtoneEnabled) {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
                // Set as alarm sound
            case 3:
                if (this.alarmSoundEnabled) {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
                // Set as notification sound
            case 2:
                if (this.notificationSoundEnabled) {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
                // Share item
            case 4:
                // Unlike the share menu item, this shares the long-pressed item rather than what
                // is playing; a missing item or playlist gives a toast and no intent.
                if (this.shareEnabled) {
                    Intent sharingIntent = null;
                    if (this.playlist != null) {
                        // Get the item
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            // Get the track title/now playing text
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeId));
                            }
                            // Build the sharing intent
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                                                                
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                                                                                            
                    }
                    if (sharingIntent != null) {
                        this.startActivity(sharingIntent);
                    }
                }
                handled = true;
                break;
                // Play item selected
            case 15:
                // Groups 15 and 14 both play the selected row.
                this.playItemAt(position);
                handled = true;
                break;
                // Play item selected
            case 14:
                this.playItemAt(position);
                handled = true;
                break;
                // Pause the current item
            case 16:
                // Group 16 pauses only when the row is the current track of the playlist the
                // service holds; otherwise it does nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
                // Stop the current item
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
                // Download item selected
            case 13:
                // Group 13 cancels a download only through a bound cache service; there is no
                // intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                handled = true;
                break;
                // Remove the item from the cache
            case 18:
                boolean listNeedsUpdate = false;
                // Group 18 releases the track first when the row is the one playing, then marks
                // its cache state NONE. The list is redrawn only when a status actually changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.releaseTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
                        }
                        listNeedsUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setStatus(playlist.getUriAt(position), CacheState.NONE);
                        listNeedsUpdate = true;
                    }
                    // Update the playlist view if needed
                    if (listNeedsUpdate) {
                        BaseAdapter listAdpater = (BaseAdapter) this.getListAdapter();
                        if (listAdpater != null) {
                            listAdpater.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in order: inflate the layout and controls, wire the buttons, theme the action bar,
        // restore saved fields, then obtain the playlist either from the manager or from
        // resources.
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.audio_list);

        // Set up the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID lets the inflated controls keep the ids from their own layout, so findViewById
            // for play, pause and stop works on them.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                // Hide the entire footer if the inflate fails
                musicControls.setVisibility(View.GONE);
            } else {
              TextView textView = (TextView) musicControlsView.findViewById(R.id.track_title);
              if (textView != null) {
                  try {
                      // A parse failure leaves the title in its default colour.
                      textView.setTextColor(ColorParser.parse("#bebebe"));
                  } catch (IllegalArgumentException e) {                      
                  }
              }
            }
        }
        
        // Audio controls
        if (playButton == null) {
            // Only play, pause and stop get this activity as their click listener here.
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
        // Get the theme
        if (themeId == -1) {
            // Resolved once; onStart reapplies it to the action bar.
            themeId = UiHelper.getThemeId(this);
        }
        // Set up the action bar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, sThemeHelper.lookup(this, "list"));
            // Set a background image if specified
            UiHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = this.getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        View foregroundView = this.findViewById(R.id.background_frosting);
        if (foregroundView != null) {
            foregroundView.setBackgroundColor(0x7F333333);
        }
        // Get parameters passed in
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // A saved trackInfoItem forces showTrackInfo true even when the dialog flag was false,
            // since a lookup was still under way.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;    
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
                this.setTrackTitle(statusText);
            }
            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If first run, start playback
        firstLoad = (savedInstanceState == null);
        // Look for a playlist
        boolean playlistLoaded = Radio91850_PlaylistManager.isExpanding(this);
        if (!playlistLoaded) {
            // Check for track files
            boolean hasTrackFiles = Playlist.isExpandable(this, R.array.Radio91850_track_types, R.array.Radio91850_track_files);
            playlistIsExpandable = hasTrackFiles;
            if (playlistIsExpandable) {
                // Show the menu item for refreshing
                needRefreshAction = true;
                // Reload if older than 1 day
                long maxAgeMilliseconds = 86400l * 1000l;
                // Load now: don't delay if showing track info
                if (showingTrackInfo || showTrackInfo) {
                    // Zero is passed when track info was showing or being fetched.
                    maxAgeMilliseconds = 0l;
                }
                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            } else {
                // Build the playlist from the resources
                playlist = new PlaylistExpander(this)
                    .setName("Radio91850/radio_playlist_457519_412595_91850")
                    .setResources(this, R.array.Radio91850_track_files, R.array.Radio91850_track_titles, R.array.Radio91850_track_descriptions, R.array.Radio91850_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaybackMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                // Update the list adapter (will invoke playback if needed)
                updateListAdapter(listView);
            }
        } else {
            // Do initialization for a new run
            if (savedInstanceState == null) {
                // Only a new run recomputes these; after recreation the restored flags stand.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio91850_track_types, R.array.Radio91850_track_files);
                this.needRefreshAction = playlistIsExpandable;
            }
            if (Radio91850_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume controls will adjust the volume on STREAM_MUSIC (the stream for music playback)
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        // Remember the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Display rotation is read once and recorded in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }        
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Get the list item position
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu items get the raw row position as id, and the handler adds itemOffset again. Items
        // are added only when the adjusted position is valid in the playlist.
        int position = info.position + itemOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the track title and set it as the menu title
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) { 
                // Track info is offered only when the playlist returned an item for the row.
                menu.setHeaderTitle(selectedItem.getTitle());
                // Add track info
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);                
            }
            // Set menu items
            if (ringtoneEnabled && this.hasCellularService()) {
                // Ringtone is hidden on devices without phone service, matching the check in
                // setAsRingtoneOrSound.
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // Cacheable files can be downloaded, or deleted once cached
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isStream()) {
                // A cacheable, non-stream file offers delete once cached, otherwise the two
                // download choices; streams get none.
                if (isCached(selectedItem.getUri())) {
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
        // Managed dialogs are created once per id and then reused, with onPrepareDialog refreshing
        // them before each show. Id 2 shows track details, id 3 is the indeterminate progress
        // shown while the details load, and id 0 comes from DialogFactory.
        Dialog dialog = null;
        switch (id) {
        case 0: 
            dialog = DialogFactory.create(this);
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ResetFlagOnClick2(this))
                    .setOnCancelListener(new ResetFlagOnCancel2(this))
                    .create();
            break;
        case 3:
            // Cancelling the progress dialog goes to CancelTaskOnDismiss2, which is given this
            // activity.
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new CancelTaskOnDismiss2(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the playlist menu
        MenuInflater inflater = this.getSupportMenuInflater();
        // The station menu is inflated first and the default menu after it, so its items come
        // first.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Update the share menu, if enabled
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share intent is built once, from the state at menu creation.
                ShareActionProvider shareProvider = (ShareActionProvider) menuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // Set the share intent to provide a default
                    Intent shareIntent = this.createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            // Remove the "share" menu item
            menu.removeItem(R.id.share);
        }
        // Inflate the default menu
        inflater.inflate(R.menu.default_options_menu, menu);
        // Show progress if needed and menu item is available
        if (needRefreshAction) {
            // The refresh item is captured for showRefreshProgress and hideRefreshProgress. A
            // request made before the menu existed is carried out now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            // Remove the "refresh" menu item
            refreshMenuItem = null;
            // Playlists that can't be expanded have nothing to refresh.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregister the activity
        ActivityTracker.onDestroy(this);
        // Call superclass
        super.onDestroy();
        AudioService audioService = this.audioService;
        // Cancel any tasks
        if (trackInfoTask != null) {
            // The running metadata task is cancelled so it stops working for this destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the local reference is dropped; unbinding happened in onStop.
        this.audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adjust the position
        int adjustedPosition = position + itemOffset;
        if (adjustedPosition >= 0) {
            playItemAt(adjustedPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Each handled item sets handled; anything else goes on to UiHelper and then the
        // superclass.
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // The repeat items act only while a playlist exists; otherwise they fall through.
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioService = this.audioService;
            }
            // The current track is not looked up, so show a toast message
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));                     
            }
            handled = true;
            break;
        case R.id.share:
            this.startActivity(this.createShareIntent());
            handled = true;
            break;
        case R.id.refresh:
            // Save the index of the first visible item
            savePlaybackState();
            // Reload the playlist
            expandPlaylist();
            handled = true;
            break;
        }
        return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Runs on every pause, so the preferences read by updateListAdapter hold the latest scroll
        // position.
        savePlaybackState();
        this.isRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Update track information
        switch(id) {
        // Dialog 2 is refilled on every show. Title falls back to track_has_no_title. Each
        // optional field is shown with its heading and divider only when its string is non-empty,
        // and hidden entirely otherwise.
        case 2:
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);                            
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));                                                
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);                                
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);                                    
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);                                    
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);                                    
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);                                    
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);                                    
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);                                    
                    }                                
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);                                
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);                                    
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);                                    
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);                                    
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);                                    
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);                                    
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);                                    
                    }                                
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);                                
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);                                    
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);                                    
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);                                    
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);                                    
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);                                    
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);                                    
                    }                                
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);                                
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);                                    
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);                                    
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);                                    
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);                                    
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);                                    
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);                                    
                    }                                
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);                                
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);                                    
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);                                    
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);                                    
                        // Scroll to the top (or previous Y value)
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly set text is laid out.
                            scrollView.post(new ScrollToPosition2(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);                                    
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);                                    
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);                                    
                    }                                
                }
            }
            break;
        case 3:
            // Dialog 3 starts the lookup each time it is shown. Streams use StreamInfoTask on the
            // URI, assets use AssetLoadTask on an opened descriptor, and other files use
            // FileInfoTask. The callbacks receive the item.
            if (this.trackInfoItem != null) {
                AudioItem item = this.trackInfoItem;
                // Get the metadata in the background and show when ready
                if (item.getTrackType().isStream()) {
                    trackInfoItem = item;
                    ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                    // Live stream track
                    StreamInfoTask task = new StreamInfoTask(callback);
                    // Stored so onDestroy can cancel the task.
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});                              
                } else {
                    // Asset/file track
                    trackInfoItem = item;
                    MetadataCallback2 callback = new MetadataCallback2(this, item);
                    if (item.isAsset()) {
                        // Asset file track
                        AssetLoadTask task = new AssetLoadTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileUriString = item.getUri();
                            String assetPath = this.playlist != null ? this.playlist.getFolder() : null;
                            // With folder "chants" and URI "a.mp3" the asset path is
                            // "chants/a.mp3"; a null or empty folder leaves it as "a.mp3".
                            String audioPath = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + fileUriString : fileUriString;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and item are cleared, and RetryTrackInfoRunnable
                            // is posted with the item.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new RetryTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // File track
                        FileInfoTask task = new FileInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // Without an item there is nothing to look up; ShowTrackInfoErrorToast2 is posted
                // instead.
                if (handler != null) {
                    handler.post(new ShowTrackInfoErrorToast2(this));
                }
            }
            break;
        }        
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. EXPANDED expands again, SAVED reloads with
        // a one day limit (1 × 24 × 60 × 60 × 1000 = 86,400,000 ms), and other statuses do
        // nothing.
        if (playlistIsExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Send an intent to get the track files and add them to the playlist
                // We'll get back a broadcast when the service is done
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist from cache if older than 1 day
                loadPlaylistWithMaxAge(1l * 24l * 60l * 60l * 1000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the saved index when it's safe to do so
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        // Call superclass
        super.onResume();
        // Check if we're restoring the ListView state
        if (listState != null) {
            // Restore previous state (including selected item index and scroll position)        
            this.getListView().onRestoreInstanceState(listState);
            listState = null;            
        }
        // Register the activity
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks this as a configuration change; onPause resets the flag.
        this.isRetainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }    

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call superclass
        super.onSaveInstanceState(savedInstanceState);
        // Save the ListView state
        this.listState = this.getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Save the current track info
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Save the track info view
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save max scroll Y
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the track info string data (if available)
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Save the playback state
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds the audio service unless it is bound or a bind is pending, binds the cache service
        // when it isn't held, registers the four receivers that are missing, and then refreshes
        // the playback UI.
        super.onStart();
        ActivityTracker.onStart(this);
        // Set the action bar theme if needed:
        // the user may have changed the setting
        ActionBar actionBar = this.getSupportActionBar();
        UiHelper.applyActionBarTheme(actionBar, themeId);
        // Determine if we should start with the streaming player or the downloading player        
        this.playerType = PodcastPreferences.getDefaultPlayerType(this);
        if (!isServiceBound && !serviceBindRequested) {
            // Bind to the audio service (if not yet bound)
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);
            // The same PLAYER_TYPE value is sent by the play button.
            serviceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service, which loads this station's cache
        if (audioCacheService == null) {
            // The cache connection is bound whenever the service isn't held.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            // Create an event handler for the audio cache service
            IntentFilter cacheFilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio91850.AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            // Create an event handler for the service
            IntentFilter serviceFilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91850.AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }                        
        }
        if (setRingtoneReceiver == null) {
            // Create an event handler for the set ringtone service
            IntentFilter ringtoneFilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91850.SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Create an event handler for the playlist manager
            IntentFilter playlistFilter = 
                    new IntentFilter("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91850.PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the service's state right away instead of waiting for the next broadcast.
        this.updatePlaybackUi();   
    }
    
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels loading,
        // unbinds, unregisters the receivers, drops cached views so the next start looks them up
        // again, and hides refresh progress.
        super.onStop();
        if (this.playlistIsExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving it.
            if (!Radio91850_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        // Unbind the service listener when the activity is done
        if (isServiceBound) {
            // Both bind flags are reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            isServiceBound = false;
            serviceBindRequested = false;
        }
        // Unbind from the audio cache service
        if (audioCacheService != null) {
            unbindService(cacheServiceConnection);
            audioCacheService = null;
        }
        if (cacheServiceReceiver != null) {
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
        // Null the views
        trackTitleView = null;
        // setTimeText still relies on its cached view, which isn't cleared here.
        seekBar = null;
        // No longer refreshing
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }    

    /**
     * Both the success and the error broadcast are accepted and ignored, so setting a sound shows
     * no result message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio91850 activity;
        
        public SetRingtoneReceiver(Radio91850 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No UI needed
            } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }    

    /**
     * Installs playlists delivered by the manager, keeps the current repeat and playlist modes,
     * hands them to the service and refreshes the list. It also expands when loading found nothing
     * and hides progress when expanding fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio91850 activity;
        
        public PlaylistManagerReceiver(Radio91850 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service is on this activity's playlist
                boolean needRestart = !(this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
                // Both modes are read before the swap, so the new playlist keeps the user's repeat
                // setting from preferences and the playlist mode of the playlist it replaces.
                RepeatMode currentRepeatMode = this.activity.readPlaybackMode();
                PlaylistMode currentPlaylistMode = this.activity.getPlaybackMode();
                Playlist loadPlaylist = Radio91850_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    this.activity.playlist = loadPlaylist;
                    this.activity.playlist.setRepeatMode(currentRepeatMode);
                    this.activity.playlist.setPlaylistMode(currentPlaylistMode);
                    this.activity.updateServicePlaylist(this.activity.playlist);
                    // Update the list with the latest playlist
                    this.activity.updateListAdapter(this.activity.getListView());                          
                    // Each successful load is written back to the file right away.
                    this.activity.savePlaylist();
                    if (needRestart) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                    this.activity.updatePlaybackUi();
                    // A paused track on this playlist gets its progress timer started.
                    if (this.activity.audioService != null && this.activity.isCurrentPlaylistPlaying()
                            && this.activity.audioService.getState() == PlayerState.Paused) {
                        if (this.activity.progressUpdater != null) {
                            this.activity.progressUpdater.start();
                        }
                    }
                }
             } else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't found, so reload it
                this.activity.expandPlaylist();
            } else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist is loaded: update
                boolean needRestart = !(this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
                // Same as the loaded case, except that nothing is saved here, since
                // SAVE_AFTER_EXPANDING was requested. Progress is hidden even when no playlist
                // arrived.
                RepeatMode currentRepeatMode = this.activity.readPlaybackMode();
                PlaylistMode currentPlaylistMode = this.activity.getPlaybackMode();
                Playlist loadPlaylist = Radio91850_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    this.activity.playlist = loadPlaylist;
                    this.activity.playlist.setRepeatMode(currentRepeatMode);
                    this.activity.playlist.setPlaylistMode(currentPlaylistMode);
                    this.activity.updateServicePlaylist(this.activity.playlist);
                    // Refresh the list
                    this.activity.updateListAdapter(this.activity.getListView());
                    if (needRestart) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                }                
                // Hide the progress indicator
                this.activity.hideRefreshProgress();
            } else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No UI needed
            } else if ("com.galrilio.muzicaortodoxa.Radio91850.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Got an error
                String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has a reaction, hiding the progress started by
                // expandPlaylist; a missing status does nothing.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                    {
                        // Hide the progress indicator
                        this.activity.hideRefreshProgress();                        
                    }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }    
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        final Radio91850 activity;
    
        /**
         * Keeps the activity it was created for and reads and updates that activity's fields and
         * views.
         */
        public AudioServiceReceiver(Radio91850 audioActivity) {
            activity = audioActivity;
        }
    
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the audio service state
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another station's playback never changes this screen.
            if (!activity.isCurrentPlaylistPlaying()) {
                // Ignore broadcasts when playlist isn't playing
            } else if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and resets time and seek bar to zero. Stopped
                // resets them, shows play and blanks a title that isn't no_track. Playing sets the
                // seek range and refreshes the UI. Paused shows play and starts the progress
                // timer.
                switch (PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());                                                                    
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (activity.progressUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                activity.progressUpdater.stop();
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);                                
                            }
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset progress
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);                                                
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        // Show play button
                        this.activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                activity.progressUpdater.stop();                                    
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);                                                                        
                            }
                        }
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))                    {
                            this.activity.setTrackTitle("");                                    
                        }
                        break;
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null && this.activity.audioService != null) {
                            // The bar's range is the track duration, the same unit as the
                            // positions from POSITION_CHANGED.
                            this.activity.seekBar.setMax(this.activity.audioService.getDuration());
                        }
                        // Update the UI with the new track information
                        this.activity.updatePlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        if (activity.progressUpdater != null) {
                            if (this.activity.timeCurrentView != null) {
                                activity.progressUpdater.stop();                        
                                // Make sure the track timer is visible when Playing
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null) {
                            activity.progressUpdater.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so its rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The seek bar follows the position only once it has been found; the time text
                    // updates either way.
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    this.activity.setTimeText(TimeFormatter.format(position));                            
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // Clear the track time/status text if needed
                if (statusText == null || statusText.length() == 0) {
                    statusText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && 
                        this.activity.audioService.getState() == PlayerState.Stopped &&
                        this.activity.statusText != null &&
                        !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    statusText = "";
                }
                this.activity.setTrackTitle(statusText);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Shows how a download goes in the title line, plays a track downloaded to be played, and
     * redraws the list, whose rows show what is cached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Radio91850 activity;
        
        /**
         * Keeps the activity it was created for and reads and updates that activity's fields and
         * views.
         */
        public AudioCacheServiceReceiver(Radio91850 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio91850 audioActivity = this.activity;
            String action = intent.getAction();
            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            // Names the track by its playlist title when the URI is found; otherwise it shows the
            // raw URI, which may be null when the intent carried none.
            int index = audioActivity.playlist != null && fromUri != null ? audioActivity.playlist.indexOfUri(fromUri) : -1;
            String title = index != -1 ? audioActivity.playlist.getItem(index).getTitle() : fromUri;
            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                audioActivity.setTrackTitle(audioActivity.getString(R.string.downloading, title));
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                audioActivity.setTrackTitle(audioActivity.getString(R.string.downloaded, title));
                // Only requests sent with AUTOPLAY true, and whose URI is in the playlist, start
                // playback.
                if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                    audioActivity.playItemAt(index);
                }
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text is read from the FILE extra; a null or empty one leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
                if (error != null && error.length() > 0) {
                    audioActivity.setTrackTitle(error);
                }
            }
            // Every cache broadcast ends with a redraw, so row cache markers stay in step,
            // including after DELETED.
            BaseAdapter adapter = (BaseAdapter) audioActivity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
