/*
 * Shows one station's playlist as a list with player controls, driving playback through a bound
 * AudioService and offline copies through a bound AudioCacheService. With expandable track
 * resources the playlist arrives asynchronously: loadPlaylist asks the Radio91828_PlaylistManager
 * service for the saved JSON file, a not-loaded reply leads to expandPlaylist, and a receiver
 * swaps the result in. Otherwise onCreate builds the playlist from resource arrays. Four receivers
 * registered in onStart and unregistered in onStop write into package-private fields such as
 * playlist, seekBar and statusText. Shuffle and repeat modes persist in shared preferences and are
 * reapplied to each swapped-in playlist.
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
 * An activity that displays a list of playable audio tracks
 */
public class Radio91828 extends SherlockListActivity implements View.OnClickListener {

    private static boolean sStarted = true;

    /**
     * Supplies the action bar styling.
     */
    private static ThemeHelper actionBarStyler = new ThemeHelper();

    /**
     * ID for the current theme.
     */
    int themeId = -1;

    /**
     * Current player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist shown in the list
     */
    Playlist playlist;

    /**
     * Reusable toast
     */
    private Toast statusToast = null;

    /**
     * Connection to the service that plays the audio
     */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(this);

    /**
     * The audio playback service
     */
    AudioService audioService;

    /**
     * Has the service been bound yet?
     */
    boolean serviceBound = false;

    /**
     * Has a service bind request been made?
     */
    private boolean serviceBindRequested = false;

    /**
     * Can the playlist be expanded?
     */
    private boolean playlistExpandable;

    /**
     * Are the configuration of the activity retained?
     */
    private boolean configRetained;

    /**
     * Menu item for manually refreshing the playlist.
     */
    private MenuItem refreshMenuItem;

    /**
     * Should we start the progress bar when the action item is ready?
     */
    private boolean progressPending;

    /**
     * Are we supposed to show the refresh button?
     */
    private boolean needRefreshAction;

    /**
     * Should we pass options to set as ringtones to context menus?
     */
    private boolean ringtoneEnabled = true;

    /**
     * Should we pass options to set as notification sounds to context menus?
     */
    private boolean notificationSoundEnabled = true;

    /**
     * Should we pass options to set as alarm sounds to context menus?
     */
    private boolean alarmSoundEnabled = true;

    /**
     * Should we pass options to share to context menus?
     */
    private boolean shareEnabled = true;

    /**
     * Should we use ActionProvider for sharing?
     */
    private boolean shareProviderEnabled = true;

    boolean fallbackEnabled = false;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Controls the animation to make the time field flash periodically
     */
    ProgressTimer progressUpdater = new ProgressTimer(new BlinkRunnable5(this));

    /**
     * Updates the progress time field
     */
    Runnable progressRunnable = new ProgressTickRunnable2(this);

    /**
     * Connection to the caching service, for offline playback
     */
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection8(this);

    /**
     * The caching service
     */
    AudioCacheService audioCacheService;

    boolean audioServiceActive;

    /**
     * Broadcast receiver for handling playback messages
     */
    private Radio91828$AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver for registering ringtones
     */
    private Radio91828$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver for handling playlist manager messages sent by the
     * playlist manager listener service
     */
    private Radio91828$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Broadcast receiver for handling audio cache messages
     */
    private Radio91828$AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Task cancelled when the activity stops
     */
    private CacheSyncTask5 pendingTask;

    CacheSyncTask5 backgroundJob;

    /**
     * Content view of the track info dialog
     */
    private View trackInfoView;

    /**
     * Is the track info dialog showing?
     */
    boolean showingTrackInfo;

    /**
     * Item whose track info is being loaded
     */
    AudioItem trackInfoItem;

    /**
     * Task that loads the track info
     */
    TrackInfoTask loadTask;

    /**
     * Track-info texts. Apart from restoring them from the instance-state bundle, this class only
     * reads them, in onPrepareDialog for dialog 2. There a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info scroll view. It is captured in onSaveInstanceState only
     * while the dialog shows, and restored with a default of 0.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track title field
     */
    String statusText;

