/*
 * Runs the station screen: a track list bound to a playlist, playback controls, and menus for
 * sharing, caching, track info and ringtones. Playback goes through AudioService and caching
 * through AudioCacheService, both bound in onStart and unbound in onStop. Four broadcast
 * receivers, registered over the same span, write service state back into shared fields such as
 * playlist, audioService, seekBar and statusText. The playlist is built from resource arrays or,
 * when expandable, loaded and expanded by Radio91820_PlaylistManager through intents whose results
 * return as broadcasts. Modes persist in shared preferences, and scroll position in the activity's
 * own preferences.
 */
package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

@SuppressWarnings
({
    "unchecked", "deprecation"
})
public class Radio91820 extends SherlockListActivity implements android.view.View.OnClickListener
{
    private static boolean sFirstRun = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    // Each receiver field is non-null exactly while its receiver is registered: onStart creates
    // and registers it, and onStop unregisters it and sets it back to null.
    private Radio91820$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask22 cacheSyncTask;
    // True only on a fresh start with no saved state. updateListAdapter uses it once to autoplay
    // the first track and then clears it.
    boolean firstLoad;
    // List scroll state carried from onRestoreInstanceState to onResume, applied once and then
    // dropped.
    private Parcelable savedListState;
    private View trackInfoView;
    // Dialog id for the track-info view. It has the same value as DIALOG_CONTEXT_NOTIFICATION, but
    // one is a dialog id and the other a context-menu group id, so they are never compared.
    private static final int AUDIO_INFO_DIALOG = 2;
    // Context-menu group ids. The group chooses the action in onContextItemSelected, while the
    // item id carries the row position.
    private static final int DIALOG_CONTEXT_RINGTONE = 1;
    private static final int DIALOG_CONTEXT_NOTIFICATION = 2;
    private static final int DIALOG_CONTEXT_ALARM = 3;
    private static final int DIALOG_CONTEXT_SHARE = 4;
    private static final int DIALOG_CONTEXT_TRACK_INFO = 6;
    // Progress-dialog id. Preparing this dialog starts the task that fetches track info for
    // pendingTrackInfoItem.
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    // -1 until onCreate resolves it through UiHelper; it is also used for the station name in
    // share text.
    int themeId;
    // Scroll offset of the track-info dialog, saved while it shows so that a recreated activity
    // can keep it.
    int trackInfoScrollY;
    // Track-info dialog contents. They are saved and restored across recreation so onPrepareDialog
    // can refill the dialog without fetching again.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info is being fetched. It is saved in onSaveInstanceState, and a non-null value
    // makes onCreate treat the start as a track-info restore.
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    // Whether the resource playlist needs the playlist manager. onCreate sets it and it is saved
    // with the instance state; it also gates the save in onStop and the reload in onRestart.
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    // Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
    // shows the spinner once it finds the item.
    private boolean progressPending;
    // Keeps the refresh item in the options menu; when false the item is removed.
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    // Added to list positions to get playlist indexes. It keeps its default 0 in this class, so
    // positions equal indexes.
    private int listOffset;
    Playlist playlist;
    PendingLoad pendingLoad;
    // Looked up lazily and set to null in onStop. Methods and receivers look it up again when they
    // find it null.
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView frostingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Last text given to setTrackTitle. It is kept even when no view is found and is saved across
    // recreation.
    String statusText;
    // Null until the service connection supplies it, and again after onDestroy, so every use
    // checks it first.
    AudioService audioService;
    private Radio91820$AudioServiceReceiver audioServiceReceiver;
    boolean hasNowPlaying;
    // Bound cache service. When it is null, the cache actions fall back to intents sent to
    // AudioCacheService.
    AudioCacheService audioCacheService;
    private Radio91820$SetRingtoneReceiver setRingtoneReceiver;
    private Radio91820$AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlayerType playerType;
    // One shared Toast that showToast reuses.
    private Toast toast;
    // serviceBound is tested before binding and cleared on unbind. bindRequested stops onStart and
    // playTrack from issuing a second bind while one is pending.
    boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareProviderEnabled;
    boolean unusedFlag;
    // Created with the activity, so runnables posted to it run on the thread that built the
    // activity.
    private final Handler handler;
    // Display rotation read at the end of onCreate; it stays -1 until then.
    private int lastRotation;
    // Set when a configuration change retains state, and cleared again in onPause.
    private boolean retainingConfig;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    // Timer whose runnable blinks the time label while playback is paused; startBlinking and
    // stopBlinking drive it.
    ProgressTimer frostingController;
    // Posted one second ahead by updateNowPlayingUi while the service plays.
    Runnable timeUpdater;

