/*
 * Runs one station's playlist screen: the track list, play, pause, stop, previous and next
 * controls, a seek bar and time, a title line, and per-track context actions for ringtones,
 * sharing, track info and caching. Playback lives in AudioService and downloads in
 * AudioCacheService. Both are bound in onStart and unbound in onStop; commands go to them as start
 * intents, and their state comes back as broadcasts to receivers that write this activity's
 * package-private fields. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the Radio91814_PlaylistManager service, whose result arrives through
 * PlaylistManagerReceiver.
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

public class Radio91814 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared by every instance; onCreate passes its lookup of "list" to UiHelper.setUpActionBar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Radio91814$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTaskAlt cacheSyncTask;
    
    /**
     * True when the resource arrays call for expansion. In that case the playlist comes from the
     * manager service, is saved in onStop and is refreshed in onRestart. It is kept in the Bundle
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Added to a list row position to get the playlist index, in onListItemClick and in both
     * context menu methods.
     */
    private int listOffset;

    /**
     * -1 means not yet read. onCreate fills it from UiHelper.getThemeId, and the share text uses
     * it to get the station name.
     */
    int accentColorIndex = -1;
    /**
     * Null until onCreate builds it or PlaylistManagerReceiver delivers it; the receiver replaces
     * it on each load or expansion.
     */
    Playlist playlist = null;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * Bundle, and the receivers compare it with the no-track string.
     */
    String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated taps update a single message.
     */
    private Toast toast = null;
    
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu shows the spinner once it finds the refresh item.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    
    /**
     * True only when onCreate ran without a saved Bundle; refreshList clears it after its single
     * autoplay check.
     */
    boolean firstLoad;
    
    AudioService audioService;
    AudioCacheService audioCacheService;
    boolean audioServiceReady;
    /**
     * serviceBound decides whether onStop calls unbindService. bindRequested is set on each
     * bindService call, so onStart does not bind again before the connection arrives. onStop
     * clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, which applies it once and
     * clears it.
     */
    private Parcelable listState;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * These switches decide which context menu entries and which share option appear, and whether
     * their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean auxiliaryFlag = false;
    // Whether the blink shows the time next
    boolean expandedFlag;

    private static boolean firstRun = true;
    
    private Radio91814$SetRingtoneReceiver ringtoneReceiver;
    private Radio91814$AudioServiceReceiver audioServiceReceiver;
    private Radio91814$AudioCacheServiceReceiver cacheServiceReceiver;

    PendingLoad pendingAction;
    
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity on the main thread; onPrepareDialog uses it to post the fallback
     * runnables when a track info fetch cannot start.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    
    private ServiceConnection audioConnection = new PlayerServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    /**
     * stopProgressTimer calls start() to make the time blink, and startProgressTimer calls stop()
     * to end the blink.
     */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable2(this));
    /**
     * updateProgress posts this one second ahead while a track plays.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);
    
    /**
     * Scroll offset of the track info dialog. It is saved in the Bundle and applied again by
     * ScrollToSavedOffsetTask when the description is shown.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown by the track info dialog (id 2); they are saved in the Bundle so a reopened
     * dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * onPrepareDialog fills dialog 2 only while this is set; it is saved in the Bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    
    /**
     * The track whose info is being fetched for dialog 3. It is saved as GettingTrackInfo, and
     * when it is restored, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; onDestroy cancels it.
     */
    TrackInfoTask pendingLoadTask;
    
    /**
     * Builds the share line for one track inside the listening_to string. When the track has a
     * title, the non-empty album, artist and year follow in parentheses, in that order: title Ave,
     * album A and year 1999 give Ave (A, 1999), and artist Bob alone gives Ave (Bob). A shared URI
     * is appended after a space. Without a title the URI stands in, or an empty string; a null
     * item also leaves an empty text inside the wrapper.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        
        if (item != null) {
            text = item.getTitle();
            if ((text != null) && (text.length() > 0)) {
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                final boolean albumSet = (album != null) && (album.length() > 0);
                final boolean artistSet = (artist != null) && (artist.length() > 0);
                final boolean yearSet = (year != null) && (year.length() > 0);
                if (albumSet || artistSet || yearSet) {
                    text += " (";
                    if (albumSet) {
                        text += album;
                        if (artistSet) {
                            text += (", " + artist);
                        }
                        if (yearSet) {
                            text += (", " + year);
                        }
                    } else if (artistSet) {
                        text += artist;
                        if (yearSet) {
                            text += (", " + year);
                        }
                    } else if (yearSet) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isUriShared()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                text = item.getUri();
                if ((text != null) && (text.length() > 0)) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        
        return getString(R.string.listening_to, text);
    }

    /**
     * Starts SetRingtoneService for the track at position; the outcome comes back as a broadcast.
     * It needs mounted external storage, a playlist, a valid index and a non-stream track, and
     * each failed check shows a long toast instead. type must be one of the three RingtoneManager
     * types, because getRingtoneTypeName throws for any other.
     */
    private void setRingtoneFromItem(int position, int type) {
        final String mountStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mountStatus)) {
            if (playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean enabled = true;
                        // Only the ringtone type depends on isPhoneIdle; notification and alarm
                        // sounds skip this check.
                        if (!isPhoneIdle() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            enabled = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (enabled) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the manager service to load the saved JSON playlist, with age as the max age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand the playlist from resources. Callers pass 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, which is one day. onCreate passes 0 instead while track info is shown or
     * being fetched.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.action.LOAD", null,
            this, Radio91814_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91814_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }
    
    /**
     * Shows the playlist, creating the PlaylistAdapter on first use and swapping its playlist
     * after that; a null list makes the whole method do nothing. The scroll position saved by
     * savePlayerPrefs is restored, or row 0 at offset 0 when none was saved.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91814));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
    
            // Runs once, on a fresh start only. If the service calls for it, or is idle on a
            // different playlist, playback is restarted at track 0.
            if (firstLoad && (playlist != null) && (audioService != null)) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldStartPlaying() || audioService.isIdle() && !samePlaylist) {
                    playTrackAt(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Applies mode to both the local playlist and the service's, then stores its name under
     * PLAYLIST_MODE, where getPlaylistMode finds it while neither playlist exists. A null or empty
     * toastText, which the options menu passes, shows nothing.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.setPlaylistMode(mode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Same steps for the repeat mode: the service and the local playlist are set, and the name is
     * stored under REPEAT_MODE. getDefaultRepeatMode reads it back for the repeat toggle and for
     * each playlist the manager delivers.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Reuses the single toast; nothing shows for null or empty text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * visible means a track is playing, and it is forced to false unless the service plays this
     * playlist. The two buttons are exclusive: true hides play and shows pause, and false does the
     * reverse. Each button is looked up on first use and skipped when the layout lacks it.
     */
    void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    // true if the given URL has a cached file on disk
    boolean isFileCached(String url) {
        // False whenever the cache service is not bound, as before its connection or after onStop,
        // so the context menu then offers the download entries.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }
    
    /**
     * Makes index current and asks the service to play it. The adapter must already exist and hold
     * index, because its item is read without checks. With no service yet, only the playlist index
     * moves.
     */
    void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view makes the next updateProgress set the title from the service
            // again, since updateProgress does so only while this view is null.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; once bound, the screen is
            // updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }
    
    // hands the new playlist to the audio service, keeping the current track where possible
    void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                
                // When the service's playlist already matches the local one, the current index is
                // left as it is. Otherwise, a playlist that is not the same one makes the method
                // return early, and the service keeps its own playlist.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept while it still points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by URI. Example: old index 3 now holds another track and the
                    // current track sits at 5 in the new list, so 5 is used. No current item gives
                    // -1.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSame(oldPlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves that playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // With no old playlist, the new one is handed over without an index or a state.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    /**
     * Looks the time view up on first use; startProgressTimer does nothing until this lookup has
     * happened.
     */
    void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Names a RingtoneManager type for toasts; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";
        switch (type) {
          case RingtoneManager.TYPE_ALARM:
              result = getString(R.string.alarm_sound);
              break;
          case RingtoneManager.TYPE_NOTIFICATION:
              result = getString(R.string.notification_sound);
              break;
          case RingtoneManager.TYPE_RINGTONE:
              result = getString(R.string.ringtone);
              break;
          default:
              throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
    
    /**
     * statusText is updated even when the title view is missing, so the Bundle and the receivers
     * see the latest text.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A
     * PlaylistExpander playlist with the current playlist mode and repeat OFF becomes the
     * manager's current playlist. An EXPAND intent then names the arrays and the JSON file and
     * asks for a save afterwards. The refresh spinner shows until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or ERROR_EXPANDING. If the builder returns null, a toast is shown and the
     * list is redrawn from the existing playlist.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio91814_PlaylistManager.class);

        final Playlist newPlaylist = new PlaylistExpander(this)
        .setName("Radio91814/radio_playlist_457519_412595_91814")
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();

        boolean expanding = false;

        if (newPlaylist != null) {
            Radio91814_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio91814_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio91814_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio91814_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio91814_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91814_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            expanding = true;
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
        if (expanding) {
            showRefreshProgress();
        }
    }
    
    /**
     * getPlaylistMode returns the local playlist's mode, else the service's, else the mode saved
     * by setPlaylistMode, SEQUENTIAL if none was saved.
     */
    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getDefaultRepeatMode() {
        // RepeatMode.valueOf throws if the stored string is not a constant name; only
        // setRepeatMode writes it, using name().
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode result = null;
        if (result == null) {
            // A local playlist wins even when the service holds another list; the saved value is
            // used only while both are null.
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return result;
    }
    
    /**
     * Stores the first visible row and its pixel offset from the list top, 0 when no child is laid
     * out; refreshList reads them back as listIndex and listTop. With a playlist, it also stores
     * the player state name and the current track. It runs in onPause and before a refresh.
     */
    private void savePlayerPrefs() {
        final int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    final int i = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", i);
                }
                editor.commit();
            }
        }
    }
    
    /**
     * The gate used by the receivers and controls: true only with a bound service and a playlist
     * that isSamePlaylist says the service holds.
     */
    final boolean isPlayingOurPlaylist() {
        final boolean result = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }
    
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager gives true. It gates the ringtone menu entry and the ringtone action.
     */
    private boolean isPhoneIdle() {
        boolean result = true;
        final TelephonyManager mgr = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            result = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }
    
    /**
     * Builds the plain-text share intent. When the service has a current track, the text is
     * listening_to around its now-playing text, unless that text is empty or the no-track string.
     * Otherwise the local current item is described by describeItem.
     */
    private Intent buildShareIntent() {
        final Intent result = new Intent(Intent.ACTION_SEND);
        String text = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && 
                !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            // A shared URI is appended even when the title gave no text. Example: an empty title
            // with a shared URI gives just the URI.
            final AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isUriShared()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            final AudioItem item = playlist.getCurrentItem();
            text = describeItem(item);
        }
        // Fallback when neither source produced any text: listening_to wraps the station name from
        // UiHelper.
        if (text.length() == 0) {
            final String accentName = UiHelper.getStationName(this, accentColorIndex);
            text = getString(R.string.listening_to, accentName);
        }
        result.setType("text/plain");
        result.putExtra(Intent.EXTRA_TEXT, text);
        return result;
    }
    
    /**
     * Shows the indeterminate spinner on the refresh item. Before onCreateOptionsMenu has found
     * that item, the request is kept in refreshSpinnerPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }
    
    /**
     * Also drops any pending request, so a menu built later shows no spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinnerPending = false;
    }
    
    /**
     * Ends the blink and shows the time while the track plays or is stopped. Does nothing until
     * the time view has been looked up, for example by setTimeText.
     */
    void startProgressTimer() {
        if ((progressTimer != null) && (currentTimeView != null)) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Makes the time blink while the track is paused.
    void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }
    
    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up first if it is still
     * unknown.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    
    /**
     * Redraws the title, time and buttons from the service, and only while the service plays this
     * playlist. The title is read only while the title view is still unknown, as after playTrackAt
     * or onStop clears it. A position of -1 shows 0:00, and a playing track schedules
     * progressUpdater one second later.
     */
    final void updateProgress() {
        if ((audioService != null) && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int sec = audioService.getPosition();
                if (sec != -1) {
                    setTimeText(TimeFormatter.format(sec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Asks the manager service to save the playlist to the JSON file. The intent carries only the
     * file name, and the playlist is handed over through setCurrentPlaylist before the service
     * starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.action.SAVE", null,
                this, Radio91814_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91814_playlist.json");
        Radio91814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * ActivityTracker is told of the back press before the default handling runs.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop act
     * only with a bound service. Previous and next drive the service when it plays this playlist;
     * otherwise they move the local current index and redraw the rows, and without a playlist they
     * show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist; PLAYER_TYPE 3 matches the bind intent in onStart.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle_box:
                // Toggles between sequential and shuffle based on the current mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat_box:
                // Each tap moves to the next repeat mode after the saved one.
                final RepeatMode mode = getDefaultRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id is the list row position and the group id is the action, both as set in
     * onCreateContextMenu; the row plus listOffset gives the playlist index. Unknown groups and an
     * id of -1 go to the default handler, and every known group reports handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            final int index = listOffset + position;
            final int group = item.getGroupId();
            switch (group) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            // An empty description falls back to listening_to around the station
                            // name, as in buildShareIntent.
                            String text = describeItem(i);
                            if (text.length() == 0) {
                                final String accentName = UiHelper.getStationName(this,
                                        accentColorIndex);
                                text = getString(R.string.listening_to, accentName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            
            case 6: // track info
                if (playlist != null) {
                    final AudioItem i = playlist.getItem(index);
                    if (i != null) {
                        // Streams and files alike store the item and open dialog 3, whose
                        // onPrepareDialog starts the right info task.
                        if (i.getTrackType().isStream()) {
                            pendingTrackItem = i;
                            showDialog(3);
                        } else {
                            pendingTrackItem = i;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem i = playlist.getItem(index);
                    // Only cacheable, non-stream tracks are downloaded. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                    // service, and AudioCacheServiceReceiver plays the track when DOWNLOADED or
                    // ALREADY_IN_CACHE comes back with that flag.
                    if ((i != null) && i.isCacheable() && !i.getTrackType().isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(i.getUri(), false, true);
                        } else {
                            final Intent intent = new Intent(
                                "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", i.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12: // download only
                if (playlist != null) {
                    final AudioItem i = playlist.getItem(index);
                    // Same checks as download and play, with autoplay off in the intent.
                    if ((i != null) && i.isCacheable() && !i.getTrackType().isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(i.getUri(), false, false);
                        } else {
                            final Intent intent = new Intent(
                                "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", i.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem i = playlist.getItem(index);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.getUri());
                    }
                }
                break;
            
            case 14: // play
                playTrackAt(index);
                break;
            case 15: // play
                playTrackAt(index);
                break;
            case 16: // pause
                if ((audioService != null) && (playlist != null)) {
                    // only act on an item of the audio service's playlist that is selectable
                    final boolean checkPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist())
                            && playlist.isCurrent(index);
                    if (checkPlaylist) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    // only act on an item of the audio service's playlist that is selectable
                    final boolean checkPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist())
                            && playlist.isCurrent(index);
                    if (checkPlaylist) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // mark unplayed
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // if the item belongs to the audio service's playlist, clear the service's current item
                    final boolean checkPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                    // For the service's current track, the track is released. For any other row,
                    // nothing happens unless the cache service is bound. In both cases, a bound
                    // cache service sets the stored progress for the URI to 0 and the rows are
                    // redrawn.
                    if (checkPlaylist && playlist.isCurrent(index)) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.releaseTrack();
                        reset = true;
                    } else if (audioCacheService != null) {
                        reset = true;
                    }
                    if (reset) {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    final AudioItem i = playlist.getItem(index);
                    if (i != null) {
                        // Deletes through the bound service, or with a DELETE intent when the
                        // service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(i.getUri());
                        } else {
                            final Intent intent = new Intent(
                                "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", i.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Sets up the views, listeners and action bar and restores saved state, then gets the playlist
     * by one of three paths. A manager already loading or expanding answers later through the
     * receiver. An expandable playlist is loaded from the JSON file. Any other playlist is built
     * at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // inflate the music controls and color the track title
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated != null) {
                final TextView title = (TextView) inflated.findViewById(R.id.track_title);
                if (title != null) {
                    // A colour string that ColorParser rejects leaves the title in the layout's
                    // colour.
                    try{
                        final int c = ColorParser.parse("#bebebe");
                        title.setTextColor(c);
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else {
                // If inflation returns nothing, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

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
        
        if (accentColorIndex == -1) {
            accentColorIndex = UiHelper.getThemeId(this);
        }
        
        final ActionBar ab = getSupportActionBar();
        
        if (ab != null) {
            UiHelper.setUpActionBar(ab, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, ab, accentColorIndex);
        }
        
        final ListView list = getListView();
        
        registerForContextMenu(list);
        
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        
        // restore previously saved values from the Bundle, if any
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was under way, and it makes the
            // load below use a max age of 0.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once; the receivers may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // These three flags bring back the refresh action and its spinner as they were.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh start may autoplay, through refreshList.
        this.firstLoad = savedInstanceState == null;
        
        // While the manager is busy, its result comes through PlaylistManagerReceiver, which
        // onStart registers.
        if (!Radio91814_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio91814_track_types, R.array.Radio91814_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 
                    (24 * 60 * 60 * 1000));
            } else {
                playlist = new PlaylistExpander(this)
                    .setName("Radio91814/radio_playlist_457519_412595_91814")
                    .setResources(this, R.array.Radio91814_track_files,
                        R.array.Radio91814_track_titles, R.array.Radio91814_track_descriptions,
                        R.array.Radio91814_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                refreshList(list);
            }
        } else {
            // On a fresh start, the expandable flag is worked out here; after recreation the
            // Bundle has already set it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio91814_track_types,
                    R.array.Radio91814_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Radio91814_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // The hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        final Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the per-track menu, and adds nothing for an invalid index. Each entry uses the row
     * position as its item id and the action as its group id, which onContextItemSelected reads.
     * The ringtone entry also needs isPhoneIdle. Cacheable non-stream tracks get a delete entry
     * when cached, otherwise the two download entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, view, menuinfo);
        final AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo) menuinfo;
        final int index = info.position + listOffset;
        if ((playlist != null) && 
            playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, 
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, info.position, 0, 
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, 
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, 
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
            if ((item != null) && item.isCacheable() && !item.getTrackType().isStream()) {
                // The cache is checked each time the menu opens, so the entries follow downloads
                // and deletions.
                if (isFileCached(item.getUri())) {
                    menu.add(19, info.position, 0,
                        R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(11, info.position, 0,
                        R.string.audio_context_menu_cache_and_play);
                    menu.add(12, info.position, 0,
                        R.string.audio_context_menu_cache);
                }
            }
        }
    }
    
    /**
     * Creates dialog 0 (about), dialog 3 (a progress spinner while track info loads, cancelled
     * through CancelTaskDialogListener) and dialog 2 (track info, whose OK and cancel go to the
     * ClearFlag listeners). onPrepareDialog fills them on every showing, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        ProgressDialog progressDialog = null;
        switch (id) {
        case 0: // about
            result = DialogFactory.create(this);
            break;
        case 3: // getting track info
            progressDialog = new ProgressDialog(this);
            result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskDialogListener(this));
            break;
        case 2: // track info
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ClearFlagClickListener(this))
                    .setOnCancelListener(new ClearFlagCancelListener(this)).create();
            result = dialog;
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }
    
    /**
     * Builds the menu from two resources. The share provider gets the share intent as it stands
     * now, so its text reflects the track at the time the menu was made. The refresh item stays
     * only when needRefreshAction is set, and a spinner requested earlier is shown now that the
     * item exists. Otherwise refreshMenuItem is cleared, so the spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider p = (ShareActionProvider) item.getActionProvider();
                if (p != null) {
                    p.setShareHistoryFileName("share_history.xml");
                    p.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels a running info fetch and drops the service, pending item and album art references.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService player = audioService;
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    
    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        final int index = listOffset + position;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(list, view, position, id);
    }
    
    /**
     * Items handled here return true. The shuffle items set the mode but leave handled false, and
     * the repeat items count as handled only with a playlist. Those items therefore still go on to
     * UiHelper.handleOptionsItem and then to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so refreshList can return to it after the
            // expansion.
            savePlayerPrefs();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            final Intent intent = buildShareIntent();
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
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the list position and the track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePlayerPrefs();
        retainingConfig = false;
    }
    
    /**
     * For dialog 2, fills the dialog from the track info fields; for dialog 3, starts the fetch
     * that those fields wait for. In dialog 2 a missing title shows the no-title text, and each
     * other section's heading, line and text are hidden when its value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView text;
        View line;
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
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
                        // The saved scroll offset is applied later, through a posted task, once
                        // the text is set.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new ScrollToSavedOffsetTask(Radio91814.this, scroll));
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
        } else if (id == 3) {
            // Picks the fetch by track kind: StreamInfoTask for streams, AssetLoadTask for bundled
            // assets and FileInfoTask for other files. The task goes into pendingLoadTask so
            // onDestroy can cancel it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getTrackType().isStream()) {
                    pendingTrackItem = item;
                    final StreamInfoTask task = new StreamInfoTask(
                            new TrackInfoCallback(Radio91814.this, item));
                    pendingLoadTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackItem = item;
                    final StreamInfoCallback callback = new StreamInfoCallback(Radio91814.this,
                            item);
                    if (item.isAsset()) {
                        final AssetLoadTask task = new AssetLoadTask(callback);
                        pendingLoadTask = task;
                        try {
                            String s = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // A non-empty playlist folder prefixes the asset path: folder f and
                            // URI a.mp3 open f/a.mp3.
                            if ((folder != null) && !"".equals(folder)) {
                                s = folder + "/" + s;
                            }

                            AssetFileDescriptor d = getAssets().openFd(s);
                            task.execute(d);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // ShowInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowInfoRunnable(Radio91814.this, item));
                            }
                        }
                    } else {
                        final FileInfoTask task = new FileInfoTask(callback);
                        pendingLoadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, a failure runnable is posted instead of a task.
                if (mainHandler != null) {
                    mainHandler.post(new ToastFailureRunnable(Radio91814.this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * After a stop, an expandable playlist is refreshed from the manager's last status. EXPANDED
     * triggers another expansion, SAVED triggers a load with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus s = Radio91814_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED){
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    /**
     * Keeps the list state for onResume to apply.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    /**
     * Sets retainingConfig, which onPause clears.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
       retainingConfig = true;
       return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the pending track item, and every flag and track info text that
     * onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise no offset is
        // written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Binds both services and registers the four broadcast receivers, each step guarded so a
     * repeated start does not do it twice; onStop undoes each step. bindRequested is set before
     * the audio service is bound, so a second onStart before the connection arrives does not bind
     * again. The cache service is bound whenever it is not yet connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), accentColorIndex);
        
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service, which loads this station's cache.
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheServiceReceiver == null) {
            final IntentFilter fl = new IntentFilter(
                "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            fl.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            fl.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            // DELETED is registered so the rows redraw after a delete; the receiver has no branch
            // of its own for it.
            fl.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            fl.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            fl.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio91814$AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, fl);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91814$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter fl = new IntentFilter(
                "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            fl.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            fl.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio91814$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, fl);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter fl = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fl.addAction("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fl.addAction("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fl.addAction("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fl.addAction("com.galrilio.muzicaortodoxa.Radio91814.PlaylistManager.broadcast.ERROR");
            fl.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91814$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, fl);
            }
        }
        // Brings the controls up to date when the service is already connected.
        updateProgress();
    }
    
    /**
     * Saves an expandable playlist unless the manager is still saving or expanding. It then
     * unbinds both services and unregisters every receiver, clearing the fields so onStart sets
     * them up again. The title view and seek bar are dropped so they are looked up afresh, and the
     * spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable &&
            !Radio91814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // bindRequested is cleared along with serviceBound, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Clearing audioCacheService makes isFileCached false, and the context actions then fall
        // back to intents.
        if (audioCacheService != null) {
            unbindService(cacheConnection);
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService s = audioService;
    }
}