    /**
     * Buttons are looked up lazily with findViewById because they live in the controls layout
     * inflated from a ViewStub in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackState takes a null
     * value as the cue to rewrite the title from the service. Clearing it therefore also forces a
     * title refresh.
     */
    private TextView trackTitleView;
    /**
     * Package-private because the playback receiver reads and writes these two directly.
     * setCurrentTime re-finds the time view when it is null, and the receiver's Playing and
     * Stopped branches re-find the seek bar after onStop nulls it.
     */
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageView frostingView;

    /**
     * Saved list position
     */
    private Parcelable listState;

    /**
     * Last known screen rotation
     */
    private int lastRotation = -1;

    /**
     * Current offset into the full (expanded) playlist, if only part of it has been
     * loaded.
     */
    private int listOffset;

    /**
     * Should playback start once the list is first loaded?
     */
    boolean pendingScroll;

    /**
     * Builds the "listening to" text for an audio item
     */
    private String formatItemTitle(AudioItem item) {
        String title;

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // A parenthetical lists whichever of album, artist and year are non-empty, in that
                // order and comma separated. For example, title Hymn, empty album, artist Choir
                // and year 1990 give Hymn (Choir, 1990).
                if (hasAlbum || hasArtist || hasYear) {
                    String more = title + " (";

                    if (hasAlbum) {
                        more += album;

                        if (hasArtist) {
                            more += ", " + artist;
                        }

                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasArtist) {
                        more += artist;

                        if (hasYear) {
                            more += ", " + year;
                        }
                    } else if (hasYear) {
                        more += year;
                    }

                    title = more + ")";
                }

                // When the item allows sharing its URI, the URI is appended after one space.
                if (item.isUriShared()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.getUri();
                }
            } else {
                // Without a title the URI stands in, and a null or empty URI becomes the empty
                // string. Every path, a null item included, ends wrapped in the listening_to
                // format, which never receives null.
                title = item.getUri();

                if (title != null && title.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the given item as a ringtone
     *
     * @param audioItemIndex Item to set as ringtone
     */
    private void setAsRingtone(int audioItemIndex, int type) {
        // Checks run in a fixed order, and each failing check shows its own long toast. The order
        // is mounted external storage, a loaded playlist, a valid index holding an item, a
        // non-stream track, then the device type. A passing request goes to SetRingtoneService,
        // and the activity registers SetRingtoneReceiver for that service's RINGTONE_SET and ERROR
        // actions.
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(audioItemIndex)) {
                    selectedItem = playlist.getItem(audioItemIndex);
                }

                if (selectedItem != null) {
                    // Stream tracks are refused, with the requested type named through
                    // getTypeLabel.
                    if (selectedItem.getTrackType().isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (! isCellularPhone()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so every caller must pass one of those RingtoneManager
            // constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the playlist
     *
     * @param maxAge Maximum age of a saved playlist that may be reused, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // Radio91828$PlaylistManagerReceiver, which installs the list or falls back to
        // expandPlaylist. The file name is the same one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.LOAD",
                null, this, Radio91828_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91828_playlist.json");
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Updates the list adapter with a playlist, or creates a new adapter if none is set.
     * @param listView The list view.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter around the current playlist. Later calls swap the
            // playlist into the existing adapter, which must therefore be a PlaylistAdapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91828));
            } else {
                PlaylistAdapter currentAdapter = (PlaylistAdapter) getListAdapter();
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(playlist);
                }
            }

            // Each call restores the position savePosition stored: the first visible row and its
            // top offset, each defaulting to 0. A reloaded or re-expanded list therefore reopens
            // where the user left it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // pendingScroll is true only after a fresh launch. Track 0 starts when the service is
            // idle or is playing a different playlist. The flag is cleared once both playlist and
            // service exist, whether or not playback started, so a call made before the service is
            // bound leaves it pending for a later call.
            if (pendingScroll && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPlaying() && ! playlistsMatch)) {
                    playTrack(0);
                }

                pendingScroll = false;
            }
        }
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's
     * current track and state.
     * @param newPlaylist The playlist to hand over.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepareComparison();

