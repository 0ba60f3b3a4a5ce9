/*
 * Lists one radio station's playlist and controls its playback through a bound AudioService, with
 * per-track actions for ringtones, sharing, track details and the download cache. On create it
 * either builds the playlist at once from string-array resources or, when the playlist is
 * expandable, asks Radio91832_PlaylistManager to load a saved copy. PlaylistManagerReceiver then
 * installs the result, hands it to the service and fills the list; a failed load falls back to
 * expanding from resources. onStart binds the audio and cache services and registers four
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcasts are
 * handled only between those calls. Playback commands go out as startService intents whose actions
 * the bound service supplies, and its state broadcasts drive the buttons, seek bar, time text and
 * title line.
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
 * The activity is its own click listener. onCreate registers it on the play, pause and stop
 * buttons, and onClick also dispatches the prev, next, shuffle-indicator and repeat-indicator ids
 * to the same method.
 */
public class Radio91832 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so one styler is shared by every instance of this activity; onCreate looks up its
     * "list" entry when it sets up the action bar.
     */
    private static ThemeHelper actionBarStyler = new ThemeHelper();
    /**
     * Cancelled with interruption and cleared in onStop whenever it is set.
     */
    private CacheRefreshTaskSecond cacheSyncTask;
    /**
     * Inflated once, when dialog 2 is first created. Both onPrepareDialog and onSaveInstanceState
     * search it for the rows and the scroll view, so it stays null until that dialog has been
     * built.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info scroll view. onSaveInstanceState records it only while the
     * dialog is showing, and onCreate restores it with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the rows of the track-info dialog. Each is saved to and restored from
     * the instance bundle, and onPrepareDialog hides the heading, divider and text of any row
     * whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), saved under
     * "GettingTrackInfo" so a rotation restarts the fetch, and cleared in onDestroy or when an
     * asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so onDestroy can cancel it. onPrepareDialog replaces it each
     * time dialog 3 is prepared.
     */
    TrackInfoTask currentTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resources mark the playlist as expandable. It switches on the load/expand/save
     * path, the refresh action and the save in onStop, and is carried across recreation in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. It lets applyListAdapter start track 0 once, on
     * the first pass where both the playlist and the service are present.
     */
    boolean firstLoad;

    /**
     * True if Activity is retaining itself for some reason.
     */
    private boolean retainingConfig;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * it when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Current theme ID.
     */
    int themeId = -1;

    // Cached UI elements
    private TextView trackTitleView;
    /**
     * Looked up lazily with findViewById and cached. The cover image is cleared and dropped in
     * onDestroy.
     */
    private ImageView coverImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Text shown in the track title view.
     */
    String statusText;

    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The audio service.
     */
    AudioService audioService;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the visible one instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * The activity's own playlist. It is null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, and most handlers check for that.
     */
    Playlist playlist;

    /**
     * serviceBinding is raised before bindService is called, so a second onStart or playTrack does
     * not bind again while a bind is pending. onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers; all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a
     * ShareActionProvider to it.
     */
    private boolean shareMenuEnabled = true;

    boolean indicatorVisible = false;

    /**
     * The seek bar and time view are found lazily. seekBar is nulled in onStop so it is looked up
     * again after the next start.
     */
    SeekBar seekBar;
    TextView timeCurrent;

    /**
     * Created with the activity, so its runnables run on the UI thread. onPrepareDialog posts the
     * track-info result runnables through it when no task is started.
     */
    private final Handler handler = new Handler();

    /**
     * Added to every list position before it is used as a playlist index, in list clicks and in
     * both context-menu callbacks.
     */
    private int listOffset;

    /**
     * Service connection handler.
     */
    private ServiceConnection audioConnection2 = new AudioServiceConnection5(this);

    /**
     * progress display runnable.
     */
    ProgressTimer positionUpdater = new ProgressTimer(new BlinkRunnable7(this));

    /**
     * Posted on the time view one second later by refreshPlaybackUi, and only while the service
     * reports that it is playing.
     */
    Runnable positionRunnable = new ProgressUpdateRunnable4(this);

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
     * removed; showProgress and hideProgress check for this.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is showing. After recreation it forces loadPlaylist to use
     * a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Carries the list's scroll state from onRestoreInstanceState to onResume, which applies it
     * once and clears it.
     */
    private Parcelable listState;

    /**
     * A pending spinner request: set when showProgress runs before the refresh item exists, then
     * replayed by onCreateOptionsMenu.
     */
    private boolean progressVisible;

    /**
     * Flag for keeping track of whether we need to add the refresh action to
     * the ActionBar.
     */
    private boolean needRefreshAction;

    /**
     * Cache service connection.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection10(this);

    /**
     * Cache service bound status.
     */
    boolean cacheBound;

    /**
     * The cache service.
     */
    AudioCacheService cacheService;
    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Builds "listening to" text from title, album, artist and year, skipping empty parts. For
     * example, title "A", album "B" and year "2000" give "A (B, 2000)". Without a title, only the
     * URI is used. A null item still yields the wrapper text around an empty string.
     */
    private String describeItem(AudioItem item) {
        // Starts empty so that a null item reaches the final formatting step as an empty string.
        String text = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists album, artist and year in that order, joined by ",
                // ". For example, title "A", artist "C" and year "1999" with no album give "A (C,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    }  else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The shared URI is appended after the bracketed details, separated by a space.
                if (item.isUriShared()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.getUri();
                }
            } else {
                // With no title, the text is the URI alone whether or not the URI is shared, so
                // the URI is never added twice; a null or empty URI leaves the text empty.
                String displayName = item.getUri();
                if (displayName == null || displayName.length() <= 0) {
                    text = "";
                } else {
                    text = item.getUri();
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the inner text
        // is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio. The first check that fails shows a long toast
     * and sends nothing. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type. type must be one of the three RingtoneManager constants,
     * because ringtoneTypeName throws for any other value and some failure toasts call it.
     */
    private void setItemAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // pass this check on devices without a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent setIntent = new Intent(this,
                                SetRingtoneService.class);

                        // Add extra indicating file to set as ringtone
                        setIntent.putExtra(
                                "com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM",
                                item);

                        // Add extra indicating folder of the file
                        setIntent.putExtra(
                                "com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());

                        // Add extra indicating type of ringtone being set
                        setIntent
                                .putExtra(
                                        "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
                                        type);

                        // The outcome comes back as RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives.
                        startService(setIntent);
                    }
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
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, limited to maxAge
     * milliseconds old. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver reacts to the latter by expanding from resources. Callers pass 0 or
     * 86400000 (24 hours).
     */
    private void loadPlaylist(long maxAge) {
        // Create an Intent for loading the playlist
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.action.LOAD", null, this,
                Radio91832_PlaylistManager.class);

        // Add extra indicating playlist filename
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91832_playlist.json");

        // Add extra indicating the maximum age of the saved playlist
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and may start
     * playback. It is called after every load or expansion and once directly for a non-expandable
     * playlist.
     */
    void applyListAdapter(ListView list) {
        if (list != null) {
            // Set list adapter
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91832));
            } else {
                PlaylistAdapter existing = (PlaylistAdapter) getListAdapter();
                if (existing != null) {
                    existing.setPlaylist(playlist);
                }
            }

            // Reads the per-activity preferences written by saveListPosition. Without saved values
            // it scrolls to row 0 with a top offset of 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                ListView listView = getListView();
                listView.setSelectionFromTop(firstVisible, top);
            }

            // When the service is not bound yet, firstLoad stays true, and a later call such as
            // the one after a playlist broadcast gets another chance to start track 0.
            if (firstLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as "asked to start, or idle on a
                // different playlist". Idle on this same playlist leaves the service alone.
                if (audioService.shouldStartPlaying() || audioService.isIdle() && !samePlaylist) {
                    playTrack(0);
                }

                // Cleared only after the check has run with a bound service, so playback is
                // started at most once per fresh create.
                firstLoad = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both describe the same playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before every matches comparison in this method.
                Playlist.prepareComparison();
                // Compares with the activity's playlist field, which both callers pass as
                // newPlaylist. When they match, the index search is skipped and only the state and
                // playlist are handed over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds a different station's playlist, so it is left
                        // untouched and nothing is handed over.
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // When the stored index is -1 or no longer points at the service's current
                    // item, the item is looked up in the new playlist, first as the same item and
                    // then by URI. Example: the service plays URI X at old index 4 and the new
                    // list holds X at index 6, so index becomes 6.
                    if (index == -1
                            || !AudioItem.isSame(oldPlaylist.getItem(index),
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
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state into the new playlist. This step also runs
                // when the playlists match.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service has no playlist at all, in which case the new one is
            // installed without any index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * A URI counts as cached only when the cache service is bound and the file at the path it
     * reports for that URI exists. This is false before the cache service connects and false for a
     * null or empty URI.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then persists it
     * under PLAYLIST_MODE with a synchronous commit. currentPlaylistMode reads the mode from those
     * playlists, not from this preference.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then persists it under
     * REPEAT_MODE, where getRepeatMode and the repeat indicator read it back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getRepeatMode() {
        // setRepeatMode stores mode.name(), which valueOf turns back into the same constant. A
        // stored string that is not a RepeatMode name would make valueOf throw
        // IllegalArgumentException.
        return RepeatMode.valueOf(getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE).getString(
                "REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Null or empty messages are ignored, so callers may pass null to change a mode silently.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
     * service holds this activity's playlist, so playback of another station shows the play button
     * here.
     */
    void updatePlayButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current, hands the playlist to the service, sends the play action with
     * TRACK_INDEX and binds when not yet bound. The index is also used directly as the adapter
     * position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);

            // Start playback from selected item of selected file
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                    index);

            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi fetch the
            // now-playing text again, because it only sets the title when this field is null.
            trackTitleView = null;

            // The same play intent is reused for binding. When already bound, the UI is refreshed
            // right away; otherwise the connection callback follows.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection2,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the time view on first use and caches it for later calls and for refreshPlaybackUi.
     */
    void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, which reaches the caller.
     */
    private String ringtoneTypeName(int type) {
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

    /**
     * statusText is recorded even when the view cannot be found, so the text still goes into the
     * saved state and is reapplied after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist shell without resources and makes it the manager's current playlist, then
     * sends the resource array ids so the manager expands and saves it. The local variable shadows
     * the field, so the activity's playlist only changes when PLAYLIST_EXPANDED arrives. The
     * spinner stays up until that broadcast or an ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91832_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        Playlist playlist = builder.setName("Radio91832/radio_playlist_457519_412595_91832")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (playlist != null) {
            Radio91832_PlaylistManager.setCurrentPlaylist(playlist);

            // Add extra indicating resource ID of track files
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio91832_track_files);

            // Add extra indicating resource ID of track titles
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio91832_track_titles);

            // Add extra indicating resource ID of track descriptions
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio91832_track_descriptions);

            // Add extra indicating resource ID of track types
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio91832_track_types);

            // Add extra indicating playlist filename
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    "Radio91832_playlist.json");

            // Indicate playlist should be saved
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showProgress();
        } else {
            // When the builder returns null, the list is refilled from the existing playlist so
            // the screen still shows something.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            applyListAdapter(getListView());
        }
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and defaults to SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode currentPlaylistMode() {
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
     * Stores the first visible row and its pixel offset, which applyListAdapter restores with
     * setSelectionFromTop. An empty list stores a top offset of 0. The player state and current
     * track are also stored when a playlist exists.
     */
    private void saveListPosition() {
        int firstPos = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int firstTop = firstView == null ? 0 : firstView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPos);
                editor.putInt("listTop", firstTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone; when the TelephonyManager service is
     * unavailable, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a text/plain send intent. The service's now-playing text comes first, unless it is
     * empty or equals the no_track string, and a shared URI is appended. Without a current service
     * track, the playlist's current item is described instead.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.galrilio.muzicaortodoxa.R.string.no_track))) {
                text = getString(com.galrilio.muzicaortodoxa.R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShared()) {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }

        // Text is empty when neither branch ran, or when the service branch found no usable title
        // and no shared URI; the station name is used then.
        if (text.length() == 0) {
            text = getString(com.galrilio.muzicaortodoxa.R.string.listening_to, UiHelper.getStationName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    private void showProgress() {
        // Save the progress state since this can be called before the refresh
        // action item is initialized.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // Cleared here because the spinner is now shown. The other branch keeps the request
            // until onCreateOptionsMenu finds the refresh item.
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Also clears any pending request, so a spinner that never got shown is not shown later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible = false;
    }

    /**
     * Acts only when the service holds this playlist. It updates the title if uncached, the
     * elapsed time and the play/pause buttons, and while playing schedules positionRunnable one
     * second ahead.
     */
    final void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int pos = audioService.getPosition();
                // A position of -1 means none is known, and the time shows "0:00".
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // timeCurrent is normally set by this point, because setTimeText above
                        // looks it up.
                        timeCurrent.postDelayed(positionRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * The playlist travels through a static on the manager, set before the intent is sent; the
     * intent itself carries only the file name.
     */
    final void savePlaylist() {
        // Create an Intent for saving playlist
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.action.SAVE", null, this, Radio91832_PlaylistManager.class);

        // Add extra indicating playlist filename
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91832_playlist.json");

        Radio91832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is notified before super, which may finish the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or at 0 without a playlist. Unlike playTrack, it neither binds nor changes the
            // current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When the service holds this playlist, prev is sent to the service. Otherwise
                // only the local selection moves back and the list is redrawn, so nothing starts
                // playing.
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
                    // Same fallback as prev: with no service playlist match, the selection
                    // advances locally with reason MANUAL and nothing plays.
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator
                // toggles between the two.
                if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the value
                // stored in preferences and showing a toast at each step.
                switch (getRepeatMode()) {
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
        // onCreateContextMenu stores the raw list position as the item id and the action as the
        // group id, so listOffset is added back here to get the playlist index.
        int pos = item.getItemId();
        if (pos != ListView.INVALID_POSITION) {
            pos += listOffset;

            switch (item.getGroupId()) {
                case 1:
                    // Each flag is checked again here, because the same flag also decides whether
                    // onCreateContextMenu adds the entry.
                    if (ringtoneEnabled) {
                        setItemAs(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setItemAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setItemAs(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Shares a text/plain intent describing the long-pressed item itself, not the
                    // track that is currently playing.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(pos);
                            if (selItem != null) {
                                String text = describeItem(selItem);
                                if (text.length() == 0) {
                                    text = getString(com.galrilio.muzicaortodoxa.R.string.listening_to, UiHelper.getStationName(this, themeId));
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

                // Stores the item and shows dialog 3. onPrepareDialog then starts the info task
                // that reads pendingItem.
                case 6: {
                    // Get the selected file
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            selItem.getTrackType().isStream();

                            // Display information about item (asynchronously)
                            pendingItem = selItem;

                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 both queue a download of a cacheable, non-stream item. They
                // differ only in the last argument to download (true here) and in the AUTOPLAY
                // extra on the intent path. AudioCacheServiceReceiver plays the track once
                // DOWNLOADED arrives with AUTOPLAY set.
                case 11:
                    // Get the selected file
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null && selItem.isCacheable() && !selItem.getTrackType().isStream()) {
                            if (cacheService != null) {
                                // With the cache service bound the call is direct; otherwise an
                                // intent starts AudioCacheService with the same request.
                                cacheService.download(selItem.getUri(), false, true);
                            } else {
                                // Create an Intent for downloading
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                // Add extra indicating the audio URI
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        selItem.getUri());

                                // Indicate playback should commence when available
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Get the selected file
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null && selItem.isCacheable() && !selItem.getTrackType().isStream()) {
                            if (cacheService != null) {
                                cacheService.download(selItem.getUri(), false, false);
                            } else {
                                // Create an Intent for downloading
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                // Add extra indicating current audio URI
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", selItem.getUri());

                                // Indicate playback should not commence when available
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service and has no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                    playTrack(pos);
                    break;

                case 15:
                    playTrack(pos);
                    break;

                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos))) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the stored progress of the chosen URI to 0. When it is the current track
                // of the service's playlist, the service first releases the track. Without a bound
                // cache service, only that current-track case changes anything and redraws the
                // list.
                case 18: {
                    boolean update = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(pos), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(pos), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            // Update list
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Removes the chosen item from the cache, directly through the bound service or by
                // starting AudioCacheService with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(pos);
                        if (selItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(selItem.getUri());
                            } else {
                                // Create an Intent for deleting
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                // Add extra indicating the audio URI
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        selItem.getUri());

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // An unknown group is passed to super; a valid position with a known group is
                    // reported as handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the radio controls and adjust the track title color
        ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            radioControls.setInflatedId(View.NO_ID);
            View controls = radioControls.inflate();
            if (controls == null) {
                radioControls.setVisibility(View.GONE);
            } else {
                TextView text = (TextView) controls
                        .findViewById(R.id.track_title);
                if (text != null) {
                    try {
                        // When the color cannot be parsed, the title keeps its default color.
                        text.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Setup the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Setup the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Setup the stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks that no theme has been resolved yet.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false,
                    actionBarStyler.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        // Setup the audio list
        ListView list = getListView();
        registerForContextMenu(list);

        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7f333333);
        }

        // restoreShowTrackInfo becomes true when the dialog was open or a fetch was pending, so
        // the playlist is reloaded with a maximum age of 0.
        boolean restoreShowTrackInfo = false;
        if (savedInstanceState != null) {
            restoreShowTrackInfo = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text saved by setTrackTitle before any service data arrives.
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        firstLoad = (savedInstanceState == null);
        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built right away from the four resource arrays and shown. When the manager
        // is still busy, only the flags are recomputed on a fresh create and the spinner is shown
        // during expansion; the result arrives later through the receiver registered in onStart.
        if (!Radio91832_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio91832_track_types,
                    R.array.Radio91832_track_files);

            if (playlistExpandable) {
                // Add the refresh action
                needRefreshAction = true;

                // Example: a fresh start passes 86400000 ms (24 hours), so a saved copy up to a
                // day old is used. Recreating with the info dialog open passes 0.
                loadPlaylist(showingTrackInfo || restoreShowTrackInfo ? 0
                        : 86400000L);
            } else {
                playlist = new PlaylistExpander(this)
                        .setName("Radio91832/radio_playlist_457519_412595_91832")
                        .setResources(
                                this,
                                R.array.Radio91832_track_files,
                                R.array.Radio91832_track_titles,
                                R.array.Radio91832_track_descriptions,
                                R.array.Radio91832_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(currentPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                // Because the playlist exists before the service is bound, firstLoad usually
                // remains true here, and the autostart happens on a later applyListAdapter call.
                applyListAdapter(list);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio91832_track_types,
                        R.array.Radio91832_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio91832_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);

        WindowManager windowManager;
        Display display;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // getDefaultDisplay can return null, and the rotation then stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the raw list position and
     * its group id names the action handled in onContextItemSelected. An invalid index produces an
     * empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position
                + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selItem = playlist.getItem(index);
            if (selItem != null) {
                // The header is the track title, and a track-info entry is added only when the
                // item exists; otherwise a generic header is used.
                menu.setHeaderTitle(selItem.getTitle());
                menu.add(
                        6, // groupId
                        ((AdapterView.AdapterContextMenuInfo) menuInfo).position, // itemId
                        0, // order
                        com.galrilio.muzicaortodoxa.R.string.audio_context_menu_track_info); // titleResId
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1, // groupId
                        ((AdapterView.AdapterContextMenuInfo) menuInfo).position, // itemId
                        0, // order
                        R.string.audio_context_menu_ringtone); // titleResId
            }

            if (notificationEnabled) {
                menu.add(
                        2, // groupId
                        ((AdapterView.AdapterContextMenuInfo) menuInfo).position, // itemId
                        0, // order
                        R.string.audio_context_menu_notification_sound); // titleResId
            }

            if (alarmEnabled) {
                menu.add(
                        3, // groupId
                        ((AdapterView.AdapterContextMenuInfo) menuInfo).position, // itemId
                        0, // order
                        R.string.audio_context_menu_alarm_sound); // titleResId
            }

            if (shareEnabled) {
                menu.add(
                        4, // groupId
                        ((AdapterView.AdapterContextMenuInfo) menuInfo).position, // itemId
                        0, // order
                        R.string.audio_context_menu_share); // titleResId
            }

            // Cache entries appear only for cacheable, non-stream items. A cached file offers
            // delete (19); otherwise it offers cache-and-play (11) and cache-only (12).
            if (selItem != null && selItem.isCacheable() && !selItem.getTrackType().isStream()) {
                if (isCached(selItem.getUri())) {
                    menu.add(19, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                            R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(11, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                            R.string.audio_context_menu_cache_and_play);
                    menu.add(12, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0,
                            R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Managed dialogs: each id is created once per activity instance, and onPrepareDialog fills it
     * every time it is shown. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView. Id 3 is an indeterminate progress dialog shown while the info task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ConfirmDialogListener(this))
                        .setOnCancelListener(new CancelDialogListener(this)).create();
                break;

            case 3: {
                ProgressDialog ret = new ProgressDialog(this);
                dialog = ret;
                ret.setMessage(getString(R.string.getting_track_info));
                ret.setIndeterminate(true);
                ret.setOnCancelListener(new CancelTaskDialogListener2(this));
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the station menu and then the default menu. The share provider receives the share
     * text as it is at this moment, and the refresh item is kept only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        mi.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a spinner request made before the refresh item existed.
            if (progressVisible) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        // The task is cancelled with interruption so it doesn't deliver results to a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        // Both the image and background drawables are cleared before the view reference is
        // dropped.
        if (coverImage != null) {
            coverImage.setImageDrawable(null);
            coverImage.setBackgroundDrawable(null);
            coverImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the list position to a playlist index; a negative result is ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so applyListAdapter can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                ret = true;
                break;

            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                ret = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave ret false, so handling continues to UiHelper and super
                // after the mode is set.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; without one the
                // item falls through to UiHelper and super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            default:
                break;
        }

        // Handled here, or by UiHelper, or by the superclass, in that order.
        return (ret || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saved on every pause, so the list position survives both recreation and a return from
        // another activity.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track-info dialog from the trackInfo fields. The title falls back to the
        // no-title string. The artist, album, year, shoutcast and description rows each show their
        // heading, divider and text only when their value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scroll.post(new ScrollToRunnable(this, scroll));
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
            // Starts the info task that matches the item type and records it in currentTask. A
            // null pendingItem posts the error runnable instead.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live items are queried as streams. Assets are opened through AssetManager, and
                // other items are read as files by URI.
                if (item.getTrackType().isStream()) {
                    pendingItem = item;

                    // Start task for querying stream
                    StreamInfoListener listener = new StreamInfoListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);

                    // Save the task for later cancel
                    currentTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingItem = item;

                    // Start task for querying file
                    TrackInfoListener2 listener = new TrackInfoListener2(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);

                        // Save the task for later cancel
                        currentTask = task;

                        // Start the task
                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The asset path is the playlist folder joined to the URI, for example
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, no task runs, the fetch state is
                            // cleared and the result runnable is posted with the item.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable5(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);

                        // Save the task for later cancel
                        currentTask = task;

                        task.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable3(this));
                }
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

        // Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads
        // with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91832_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and cleared, so a later resume keeps the user's current scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written to the field as well as the bundle, so it is available for the restore path.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing, because trackInfoView may
        // not exist otherwise.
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

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Re-read on every start, so a preference change takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
                    AudioService.class);

            // Add extra indicating player type
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection2, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which loads this station's cache
        if (cacheService == null) {
            // cacheService is null again after onStop, so every start binds the cache service
            // anew.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Listens for download progress, completion, already-cached, deletion and errors from the
        // cache service.
        if (cacheReceiver == null) {
            // Create an IntentFilter for AudioCacheService updates
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, intentFilter);
        }


        // Listens for state, now-playing text, position, track changes and errors from the audio
        // service.
        if (audioReceiver == null) {
            // Create an IntentFilter for AudioService updates
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                // Register the AudioServiceReceiver for AudioService updates
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create an IntentFilter for SetRingtoneService updates
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                // Register the SetRingtoneReceiver for SetRingtoneService updates
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for playlist loaded, not loaded, saved, expanded and error broadcasts for this
        // station.
        if (playlistReceiver == null) {
            // Create an IntentFilter for PlaylistManager updates
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                // Register the PlaylistManagerReceiver for PlaylistManager updates
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the buttons and time up to date before the first broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio91832_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when bound. The pending flag is cleared too, so the next onStart
        // can bind again.
        if (serviceBound) {
            unbindService(audioConnection2);
            serviceBound = false;
            serviceBinding = false;
        }

        // cacheService is nulled right after unbinding, so isCached and the context menu fall back
        // to intents until the next bind.
        if (cacheService != null) {
            unbindService(cacheConnection);
            cacheService = null;
        }

        if (cacheReceiver != null) {
            // Unregister AudioCacheServiceReceiver
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            // Unregister AudioServiceReceiver
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister SetRingtoneReceiver
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister PlaylistManagerReceiver
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart, and the spinner is hidden.
        trackTitleView = null;
        seekBar = null;

        hideProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * BroadcastReceiver for receiving broadcasts from AudioService.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Held strongly for as long as the receiver stays registered, which lasts until onStop.
         */
        final Radio91832 activity;

        /**
         * Create AudioServiceReceiver.
         * @param activity the activity.
         */
        public AudioServiceReceiver(Radio91832 activity) {
            super();
            this.activity = activity;
        }

        /**
         * Every audio broadcast is ignored unless the service holds this activity's playlist, so
         * updates about another station never touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (activity.isPlayingThisPlaylist()) {
                // Check for the type of audio broadcast
                if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

                    // Change button to play when stopped
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                        // Playing sets the seek bar range to the track duration and stops
                        // positionUpdater. Paused starts it, while Stopped and Preparing stop it
                        // and make the time visible again; the stop calls happen only when
                        // timeCurrent has been found.
                        case Playing:
                            // The seek bar spans the track, in milliseconds like its progress.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }

                            if (activity.seekBar != null && activity.audioService != null) {
                                activity.seekBar.setMax(activity.audioService.getDuration());
                            }

                            activity.refreshPlaybackUi();
                            activity.updatePlayButtons(true);

                            if (activity.positionUpdater != null) {
                                if (activity.timeCurrent != null) {
                                    activity.positionUpdater.stop();
                                    activity.timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            activity.updatePlayButtons(false);

                            if (activity.positionUpdater != null) {
                                activity.positionUpdater.start();
                            }
                            break;

                        case Stopped:
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }

                            activity.setTimeText("0:00");

                            activity.updatePlayButtons(false);

                            if (activity.positionUpdater != null) {
                                if (activity.timeCurrent != null) {
                                    activity.positionUpdater.stop();
                                    activity.timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stop clears the title unless it already shows the no_track text.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new now-playing text and the pause button, and
                        // resets the seek bar and time to zero.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }

                            activity.updatePlayButtons(true);

                            if (activity.positionUpdater != null) {
                                if (activity.timeCurrent != null) {
                                    activity.positionUpdater.stop();
                                    activity.timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }

                            activity.setTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // Update text to show currently selected audio track
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    // After any state change the list is redrawn so the rows show the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The seek bar moves only when it has already been found; the time text is
                    // updated either way.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                        activity.setTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent
                            .getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the service is stopped and the title is
                    // not no_track, the title is blanked, matching the Stopped branch above.
                    if (text == null || text.length() == 0) {
                        text = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    activity.setTrackTitle(text);
                } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                    String text = intent
                            .getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (text != null) {
                        activity.setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for receiving broadcasts from PlaylistManager.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Held for as long as the receiver stays registered, which lasts until onStop.
         */
        final Radio91832 activity;

        /**
         * Create PlaylistManagerReceiver.
         * @param activity the activity.
         */
        public PlaylistManagerReceiver(Radio91832 activity) {
            super();
            this.activity = activity;
        }

        /**
         * LOADED and EXPANDED install the manager's current playlist, NOT_LOADED falls back to
         * expanding from resources, and ERROR with ERROR_EXPANDING hides the spinner. SAVED
         * changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check for the type of playlist update
            if ("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: a service with no playlist, or one
                // holding this station's playlist, counts as playing this playlist.
                boolean isPlayingThisPlaylist = (activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || activity.audioService
                        .getPlaylist().isSamePlaylist(activity.playlist)));

                // Both modes are read before activity.playlist is replaced. The repeat mode comes
                // from preferences and the playlist mode from the old playlist, so the user's
                // settings carry over to the loaded copy.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.currentPlaylistMode();

                Playlist loadedPlaylist = Radio91832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    activity.attachPlaylistToService(activity.playlist);

                    // Update list
                    activity.applyListAdapter(activity.getListView());
                    // The loaded playlist is saved again straight away.
                    activity.savePlaylist();

                    if (isPlayingThisPlaylist) {
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }

                    activity.refreshPlaybackUi();

                    // A paused service gets positionUpdater started here, just as a Paused state
                    // broadcast would.
                    if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.positionUpdater != null) {
                            activity.positionUpdater.start();
                        }
                    }
                }
            } else if ("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from resources, which sets off the
                // EXPANDED or ERROR path.
                activity.expandPlaylist();
            } else if ("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same install steps as LOADED, except that there is no save here, because the
                // expand intent already asked the manager to save.
                boolean isPlayingThisPlaylist = (activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || activity.audioService
                        .getPlaylist().isSamePlaylist(activity.playlist)));

                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.currentPlaylistMode();

                Playlist loadedPlaylist = Radio91832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    activity.attachPlaylistToService(activity.playlist);

                    // Update list
                    activity.applyListAdapter(activity.getListView());

                    if (isPlayingThisPlaylist) {
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }

                // The spinner is hidden even when the manager has no playlist to hand over.
                activity.hideProgress();
            } else if ("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.galrilio.muzicaortodoxa.Radio91832.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                // Only an ERROR_EXPANDING status changes the UI; other error statuses are ignored.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for receiving broadcasts from SetRingtoneService.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Radio91832 activity;

        /**
         * Create SetRingtoneReceiver.
         * @param activity the activity.
         */
        public SetRingtoneReceiver(Radio91832 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * BroadcastReceiver for receiving broadcasts from AudioCacheService.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        final Radio91832 activity;

        /**
         * Create AudioCacheServiceReceiver.
         * @param activity the activity.
         */
        public AudioCacheServiceReceiver(Radio91832 activity) {
            super();
            this.activity = activity;
        }

        /**
         * Shows how a download goes in the title line, plays a track downloaded to be played, and
         * redraws the list, whose rows show what is cached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
            // The index is -1 when there is no playlist, the intent has no URI, or the URI is not
            // in the playlist; the title then falls back to the raw URI.
            int index = activity.playlist != null && fromUri != null ? activity.playlist.indexOfUri(fromUri) : -1;
            String title = index != -1 ? activity.playlist.getItem(index).getTitle() : fromUri;

            if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                activity.setTrackTitle(activity.getString(R.string.downloading, title));
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                activity.setTrackTitle(activity.getString(R.string.downloaded, title));
                // Autoplay happens only for a URI found in this playlist, so downloads for other
                // stations are never played from here.
                if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
                    activity.playTrack(index);
                }
            } else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text comes from the FILE extra and replaces the title only when it is
                // non-empty.
                String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");
                if (error != null && error.length() > 0) {
                    activity.setTrackTitle(error);
                }
            }

            // Every cache broadcast, DELETED included, ends by redrawing the list.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
