/*
 * Shows one radio station's playlist as a list. Playback goes through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving through the
 * Radio91840_PlaylistManager service. onCreate either builds the playlist straight from resource
 * arrays or asks the manager to load or expand it. Results and playback changes come back as
 * broadcasts to the four receivers, which are registered in onStart, unregistered in onStop, and
 * write back into this class's package-private fields. Repeat and shuffle choices are kept in
 * shared preferences and in both the activity's playlist and the service's.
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

public class Radio91840 extends SherlockListActivity implements
        View.OnClickListener {
    private static boolean debugFlag = true;

    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * themeId is -1 until onCreate asks UiHelper for it. It also picks the station name used in
     * share text.
     */
    int themeId;

    private PlayerType playerType;

    /**
     * The control views are found by id only on first use. onStop clears trackTitleText and
     * seekBar so that the next start finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleText;
    TextView currentTimeText;
    private ImageView albumArtView;
    SeekBar seekBar;

    /**
     * refreshMenuItem is set by onCreateOptionsMenu only when needRefreshAction is true. While it
     * is null, showRefreshProgress can only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction is true for expandable playlists. It decides whether the refresh action
     * stays in the options menu, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed.
     * onCreateOptionsMenu honours it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * This is the list's data. PlaylistManagerReceiver replaces it after a load or an expansion,
     * and it is handed to AudioService whenever this activity starts or syncs playback.
     */
    Playlist playlist;

    /**
     * audioService is null until the player connection provides it, and again after onDestroy.
     */
    AudioService audioService;
    private ServiceConnection playerConnection;

    private ServiceConnection playlistConnection;

    /**
     * A non-null audioCacheService means the cache connection is live. onStop unbinds only then
     * and nulls it. The context-menu cache actions fall back to service intents while it is null.
     */
    AudioCacheService audioCacheService;

    private Radio91840$AudioServiceReceiver audioServiceReceiver;

    private Radio91840$SetRingtoneReceiver setRingtoneReceiver;

    private Radio91840$PlaylistManagerReceiver playlistManagerReceiver;

    private Radio91840$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * playlistIsExpandable is true when the resource arrays describe a playlist that the manager
     * must expand. It is saved across recreation and gates saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistIsExpandable;

    /**
     * A single Toast is created lazily by showToast and reused for every message.
     */
    private Toast toast;

    /**
     * Any running loadTask is cancelled in onStop.
     */
    private CacheStateTask loadTask;

    CacheStateTask pendingTask;

    boolean serviceActive;

    boolean cacheServiceBound;

    /**
     * serviceBound is cleared by onStop after unbinding. playTrack binds again while it is false.
     */
    boolean serviceBound;
    /**
     * bindRequested keeps onStart from issuing a second bind while one is already pending. onStop
     * resets it only when it unbinds.
     */
    private boolean bindRequested;

    /**
     * All four flags start true. Each one gates both the context-menu item and its handler.
     */
    private boolean ringtoneEnabled;

    private boolean notificationSoundEnabled;

    private boolean alarmSoundEnabled;

    private boolean shareEnabled;

    /**
     * showShareAction decides whether the share action provider stays in the options menu.
     */
    private boolean showShareAction;

    private boolean retainingConfig;

    /**
     * listOffset is added to list positions to get playlist indexes, in the context menu and in
     * item clicks.
     */
    private int listOffset;

    /**
     * These track-info fields hold the metadata shown by dialog 2. They are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * showingTrackInfo is true while the track-info dialog is up. When it is restored as true,
     * onCreate reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * trackInfoView is the view inflated by onCreateDialog for dialog 2, which onPrepareDialog
     * fills.
     */
    private View trackInfoView;

    /**
     * infoTask is the running metadata fetch. onDestroy cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * pendingTrackInfoItem is the item whose info dialog 3 is fetching. It is saved in instance
     * state so that onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * progressUpdater is started when playback pauses and stopped on the other states by the audio
     * receiver.
     */
    ProgressTimer progressUpdater;

    /**
     * progressRunnable is posted one second ahead by updatePlaybackState while playback runs.
     */
    Runnable progressRunnable;

    /**
     * handler is created in the constructor, so it posts to the thread that built the activity. It
     * carries the info-fetch failure messages.
     */
    private final Handler handler;

    private int screenRotation;

    /**
     * The player and cache connections, the progress timer and its runnable are made once here.
     * They are reused for every bind, unbind and tick in this instance.
     */
    public Radio91840() {
        themeId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        playerConnection = new PlaybackServiceConnection4(this);
        playlistConnection = new CacheServiceConnection13(this);
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        cacheServiceBound = false;
        handler = new Handler();
        screenRotation = -1; // -1 means we don't know which way it's facing

        progressUpdater = new ProgressTimer(new ToggleVisibilityTaskAlt(this));
        progressRunnable = new ProgressUpdaterAlt(this);
    }

    /**
     * Builds "title (album, artist, year)", skipping any missing part, and wraps the result in the
     * listening_to string. For example, title T with only artist A and year Y gives "T (A, Y)",
     * and with none of the three it gives just "T". An item whose URI is shared gets the URI
     * appended after a space. With an empty title the URI alone is used, and with no item or no
     * URI the format gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            trackTitle = audioItem.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isUriShared()) {
                    // it's a playlist, so we append its URI
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.getUri();
                }
            } else {
                trackTitle = audioItem.getUri();
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackTitle = audioItem.getUri(); // use the URI as the display
                } else {
                    trackTitle = "";
                }
            }
        }

        trackTitle = this.getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the track is not a stream, and, for ringtones, the device has a phone radio. The
     * first check that fails shows a long toast and nothing is started. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem thisItem = null;
            if (playlist != null) {
                // An index that isValidIndex rejects leaves thisItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    thisItem = playlist.getItem(position);
                }
                if (thisItem != null) {
                    if (thisItem.getTrackType().isStream()) {
                        // Can't do streams
                        String errMsg = this.getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneNotActive()
                            && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Don't setRingtone on a wi-fi-only device
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", thisItem);
                        serviceIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        serviceIntent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String errMsg = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAge is in milliseconds, and
     * callers pass either 0 or 86400000, which is one day. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.action.LOAD",
                null, this,
                Radio91840_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91840_playlist.json");
        serviceIntent
                .putExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge
                );
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist. It then
     * scrolls to the row and offset stored by saveListPosition, or to 0,0 if nothing was stored. A
     * null ListView skips everything, including the one-time sync.
     */
    void updateListAdapter(ListView lv) {
        if (lv != null) {
            PlaylistAdapter trackList;
            if (getListAdapter() == null) {
                trackList = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio91840);
                setListAdapter(trackList);
            } else {
                trackList = (PlaylistAdapter) getListAdapter();
                if (trackList != null) {
                    trackList.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // This check runs once after a fresh create. Playback starts at track 0 when the
            // service says it should start, or when it is idle on another playlist.
            // needsInitialSync stays set until both the playlist and the service are present.
            if (needsInitialSync && playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                boolean isOurs = playlist.isSamePlaylist(service);
                if ((audioService.shouldStartPlaying())
                        || (audioService.isIdle() && !isOurs)) {
                    playTrack(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Hands the playlist to the service and refreshes it. When the service's old playlist doesn't
     * match the activity's playlist but is the same playlist, the current index is carried across.
     * If the old index is -1 or points at an item other than the one playing, the playing item is
     * searched for in the new playlist, first with indexOf and then with indexOfUri. For example,
     * old index 2 while the playing item now sits at row 5 gives index 5. An index that
     * isValidIndex rejects is not set.
     */
    static void applyPlaylist(Radio91840 activity, Playlist playlist) {
        if ((activity.audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                if (!oldPlaylist.matches(activity.playlist)) {
                    // The old playlist isn't this activity's playlist, so
                    // we need to see if we should replace it.
                    if (oldPlaylist.isSamePlaylist(playlist)) {
                        int currentTrack = oldPlaylist
                                .getCurrentIndex();
                        if (currentTrack == -1
                                || !AudioItem
                                .isSame(oldPlaylist.getItem(currentTrack),
                                        activity.audioService
                                                .getCurrentItem())) {
                            AudioItem reallyPlaying = activity.audioService
                                    .getCurrentItem();
                            if (reallyPlaying != null) {
                                currentTrack = playlist
                                        .indexOf(reallyPlaying);
                                if (currentTrack == -1) {
                                    currentTrack = playlist
                                            .indexOfUri(reallyPlaying
                                                    .getUri());
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrack)) {
                            playlist.setCurrentIndex(currentTrack);
                        }
                    } else {
                        // A service that is on a different playlist is left untouched: no state
                        // copy, no setPlaylist and no refresh.
                        return;
                    }
                }
                // The service's player state is copied into the playlist so that its rows show
                // what the player is doing.
                playlist.setPlayerState(activity.audioService
                        .getState());
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }

    /**
     * isCached is true only when the cache service is bound, the URI is non-empty, and the file at
     * the cache service's path for that URI exists.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the mode to both playlists the activity can reach and stores its name under
     * PLAYLIST_MODE. The toast shows only for non-empty text, so the options-menu path passes null
     * and stays silent.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences settings = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Does the same for repeat. The stored REPEAT_MODE name is what getCurrentSoundType reads
     * back, and the repeat button and the playlist receiver rely on that value.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences settings = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getCurrentSoundType() {
        // The stored string must name a RepeatMode constant, or valueOf throws
        // IllegalArgumentException.
        return RepeatMode.valueOf(getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE).getString(
                "REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * The one Toast is reused with new text, so rapid messages replace each other instead of each
     * getting a fresh toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist. A button that can't be found is skipped.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisCue = isPlaying && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisCue) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisCue) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the position current, hands the playlist to the service, turns autoplay off and starts
     * the service's play action with TRACK_INDEX. The list adapter must already exist, because the
     * item is read from it. If the item is null or the service is unbound, only the index changes.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            position
                    );
            startService(serviceIntent);
            // Clearing the cached view makes the next updatePlaybackState call setTrackTitle with
            // the service's now-playing text, which also finds the view again.
            trackTitleText = null;
            // Binding uses the same play intent. bindRequested then stops onStart from binding a
            // second time before the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Finds the time view on first use. With no such view in the layout the text is dropped.
     */
    void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Only the three RingtoneManager types that setTrackAsSound is given have names. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return this.getString(id);
    }

    /**
     * statusText is the last text given to setTrackTitle, kept even when the view is missing. It
     * is saved in instance state and compared with no_track by the audio receiver.
     */
    String statusText;

    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Puts a playlist built without setResources into the manager's static holder. It then asks
     * the manager to fill it from the four resource arrays and save it to the JSON file. The
     * refresh spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * arrives. If build returns null the user is told, and the list is refreshed with the current
     * playlist.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio91840_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
                .setName("Radio91840/radio_playlist_457519_412595_91840")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (newPlaylist != null) {
            Radio91840_PlaylistManager.setPlaylist(newPlaylist);
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio91840_track_files);
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio91840_track_titles);
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio91840_track_descriptions);
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio91840_track_types);
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                            "Radio91840_playlist.json");
            serviceIntent
                    .putExtra(
                            "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
            startService(serviceIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The mode starts unset, so it is taken from the playlist, then the service, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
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
     * Stores the first visible row and its child's top pixel offset, which updateListAdapter reads
     * back. An empty list stores a top of 0. The player state and current index are stored too
     * when there is a playlist.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null ? 0 : v.getTop());
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                prefsEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    prefsEditor.putString("playerState",
                            playlist.getPlayerState().name());
                    prefsEditor
                            .putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns true only when the service is bound, the activity has a playlist, and isSamePlaylist
     * matches it with the service's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist service = audioService.getPlaylist();
            if (playlist.isSamePlaylist(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE. It is false only on a device that reports no phone radio, and that false
     * case is what blocks ringtones.
     */
    private boolean isPhoneNotActive() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * The text comes from the first source that applies: the service's now-playing text wrapped in
     * listening_to, unless it equals the no_track text, plus a shared item's URI; otherwise the
     * playlist's current item through buildNowPlayingText. Anything still empty falls back to
     * listening_to with the station name.
     */
    private Intent createShareIntent() {
        String trackText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String streamText = audioService.getNowPlayingText();
            if (streamText != null && streamText.length() > 0 && !streamText.equals(this.getString(R.string.no_track))) {
                trackText = Radio91840.this.getString(R.string.listening_to, streamText);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (currentItem.isUriShared()) {
                    // it's a playlist, so we append its URI
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem analogItem = playlist.getCurrentItem();
            trackText = buildNowPlayingText(analogItem);
        }
        if (trackText.length() == 0) {
            trackText = Radio91840.this.getString(R.string.listening_to,
                    UiHelper.getStationName(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                trackText);
        return shareIntent;
    }

    /**
     * With no menu item yet, the request is only recorded, and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // defer until refreshAction is ready
        }
    }

    /**
     * Also cancels any deferred request, so a menu created afterwards won't show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and on this playlist. A position of -1, or no
     * current track at all, shows 0:00. The buttons always follow the service's isPlaying.
     */
    final void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Refresh the current time display in a second.
                    if (currentTimeText != null) {
                        currentTimeText.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the service starts. The
     * intent itself carries only the file name.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.action.SAVE",
                null, this, Radio91840_PlaylistManager.class);
        serviceIntent
                .putExtra(
                        "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                        "Radio91840_playlist.json");
        Radio91840_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resends the whole playlist, starting from its current index (0 without a
            // playlist). PLAYER_TYPE 3 is the same value onStart binds with.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra(
                            "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent
                            .putExtra(
                                    "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
                                    3
                            );
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on another playlist, only this playlist's cursor moves and the
                // rows are redrawn; nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter track = (BaseAdapter) getListAdapter();
                    if (track != null) {
                        track.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter rowList = (BaseAdapter) getListAdapter();
                    if (rowList != null) {
                        rowList.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                            PlaylistMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            PlaylistMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // currentMode is the saved repeat mode, so each tap moves to the next one.
                RepeatMode currentMode = getCurrentSoundType();
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position set by onCreateContextMenu, and the group id names the
     * action. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean isHandled = false;
        int index = menuItem.getItemId();
        if (index != -1) {
            isHandled = true;
            index += listOffset;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound, and each
                // is still checked against its enable flag.
                case 1:
                    if (ringtoneEnabled) {
                        setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // The share text comes from buildNowPlayingText for the chosen row. The
                    // station fallback applies only when that text is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareBody = buildNowPlayingText(item);
                                if (shareBody.length() == 0) {
                                    shareBody = this.getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareBody);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Remembers the item and opens dialog 3. Its onPrepareDialog starts the metadata
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.getTrackType().isStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row's track.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop, groups 16 and 17, act only on the row the service is currently
                // on within this same playlist.
                case 16:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrent(index))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrent(index))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 releases the service's track when it is this row, and resets the row's
                // cache progress to 0 when the cache service is bound. Rows are redrawn only when
                // one of these happened.
                case 18:
                    boolean needRefresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            needRefresh = true;
                        } else {
                            needRefresh = false;
                        }
                        if (needRefresh) {
                            BaseAdapter track = (BaseAdapter) getListAdapter();
                            if (track != null) {
                                track.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 11 and 12 cache cacheable non-stream items. download's third argument is
                // true for 11 and false for 12, the same as the AUTOPLAY extra sent when the
                // service isn't bound. With AUTOPLAY set, the cache receiver plays the row once
                // DOWNLOADED or ALREADY_IN_CACHE arrives.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable()) {
                            if (!item.getTrackType().isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                    intent.putExtra(
                                            "com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable()) {
                            if (!item.getTrackType().isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                    intent.putExtra(
                                            "com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly when bound and through a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service. Unbound, it does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            isHandled = super.onContextItemSelected(menuItem);
        }
        return isHandled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls layout is inflated into the stub before the buttons are looked up, so the
        // lookups below can find them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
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
        // themeId keeps a value already set and is otherwise read from UiHelper.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            UiHelper.setUpActionBar(bar, false,
                    themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, bar, themeId);
        }
        ListView lv = getListView();
        // The context menu is registered on the list, so a long press on a row goes to
        // onCreateContextMenu.
        registerForContextMenu(lv);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when a fetch was pending or the info dialog was showing. It
        // forces a max age of 0 in the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // needsInitialSync is true only without saved state, so a recreated activity never
        // auto-starts playback.
        needsInitialSync = savedInstanceState == null;
        // When the manager is idle, the playlist comes either from a load, in the expandable case
        // with the refresh action shown, or straight from the resource arrays. When the manager is
        // busy, the result is left to the receiver, and only the refresh flag and spinner are set.
        if (!Radio91840_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio91840_track_types,
                    R.array.Radio91840_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 0 when track info was involved, and otherwise 86400000 ms, which
                // is one day.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0
                        : 86400000L);
            } else {
                playlist = new PlaylistExpander(this)
                        .setName("Radio91840/radio_playlist_457519_412595_91840")
                        .setResources(this,
                                R.array.Radio91840_track_files,
                                R.array.Radio91840_track_titles,
                                R.array.Radio91840_track_descriptions,
                                R.array.Radio91840_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();
                updateListAdapter(lv);
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio91840_track_types,
                        R.array.Radio91840_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio91840_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Items are added only for a valid playlist index. Each item's id is the raw list position,
     * and onContextItemSelected adds listOffset to it again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs both its flag and a device with a phone radio.
            if (ringtoneEnabled && isPhoneNotActive()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache items show only for cacheable non-stream items: delete when the file is
            // already cached, otherwise both cache-and-play and cache.
            if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                if (isCached(item.getUri())) {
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
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Dialog 3 is
     * an indeterminate spinner with its own cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return DialogFactory.create(this);
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info,
                        null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogClickListenerAlt(
                                        this))
                        .setOnCancelListener(
                                new DialogCancelListenerAlt(this))
                        .create();
                return dialog;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new CancelTrackInfoListenerAlt(
                        this));
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share provider gets an intent built now, from the state at menu creation. The refresh
     * item stays only when needRefreshAction is set, and a spinner requested before the menu
     * existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch and drops the references to the service, the pending item and
     * the album art.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService localCopy = audioService;
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Adds listOffset to the clicked position. A negative result starts nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int actualPosition = listOffset + position;
        if (actualPosition >= 0) {
            playTrack(actualPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * The shuffle items leave handled false, so they still reach UiHelper and the superclass. The
     * repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved first, so that the refreshed list can return to it.
            saveListPosition();
            expandPlaylist();
            handled = true;
        } else if (itemId == R.id.share) {
            this.startActivity(createShareIntent());
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService localCopy = audioService;
            }
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            if (UiHelper.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The list position is saved every time the activity leaves the front.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, shoutcast text and description shows its heading,
     * divider line and text only when non-empty. For dialog 3, the fetch for pendingTrackInfoItem
     * is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead, so
                    // the title row is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so that it runs after the description is set
                            // and this prepare pass returns.
                            sv.post(
                                    new ScrollToPositionRunnableAlt(this, sv)
                            );
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                // Streams are queried by URI with StreamInfoTask, and the result goes to
                // ShoutcastInfoCallback2.
                if (item.getTrackType().isStream()) {
                    pendingTrackInfoItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(
                            new ShoutcastInfoCallback2(this, item));
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.getUri()});
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallbackAlt2 callback = new TrackInfoCallbackAlt2(this, item);
                    // Asset tracks are opened through the AssetManager and read by AssetLoadTask.
                    // Any other track is read from its URI by FileInfoTask.
                    if (item.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(
                                callback);
                        infoTask = assetLoadTask;
                        try {
                            String fileName = item.getUri();
                            AssetFileDescriptor fd = null;
                            String trackFolder = playlist != null ? playlist.getFolder() : null;
                            // With folder "music" and URI "a.mp3", the asset opened is
                            // "music/a.mp3". A null or empty folder leaves the URI as it is.
                            if ((trackFolder != null) && !"".equals(trackFolder)) {
                                fileName = trackFolder + "/" + fileName;
                            }
                            fd = this.getAssets().openFd(fileName);
                            assetLoadTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset can't be opened, the task and the pending item are
                            // cleared and TrackInfoRunnableAlt is posted to the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnableAlt(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(
                                callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so an error toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToastAlt(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status from the manager starts another
     * expansion, and a SAVED one reloads with a one-day max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91840_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * listState holds the ListView state from onSaveInstanceState. onRestoreInstanceState sets it,
     * and onResume applies and clears it.
     */
    private Parcelable listState;

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so the saved scroll state is applied once
        // and then dropped.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * trackInfoScrollY is the info dialog's scroll offset. It is saved only while the dialog shows
     * and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView()
                .onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // The pending item is stored only when set. A missing key makes onCreate read null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * needsInitialSync is true only for a fresh create. updateListAdapter clears it after its one
     * playback check.
     */
    boolean needsInitialSync;

    /**
     * Binds the player service unless it is already bound or a bind is pending. The cache service
     * is bound whenever audioCacheService is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        final ActionBar bar = getSupportActionBar();
        UiHelper.applyActionBarTheme(bar, themeId);
        playerType = PodcastPreferences
                .getDefaultPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.galrilio.muzicaortodoxa.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra(
                        "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
                        3
                );
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bind to the audio cache service, which loads this station's cache
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), playlistConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start, guarded by its null field. onStop
        // unregisters each one and nulls it.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio91840$AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91840$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91840$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91840$PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are synced right away, in case the service is already bound and playing
        // this playlist.
        updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if ((playlistIsExpandable)
                && !Radio91840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Both bind flags are reset, so that onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheService != null) {
            unbindService(playlistConnection);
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
        // These views are cleared so that the next start finds them again.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService localCopy = audioService;
    }

}
