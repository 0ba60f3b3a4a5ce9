/*
 * Drives one station's track list screen. It builds or loads the playlist, shows it in a list, and
 * sends play, pause, stop, skip, cache and ringtone requests to services as intents. onStart binds
 * the audio and cache services and registers four receivers, and onStop saves the playlist and
 * unbinds and unregisters them, so the receivers only act between those two calls. The playlist
 * field is shared with the receivers, which replace it when the playlist manager reports a load or
 * expansion, and with the audio service, which is handed the same object when playback starts.
 * Repeat and shuffle modes are saved in preferences and read back through getRepeatMode and
 * getPlaylistMode.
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

public class Radio91833 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean sInitialized = true;
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Receivers for messages from the AudioService and the SetRingtoneService.
     */
    private Radio91833$AudioServiceReceiver audioServiceReceiver;
    private Radio91833$SetRingtoneReceiver setRingtoneReceiver;
    private Radio91833$AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The ID of the current theme.
     */
    int themeId = -1;

    /**
     * Keeps track of the playlist, whether it's shuffled, and the current item.
     */
    Playlist playlist;

    PendingLoad pendingLoader;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Used for showing "Shuffle is On", "Shuffle is Off" messages.
     */
    private Toast toast = null;

    /**
     * Used for interacting with the AudioService.
     */
    AudioService audioService;
    /**
     * Checked by playTrack to choose between binding and refreshing the UI, and by onStop to
     * decide whether to unbind.
     */
    boolean serviceBound = false;
    /**
     * Set when onStart or playTrack issues a bind. onStart skips binding while it is set, and
     * onStop clears it along with serviceBound when it unbinds.
     */
    private boolean bindRequested = false;

    /**
     * Used for interacting with the AudioCacheService.
     */
    AudioCacheService audioCacheService;
    boolean cachingEnabled;

    /**
     * Which context menu actions are offered.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    /**
     * Is the share action visible in the action bar, or not?
     */
    private boolean hasShareAction = true;

    boolean fullscreenMode = false;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Offset from list positions to playlist indexes, and the saved state of
     * the list.
     */
    private int listOffset;
    private Parcelable listState;

    /**
     * The controls in the media button bar (if it's shown in our layout).
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    TextView timeCurrentView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The "refresh progress" item in the action bar, or null if it's not
     * visible.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the options menu exists. onCreateOptionsMenu shows
     * the spinner once refreshMenuItem is found, and the flag survives rotation under the
     * StartProgressWhenActionReady key.
     */
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable on the track resources. It gates loading through the manager
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only for an activity created without saved state. updateListAdapter uses it once to
     * decide whether to auto-start track 0, then clears it.
     */
    boolean firstLoad;

    /**
     * Receives messages from the playlist manager.
     */
    private Radio91833$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored across rotation.
     */
    private boolean needRefreshAction;

    private CacheCleanupTask loadTask;

    /**
     * Keeps track of the track info dialog's state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String statusText;
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState saves it and onCreate reads it
     * back.
     */
    int trackInfoScrollY;

    /**
     * Created with the activity, so posted runnables run on the main thread. onPrepareDialog uses
     * it for track info results and errors.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connections to the AudioService and the AudioCacheService.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection4(
            this);
    private ServiceConnection audioCacheConnection = new CacheServiceConnection11(
            this);

    /**
     * Periodically update the playback position.
     */
    ProgressTimer progressUpdater = new ProgressTimer(
            new BlinkRunnable8(this));
    /**
     * refreshPlaybackUi posts this to run 1000 ms later while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable5(this);

    /**
     * Formats an item as share text: the title, then whichever of album, artist and year are
     * non-empty in parentheses, then the URI when the item allows sharing it. For example, title
     * T, artist R and year Y give "T (R, Y)", album B added gives "T (B, R, Y)", and title T alone
     * gives "T". With no title the URI alone is used and the share flag is not checked. The result
     * always passes through the listening_to format, even when the inner text is empty or the item
     * is null.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningTo = "";
        if (item != null)
        {
            String title = item.getTitle();
            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.getAlbum();
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                String artist = item.getArtist();
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                String year = item.getYear();
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                if (hasAlbum == true || hasArtist == true || hasYear == true)
                {
                    listeningTo = title + " (";
                    if (hasAlbum == true)
                    {
                        listeningTo += album;
                        if (hasArtist == true)
                        {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear == true)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        listeningTo += artist;
                        if (hasYear == true)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                else
                {
                    listeningTo = title;
                }

                // The URI is only appended on the titled path, with a space separating it from the
                // text built so far.
                if (item.isUriShared() == true)
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += item.getUri();
                }
            }
            else
            {
                String name = item.getUri();
                if (name != null && name.length() > 0)
                {
                    listeningTo = item.getUri();
                }
                else
                {
                    listeningTo = "";
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Asks SetRingtoneService to install a playlist item as a ringtone (type 1), notification
     * sound (2) or alarm sound (4). Each failed check ends in a long toast: external storage must
     * be mounted, the playlist and the item must exist, and the item must not be a live stream.
     */
    private void setItemAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        // Storage is checked first, so this error appears even when no playlist is loaded.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // getSoundTypeName throws IllegalArgumentException for any type other than 1, 2 and 4,
            // so callers pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
                if (item.getTrackType().isStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Ringtones (type 1) are refused when isNotCellPhone returns false, which
                    // happens only when the device reports PHONE_TYPE_NONE. Notification and alarm
                    // sounds go ahead.
                    if (isNotCellPhone() == false && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist's folder and the type travel to the service as
                    // extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                    intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read Radio91833_playlist.json with a maximum age in
     * milliseconds. onCreate passes 0 when track info is being restored and a day otherwise, and
     * onRestart passes a day. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the playlist manager receiver answers the second with expandPlaylist.
     */
    private void loadPlaylist(long duration)
    {
        Intent intent = new Intent(
                "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.LOAD", null,
                this, Radio91833_PlaylistManager.class);
        intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91833_playlist.json");
        intent.putExtra(
                "com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list. The first call installs a PlaylistAdapter; later
     * calls only swap its playlist, so the same adapter is kept. It then restores the row and
     * pixel offset saved by saveListPosition, and on a fresh launch decides once whether to start
     * playing. A null listView skips everything, including the firstLoad step.
     */
    void updateListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // Create the adapter that displays the track titles.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio91833));
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults of 0 put the list at the top when nothing has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Runs only while firstLoad is set and the service is bound. If the service is not
            // bound yet, firstLoad stays true and a later call makes the check.
            if (firstLoad == true && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service asks for playback, or when the service is idle
                // and holds a different playlist. A station the service is already busy with is
                // not restarted.
                if (audioService.shouldStartPlaying() || (audioService.isIdle() && samePlaylist == false))
                {
                    playTrack(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track and state when it is playing the same playlist.
     */
    void carryOverServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a playlist that does not match the activity's, its current row is
        // carried over only if it is the same playlist as newPlaylist. Otherwise the method
        // returns without handing newPlaylist to the service. The receivers assign newPlaylist to
        // playlist before calling, so the matches test compares the service list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepareComparison runs before the matches and isSamePlaylist calls below.
                Playlist.prepareComparison();
                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }
                    // The service's own index is used only when its row holds the item the service
                    // reports as current. Otherwise that item is looked up in newPlaylist, first
                    // as the same item and then by URI. For example, if the service reports -1 but
                    // its current item sits at row 3 of the new list, row 3 becomes current. A
                    // result of -1 or out of range leaves newPlaylist's current row unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false)
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, matched or not.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached unless the early return fired, including when the service had no playlist at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be different objects. It then saves the mode under PLAYLIST_MODE in the AudioActivity
     * preferences, where getPlaylistMode looks first. A null or empty message skips the toast,
     * which is how the options menu applies a mode without one.
     */
    private void setPlaylistMode(PlaylistMode value, String message)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(value);
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.setPlaylistMode(value);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat follows the same pattern, except the service is told directly rather than through its
     * playlist. The value is saved under REPEAT_MODE for getRepeatMode, and commit writes
     * synchronously, so a later getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(RepeatMode value, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(value);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(value);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
    RepeatMode getRepeatMode()
    {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name; setRepeatMode writes value.name().
        return RepeatMode.valueOf(getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString(
                "REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Reuses one Toast, created on first use, so a series of shuffle or repeat taps updates one
     * toast's text. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this playlist, so a service busy with another list leaves play showing.
     * Both buttons are found lazily and cached in their fields.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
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
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the cache service has a local copy of the given URI.
     */
    boolean isCached(String uri)
    {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the service gives for that URI. With the service unbound this reports not cached,
        // so the context menu then offers the download entries.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks the track current, hands the playlist to the service, and sends the play action with
     * TRACK_INDEX. The item is taken from the list adapter, so callers pass a position to which
     * listOffset has already been added. Nothing is sent unless audioService is set. Inside that
     * branch, an unbound flag triggers bindService with the same intent, and otherwise the UI is
     * refreshed.
     */
    void playTrack(int trackIndex)
    {
        // Create an Intent that will start playing the corresponding audio
        // file.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(
                trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            // refreshPlaybackUi only rewrites the title while this field is null.
            trackTitleView = null;
            if (serviceBound == false)
            {
                bindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the elapsed-time view lazily; if the layout has none, the text is dropped.
     */
    void setCurrentTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Maps the sound type codes used by setItemAsSound to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value throws IllegalArgumentException. The
     * context menu's group 3 is translated to type 4 before it reaches here.
     */
    private String getSoundTypeName(int type)
    {
        String typeName = "";
        switch (type)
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

    /**
     * statusText is updated even when no title view exists, because the receivers compare it with
     * the no-track string and onSaveInstanceState stores it for restoring after rotation.
     */
    void setTrackTitle(String name)
    {
        statusText = name;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(name);
        }
    }

    /**
     * Rebuilds the station playlist through the playlist manager service. A playlist built with
     * the station name, the saved shuffle mode and repeat off is published as the manager's
     * current playlist. The EXPAND intent then carries the resource ids of the track arrays and
     * asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, whose
     * handlers hide the spinner shown here.
     */
    final void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent(
                "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio91833_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist newPlaylist = expander
                .setName("Radio91833/radio_playlist_457519_412595_91833")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (newPlaylist != null)
        {
            // Published before the service is started, as savePlaylist also does before sending
            // SAVE.
            Radio91833_PlaylistManager.setCurrentPlaylist(newPlaylist);

            expandPlaylistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio91833_track_files);
            expandPlaylistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio91833_track_titles);
            expandPlaylistIntent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio91833_track_descriptions);
            expandPlaylistIntent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio91833_track_types);
            expandPlaylistIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    "Radio91833_playlist.json");
            expandPlaylistIntent.putExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandPlaylistIntent);

            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // If the builder returned null, the playlist already held, if any, is shown again
            // after the toast.
            updateListAdapter(getListView());
        }
    }

    /**
     * Resolves the shuffle mode in order: the value saved by setPlaylistMode, then the local
     * playlist's mode, then the service's, then SEQUENTIAL when neither exists. An unknown saved
     * name makes valueOf throw IllegalArgumentException.
     */
    final PlaylistMode getPlaylistMode()
    {
        String savedMode = getSharedPreferences(
                "com.galrilio.muzicaortodoxa.AudioActivity", MODE_PRIVATE).getString(
                "PLAYLIST_MODE", null);
        PlaylistMode playlistMode = savedMode != null ? PlaylistMode.valueOf(savedMode) : null;

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                // If the local Playlist object knows what the playlist mode is,
                // then use that. This should also be the same as what the service
                // uses, but we try that only as a last resort.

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

    /**
     * Records the first visible row and the pixel offset of its top edge in the activity's own
     * preferences, which updateListAdapter passes to setSelectionFromTop. For example, if row 12's
     * top sits 30 pixels above the list, listIndex 12 and listTop -30 are saved. The playlist's
     * player state and current index are saved alongside when a playlist exists.
     */
    private void saveListPosition()
    {
        // Keep track of the position in the list.
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // listTop stays 0 when the list has no children yet.
        int listTop = 0;
        if (firstView != null)
        {
            listTop = firstView.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity. The
     * receivers and the prev/next buttons use it to choose between the service and the local list.
     */
    final boolean isPlayingPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            return (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports a phone type other
     * than PHONE_TYPE_NONE, and false only for PHONE_TYPE_NONE. It gates the ringtone menu entry
     * and the ringtone path in setItemAsSound.
     */
    private boolean isNotCellPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the plain-text share intent from the first source available: the service's
     * now-playing text plus the item URI when sharing it is allowed, else the local playlist's
     * current item through buildListeningText, else the station name. onCreateOptionsMenu gives it
     * to the share provider, and the share menu action starts it.
     */
    private Intent createShareIntent()
    {
        String listeningTo = "";

        // hasCurrentTrack selects the service path even when the service is playing another
        // playlist.
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();
            // The no-track placeholder is not shared as a title, so the text may end up being only
            // the URI or the station name.
            if (title != null && title.length() > 0 &&
                    title.equals(getString(R.string.no_track)) == false)
            {
                listeningTo = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.isUriShared())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += item.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // This path runs only when the service has no current track and the playlist has a
            // current row.
            listeningTo = buildListeningText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0)
        {
            listeningTo = getString(R.string.listening_to,
                    UiHelper.getStationName(this, themeId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return sendIntent;
    }

    /**
     * Shows the indeterminate spinner in place of the refresh action. When the menu has not been
     * created yet, it sets progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also cancels a spinner requested before the menu existed.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Brings the title, elapsed time and buttons in line with the service, only when it is playing
     * this playlist; otherwise the screen is left as is. The title is rewritten only when
     * trackTitleView is null, as after playTrack or onStop, so a status line set by a receiver is
     * not replaced on every call. A position of -1 shows 0:00, and while the service is playing,
     * progressRunnable is posted to run after 1000 ms.
     */
    final void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist() == true)
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() == true)
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            // The buttons follow isPlaying even when there is no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist, then asks the manager to
     * save it to Radio91833_playlist.json. The publish comes first because the intent carries only
     * the file name, not the playlist.
     */
    final void savePlaylist()
    {
        Intent updateIntent = new Intent(
                "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.action.SAVE", null,
                this, Radio91833_PlaylistManager.class);
        updateIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91833_playlist.json");
        Radio91833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(updateIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * ActivityTracker is told before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send the matching service action. Previous and next go through the
     * service when it is playing this playlist; otherwise they only move the local playlist's
     * current row and redraw the list. The shuffle box toggles between SEQUENTIAL and SHUFFLE, and
     * the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Start playing the current track of the playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is pushed to the service before play, so the index sent refers
                    // to the list the service now holds. With no playlist the index defaults to 0.
                    // Player type 3 matches what onStart sends when binding.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE",
                            3);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist is only true when audioService is set, which the action
                // getters below rely on.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle_box)
            {
                PlaylistMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches back to SEQUENTIAL.
                if (playlistMode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // getRepeatMode reads the saved value, so the cycle continues from the stored mode
                // even after a restart.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
                    default:
                    break;
                }
            }
        }
    }

    /**
     * The group id selects the action, and the item id carries the row position, to which
     * listOffset is added to get the playlist index. Groups 1 to 3 set ringtone, notification and
     * alarm sounds, with group 3 becoming type 4. Group 4 shares, 6 opens track info, 11 and 12
     * download with and without autoplay, and 13 cancels a download. Groups 14 and 15 play, 16
     * pauses, 17 stops, 18 resets progress and 19 deletes the cached copy. Unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean found = false;
        int menuPosition = item.getItemId();
        // An item id of -1 is not a row position, so it goes straight to the superclass.
        if (menuPosition != -1)
        {
            found = true;
            int trackIndex = listOffset + menuPosition;
            switch (item.getGroupId())
            {
                case 1:
                    if (canSetRingtone)
                    {
                        setItemAsSound(trackIndex, 1);
                    }
                    break;
                case 2:
                    if (canSetNotificationSound)
                    {
                        setItemAsSound(trackIndex, 2);
                    }
                    break;
                case 3:
                    if (canSetAlarmSound)
                    {
                        setItemAsSound(trackIndex, 4);
                    }
                    break;
                // Sharing a single row builds the text from that item, not from what is playing;
                // an empty result falls back to the station name.
                case 4:
                    if (canShare)
                    {
                        Intent i = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String listeningTo = buildListeningText(audioItem);
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            UiHelper.getStationName(this, themeId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT,
                                        listeningTo);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null)
                        {
                            startActivity(i);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isStream();
                            // onPrepareDialog for dialog 3 reads pendingItem to start the info
                            // task, so it is set before showDialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        // Only cacheable, non-stream items are downloaded. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent with AUTOPLAY true
                        // is sent, and the cache receiver plays the row when DOWNLOADED or
                        // ALREADY_IN_CACHE comes back.
                        if (audioItem != null && audioItem.isCacheable() == true
                                && audioItem.getTrackType().isStream() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                        audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        // Same as group 11 but with autoplay off, so the download finishes without
                        // starting playback.
                        if (audioItem != null && audioItem.isCacheable() == true
                                && audioItem.getTrackType().isStream() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                        audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling goes only through the bound cache service.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pause, and stop below, apply only when the service holds this playlist and
                    // the chosen row is its current one; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        // For the current row, the service releases the track and the row's cached
                        // progress is zeroed. For any other row only the progress is zeroed, which
                        // needs the cache service. The list is redrawn only when one of these
                        // happened.
                        boolean handledReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex))
                        {
                            audioService.refresh();
                            audioService.setAutoPlay(false);
                            audioService.releaseTrack();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            }
                            handledReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            handledReset = true;
                        }
                        if (handledReset == true)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes directly when the cache service is bound, otherwise through a DELETE
                    // intent. A DELETED broadcast, if the service sends one, redraws the list
                    // through the cache receiver.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    found = false;
            }
        }
        // found stays true for every known group even when a flag skipped its action, so the
        // superclass sees only unknown groups and the -1 id.
        return (found || super.onContextItemSelected(item)) ? true : false;
    }

    /**
     * Sets up the screen, restores rotation state and gets a playlist in one of three ways. It
     * asks the manager to load a saved expandable playlist, builds a fixed playlist straight from
     * the track arrays, or, when the manager is already loading, waits for its broadcast. Binding
     * and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate the radio controls into their stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
            else
            {
                TextView textView = (TextView)
                        controlsView.findViewById(R.id.track_title);
                if (textView != null)
                {
                    // A color that ColorParser rejects with IllegalArgumentException leaves the
                    // text color unchanged.
                    try
                    {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        // Enable the playback buttons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // themeId is resolved once; it later styles the action bar and picks the station name used
        // in share text.
        if (themeId == -1)
        {
            themeId = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        // Register the list for the context menu.
        ListView listView = getListView();
        // Long-presses on rows then reach onCreateContextMenu with an AdapterContextMenuInfo,
        // which that method casts menuInfo to.
        registerForContextMenu(listView);

        // Tint the background frosting.
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        {
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean startProgressWhenActionReady = false;
        // When a track info dialog was showing or its fetch was pending,
        // startProgressWhenActionReady is set, and below it makes loadPlaylist get a maximum age
        // of 0.
        if (savedInstanceState != null)
        {
            // Restore the state after an orientation change.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo == true)
            {
                startProgressWhenActionReady = true;
            }
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                startProgressWhenActionReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressPending is restored from the key onSaveInstanceState wrote it under, so a
            // spinner from before rotation is shown again once the menu exists.
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // firstLoad is true only for a fresh launch, so updateListAdapter auto-plays at most once
        // and a recreated activity never auto-plays.
        firstLoad = savedInstanceState == null;
        // isLoading stops a second load request while the manager is still busy, for example when
        // the activity is recreated mid-load.
        if (Radio91833_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio91833_track_types, R.array.Radio91833_track_files);

            if (playlistExpandable == true)
            {
                // Load the saved playlist, accepting a copy up to a day old
                // unless track info is being restored.
                needRefreshAction = true;
                long duration = 86400000;
                if (showingTrackInfo == true || startProgressWhenActionReady == true)
                {
                    duration = 0;
                }
                loadPlaylist(duration);
            }
            else
            {
                // Create a Playlist object with the track files defined in an array resource.
                PlaylistExpander expander = new PlaylistExpander(this);
                Playlist playlist = expander
                        .setName("Radio91833/radio_playlist_457519_412595_91833")
                        .setResources(this, R.array.Radio91833_track_files,
                                R.array.Radio91833_track_titles, R.array.Radio91833_track_descriptions,
                                R.array.Radio91833_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // The non-expandable path needs no manager, so the list appears at once.
                this.playlist = playlist;

                // Create the adapter that displays the track titles.
                updateListAdapter(listView);
            }
        }
        else
        {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null)
            {
                // After rotation these flags come from the saved bundle instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio91833_track_types, R.array.Radio91833_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio91833_PlaylistManager.isExpanding(this) == true)
            {
                // The playlist is being expanded, so show the progress indicator.
                showRefreshProgress();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);

        WindowHelper.applySettings(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Every entry's item id is the raw row position, which onContextItemSelected turns back into a
     * playlist index with listOffset. The track info entry needs a non-null item, the ringtone
     * entry also needs isNotCellPhone, and cache entries appear only for cacheable non-stream
     * items: delete when cached, the two download entries otherwise. For example, with every flag
     * set, a long-press on row 2 of an uncached file adds groups 6, 1, 2, 3, 4, 11 and 12, each
     * with id 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo aInfo =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        // An invalid index leaves the menu with only what the superclass added.
        int trackIndex = aInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                        6, aInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isNotCellPhone())
            {
                menu.add(
                        1, aInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(
                        2, aInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(
                        3, aInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, aInfo.position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && item.getTrackType().isStream() == false)
            {
                if (isCached(item.getUri()))
                {
                    menu.add(19, aInfo.position, 0,
                            R.string.audio_context_menu_delete_from_cache);
                }
                else
                {
                    menu.add(11, aInfo.position, 0,
                            R.string.audio_context_menu_cache_and_play);
                    menu.add(12, aInfo.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Creates the managed dialogs by id. Dialog 3 is an indeterminate progress dialog shown while
     * info is fetched, cancelled through CancelTrackTaskListener. Dialog 0 comes from
     * DialogFactory. Dialog 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
                // Shown while the track info is being fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackTaskListener(
                        this));
            break;
            case 0:
                dialog = DialogFactory.create(this);
            break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogClickListener4(this))
                        .setOnCancelListener(
                                new DialogCancelListener4(this))
                        .create();
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the track at menu creation time.
     * The refresh item is kept only when needRefreshAction is set and is remembered in
     * refreshMenuItem, and a spinner requested earlier through progressPending is shown at that
     * point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (hasShareAction == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem
                        .getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction == true)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending == true)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track info task, drops pendingItem and the service reference, and
     * releases the album art drawables; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * A tap plays the tapped row. listOffset turns the list position into a playlist index, and a
     * negative result is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View v, int position,
                                   long id)
    {
        int trackIndex = listOffset + position;
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }

        // Call through to the parent, just in case.
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Anything not handled here goes to UiHelper and then to the superclass. The repeat items
     * count as handled only with a loaded playlist, and the shuffle items apply the mode but leave
     * handled false, so UiHelper and the superclass also see them. Refresh saves the list position
     * first, so updateListAdapter returns to the same place after the expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
            break;

            case R.id.refresh:
                // Save the list position and expand the playlist again.
                saveListPosition();
                expandPlaylist();
                handled = true;
            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            break;

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
            break;
        }
        return (handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) ? true
                : false;
    }

    /**
     * Saves the list position on every pause, so updateListAdapter can restore it when a playlist
     * arrives later.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);

        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For the track info dialog (2), artist, album, year,
     * shoutcast and description each show their heading, divider and text only when the value is
     * non-empty, and a missing title shows the no-title string. For the progress dialog (3), it
     * starts the info task for pendingItem: a stream info task for streams, an asset task for
     * bundled assets, and a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fill in the track info fields.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the last remembered Y position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog has been laid out.
                        if (scrollView != null)
                        {
                            scrollView.post(new ScrollToRunnable2(
                                    this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Start the task that fetches the info of the selected track.
            AudioItem currentItem = pendingItem;
            if (currentItem != null)
            {
                if (currentItem.getTrackType().isStream() == true)
                {
                    pendingItem = currentItem;
                    StreamInfoTask task = new StreamInfoTask(
                            new StreamInfoListenerSecond(this, currentItem));
                    currentTask = task;
                    task.execute(currentItem.getUri());
                }
                else
                {
                    pendingItem = currentItem;
                    TrackInfoCallback5 trackListener =
                            new TrackInfoCallback5(this, currentItem);
                    // isAsset chooses between opening the item from the app's assets and reading
                    // it by URI.
                    if (currentItem.isAsset() == true)
                    {
                        AssetLoadTask task = new AssetLoadTask(trackListener);
                        currentTask = task;
                        try
                        {
                            String name = currentItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Assets live under the playlist's folder: folder "music" and URI
                            // "a.mp3" open "music/a.mp3". A null or empty folder leaves the URI as
                            // is.
                            if (folder != null && "".equals(folder) == false)
                            {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and pending item are
                            // cleared, and TrackInfoRunnable is posted with the item.
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoRunnable(this, currentItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(trackListener);
                        currentTask = task;
                        task.execute(currentItem.getUri());
                    }
                }
            }
            else
            {
                // With no pending item, an error runnable is posted through the handler.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable4(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only for expandable playlists. If the manager's last status was EXPANDED, the playlist
     * is expanded again; if SAVED, it is reloaded with a one-day limit (86400000 ms is 24 × 60 ×
     * 60 × 1000). Any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            // Reload the playlist depending on the playlist manager's last status.
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio91833_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The list state is only stored here and applied in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The state is applied after super.onResume and then cleared, so a later resume does not
        // jump back to an old scroll position.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Flags a recreation for a configuration change; the superclass result is returned unchanged.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores what onCreate and onRestoreInstanceState read back after rotation: list scroll state,
     * the pending info item, the track info fields and scroll offset, the spinner and refresh
     * flags, and the status line. The scroll offset is written only while the info dialog is
     * showing; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen to its services while it is started. It binds the audio service unless a
     * bind is done or pending, binds the cache service if none is held, and registers each
     * receiver that is absent. It then refreshes the playback UI in case the service is already
     * playing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Read the player type from the preferences.
        playerMode = PodcastPreferences.getDefaultPlayerType(this);

        // bindRequested stops a later onStart from binding again while this bind is pending;
        // onStop resets it together with serviceBound.
        if (serviceBound != true && bindRequested != true)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.galrilio.muzicaortodoxa.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which loads this station's cache.
        if (audioCacheService == null)
        {
            this.bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // DELETED is registered too, so a deletion also redraws the list.
        if (audioCacheServiceReceiver == null)
        {
            // Messages from the cache service tell how downloads go.
            IntentFilter filter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Radio91833$AudioCacheServiceReceiver(this);
            registerReceiver(audioCacheServiceReceiver, filter);
        }


        if (audioServiceReceiver == null)
        {
            // Messages received from the service will be used for updating the Play button.
            IntentFilter filter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio91833$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio91833$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio91833$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs on every start, so returning to the screen shows the service's position and buttons
        // without waiting for a broadcast.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the load task, unbinds both services, and unregisters every receiver,
     * nulling each so onStart registers fresh ones. The cached title and seek bar views are
     * dropped so they are looked up again, and the spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable == true && Radio91833_PlaylistManager.
                isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound == true)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // audioCacheService serves as the bound marker for the cache connection: it is unbound and
        // nulled together, so onStart binds again next time.
        if (audioCacheService != null)
        {
            this.unbindService(audioCacheConnection);
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }
}