                // This compares against the playlist field, which the receivers have already set
                // to newPlaylist. If the service's playlist neither matches it nor is the same
                // playlist, the method returns here and the service is left untouched.
                if (! currentPlaylist.matches(playlist)) {
                    if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Finds where the service's current track sits in the new list. The old index
                    // is kept if that slot still holds the service's current item; otherwise the
                    // item is searched with indexOf, then by URI. For example, a track the service
                    // plays at index 3 that the reload moved to 5 ends up as index 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSame(currentPlaylist.getItem(index),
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

                    // An index of -1, from no current item or no match, leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service already had a playlist, so the
                // new list reports the service's state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service had no playlist yet; the service then adopts
            // newPlaylist without any index fix-up.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Changes the playback mode (shuffle vs. sequential)
     * @param mode The new playback mode.
     * @param message An optional toast message to display.
     */
    private void setPlaybackMode(PlaylistMode mode, String message) {
        // The mode goes to the activity's playlist, the service's playlist, and the shared
        // preferences file under PLAYLIST_MODE, where getPlaybackMode reads it back first. commit
        // writes synchronously before returning.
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

        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Changes the repeat mode
     * @param mode The new repeat mode.
     * @param message An optional toast message to display.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Works like setPlaybackMode, but for repeat. The mode goes to the service, the activity's
        // playlist and the REPEAT_MODE key, which currentPlaybackMode reads and the playlist
        // receiver reapplies to every swapped-in playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast
     * @param message Message text to show
     */
    /**
     * The repeat mode saved by setRepeatMode, OFF if none was saved.
     */
    RepeatMode currentPlaybackMode() {
        // RepeatMode.valueOf throws IllegalArgumentException if the stored name is not a
        // RepeatMode constant.
        return RepeatMode.valueOf(getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and then reused, with its text replaced on each
            // call. Repeated shuffle or repeat taps therefore update a single toast instead of
            // building new ones.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Toggles the state of the play and pause buttons, hiding the one that can't
     * be pressed right now and showing the one that can be pushed
     * @param isPlaying True if audio is playing, false otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this activity's playlist.
        // Once both buttons are found, exactly one of them is visible: for example, a playing
        // service on another playlist still shows play here.
        final boolean enablePause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Is the given audio file in the cache?
     * @param uri Location of the audio file.
     */
    boolean isCached(String uri) {
        // A file counts as cached when it exists at the path the cache service maps the URI to.
        // With the cache service unbound this is false, so the context menu then offers caching
        // instead of deletion.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback at the given item
     *
     * @param audioItemIndex Track to start full screen media playback at.
     */
    void playTrack(int audioItemIndex) {
        if (playlist != null) {
            // The index is stored in the playlist before the service receives it, so the service
            // and this list agree on the current track.
            playlist.setCurrentIndex(audioItemIndex);
        }

        // The item is read from the adapter at the same position, and nothing is played unless
        // that item exists and the service is bound.
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(audioItemIndex);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-play is turned off on the service, and playback is then started explicitly by a
            // play intent carrying TRACK_INDEX.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", audioItemIndex);
            startService(intent);

            // Clearing the cached view makes updatePlaybackState rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // Before the connection exists, the same intent is used to bind; otherwise the UI is
            // refreshed at once.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Update the current time view with the given text
     *
     * @param text Text to show.
     */
    void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the proper label for the given ringtone type
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * Updates the title field
     * @param text The new text
     */
    void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, because the playback receiver
        // compares it with the no_track text and onSaveInstanceState saves it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Refreshes the playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91828_PlaylistManager.class);

        // The expander builds a named playlist with the saved shuffle mode and repeat OFF; the
        // PLAYLIST_EXPANDED receiver later replaces repeat with the saved mode. The playlist
        // reaches the manager service through the static holder, not the intent, and the intent
        // names the four resource arrays.
        Playlist expandedPlaylist = new PlaylistExpander(this).setName("Radio91828/radio_playlist_457519_412595_91828")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();

        Playlist playlist = expandedPlaylist;
        if (playlist != null) {
            Radio91828_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio91828_track_files);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio91828_track_titles);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio91828_track_descriptions);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio91828_track_types);
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    "Radio91828_playlist.json");
            // The PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist, so this
            // flag is the only save request sent with an expansion.
            intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // The spinner stays until the receiver calls hideProgress, on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showProgress();
        } else {
            // If the builder returns null, the current playlist, possibly null, is shown as it is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns the current playback mode.
     * @return Current playback mode; the saved mode if there is one.
     */
    final PlaylistMode getPlaybackMode() {
        // The mode saved by setPlaybackMode is used; the fallback branch below runs only when none
        // was saved.
        String savedMode = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        // PlaylistMode.valueOf throws IllegalArgumentException on a stored name that is not a
        // constant. Without a saved value, the mode comes from the activity's playlist, then the
        // service, then SEQUENTIAL.
        PlaylistMode mode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;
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
     * Save the current list position
     */
    private void savePosition() {
        // Saves the first visible row and the pixel offset of its top edge, which
        // updateListAdapter restores with setSelectionFromTop; an empty list gives offset 0. These
        // values go to the activity's own preferences from getPreferences, a file separate from
        // the shared modes file.
        int index = getListView().getFirstVisiblePosition();
        View lastItem = getListView().getChildAt(0);
        int top = (lastItem == null) ? 0 : lastItem.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    // Player state and current track are written only when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Are we currently playing this playlist?
     * @return True if tracks in the current playlist are playing, false otherwise.
     */
    final boolean isPlayingPlaylist() {
        // The receivers and the previous and next buttons use this check to decide whether service
        // events and commands concern this screen.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks whether the device reports a phone radio, so the user can be
     * told that a ringtone can't be set otherwise.
     * @return True if the device reports it is a cell phone, false if it doesn't.
     */
    private boolean isCellularPhone() {
        boolean isCellular = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as cellular, and only PHONE_TYPE_NONE reports false. A
        // device without a phone radio then gets the restriction in setAsRingtone and no ringtone
        // entry in the context menu.
        if (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            isCellular = true;
        }

        return isCellular;
    }

    /**
     * Create an intent to share audio with
     * @return An intent representing what to share.
     */
    private Intent createShareIntent() {
        String title = "";
        // The text comes, in order of priority, from the service's current track, the activity
        // playlist's current item, then the station name. The service's track gives its
        // now-playing text unless that is the no_track text, plus the URI when shareable. For
        // example, a current track with text Kyrie and an unshared URI gives listening_to applied
        // to Kyrie.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    ! trackTitle.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isUriShared()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = formatItemTitle(playlist.getCurrentItem());
        }

        if (title.length() == 0) {
            title = getString(R.string.listening_to,
                    UiHelper.getStationName(this, themeId));
        }

        // Each call builds a new intent. The action-bar provider keeps the one made in
        // onCreateOptionsMenu, while the Share menu handler builds a fresh one.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Display the progress animation in the action bar, if we can.
     */
    private void showProgress() {
        // If the options menu has not been created yet, the request is remembered in
        // progressPending. onCreateOptionsMenu replays it, and onSaveInstanceState carries it
        // across recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides the progress animation in the action bar, if possible.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // Clearing the flag also drops a request still waiting for the menu.
        progressPending = false;
    }

    /**
     * Updates the UI to reflect the current playback state.
     */
    final void updatePlaybackState() {
        boolean playlistsMatch = isPlayingPlaylist();

        // Does nothing unless the service is bound and holds this activity's playlist.
        if (audioService != null && playlistsMatch) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached, as after playTrack or
                // onStop has cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();

                // A position of -1 is shown as 0:00.
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // progressRunnable is posted once, 1000 ms later, on the time view's
                        // queue, and only while the service is playing.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.action.SAVE",
                null, this, Radio91828_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91828_playlist.json");
        // The playlist is placed in the manager's static holder before the SAVE intent starts, so
        // it is there when the service handles the request. The receiver ignores the resulting
        // PLAYLIST_SAVED broadcast.
        Radio91828_PlaylistManager.setPlaylist(playlist);
        startService(intent);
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

    /**
     * Handle taps in the player controls
     * @param view The pressed view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this activity's playlist, then asks it to play the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            playlist != null ? (playlist.getCurrentIndex()) : 0);
                    // This is the same PLAYER_TYPE value that onStart binds with.
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            final Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            // Previous and next go to the service only when it holds this
                            // playlist. Otherwise they just move the activity's playlist cursor
                            // and redraw the rows, without starting playback.
                            if (isPlayingPlaylist()) {
                                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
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
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingPlaylist()) {
                                    final Intent intent = new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass());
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
                            } else {
                                if (id == R.id.indicator_shuffle_box) {
                                    // Toggles between sequential and shuffle based on the current
                                    // mode.
                                    if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
                                        setPlaybackMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setPlaybackMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat_box) {
                                        // Cycles from the saved repeat mode: OFF, ONE_TRACK,
                                        // ALL_TRACKS.
                                        RepeatMode repeatMode = currentPlaybackMode();

                                        switch(repeatMode) {
                                            case OFF:
                                                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle playlist context menu actions
     * @param menuItem The selected menu item.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;

        final int menuItemIndex = menuItem.getItemId();

        // An item id of -1 goes straight to the superclass and skips the switch.
        if (menuItemIndex != -1) {
            /*
             * Item IDs are list positions; adjust by listOffset to handle
             * partial playlists.
             */
            int index = menuItemIndex + listOffset;

            // The group IDs match those added in onCreateContextMenu (1 to 4, 6, 11, 12 and 19); the other
            // cases handle group IDs not added in this class.
            switch (menuItem.getGroupId()) {
                case 1:
                    // Groups 1 to 3 recheck the feature flags, and setAsRingtone validates the
                    // index itself.
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        // Share builds a per-item text intent from formatItemTitle, using the
                        // station name when the title is empty. No intent is built when there is
                        // no playlist or no item.
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String title = formatItemTitle(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            UiHelper.getStationName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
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
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            PlayerType type = item.getTrackType();
                            boolean isShoutcast = type.isStream();

                            // Group 6 only records the item and opens dialog 3; onPrepareDialog
                            // for id 3 starts the info load for trackInfoItem.
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        // Groups 11 and 12 act only on cacheable non-stream items. Group 11 passes
                        // true where 12 passes false, both in the direct call on a bound cache
                        // service and in the DOWNLOAD intent's AUTOPLAY extra. The cache receiver
                        // uses that extra to start the track once it is downloaded.
                        if (item != null && item.isCacheable()) {
                            final PlayerType type = item.getTrackType();
                            if (! type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.getUri(), false, true);
                                } else {
                                    final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null && item.isCacheable()) {
                            final PlayerType type = item.getTrackType();
                            if (! type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.getUri(), false, false);
                                } else {
                                    final Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; while it is unbound, group 13 does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the item the service is currently playing
                        // from this playlist; any other row is ignored.
                        final boolean playItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        if (playItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean playItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        if (playItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playItem = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);
                        boolean refreshView = false;

                        // For the current item, the service releases the track and the cached
                        // progress resets to 0. For any other row only the progress resets, and
                        // only with a bound cache service. The rows are redrawn whenever either
                        // change happened.
                        if (playItem) {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }

                            refreshView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            refreshView = true;
                        }

                        if (refreshView) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (audioCacheService != null) {
                                // With the cache service unbound, deletion goes through a DELETE
                                // intent, just as downloads fall back to a DOWNLOAD intent.
                                audioCacheService.deleteCached(item.getUri());
                            } else {
                                Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, bypassing handled =
                    // true.
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Invoked when the activity is first launched; sets up the playlist and
     * various other things.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls live in a ViewStub switched to radio_controls. NO_ID keeps the inflated
        // layout's own id, and the buttons are looked up only after inflation so findViewById can
        // reach them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View songView = stub.inflate();

            if (songView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackField = (TextView) songView.findViewById(R.id.track_title);
                if (trackField != null) {
                    try {
                        // If the color fails to parse, the layout's text color stays.
                        trackField.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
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

        // The theme id is resolved once; -1 marks it as not yet set.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, actionBarStyler.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        ListView view = getListView();
        registerForContextMenu(view);

        View frost = findViewById(R.id.background_frosting);

        if (frost != null) {
            // setBackgroundColor takes ARGB, so the top byte 0x7f makes the frosting about half
            // transparent.
            frost.setBackgroundColor(0x7f333333);
        }

        boolean showTrackInfo = false;
        // These keys must match those written in onSaveInstanceState. A saved trackInfoItem marks
        // track info as requested.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = trackInfoItem != null;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only start playback on a fresh launch, not when the activity is recreated.
        pendingScroll = savedInstanceState == null;

        // When the manager service is idle, expandable resources show the refresh action and load
        // the saved JSON file asynchronously. Otherwise the playlist is built synchronously from
        // the four resource arrays and shown at once.
        if (! Radio91828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                           R.array.Radio91828_track_types, R.array.Radio91828_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old may be reused, unless track info is being shown.
                long timeSinceLastLoad = (showingTrackInfo || showTrackInfo) ? 0 :
                        86400000L;

                loadPlaylist(timeSinceLastLoad);
            } else {
                playlist = new PlaylistExpander(this).setName("Radio91828/radio_playlist_457519_412595_91828").
                        setResources(this, R.array.Radio91828_track_files, R.array.Radio91828_track_titles,
                        R.array.Radio91828_track_descriptions, R.array.Radio91828_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).
                        setOwner(getClass().getName()).build();

                updateListAdapter(view);
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist. A fresh launch
            // recomputes the expandable flags, which a recreated activity has already restored
            // from the bundle. An expansion in progress gets the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                   R.array.Radio91828_track_types, R.array.Radio91828_track_files);
            }

            if (Radio91828_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Inflate the context menu for a playlist item when it is long-pressed
     *
     * @param menu ContextMenu to fill in
     * @param view View that received the longpress
     * @param menuInfo Context info for the longpress event
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item ids store the raw list position, and onContextItemSelected adds listOffset
        // back, so both sides must use the same offset.
        final int itemIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());

                // Track info is offered only for an existing item. With a null item the generic
                // header is used, and the cache entries below are skipped.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a cellular device, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && isCellularPhone()) {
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

            // Cacheable non-stream items get delete from cache (group 19) when a cached file
            // exists. Otherwise they get cache and play (11) and cache (12). An unbound cache
            // service counts as not cached.
            if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.getTrackType().isStream()) {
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
     * Creates the dialogs shown by this activity.
     * @param id Identifier of a dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        Dialog dialog = null;

        // Id 0 comes from DialogFactory, 2 is the track-info dialog and 3 the loading dialog;
        // other ids go to the superclass.
        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time dialog 2 is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                alertDialog = builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new LoadingClickFlagReset2(this))
                .setOnCancelListener(new LoadingCancelFlagReset2(this))
                .create();
                dialog = alertDialog;
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The loading dialog is indeterminate. onPrepareDialog for id 3 starts the task,
                // and cancelling runs LoadingCancelListener2.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new LoadingCancelListener2(this));
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called when creating the *options* menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The provider receives a share intent built now, so it reflects the track at the time the
        // menu was created.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now. Otherwise the item is removed and refreshMenuItem
        // stays null, so showProgress only sets the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        created = super.onCreateOptionsMenu(menu);
        return created;
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService tempService = audioService;

        // The track-info task is cancelled with interruption allowed, and the item and service
        // references are then cleared.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /**
     * Starts playback of the tapped track.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int adjusted = position + listOffset;
        // A negative adjusted index is ignored; otherwise the row's playlist index is played.
        if (adjusted >= 0) {
            playTrack(position + listOffset);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Called when handling a selection from the *options* menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else {
            if (itemId == R.id.refresh) {
                // The position is saved first, so updateListAdapter restores it once the
                // re-expanded list arrives.
                savePosition();
                expandPlaylist();
                handled = true;
            } else {
                if (itemId == R.id.share) {
                    Intent intent = createShareIntent();
                    startActivity(intent);
                    handled = true;
                } else {
                    if (itemId == R.id.shuffle_mode_on) {
                        // The shuffle entries leave handled false, so the item is also passed to
                        // UiHelper and super.
                        setPlaybackMode(PlaylistMode.SHUFFLE, null);
                    } else {
                        if (itemId == R.id.shuffle_mode_off) {
                            setPlaybackMode(PlaylistMode.SEQUENTIAL, null);
                        } else {
                            // Repeat entries count as handled only when a playlist exists. Without
                            // one the mode is left unchanged, and the item falls through to
                            // UiHelper and the superclass.
                            if (itemId == R.id.repeat_mode_off) {
                                if (playlist != null) {
                                    setRepeatMode(RepeatMode.OFF, null);
                                    handled = true;
                                }
                            } else {
                                if (itemId == R.id.repeat_mode_single) {
                                    if (playlist != null) {
                                        setRepeatMode(RepeatMode.ONE_TRACK, null);
                                        handled = true;
                                    }
                                } else {
                                    if (itemId == R.id.repeat_mode_all) {
                                        if (playlist != null) {
                                            setRepeatMode(RepeatMode.ALL_TRACKS, null);
                                            handled = true;
                                        }
                                    } else {
                                        if (itemId == R.id.goto_current_track) {
                                            if (playlist != null) {
                                                AudioService service = audioService;
                                            }
                                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                            handled = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unhandled items go first to UiHelper, then to the superclass.
        if (! handled) {
            handled = UiHelper.handleOptionsItem(this, item);
        }

        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();
        // Saving on every pause lets the next updateListAdapter call restore the scroll position.
        savePosition();
        // onRetainNonConfigurationInstance sets this back to true during a configuration change.
        configRetained = false;
    }

    /**
     * Update status text before displaying a dialog.
     * @param id Identifier of a dialog to prepare.
     * @param dialog Dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only when showingTrackInfo is set and the view has been inflated.
        // Each of the artist, album, year, shoutcast and description sections shows its heading,
        // line and text together when the value is non-empty, and hides all three otherwise. The
        // title instead falls back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (field != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        field.setText(trackInfoTitle);
                    } else {
                        field.setText(getString(R.string.track_has_no_title));
                    }
                }

                View sectionView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            // The scroll is posted, so it runs later on the UI thread, after the
                            // description text has been set.
                            scroller.post(new ScrollToPositionRunnable22(this, scroller));
                        }
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item kind: stream items use StreamInfoTask on the URI,
            // assets use AssetLoadTask on an asset file descriptor, and other files use
            // FileInfoTask. The task is kept in loadTask so onDestroy can cancel it.
            AudioItem item = trackInfoItem;

            if (item != null) {
                PlayerType type = item.getTrackType();

                if (type.isStream()) {
                    trackInfoItem = item;

                    MetadataCallback4 callback = new MetadataCallback4(this, item);

                    StreamInfoTask task = new StreamInfoTask(callback);
                    loadTask = task;
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback22 callback = new TrackInfoCallback22(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        loadTask = task;

                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;

                            // A non-empty playlist folder is prefixed, so folder music and URI
                            // a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // If the asset fails to open, the task and item are cleared and
                            // TrackLoadRunnable2 is posted to the handler instead.
                            e.printStackTrace();

                            loadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackLoadRunnable2(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        loadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // Without an item, TrackInfoErrorToast22 is posted instead of starting a load.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast22(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = false;

        prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Is invoked when the activity becomes visible after being stopped (that
     * is, when the user switches from another app back to this one).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. An EXPANDED status triggers a fresh
        // expansion, SAVED reloads the file with the one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91828_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore the saved list state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Restores the saved list position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Clearing the field means each saved state is restored once.
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    /**
     * Notes that the configuration is being retained.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Save activity state so it can be reloaded.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list state also stays in the field, where onResume would apply it.
        listState = getListView().onSaveInstanceState();

        savedInstanceState.putParcelable("listState", listState);

        // The item is saved only when set, so otherwise onCreate reads null and requests no track
        // info.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is captured only while the dialog shows; otherwise no offset
                // is written.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // serviceBindRequested blocks a second bindService while one is pending. onStop resets
        // both flags after unbinding.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service loads this station's cache once bound.
        if (audioCacheService == null) {
            // The cache service is bound whenever no instance is held; onStop unbinds only when
            // one was obtained.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it. Registrations therefore pair one to one with start and stop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            // DELETED has no branch in the cache receiver, but it still makes the receiver redraw
            // the list.
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Radio91828$AudioCacheServiceReceiver(this);
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91828$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91828$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91828$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // This has no effect until the service is bound and holds this playlist.
        updatePlaybackState();
    }

    /**
     * Called after activity is stopped or right before it is destroyed
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved when expandable, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Radio91828_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The pending task is cancelled with interruption allowed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioCacheService != null) {
            unbindService(cacheServiceConnection);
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

        // Dropping the cached views forces fresh lookups after a restart, and hideProgress clears
        // any pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideProgress();

        ActivityTracker.onStop(this);
    }

    /**
     * Called when the user leaves the app.
     */
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
