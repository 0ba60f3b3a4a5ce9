/*
 * Runs a list screen for one radio station's playlist. onCreate either builds the playlist
 * straight from resource arrays or, when those arrays call for expansion, asks
 * Radio91839_PlaylistManager to load or expand it and waits for the broadcast that delivers it.
 * onStart binds AudioService and AudioCacheService and registers four broadcast receivers that
 * write back into this class's package-private fields. onStop saves, unbinds and unregisters.
 * Buttons, row clicks and the context menu become intents to the audio, cache and ringtone
 * services, whose broadcasts then update the title, time, seek bar and rows.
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

public class Radio91839 extends SherlockListActivity implements View.OnClickListener {
    static private boolean instanceFlag = true;
    private static ThemeHelper helper = new ThemeHelper();

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog refills it;
     * for DIALOG_GETTING_INFO, refilling means starting the task that reads the track's details.
     */
    static final int DIALOG_LOADING_DEFAULT = 0;
    static final int DIALOG_TRACK_INFO      = 2;
    static final int DIALOG_GETTING_INFO    = 3;
    private Radio91839$PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask6 cacheSyncTask;
    private View trackInfoView;
    /**
     * Stays -1 until onCreate sets it from UiHelper.getThemeId. It is then passed to the theme
     * helpers and to UiHelper.getStationName, so it does not hold a list row.
     */
    int contextPosition = -1;
    /**
     * Track details for DIALOG_TRACK_INFO. They go through the saved instance state so a recreated
     * screen can show the same dialog, with trackInfoScrollY kept alongside.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved in instance state, and a non-null value on
     * recreation makes onCreate request the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Details task started by onPrepareDialog; onDestroy cancels it.
     */
    TrackInfoTask loadTask;

    /**
     * True when the track resource arrays need expanding. It decides whether onCreate loads
     * through the playlist manager or builds locally, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. updateListAdapter checks it once, possibly
     * starting track 0, and then clears it.
     */
    boolean firstLoad;
    private boolean inConfigChange;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu has created refreshMenuItem;
     * onCreateOptionsMenu then shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list and context-menu positions to turn them into playlist indexes.
     */
    private int listOffset;
    Playlist playlist;
    PendingLoad pendingPlaylist;
    SeekBar seekBar;
    /**
     * Views are looked up lazily and cached here; onStop nulls some of them so they are found
     * again after a restart.
     */
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. The receivers
     * compare it with the no-track string, and it survives recreation under "StatusText".
     */
    String statusText;
    AudioService audioService;
    private Radio91839$AudioServiceReceiver audioServiceReceiver;
    boolean serviceConnected;
    AudioCacheService audioCacheService;
    private Radio91839$SetRingtoneReceiver setRingtoneReceiver;
    private Radio91839$AudioCacheServiceReceiver cacheServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * onStop clears serviceBound together with bindRequested. bindRequested keeps onStart and
     * playTrackAt from calling bindService again while a bind is already pending.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the context menu, and the share
     * action in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    boolean receiversRegistered = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection callbacks for the two bound services; each is given this activity.
     */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnector(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnector(this);
    /**
     * progressUpdater is started by the receivers on Paused and stopped on other states.
     * updatePlaybackUi posts positionUpdateRunnable one second ahead while the service plays.
     */
    ProgressTimer progressUpdater = new ProgressTimer(new ToggleVisibilityTask(this));
    Runnable positionUpdateRunnable = new ProgressUpdater4(this);

    /**
     * Builds share text for an item. It takes the title, then adds whichever of artist, album and
     * year are non-empty in brackets, then the URI when the item allows sharing it, and passes the
     * result through the listening_to format. Example: title "Psalm", artist "Choir", no album,
     * year "1999" → "Psalm (Choir, 1999)". With an empty title only the URI is used. A null item
     * gives the format applied to "".
     */
    private String describeItem(final AudioItem item) {
        String displayText = "";

        if (item != null) {
            displayText = item.getTitle();
            if (displayText != null && displayText.length() > 0) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    displayText += " (";
                    if (hasArtist) {
                        displayText += artist;
                        if (hasAlbum) {
                            displayText += ", " + album;
                        }
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        displayText += album;
                        if (hasYear) {
                            displayText += ", " + year;
                        }
                    } else if (hasYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }

                if (item.isUriShared()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += item.getUri();
                }
            } else {
                displayText = item.getUri();
                if (displayText != null && displayText.length() > 0) {
                    displayText = item.getUri();
                } else {
                    displayText = "";
                }
            }
        }
        displayText = getString(R.string.listening_to, displayText);
        return displayText;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the track is not a live stream and, for ringtones, that the device
     * has a phone radio. Each failure shows a toast instead of continuing. Only when all checks
     * pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type; its outcome comes back as a broadcast.
     */
    private void setTrackAsSound(final int position, final int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        // getSoundTypeLabel throws for any type other than alarm, notification or
                        // ringtone, so callers must pass one of those three RingtoneManager
                        // constants.
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load Radio91839_playlist.json, passing in milliseconds how old
     * the stored playlist may be. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * the playlist manager receiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.LOAD", null, this, Radio91839_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91839_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the casts to
     * PlaylistAdapter and BaseAdapter elsewhere keep seeing the same object. A null list view
     * skips everything, including the first-load autoplay.
     */
    void updateListAdapter(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91839));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position written by saveListPosition. With nothing saved, both
            // values are 0, the top of the list.
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int listIndex = sharedPreferences.getInt("listIndex", 0);
                final int listTop = sharedPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Runs once per fresh start, and only when a service is bound. It plays track 0 when
            // the service says it should start playing, or when the service is idle and holds
            // another playlist. If the service is not bound yet, firstLoad stays true for a later
            // call.
            if (firstLoad && playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.shouldStartPlaying() || (audioService.isIdle() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be
     * different objects, then stores the mode name under PLAYLIST_MODE. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(mode);
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored REPEAT_MODE is what getSavedPlaylistMode returns, so it drives the repeat
     * button's cycle and the mode given to each newly loaded or expanded playlist.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getSavedPlaylistMode() {
        // Enum.valueOf throws if the stored string is not the name of a RepeatMode constant.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace the text shown
     * instead of queuing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons ends up visible when both exist. Pause shows only when show
     * is true and the service holds this screen's playlist; play shows otherwise, including while
     * the service is unbound.
     */
    void updatePlayPauseButtons(final boolean show) {
        boolean displayPause = false;
        if (show) {
            if (isCurrentPlaylistPlaying()) {
                displayPause = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the URI is null or empty. Otherwise it asks the
     * service for the file path and checks that the file exists on disk.
     */
    private boolean isCached(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the playlist index, then sends the service's play action with TRACK_INDEX. An adapter
     * must already be installed, because the item is read from getListAdapter without a null
     * check. With no item at the position, or with no service, nothing follows after the index is
     * set.
     */
    void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi take the branch that sets
                // the title from the service's now-playing text, since that branch runs only when
                // trackTitleView is null.
                trackTitleView = null;
                // With no binding yet, the same intent is used to bind, and bindRequested stops
                // onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /** Keeps the service on its current track when it plays the same playlist that was reloaded. */
    void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist differs from this screen's old playlist, it is left
                // alone unless it is the same playlist as the new one. Otherwise the method
                // returns early and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the track the service is on. If the stored index is -1 or points at
                    // an item other than the one playing, the playing item is looked up in the new
                    // playlist, first as an object and then by URI. Example: stored index 3,
                    // playing item at 5 in the new list → trackNum 5 and setCurrentIndex(5). If it
                    // is not found, trackNum stays -1 and the index is not set.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    if (trackNum == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNum = newPlaylist.indexOf(item);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The player state is copied even when the index step was skipped because the
                // service already used the old playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached whenever a service and a new playlist exist and there was no early return,
            // including when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    void setCurrentTime(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for state saving even when
     * the layout has no title view.
     */
    void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist with PlaylistExpander from this station's name, modes and owner, without
     * resource arrays, and places it in the manager's static slot. It then starts EXPAND with the
     * four track resource arrays and the JSON filename; the playlist manager receiver later takes
     * the result from that slot. Repeat mode is OFF here, and the receiver applies the saved
     * repeat mode afterwards.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91839_PlaylistManager.class);
        final Playlist expansionPlaylist = new PlaylistExpander(this)
                .setName("Radio91839/radio_playlist_457519_412595_91839")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (expansionPlaylist != null) {
            Radio91839_PlaylistManager.setPlaylist(expansionPlaylist);

            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91839_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91839_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91839_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91839_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91839_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns this screen's playlist mode, else the service's, else SEQUENTIAL.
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
     * Saves the first visible row and its pixel offset for updateListAdapter's
     * setSelectionFromTop. Example: row 7 scrolled 24 px above the top stores listIndex 7 and
     * listTop -24. An empty list stores top 0. The player state and current track are stored as
     * well when a playlist exists.
     */
    private void saveListPosition() {
        final int index = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        int top = 0;
        if (child != null) {
            top = child.getTop();
        }

        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever a service is bound and holds the same playlist as this screen, whatever the
     * player state. The receivers and buttons use it to decide whether service broadcasts and
     * commands concern this screen.
     */
    final boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylistPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isCurrentPlaylistPlaying = true;
                }
            }
        }
        return isCurrentPlaylistPlaying;
    }

    /**
     * Starts as true, so a device with no TelephonyManager counts as having a phone radio; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Share text comes from the first source that yields text. With a current track in the
     * service, it uses the now-playing text (unless it is the no-track message) plus the URI when
     * sharing it is allowed. Otherwise it uses the description of this playlist's current item. If
     * that leaves nothing, it uses the station name from UiHelper. The text is sent as plain text
     * with ACTION_SEND.
     */
    private Intent createShareIntent() {
        final String shareType = "text/plain";
        String filename = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                filename = getString(R.string.listening_to, trackTitle);
            }
            final AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
                if (currentTrack.isUriShared()) {
                    if (filename.length() > 0) {
                        filename += " ";
                    }
                    filename += currentTrack.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            filename = describeItem(playlist.getCurrentItem());
        }

        if (filename.length() == 0) {
            filename = getString(R.string.listening_to, UiHelper.getStationName(this, contextPosition));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareType);
        intent.putExtra(Intent.EXTRA_TEXT, filename);
        return intent;
    }

    /**
     * Before the options menu is built, the request is remembered in startProgressWhenReady and
     * shown by onCreateOptionsMenu once refreshMenuItem exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the bound service holds this screen's playlist. A service position of -1
     * shows 0:00. While the service plays and the time view exists, positionUpdateRunnable is
     * posted for one second later. The title is set only when trackTitleView is null, which
     * playTrackAt and onStop arrange.
     */
    final void updatePlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(positionUpdateRunnable, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot, set before the SAVE intent is
     * sent; the intent itself carries only the filename.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.action.SAVE", null, this, Radio91839_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91839_playlist.json");
        Radio91839_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play sends this playlist's current index, or 0 when there is no playlist, with
                // PLAYER_TYPE 3. All three transport buttons do nothing while the service is
                // unbound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // When the service holds another playlist, previous and next only move this
                // playlist's current position and redraw the rows, without starting playback.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle box toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode,
                // which reads this screen's playlist first.
                case R.id.indicator_shuffle_box:
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat_box:
                    // The saved repeat mode decides the next mode in the cycle.
                    final RepeatMode repeatMode = getSavedPlaylistMode();

                    // The cycle runs OFF → ONE_TRACK → ALL_TRACKS → OFF; each step is saved and
                    // confirmed with a toast.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * Each context menu item carries the list row as its item id and the action as its group id,
     * as set by onCreateContextMenu. The row plus listOffset gives the playlist index. Unknown
     * groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        int relativePosition;
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            relativePosition = listOffset + position;
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        setTrackAsSound(relativePosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        setTrackAsSound(relativePosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        setTrackAsSound(relativePosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // The share text comes from describeItem, falling back to the station name. A
                    // missing playlist or item shows an error toast, and no ACTION_SEND activity
                    // is started.
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(relativePosition);
                            if (item2 != null) {
                                String filename = describeItem(item2);
                                if (filename.length() == 0 ) {
                                    filename = getString(R.string.listening_to, UiHelper.getStationName(this, contextPosition));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, filename);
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

                // Keeps the item and opens DIALOG_GETTING_INFO; onPrepareDialog then starts the
                // task that reads its details.
                case 6:
                    if (playlist != null) {
                        final AudioItem item4 = playlist.getItem(relativePosition);
                        if (item4 != null) {
                            item4.getTrackType().isStream();
                            trackInfoItem = item4;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                // Only cacheable items that are not streams are downloaded. When the cache service
                // is bound, its download method is called directly. Otherwise a DOWNLOAD intent is
                // sent, and its AUTOPLAY extra makes AudioCacheServiceReceiver play the row once
                // the file is reported ready.
                case 11:
                    if (playlist != null) {
                        final AudioItem item5 = playlist.getItem(relativePosition);
                        if (item5 != null && item5.isCacheable() && !item5.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item5.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item5.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the group above, with AUTOPLAY false, so the file is only cached.
                case 12:
                    if (playlist != null) {
                        final AudioItem item6 = playlist.getItem(relativePosition);
                        if (item6 != null && item6.isCacheable() && !item6.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item6.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item6.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item7 = playlist.getItem(relativePosition);
                        if (item7 != null) {
                            audioCacheService.cancelDownload(item7.getUri());
                        }
                    }
                    break;

                // Both groups play the row through playTrackAt.
                case 14:
                    playTrackAt(relativePosition);
                    break;

                case 15:
                    playTrackAt(relativePosition);
                    break;

                // Pauses, and the group below stops, only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(relativePosition);

                        if (isCurrentPlaylist) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(relativePosition);

                        if (isCurrentPlaylist) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Releases the service's track when the row is current in the service's playlist,
                // and resets the row's cached progress to 0 when the cache service is bound. The
                // rows are redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsUiUpdate = false;
                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(relativePosition);

                        if (isCurrentPlaylist) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);

                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(relativePosition), 0);
                            }
                            needsUiUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(relativePosition), 0);
                                needsUiUpdate = true;
                            }
                        }

                        if (needsUiUpdate) {
                            final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or by a DELETE intent
                // otherwise. The cache receiver redraws the list when the DELETED broadcast
                // arrives.
                case 19:
                    if (playlist != null) {
                        final AudioItem item8 = playlist.getItem(relativePosition);
                        if (item8 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item8.getUri());
                            } else {
                                final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item8.getUri());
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

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The stub in the shared layout is filled with the radio controls; if inflation yields no
        // view, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls != null) {
                TextView trackTitle = (TextView)inflatedControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException exc) {
                        // Keep the default text color.
                    }
                }
            } else {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick.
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

        if (contextPosition == -1) {
            contextPosition = UiHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, helper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, contextPosition);
        }

        final ListView listView = getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        View backgroundFrostingView = findViewById(R.id.background_frosting);
        if (backgroundFrostingView != null) {
            backgroundFrostingView.setBackgroundColor(2134061875);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info and title state written by onSaveInstanceState; a non-null
        // GettingTrackInfo item marks a details fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        firstLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from the saved JSON with a
        // max age of 86400000 ms, or 0 when track info is shown or being fetched. A playlist that
        // is not expandable is built straight from the four resource arrays and shown at once.
        if (!Radio91839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91839_track_types, R.array.Radio91839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                final PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName("Radio91839/radio_playlist_457519_412595_91839")
                        .setResources(this, R.array.Radio91839_track_files, R.array.Radio91839_track_titles, R.array.Radio91839_track_descriptions,R.array.Radio91839_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // While the manager is still loading or expanding, no new request is made; its pending
            // broadcast delivers the playlist. Saved state already holds playlistExpandable and
            // needRefreshAction, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91839_track_types, R.array.Radio91839_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio91839_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a valid playlist index, each with the adapter position as item id and
     * an action code as group id. The ringtone entry also needs a phone radio. For a cacheable
     * item that is not a stream, a file already on disk offers deletion (19); otherwise it offers
     * cache-and-play (11) and cache (12). The info entry (6) and the item title as header appear
     * only when the item exists.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int contextPosition = adapterContextMenuInfo.position + listOffset;
        final Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(contextPosition)) {
                final AudioItem item = playlist.getItem(contextPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && hasPhoneRadio()) {
                    menu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                    if (isCached(item.getUri())) {
                        menu.add(19, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(11, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_cache_and_play);
                        menu.add(12, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_cache);
                    }
                }
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO keeps trackInfoView so onPrepareDialog can fill it; DIALOG_GETTING_INFO is
     * an indeterminate progress dialog whose cancel goes to CancelTrackInfoListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOADING_DEFAULT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener5(this))
                        .setOnCancelListener(new DialogCancelListener5(this))
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it reflects the track
                    // playing at that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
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
     * Cancels the details task and drops the references to the service, the pending item and the
     * album art's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        final int clickedPosition = listOffset + position;
        // A negative playlist index is not played, but the superclass still receives the click.
        if (clickedPosition >= 0) {
            playTrackAt(clickedPosition);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so updateListAdapter can return to
                // the same row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // The shuffle and repeat menu options change the mode without a toast; the repeat
            // options apply only when a playlist exists.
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

            // This option shows the no-current-track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled above go to UiHelper.handleOptionsItem first and then to the
        // superclass.
        return handled ? true : (UiHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();

        // Saving here lets updateListAdapter restore the scroll position the next time the adapter
        // is set up.
        saveListPosition();

        inConfigChange = false;
    }

    /**
     * Each section (artist, album, year, shoutcast, description) shows its heading, divider and
     * text only when its value is non-empty, and hides all three otherwise. A missing title shows
     * the track_has_no_title text. Nothing is filled while showingTrackInfo is false.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View w = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    w = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    w = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    w = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    w = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // ScrollToPositionRunnable6 is posted on the scroll view, so it
                                // runs on a later pass of the main loop, after this method
                                // returns.
                                scrollView.post(new ScrollToPositionRunnable6(this, scrollView));
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Chooses the loader by item: StreamInfoTask for a stream URI, AssetLoadTask on an
            // asset file descriptor, otherwise FileInfoTask. The task is kept in loadTask so
            // onDestroy can cancel it.
            final AudioItem item = trackInfoItem; 
            if (item != null) {
                final PlayerType itemType = item.getTrackType();
                if (itemType.isStream()) {
                    trackInfoItem = item;
                    final ExtendedMetadataReceiver receiver = new ExtendedMetadataReceiver(this, item);
                    loadTask = new StreamInfoTask(receiver);
                    ((StreamInfoTask)loadTask).execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback6 callback = new TrackInfoCallback6(this, item);
                    if (item.isAsset()) {
                        loadTask = new AssetLoadTask(callback);
                        try {
                            // Asset names are relative to the playlist folder: folder "radio" with
                            // URI "a.mp3" opens "radio/a.mp3". A null or empty folder uses the URI
                            // as it is.
                            String filename = item.getUri();
                            final String assetDir = playlist != null ? playlist.getFolder() : null;
                            if (assetDir != null && !"".equals(assetDir)) {
                                filename = assetDir + "/" + filename;
                            }
                            ((AssetLoadTask)loadTask).execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (final IOException exc) {
                            // If the asset cannot be opened, the fetch is abandoned, both fields
                            // are cleared, and TrackInfoRunnable2 is posted to the main handler
                            // with the item.
                            exc.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoRunnable2(this, item));
                            }
                        }
                    } else {
                        loadTask = new FileInfoTask(callback);
                        ((FileInfoTask)loadTask).execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, TrackInfoErrorToast3 is posted instead of starting a task.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorToast3(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides what to reload when the
        // screen returns. EXPANDED repeats the expansion, SAVED reloads the JSON with a max age of
        // 86400000 ms, and any other status reloads nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus status = Radio91839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        // The list scroll state waits here until onResume, which applies it to the list view once
        // and then clears it.
        listState = state.getParcelable("listState");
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

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        inConfigChange = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list scroll state is also kept in listState. The other keys written here are read
        // back in onCreate.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), contextPosition);

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // The audio service is bound with a START intent carrying PLAYER_TYPE 3. bindRequested
        // prevents a second bind while one is pending, and onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which loads this station's cache
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so each is registered at most once between a start
        // and a stop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91839$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Radio91839$AudioCacheServiceReceiver(this);
            registerReceiver(cacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91839$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91839$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings time, title and buttons up to date when the service was already bound; while it
        // is unbound this does nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Radio91839_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound and the bind flags reset, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // The cached views are dropped, so setTrackTitle and the Stopped handler look them up
        // again. The refresh spinner is hidden, which also clears any deferred request.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
