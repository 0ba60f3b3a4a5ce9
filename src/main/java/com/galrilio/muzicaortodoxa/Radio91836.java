/*
 * Shows a radio playlist as a list screen with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or, when those arrays mark it expandable, loaded,
 * expanded and saved by Radio91836_PlaylistManager, which shares the result through its static
 * current playlist. onStart binds both services and registers four receivers, and onStop unbinds
 * and unregisters them, so service and broadcast callbacks only arrive between those two calls.
 * Shuffle and repeat modes, list scroll position and track-info dialog state are kept across
 * restarts in shared preferences and the saved instance state.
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
 * Also the click listener for the play, pause and stop buttons that onCreate finds in the inflated
 * controls; other ids handled in onClick come from views that reach it by other means.
 */
public class Radio91836 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sDebugEnabled = true;
    /**
     * Static, so one helper is shared by every instance; onCreate asks it for the "list" entry to
     * use as the primary action bar title.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Null means not registered; onStart creates and registers it, and onStop unregisters it and
     * sets it back to null so the next onStart registers a fresh one.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private Radio91836CacheUpdateTask statusTask;
    /**
     * The inflated body of dialog 2, created once in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, stored in the saved state only while that dialog
     * is showing, and restored in onCreate with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * The five text fields of the track-info dialog; onPrepareDialog hides the heading, divider
     * and text of each one that is null or empty, and all of them go through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched: set from context group 6 before dialog 3 is
     * shown, read by onPrepareDialog to pick a task, saved as a parcelable, and cleared when an
     * asset cannot be opened or the activity is destroyed.
     */
    AudioItem gettingTrackInfoFor;
    /**
     * The running details task (stream, asset or file); only one is kept, and onDestroy cancels it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource arrays mark the playlist as expandable; then the playlist goes
     * through the manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh start (no saved state); updatePlaylistView clears it the first time it
     * runs with both a playlist and a service, so the catch-up with the service happens once.
     */
    boolean needsInitialSync;
    /**
     * Set while the system retains the instance for a configuration change and cleared again on
     * the next onPause.
     */
    private boolean retainingConfig;
    /**
     * List view state carried from onRestoreInstanceState (and onSaveInstanceState) to onResume,
     * where it is applied once and cleared.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; progress calls check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner when the refresh item appears.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; true for expandable playlists, and carried
     * through the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes in the click and context menu
     * handlers.
     */
    private int playlistOffset;
    /**
     * The playlist this screen shows; null until it is built or loaded, so each use checks it.
     */
    Playlist playlist;
    PendingLoad pendingAction;
    /**
     * The seek bar and elapsed-time views are looked up lazily on first use; onStop clears seekBar
     * so it is found again in the next layout.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Also a refresh switch: refreshNowPlaying only rewrites the title while this is null, so
     * playTrackAt and onStop clear it to force a new title.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    String statusText;
    /**
     * Nulled in onDestroy; uses are guarded by null checks or by isPlayingThisPlaylist, which
     * returns false while it is null.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceConnected;
    /**
     * Non-null means the cache service is bound; onStop unbinds only in that case, and isCached
     * reports false while it is null.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it once from UiHelper and later
     * code passes it on for the station name and action bar theme.
     */
    int themeStyle = -1;
    /**
     * Replaced in every onStart with the default player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Together with startRequested this stops onStart from binding twice: startRequested is set as
     * soon as a bind is asked for, and both flags go back to false in onStop after unbinding.
     */
    boolean serviceConnected = false;
    private boolean startRequested = false;
    /**
     * Feature switches that decide which context menu entries are offered and handled, and whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean live = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper; used to report track-info failures.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;
    /**
     * Connection objects built with this activity; the same instances are passed to bindService
     * and unbindService, which that pairing needs.
     */
    private ServiceConnection audioServiceConnection = new Radio91836PlaybackConnection(this);
    private ServiceConnection audioCacheServiceConnection = new Radio91836CacheConnection(this);
    /**
     * Timer wrapping the blink runnable: started while playback is paused and stopped by
     * stopBlinking when playback prepares, plays or stops.
     */
    ProgressTimer listeningNotifier = new ProgressTimer(new Radio91836BlinkRunnable(this));
    // Whether the blink shows the time next.
    boolean blinkVisible;
    /**
     * Posted on the elapsed-time view one second after refreshNowPlaying sees playback running.
     */
    Runnable nowPlayingUpdater = new Radio91836ProgressRunnable(this);

    /**
     * Builds the "listening to" share text as the title, then the track's artist, album and
     * year in brackets, then a shareable URI. For example: "Title (Artist, Album)
     * uri". With no title, only the URI is used. A null item gives the template with an empty
     * string.
     */
    private String getListeningToText(AudioItem audioItem) {
        // Stays empty for a null item, so the result is then the template formatted with an empty
        // argument.
        String radioLine = "";
        if (audioItem != null) {
            radioLine = audioItem.getTitle();
            if (radioLine != null && radioLine.length() > 0) {
                String original = audioItem.getArtist();
                String translated = audioItem.getAlbum();
                String translit = audioItem.getYear();
                boolean hasOriginal = original != null && original.length() > 0;
                boolean hasTranslated = translated != null && translated.length() > 0;
                boolean hasTranslit = translit != null && translit.length() > 0;
                // Brackets are added only when at least one of the three fields is non-empty; e.g.
                // title "Hymn", artist empty, album "Vespers", year "1990" gives "Hymn (Vespers,
                // 1990)".
                if (hasOriginal || hasTranslated || hasTranslit) {
                    radioLine += " (";
                    if (hasOriginal) {
                        radioLine += original;
                        if (hasTranslated) {
                            radioLine += ", " + translated;
                        }
                        if (hasTranslit) {
                            radioLine += ", " + translit;
                        }
                    } else if (hasTranslated) {
                        radioLine += translated;
                        if (hasTranslit) {
                            radioLine += ", " + translit;
                        }
                    } else if (hasTranslit) {
                        radioLine += translit;
                    }
                    radioLine += ")";
                }
                // The URI is appended after a space only when the item allows sharing it; with
                // sharing on, "Hymn (Vespers)" becomes "Hymn (Vespers) " followed by the URI.
                if (audioItem.isUriShared()) {
                    if (radioLine.length() > 0) {
                        radioLine += " ";
                    }
                    radioLine += audioItem.getUri();
                }
            } else {
                String bufferRadioLine = audioItem.getUri();
                if (bufferRadioLine != null && bufferRadioLine.length() > 0) {
                    radioLine = audioItem.getUri();
                } else {
                    radioLine = "";
                }
            }
        }
        // The listening_to string resource is formatted with the built line as its argument.
        return getString(R.string.listening_to, radioLine);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream, with a long toast for the first check that fails. type must
     * be one of the three RingtoneManager types, since getRingtoneTypeName throws for any other
     * value on the failure paths.
     */
    private void setAsRingtone(int trackNumber, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its outcome arrives through the actions
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis through
     * unchanged; the outcome is handled in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.LOAD", null,
                this, Radio91836_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91836_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Does nothing for a null list view. The first call creates the adapter with the row layout;
     * later calls only hand the current playlist to the existing adapter.
     */
    void updatePlaylistView(ListView listView) {
        if (listView != null) {
            // Update the playlist in the adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91836));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Adjust the ListView to the saved position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Catch up with the service playlist, if necessary.
            if (needsInitialSync && playlist != null && audioService != null) {
                Playlist foregroundPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(foregroundPlaylist);
                if (audioService.shouldStartPlaying() || (audioService.isIdle() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be the
     * same object, then stores its name under PLAYLIST_MODE so getPlaylistMode prefers it next
     * time.
     */
    private void setPlaylistMode(PlaylistMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffle);
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlaylistMode(shuffle);
        }
        SharedPreferences settings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the mode is on disk before the toast appears or
                // any later read.
                editor.commit();
            }
        }
        // The options menu passes null here so no toast appears; the indicator buttons pass a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, stored under REPEAT_MODE where
     * readRepeatMode looks for it; the name must stay a RepeatMode constant, since reading uses
     * valueOf.
     */
    private void setRepeatMode(RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        SharedPreferences settings = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the single toast is created on first use with
     * empty text and then retargeted to the new message.
     */
    private void showToast(String message) {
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

    void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when the service is on this playlist, so another playlist playing
        // still shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible whenever both views exist.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for it exists; while unbound every track looks uncached, so the context menu
     * offers download entries.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks position as current in the playlist and reads the item from the list adapter, so
     * position is an adapter position and the adapter has to be set already. Nothing is started
     * while the service is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);
        if (trackItem != null) {
            if (audioService != null) {
                // Start playing the track.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next refreshNowPlaying fetch the new
                // title from the service.
                trackTitleView = null;
                // When the service is not connected yet, the same intent is used to bind, and
                // startRequested stops onStart from binding again; when connected, the display is
                // refreshed at once.
                if (!serviceConnected) {
                    startRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshNowPlaying();
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service's playlist matches the activity's old playlist there is no index
                // to carry over; otherwise the index is carried only when the service's playlist
                // is the same playlist as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist keeps it: the new playlist is not
                        // handed over.
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in the new playlist by
                    // item, then by URI, and a null current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so list rows can
                // show playing or paused state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached also when the service had no playlist at all; then the new playlist is
            // handed over without any index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded before the view lookup, so the title is saved in the instance state even while
        // the view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds the playlist shell with the saved playlist mode and repeat off but no resources,
     * shares it with the manager through the static setter, and passes the resource array ids as
     * extras so the manager fills it in and saves it afterwards. The result is picked up in
     * PlaylistManagerReceiver on PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91836_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this)
                .setName("Radio91836/radio_playlist_457519_412595_91836")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            Radio91836_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio91836_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio91836_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio91836_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio91836_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    "Radio91836_playlist.json");
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Shows the spinner now, or marks it for onCreateOptionsMenu if the menu is not built
            // yet; PLAYLIST_EXPANDED or ERROR_EXPANDING hide it again.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Display error message and the set of tracks visible already.
            updatePlaylistView(getListView());
        }
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode readRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the mode comes from the activity's playlist, then
     * from the service, then SEQUENTIAL. As in readRepeatMode, an unknown saved name makes valueOf
     * throw.
     */
    final PlaylistMode getPlaylistMode() {
        String savedMode = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        PlaylistMode shuffle = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    shuffle = audioService.getPlaylistMode();
                } else {
                    shuffle = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Saves the first visible row and the pixel top of that row, which is 0 when the list has no
     * children, so setSelectionFromTop can put the list back to the same spot; player state and
     * current track are saved only with a playlist.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        // getPreferences uses a file private to this activity, unlike the shared file that holds
        // the modes.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * False when either the service or the playlist is null; otherwise compares the two playlists
     * with isSamePlaylist.
     */
    final boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Needs the elapsed-time view to exist; it stops the timer and leaves the view visible
     * whatever state the blink left it in.
     */
    private void stopBlinking() {
        if (listeningNotifier != null && timeCurrentView != null) {
            listeningNotifier.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // True unless the device reports that it has no telephony.
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text, skipped when it equals the no_track string, plus the
     * URI when the item allows sharing; without a current service track it uses the playlist's
     * current item. If nothing was found the station name is shared.
     */
    private Intent createShareIntent() {
        String showAs = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                showAs = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isUriShared()) {
                    if (showAs.length() > 0) {
                        showAs += " ";
                    }
                    showAs += item.getUri();
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                showAs = getListeningToText(playlist.getCurrentItem());
            }
        }
        if (showAs.length() == 0) {
            showAs = getString(R.string.listening_to, UiHelper.getStationName(this, themeStyle));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, showAs);
        return shareIntent;
    }

    /**
     * Replaces the refresh icon with an indeterminate progress layout when the item exists;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true; // Remember for when onCreateOptionsMenu() gets called.
        }
    }

    /**
     * Puts the seek bar back to 0 and the elapsed time to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * A null action view restores the normal refresh icon; the pending flag is cleared too, so a
     * later menu creation does not start the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service plays this playlist. The title is re-fetched only when the
     * cached view was cleared; a position of -1 shows "0:00".
     */
    final void refreshNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeCurrent(TimeFormatter.format(currentPosition));
                } else {
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Schedules the updater one second later on the time view, only while playing
                    // and only when the view exists.
                    timeCurrentView.postDelayed(nowPlayingUpdater, 1000L);
                }
            } else {
                setTimeCurrent("0:00");
            }
            // Run after every refresh that passes the first check, whether or not there is a
            // current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent goes out, and the
     * file name matches the one startPlaylistLoad reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.action.SAVE", null,
                this, Radio91836_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91836_playlist.json");
        Radio91836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (listeningNotifier != null) {
            listeningNotifier.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Views without an id matched here fall through with no action; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Hands the service this playlist before playing, and asks for the current index,
                // or 0 without a playlist; the player type extra is 3, the same value onStart uses
                // when binding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio91836.this,
                            audioService.getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio91836.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio91836.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's current index moves and the rows are redrawn, with
                // no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two modes based on the saved or fallback mode from
                // getPlaylistMode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // saved value.
                RepeatMode repeat = readRepeatMode();
                switch (repeat) {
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

    /**
     * The item id is the list position put in by onCreateContextMenu and the group id picks the
     * action; an id of -1 or an unknown group goes to the superclass. Known groups report handled
     * even when their feature switch is off or nothing was done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        final int id = item.getItemId();
        if (id != -1) {
            // Same offset as onCreateContextMenu, so both map a row to the same playlist index.
            int index = playlistOffset + id;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Builds a share intent from the selected track rather than the playing one;
                    // an empty text falls back to the station name.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String listeningTo = getListeningToText(selectedItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            UiHelper.getStationName(this, themeStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.getTrackType().isStream();
                            // Remembered before showDialog(3), because onPrepareDialog for that id
                            // reads it to choose and start the details task.
                            gettingTrackInfoFor = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Stream and non-cacheable tracks are skipped. While the cache service is
                    // bound the download is asked for directly; otherwise the service is started
                    // with the URI and AUTOPLAY true, and AudioCacheServiceReceiver plays the
                    // track when it is downloaded.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Same as group 11 except both paths pass false instead of true, so the track
                    // is only downloaded.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable()
                                && !trackItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; with it unbound nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    // Pause and stop (group 17) act only when the row is the service's current
                    // track on this playlist; refresh and autoplay off come before the intent.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = isPlayingThisPlaylist && playlist.isCurrent(index);
                        if (isThisTrack) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio91836.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = isPlayingThisPlaylist && playlist.isCurrent(index);
                        if (isThisTrack) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Radio91836.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Releases the service's track if the row is current, and resets the cached
                    // progress of the row's URI to 0 when the cache service is bound; the rows are
                    // redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrent(index)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Like the download groups, deletion is a direct call while bound and
                            // an intent to the cache service otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.getUri());
                            } else {
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView;

        // The layout must provide the list, the music_controls stub and the background view looked
        // up below.
        setContentView(R.layout.audio_list);

        // Inflate the "Now Playing" music controls in the bottom.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) inflated.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        tv.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // No action.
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

        // Set up themes.
        if (themeStyle == -1) {
            themeStyle = UiHelper.getThemeId(this);
        }
        // themeStyle is resolved before the action bar is themed, so the theme call gets a real id
        // instead of -1.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false,
                    themeHelper.lookup(this, "list")); // Primary title on the action bar
            UiHelper.applyTheme(this, actionBar, themeStyle);
        }

        // initialize the list UI
        listView = getListView();
        // Long presses on rows go to onCreateContextMenu.
        registerForContextMenu(listView);
        View backgroundView = findViewById(R.id.background_frosting);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(2134061875);
        }

        // Get track information from saved state.
        boolean hasTrackInfo = false;
        // hasTrackInfo is true when a details fetch was pending or the details dialog was showing;
        // it lowers the load age below, and a restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfoFor = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = gettingTrackInfoFor != null || showingTrackInfo;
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

        // Initialize the playlist.
        needsInitialSync = savedInstanceState == null; // So we can sync with the service when we first bind to it.
        // Decided only when the manager is neither loading nor expanding; an expandable playlist
        // is loaded with a maximum age of 86400000 ms (one day), or 0 when track info was pending
        // or shown.
        if (!Radio91836_PlaylistManager.isLoadingOrExpanding(this)) {
            // First, look for an expandable playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91836_track_types,
                    R.array.Radio91836_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the saved playlist mode and repeat off.
                playlist = new PlaylistExpander(this)
                        .setName("Radio91836/radio_playlist_457519_412595_91836")
                        .setResources(this, R.array.Radio91836_track_files, R.array.Radio91836_track_titles,
                                R.array.Radio91836_track_descriptions, R.array.Radio91836_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Populate the track list view.
                updatePlaylistView(listView);
            }
        } else {
            // Start or continue playlist update.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91836_track_types,
                        R.array.Radio91836_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio91836_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);
        // Records the current rotation of the default display.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    /**
     * Entries use the row position as item id and the group id as the action that
     * onContextItemSelected switches on; nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            // A null item gets the generic header and no track info entry.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhoneIdle, matching the check in setAsRingtone.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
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
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // Cacheable, non-stream tracks get delete when already cached, otherwise
            // cache-and-play and cache.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isStream()) {
                if (isCached(selectedItem.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track details alert and 3 is the progress dialog
     * shown while details are fetched; any other id goes to the superclass. Android builds each
     * managed dialog once per id and calls onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its sections.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Radio91836ClickListener(this))
                        .setOnCancelListener(new Radio91836CancelListener(this))
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new Radio91836DialogCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider's intent is built here, so it reflects the track at menu creation; the
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider
                        = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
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
     * Cancels a running details task with interruption and drops the service reference and album
     * art drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoFor = null;

        // Let go of references to resources
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Negative indexes are ignored; the superclass call runs either way.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + playlistOffset;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * handled is true for stop, refresh, share and goto_current_track, and for the repeat items
     * only with a playlist; anything not handled goes to UiHelper and then the superclass, in that
     * order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio91836.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Scroll and playback state are saved before the refresh so the list can return to the
            // same rows afterwards.
            savePlaybackState();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.share) {
            startActivity(createShareIntent());
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            // handled stays false, so the item is still passed on to UiHelper and the
            // superclass.
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving here keeps the scroll position and player state current however the activity is
        // left.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections (artist, album, year, shoutcast, description) is shown with
        // its heading and divider when its text is non-empty and hidden otherwise; an empty title
        // shows the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its new
                            // text.
                            scrollView.post(new ScrollRunnable2(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = gettingTrackInfoFor;
            if (trackItem != null) {
                if (trackItem.getTrackType().isStream()) {
                    gettingTrackInfoFor = trackItem;
                    Radio91836ServerStatusListener listener = new Radio91836ServerStatusListener(this, trackItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.getUri()});
                } else {
                    gettingTrackInfoFor = trackItem;
                    Radio91836TrackInfoCallback trackInfoCallback = new Radio91836TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        // Track is in assets folder.
                        AssetLoadTask assetLoadTask = new AssetLoadTask(trackInfoCallback);
                        trackInfoTask = assetLoadTask;
                        try {
                            String filename = trackItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The asset path is folder and file name joined by "/", e.g. folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                            // gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On a failed open, the task and pending item are cleared so nothing
                            // is saved as pending, and a runnable is posted to tell the user.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoFor = null;
                            // Notify the user that track info was not available.
                            if (handler != null) {
                                handler.post(new Radio91836TrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{trackItem.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio91836ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status re-expands, a SAVED one reloads
     * with the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91836_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Handed to onResume, which applies it to the list after layout work from onStart is done.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore playlist scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared after use so a later resume does not jump back to this position.
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate and onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        // Save playlist scroll position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Save what's on screen.
        if (gettingTrackInfoFor != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoFor);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is stored only while the details dialog is showing; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds the playback service once per start/stop cycle, binds the cache service while unbound,
     * and registers each receiver only when its field is null, so a repeat onStart does not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // Connect to service.
        if (!serviceConnected && !startRequested) {
            startRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            // The START intent binds with auto-create; serviceConnected is not set here, so until
            // it becomes true startRequested alone keeps a second bind from happening.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Bind the audio cache service, which loads this activity's cache.
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Catches up the display; it does nothing until the service is connected and plays this
        // playlist.
        refreshNowPlaying();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding; then each
     * binding and receiver is released and its flag or field reset so onStart can set it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio91836_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            // Resetting startRequested lets the next onStart bind again.
            startRequested = false;
        }
        if (audioCacheService != null) {
            unbindService(audioCacheServiceConnection);
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // Cleared views are looked up again next time, since the layout may have changed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Shows how a download goes in the title line, plays a track downloaded to be played, and
         * redraws the list, whose rows show what is cached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            // The title comes from the playlist when the URI is found there, and otherwise is the
            // URI itself, which may be null.
            int index = playlist != null && fromUri != null ? playlist.indexOfUri(fromUri) : -1;
            String title = index != -1 ? playlist.getItem(index).getTitle() : fromUri;
            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                setTrackTitle(getString(R.string.downloading, title));
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                setTrackTitle(getString(R.string.downloaded, title));
                // A downloaded track is played only when it is in this playlist and the AUTOPLAY
                // extra is true.
                if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                    playTrackAt(index);
                }
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
                if (error != null && error.length() > 0) {
                    setTrackTitle(error);
                }
            }
            // Rows are redrawn for every action, including DELETED, which has no branch of its
            // own.
            BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another playlist's
     * state never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                    final int playerTypeId
                            = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or not a PlayerState name.
                    PlayerState state = PlayerState.valueOf(stateString);
                    switch (state) {
                        // Preparing resets the seek bar and time, shows the pause button and stops
                        // blinking.
                        case Preparing:
                            // Show the track title on the action bar.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping clears the title unless it already shows the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // The seek bar spans the track, in milliseconds like its progress.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null && audioService != null) {
                                seekBar.setMax(audioService.getDuration());
                            }
                            refreshNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused keeps the play button and starts the blink timer.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                    int progress;
                    if (seekBar != null) {
                        progress = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    } else {
                        progress = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null && audioService.getState() == PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Keep the title cleared once playback has stopped.
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
                    // No action.
                } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                    // Error text replaces the title; a missing message leaves it as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Loaded and expanded results replace the activity's playlist with the manager's shared
     * current playlist; not-loaded falls back to expanding, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean reportChanges;
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is told about the new one
                // when it has no playlist or its playlist is the same as the activity's old one.
                reportChanges = false;
                if (audioService != null) {
                    Playlist fgPlaylist = audioService.getPlaylist();
                    if (fgPlaylist == null || fgPlaylist.isSamePlaylist(playlist)) {
                        reportChanges = true;
                    }
                }
                RepeatMode repeatMode = readRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio91836_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's shared current playlist becomes this activity's list. The saved
                    // repeat mode and the playlist mode are reapplied.
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    // Order matters: the service's current track is carried over first, then the
                    // list is redrawn, the playlist saved, the service updated and the display
                    // refreshed.
                    syncServicePlaylist(playlist);
                    updatePlaylistView(getListView());
                    savePlaylist();
                    if (reportChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    refreshNowPlaying();
                    // A paused service on this playlist starts the blink again, since the display
                    // was just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, without saving the playlist, followed by hiding
                // the spinner in every case.
                reportChanges = false;
                if (audioService != null) {
                    Playlist fgPlaylist = audioService.getPlaylist();
                    if (fgPlaylist == null || fgPlaylist.isSamePlaylist(playlist)) {
                        reportChanges = true;
                    }
                }
                RepeatMode repeatMode = readRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio91836_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    syncServicePlaylist(playlist);
                    updatePlaylistView(getListView());
                    if (reportChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                hideRefreshProgress();
            } else if ("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No action.
            } else if ("com.galrilio.muzicaortodoxa.Radio91836.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that follow a setAsRingtone
     * request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown.
            } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown.
            }
        }
    }
}