    // Only sets defaults and builds the connection and runnable objects, each of which receives
    // this activity. Views and services are attached later, in onCreate and onStart.
    public Radio91820()
    {
        themeId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareProviderEnabled = true;
        unusedFlag = false;
        handler = new Handler();
        lastRotation = -1;
        playerConnection = new AudioServiceConnection4(this);
        cacheConnection = new CacheServiceConnection6(this);
        frostingController = new ProgressTimer(new BlinkRunnable3(this));
        timeUpdater = new ProgressUpdateRunnable2(this);
    }
    
    // Checks external storage, playlist, item and track kind in that order, and shows a toast for
    // the first check that fails. Otherwise it hands the item, the playlist folder and the type to
    // SetRingtoneService. type is 1, 2 or 4, as getRingtoneTypeName throws for any other value on
    // the messages that name it.
    private void setAsRingtone(int pos, int type)
    {
        // Checked first: without mounted external storage nothing else is examined.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(pos))
                {
                    item = playlist.getItem(pos);
                }
                if(item != null)
                {
                    // Stream items are refused, with the type's display name in the message.
                    if(item.getTrackType().isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if(!isPhoneIdle() && type == 1)
                    {
                        // Reached only for type 1 when isPhoneIdle is false, that is, when a
                        // TelephonyManager exists and reports PHONE_TYPE_NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    // Asks the playlist manager to load the JSON playlist file, with maxAgeMillis passed as
    // MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours), or 0 when onCreate is restoring track
    // info. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.LOAD", null, this, Radio91820_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91820_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Creates the PlaylistAdapter on the first call and otherwise swaps its playlist. It then
    // restores the scroll position saved by saveListPosition. On a fresh start it also autoplays
    // the first track when the service asks to start, or when the service is idle with another
    // playlist. A null ListView skips everything, including clearing firstLoad.
    void updateListAdapter(ListView listview)
    {
        if(listview != null)
        {
            if(getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91820));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
                if(playlistadapter != null)
                {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if(sp != null)
            {
                // Defaults of 0 and 0 scroll to the top when nothing has been saved.
                int listIndex = sp.getInt("listIndex", 0);
                int listTop = sp.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if(firstLoad && playlist != null && audioService != null)
            {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is idle and holds a different list, so matchingPlaylist is
                // false and track 0 starts.
                if(audioService.shouldStartPlaying() || audioService.isIdle() && !matchingPlaylist)
                {
                    playTrack(0);
                }
                // Cleared only when both playlist and service exist, so a call made after binding
                // can still autoplay.
                firstLoad = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track if it is the same list.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist, nothing is sent.
        if(audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                // Must run before matches and isSamePlaylist so that the comparisons below work
                // from prepared state.
                Playlist.prepareComparison();
                // matches is tested against the playlist field, not newPlaylist. The receivers set
                // the field to newPlaylist just before calling, so both refer to the same list
                // there.
                if(!serviceList.matches(playlist))
                {
                    // A service holding a different playlist keeps it, and the method returns
                    // without handing anything over.
                    if(!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is reused only while that row still holds the service's
                    // current item. Otherwise the item is searched for in the new list, first with
                    // indexOf and then by URI.
                    int trackIndex = serviceList.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.isSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service has no playlist yet, which simply installs the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    // A URI counts as cached when the cache service is bound and the file it maps to exists. With
    // the service unbound every URI reads as not cached, so the context menu offers caching
    // instead of deletion.
    boolean isCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Applies the mode to both the activity's playlist and the service's, then stores its name
    // under PLAYLIST_MODE, which getPlaybackMode reads when neither playlist is available. A null
    // or empty message shows no toast, as the options menu passes.
    private void setShuffleMode(PlaylistMode mode, String infoMessage)
    {
        if(playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }
        Playlist pl = null;
        if(audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        if(pl != null)
        {
            pl.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next read of the preference sees the new
                // mode.
                editor.commit();
            }
        }
        if(infoMessage != null && infoMessage.length() > 0)
        {
            showToast(infoMessage);
        }
    }

    // Sets the mode on the service and on the activity's playlist, then stores it under
    // REPEAT_MODE. The repeat indicator cycles from that stored value, and the playlist receiver
    // applies it to newly loaded lists.
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // The repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getDefaultPlaybackMode()
    {
        // RepeatMode.valueOf throws IllegalArgumentException for a stored string that is not a
        // constant name; setRepeatMode stores mode.name(), which reads back.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    // Reuses one Toast, so quick successive messages replace the text instead of queuing several
    // toasts.
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // isPlaying is combined with isPlayingPlaylist, so while the service plays another list this
    // screen still shows Play.
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                // Play and pause occupy the same spot, and exactly one is shown.
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Sets the current index, pushes the playlist to the service and sends the play action with
    // TRACK_INDEX. The service's STATE_CHANGED broadcasts then update the controls. trackIndex
    // must be a valid adapter position, because getItem is called on it unchecked.
    void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(trackIndex);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi look it up again and reset the
            // title from the service.
            trackTitleView = null;
            // An unbound activity binds with the same intent; a bound one refreshes the
            // now-playing UI at once.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
                updateNowPlayingUi();
            }
        }
    }

    void setCurrentTime(String text)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    // Maps the type codes used by the context menu to display names: 1 to ringtone, 2 to
    // notification sound and 4 to alarm sound. Any other value throws IllegalArgumentException.
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        switch(type)
        {
        case 1:
            typeName = getString(R.string.ringtone);
            break;

        case 2:
            typeName = getString(R.string.notification_sound);
            break;

        case 4:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Records the text in statusText even when no view is found, so it survives through the saved
    // instance state.
    void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    // Builds a playlist descriptor without resource arrays and publishes it through
    // setCurrentPlaylist. It then asks the manager to expand it from the four resource arrays and
    // save it to the JSON file. The spinner shown here is hidden by the EXPANDED or
    // expansion-error broadcast. If the builder returns null, a toast appears and the existing
    // list is rebound.
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91820_PlaylistManager.class);
        Playlist plPlaylist = (new PlaylistExpander(this)).setName("Radio91820/radio_playlist_457519_412595_91820").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        if(plPlaylist != null)
        {
            Radio91820_PlaylistManager.setCurrentPlaylist(plPlaylist);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91820_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91820_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91820_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91820_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91820_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    // Uses the playlist's mode, then the service's, then the mode saved by setShuffleMode.
    final PlaylistMode getPlaybackMode()
    {
        PlaylistMode mode = null;
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.getPlaylistMode();
            } else
            if(audioService != null)
            {
                mode = audioService.getPlaylistMode();
            } else
            {
                mode = PlaylistMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }

    // Saves the first visible row and its pixel offset so updateListAdapter can restore scrolling
    // with setSelectionFromTop. It also saves the player state and current track when a playlist
    // exists. Example: row 12 scrolled 30 px above the top stores listIndex 12 and listTop -30.
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View listViewFirstChild = getListView().getChildAt(0);
        int listTop = listViewFirstChild == null ? 0 : listViewFirstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // True when the service's playlist is the same list as this screen's; controls and receivers
    // use it to tell whether the service is playing these tracks.
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Returns true when there is no TelephonyManager or when the phone type is anything but
    // PHONE_TYPE_NONE; the call state is not read.
    private boolean isPhoneIdle()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean idle = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return idle;
    }

    // Picks the share text in this order: the service's now-playing text, unless it is the
    // no-track placeholder, with the item's URI appended when shared; else the playlist's current
    // item; else a line naming the station. Example: now playing Song with shared URI u gives
    // listening_to(Song), a space, and u.
    private Intent buildShareIntent()
    {
        String shareString = "";
        if(audioService != null && audioService.hasCurrentTrack())
        {
            String trackTitle = audioService.getNowPlayingText();
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            {
                shareString = getString(R.string.listening_to, new Object[] {
                    trackTitle
                });
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null && currentItem.isUriShared())
            {
                shareString = (new StringBuilder()).append(shareString).append(shareString.length() <= 0 ? "" : " ").append(currentItem.getUri()).toString();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareString = getNowPlayingText(playlist.getCurrentItem());
        }
        if(shareString.length() == 0)
        {
            shareString = getString(R.string.listening_to, new Object[] {
                UiHelper.getStationName(this, themeId)
            });
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareString);
        return intent;
    }

    // If the refresh menu item does not exist yet, the request is remembered in progressPending
    // and carried out by onCreateOptionsMenu.
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    // Also clears progressPending, so a spinner requested before the menu existed is not shown
    // later.
    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    // Makes the time label visible after stopping the timer, so a blink cannot leave it hidden. It
    // does nothing until the label has been found.
    void stopBlinking()
    {
        if(frostingController != null && timeCurrentView != null)
        {
            frostingController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startBlinking()
    {
        if(frostingController != null)
        {
            frostingController.start();
        }
    }

    // Rewinds the seek bar to 0 and the clock to 0:00, looking up the bar first when onStop has
    // cleared it.
    void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Acts only while the service plays this screen's playlist. It shows the service position
    // through TimeFormatter, or 0:00 when the position is -1 or there is no track. While the
    // service plays, it posts timeUpdater one second ahead to keep the clock moving.
    final void updateNowPlayingUi()
    {
        if(audioService != null && isPlayingPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                // The title is reset from the service only when trackTitleView was cleared, as
                // playTrack and onStop do.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int nowPlayingTime = audioService.getPosition();
                if(nowPlayingTime != -1)
                {
                    setCurrentTime(TimeFormatter.format(nowPlayingTime));
                } else
                {
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            } else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Publishes the activity's playlist as the manager's current one before starting SAVE, since
    // the intent carries only the file name.
    final void savePlaylist()
    {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.action.SAVE", null, this, Radio91820_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91820_playlist.json");
        Radio91820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Formats an item as title (album, artist, year), skipping absent parts, adds the URI when it
    // is shared, and wraps the result in listening_to. Example: title A, no album, artist B, year
    // 1990 gives A (B, 1990). With no title the URI alone is used, and a null item wraps an empty
    // string.
    private String getNowPlayingText(AudioItem item)
    {
        String value = "";
        if(item != null)
        {
            value = item.getTitle();
            if(value != null && value.length() > 0)
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    value = (new StringBuilder()).append(value).append(" (").toString();
                    if(hasAlbum)
                    {
                        value = (new StringBuilder()).append(value).append(album).toString();
                        if(hasArtist)
                        {
                            value = (new StringBuilder()).append(value).append(", ").append(artist).toString();
                        }
                        if(hasYear)
                        {
                            value = (new StringBuilder()).append(value).append(", ").append(year).toString();
                        }
                    } else
                    if(hasArtist)
                    {
                        value = (new StringBuilder()).append(value).append(artist).toString();
                        if(hasYear)
                        {
                            value = (new StringBuilder()).append(value).append(", ").append(year).toString();
                        }
                    } else
                    if(hasYear)
                    {
                        value = (new StringBuilder()).append(value).append(year).toString();
                    }
                    value = (new StringBuilder()).append(value).append(")").toString();
                }
                if(item.isUriShared())
                {
                    value = (new StringBuilder()).append(value).append(value.length() <= 0 ? "" : " ").append(item.getUri()).toString();
                }
            } else
            {
                String description = item.getUri();
                if(description != null && description.length() > 0)
                {
                    value = item.getUri();
                } else
                {
                    value = "";
                }
            }
        }
        value = getString(R.string.listening_to, new Object[] {
            value
        });
        return value;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    // Play pushes this screen's playlist to the service and plays its current index. Previous and
    // next go through the service only when it already plays this playlist; otherwise they just
    // move the list's current row without starting playback.
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else
            if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == R.id.prev)
            {
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    // Moves the highlight only; no audio starts.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.indicator_shuffle_box)
            {
                // Toggles between sequential and shuffle based on the current mode.
                if(getPlaybackMode() == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(viewId == R.id.indicator_repeat_box)
            {
                // Each tap moves the saved mode on to the next one in the cycle.
                RepeatMode mode = getDefaultPlaybackMode();
                switch(mode)
                {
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

    // The menu group selects the action, and the item id holds the list position, which listOffset
    // turns into a playlist index. Groups 11 and 12 download a cacheable non-stream item, with and
    // without autoplay. 13 cancels a download, and 14 and 15 play the row. 16 and 17 pause or stop
    // only the row now playing in this list, 18 resets cached progress, and 19 deletes the cached
    // copy.
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean success = true;
        int pos = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if(pos != -1)
        {
            pos += listOffset;
            int group = item.getGroupId();
            switch(group)
            {
            case DIALOG_CONTEXT_RINGTONE:
                if(ringtoneEnabled)
                {
                    setAsRingtone(pos, 1);
                }
                break;

            case DIALOG_CONTEXT_NOTIFICATION:
                if(notificationSoundEnabled)
                {
                    setAsRingtone(pos, 2);
                }
                break;

            case DIALOG_CONTEXT_ALARM:
                if(alarmSoundEnabled)
                {
                    setAsRingtone(pos, 4);
                }
                break;

            case DIALOG_CONTEXT_SHARE:
                if(shareEnabled)
                {
                    Intent sendIntent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null)
                        {
                            // The text here comes from getNowPlayingText, which always wraps its
                            // result in listening_to.
                            String sendText = getNowPlayingText(audioItem);
                            if(sendText.length() == 0)
                            {
                                sendText = getString(R.string.listening_to, new Object[] {
                                    UiHelper.getStationName(this, themeId)
                                });
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", sendText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case DIALOG_CONTEXT_TRACK_INFO:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        audioItem.getTrackType().isStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream())
                    {
                        if(audioCacheService != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                            audioCacheService.download(audioItem.getUri(), false, true);
                        } else
                        {
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        } else
                        {
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            case 14:
                playTrack(pos);
                break;

            case 15:
                playTrack(pos);
                break;

            case 16:
                if(audioService != null && playlist != null)
                {
                    // Pause applies only when this row is the current track of the list the
                    // service holds.
                    boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos);
                    if(nowPlaying)
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if(audioService != null && playlist != null)
                {
                    boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos);
                    if(nowPlaying)
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean listUpdateNeeded = false;
                    // For the row now playing, the track is released and the list is redrawn even
                    // without the cache service. For any other row, only a bound cache service
                    // resets the progress to 0 and triggers a redraw.
                    boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos);
                    if(nowPlaying)
                    {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.releaseTrack();
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUriAt(pos), 0);
                        }
                        listUpdateNeeded = true;
                    } else
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUriAt(pos), 0);
                        listUpdateNeeded = true;
                    }
                    if(listUpdateNeeded)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.getUri());
                        } else
                        {
                            // With no bound cache service, deletion is requested through a DELETE
                            // intent carrying the item's URI.
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                success = super.onContextItemSelected(item);
                break;
            }
        } else
        {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    // Inflates the layout and the controls stub, wires the buttons, applies the theme and restores
    // saved dialog and status fields. It then gets a playlist. If the manager is already loading
    // or expanding, this step only reflects that in the UI. Otherwise an expandable playlist is
    // loaded through the manager, and a fixed one is built from resource arrays and bound at once.
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub radioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(radioControlsStub != null)
        {
            radioControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id.
            radioControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = radioControlsStub.inflate();
            if(inflatedView == null)
            {
                radioControlsStub.setVisibility(View.GONE);
            } else
            {
                TextView textview = (TextView)inflatedView.findViewById(R.id.track_title);
                if(textview != null)
                {
                    try
                    {
                        // ColorParser.parse can throw IllegalArgumentException; the title then
                        // keeps its layout color.
                        textview.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch(IllegalArgumentException e) { }
                }
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        if(themeId == -1)
        {
            themeId = UiHelper.getThemeId(this);
        }
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            UiHelper.setUpActionBar(actionbar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionbar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);
        View frostingView = findViewById(R.id.background_frosting);
        if(frostingView != null)
        {
            frostingView.setBackgroundColor(2134061875);
        }
        boolean restoreTrackInfo = false;
        if(savedInstanceState != null)
        {
            // A restore is needed if the info dialog was showing or a fetch was in progress.
            restoreTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
            {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on a fresh start, so a recreated activity does not autoplay the first track.
        firstLoad = savedInstanceState == null;
        if(!Radio91820_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91820_track_types, R.array.Radio91820_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Restoring track info passes a maximum age of 0; otherwise it passes 86400000 ms,
                // one day.
                startPlaylistLoad(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else
            {
                playlist = (new PlaylistExpander(this)).setName("Radio91820/radio_playlist_457519_412595_91820").setResources(this, R.array.Radio91820_track_files, R.array.Radio91820_track_titles, R.array.Radio91820_track_descriptions, R.array.Radio91820_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else
        {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // value from its saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91820_track_types, R.array.Radio91820_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the spinner, or marks it pending until the menu
            // exists.
            if(Radio91820_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    // Adds items with the row's list position as item id and the action as group id, which
    // onContextItemSelected reads back. The ringtone entry also needs isPhoneIdle. Caching options
    // depend on isCached: delete for a cached file, and cache-and-play plus cache otherwise.
    // Streams and non-cacheable items get neither.
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextMenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int itemPosition = info.position + listOffset;
        if(playlist != null)
        {
            boolean playableItem = playlist.isValidIndex(itemPosition);
            if(playableItem)
            {
                AudioItem audioitem = playlist.getItem(itemPosition);
                if(audioitem != null)
                {
                    contextMenu.setHeaderTitle(audioitem.getTitle());
                    // Track info is offered only when the row has an item.
                    contextMenu.add(DIALOG_CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled && isPhoneIdle())
                {
                    contextMenu.add(DIALOG_CONTEXT_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationSoundEnabled)
                {
                    contextMenu.add(DIALOG_CONTEXT_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmSoundEnabled)
                {
                    contextMenu.add(DIALOG_CONTEXT_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled)
                {
                    contextMenu.add(DIALOG_CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
                if(audioitem != null && audioitem.isCacheable() && !audioitem.getTrackType().isStream())
                {
                    if(isCached(audioitem.getUri()))
                    {
                        contextMenu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else
                    {
                        contextMenu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
                        contextMenu.add(12, info.position, 0, R.string.audio_context_menu_cache);
                    }
                }
            }
        }
    }

    // Builds each dialog once per id; onPrepareDialog fills it on every showing, so the info
    // layout is kept in trackInfoView for that step.
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        View view = null;
        switch(id)
        {
            case 0:
            dialog = DialogFactory.create(this);
            break;

            case AUDIO_INFO_DIALOG:
                view = trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new ResetFlagClickListener2(this)).setOnCancelListener(new ResetFlagCancelListener2(this)).create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTaskCancelListener2(this));
            break;

            default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Inflates the radio menu, then either wires the share provider with the current share text or
    // removes the share item. It then adds the default menu and keeps the refresh item only when
    // needRefreshAction is set. A spinner requested earlier is shown at this point.
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareProviderEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if(shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Cancels any running track-info task and drops the service reference; unbinding and
    // unregistering happen in onStop.
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if(frostingView != null)
        {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    // Tapping a row plays it; with listOffset at 0 the position is the playlist index.
    protected void onListItemClick(ListView listview, View view, int position, long id)
    {
        int trackIndex = listOffset + position;
        if(trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        super.onListItemClick(listview, view, position, id);
    }

    // Items handled here set consumed; the others go to UiHelper and then to the superclass. The
    // shuffle items change the mode without setting consumed, so they are offered to UiHelper as
    // well. The repeat items count as handled only when a playlist exists.
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListAdapter can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                consumed = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                if(playlist != null)
                {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            default:
                break;
        }
        boolean consumedByParent = false;
        if(!consumed)
        {
            consumedByParent = UiHelper.handleOptionsItem(this, item);
        }
        if(!consumed && !consumedByParent)
        {
            consumedByParent = super.onOptionsItemSelected(item);
        }
        return consumed || consumedByParent;
    }

    // Saves the list position on every pause and clears retainingConfig, which
    // onRetainNonConfigurationInstance sets.
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    // For the info dialog, fills each field from the trackInfo strings and hides the heading,
    // divider and text of any empty field. For the progress dialog, starts the fetch for
    // pendingTrackInfoItem: a stream task for streams, an asset task for packaged assets and a
    // file task otherwise. Each task gets a callback bound to this activity and the item.
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == AUDIO_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    } else
                    {
                        // An empty title still shows a line, the no-title string, unlike the
                        // optional fields below.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if(artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if(artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if(artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if(albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if(albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if(albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if(albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if(yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if(yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if(yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if(yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if(shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if(shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descrHeader = trackInfoView.findViewById(R.id.description_heading);
                View descrDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descrView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descrHeader != null)
                    {
                        descrHeader.setVisibility(View.VISIBLE);
                    }
                    if(descrDivider != null)
                    {
                        descrDivider.setVisibility(View.VISIBLE);
                    }
                    if(descrView != null)
                    {
                        descrView.setText(trackInfoDescription);
                        descrView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted to run on the scroll view's queue, after the dialog has been
                            // laid out.
                            scrollView.post(new ScrollToBottomRunnable22(this, scrollView));
                        }
                    }
                } else
                {
                    if(descrHeader != null)
                    {
                        descrHeader.setVisibility(View.GONE);
                    }
                    if(descrDivider != null)
                    {
                        descrDivider.setVisibility(View.GONE);
                    }
                    if(descrView != null)
                    {
                        descrView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG)
        {
            AudioItem audioitem = pendingTrackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.getTrackType().isStream())
                {
                    pendingTrackInfoItem = audioitem;
                    MetadataCallback3 callback = new MetadataCallback3(this, audioitem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] {
                        audioitem.getUri()
                    });
                } else
                {
                    pendingTrackInfoItem = audioitem;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            AssetFileDescriptor afd = null;
                            String path = audioitem.getUri();
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder f and URI t.mp3 open f/t.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if(folder != null && !"".equals(folder))
                            {
                                path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                            }
                            afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {
                                afd
                            });
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // item is handed to a runnable posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable3(this, audioitem));
                            }
                        }
                    } else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            audioitem.getUri()
                        });
                    }
                }
            } else
            if(handler != null)
            {
                // With no pending item, a toast runnable is posted to the handler instead of
                // starting a task.
                handler.post(new TrackInfoErrorToastRunnable(this));
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // For an expandable playlist, reads the manager's status. EXPANDED starts a new expansion, and
    // SAVED reloads the file with a maximum age of one day; other statuses do nothing.
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91820_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if(status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    // Only stores the list state; onResume applies it once the activity is running.
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        savedListState = savedInstanceState.getParcelable("listState");
    }

    protected void onResume()
    {
        super.onResume();
        if(savedListState != null)
        {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    // Marks that this recreation carries state across a configuration change.
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    // Saves list scroll state, the track-info dialog state and contents, the spinner and refresh
    // flags, and the status text; onCreate reads each key back under the same name.
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if(pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The scroll offset is written only while the info dialog is showing; otherwise
                // the key is absent and onCreate reads 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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

    // Binds the audio service, unless it is bound or a bind is pending, and binds the cache
    // service. It registers the four receivers, each behind a null check so a repeated onStart
    // does not register twice. onStop undoes each step. The final UI refresh does nothing until
    // the service is connected.
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The audio cache service loads this activity's cache once bound.
        if(audioCacheService == null)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new Radio91820$AudioCacheServiceReceiver(this);
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Radio91820$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Radio91820$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Radio91820$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    protected void onStop()
    {
        super.onStop();
        // A playlist is not saved while the manager is still loading or expanding it.
        if(playlistExpandable && !Radio91820_PlaylistManager.isLoadingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            // bindRequested is reset along with serviceBound, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioCacheService != null)
        {
            unbindService(cacheConnection);
            audioCacheService = null;
        }
        // Every registered receiver is removed here, so no broadcast reaches a stopped activity
        // through them.
        if(audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these view references makes later updates look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    protected void onUserLeaveHint()
    {
        AudioService audioservice = audioService;
    }
}
