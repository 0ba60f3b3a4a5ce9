/*
 * Screen for one radio station: a track list with play, pause, stop, previous and next controls, a
 * seek bar, a status line, and per-track context actions for sounds, sharing, track info and
 * caching. onStart binds the audio and cache services and registers four receivers, and onStop
 * undoes all of that and saves an expandable playlist. The playlist either comes from the playlist
 * manager service, which loads a saved JSON file and falls back to expanding resource arrays, or
 * is built directly from those arrays. Playback is driven by intents to the audio service, and the
 * screen changes through the receivers, which write this class's package-level fields.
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

/** Main activity */
public class Radio91815 extends SherlockListActivity implements View.OnClickListener {

    private CacheStatusUpdateTask loadTask;

    private static boolean sDefaultFlag = true;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; it stays
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings feed dialog 2 and are saved and restored across recreation so an open
     * dialog can be filled again; a null or empty value hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is written to the saved state only while the
     * dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Survives recreation under StartProgressWhenActionReady, so a spinner asked for before the
     * menu existed still appears after rotation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is set true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Saved across recreation. When it is set, onCreate asks the manager with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * True when the station's track arrays describe a playlist that the manager service must
     * expand. Loading, saving, refresh and the onRestart checks then go through that service;
     * otherwise onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    /**
     * These feature switches gate the context menu entries and their handlers; all start true, and
     * this class never assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean hasShareMenu = true;
    /**
     * True only for a fresh start with no saved state. updateListAdapter uses it for a single
     * autoplay check and then clears it.
     */
    boolean firstLoad;
    boolean trackChangePending = false;
    /** Whether the blink shows the time next */
    boolean controlsHidden;
    /**
     * Set when the instance is kept for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set before each bindService call and cleared with serviceBound in onStop, so onStart does
     * not bind a second time while the first bind is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** UI-initiated toast; use showToast() to display/update */
    private Toast toast = null;
    /**
     * The transport buttons are looked up by id on first use and then kept; updatePlayPauseButtons
     * shows exactly one of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Elapsed-time view. It is null until setCurrentTimeText or a lookup finds it, and
     * stopPositionBlink only acts once it is set.
     */
    TextView currentTimeView;
    /**
     * Cleared in onStop; resetSeekBar and the audio receiver look it up again.
     */
    SeekBar seekBar;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState, applied once in onResume
     * and then cleared.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get a playlist index; this private field is never changed
     * from 0 here, so positions and indexes are the same.
     */
    private int listOffset;
    /** Main list of available audio tracks */
    Playlist playlist;
    PlaylistExpander expander;
    /**
     * Only onDestroy touches it, dropping its drawables; onCreate colours the frosting view by id
     * without storing it.
     */
    private ImageView frostingView;
    /** Menu item to show/hide refresh progress animation. */
    private MenuItem parserMenuItem;
    /**
     * A value of -1 means not looked up yet; onCreate fills it from UiHelper once, and it also
     * picks the station name used in share texts.
     */
    int themeResId = -1;
    /**
     * Last text put on the title line. It is kept even when the view is missing, so the receivers
     * can compare it with the no-track string and it can be restored after recreation.
     */
    String statusText;

    /**
     * Main-thread handler that onPrepareDialog uses to post the track info fallback and the error
     * toast.
     */
    private final Handler handler = new Handler();

    private static ThemeHelper s_themeHelper = new ThemeHelper();

    /** Abstracted audio interface on which we're actually playing. */
    AudioService audioService;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; the null checks there prevent double registration.
     */
    private Radio91815$AudioServiceReceiver audioServiceReceiver;
    private Radio91815$SetRingtoneReceiver setRingtoneReceiver;
    private Radio91815$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio91815$AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Bound cache service, null before the bind completes and after onStop. Download and delete
     * fall back to sending intents when it is null, while cancel then does nothing.
     */
    AudioCacheService audioCacheService;

    /**
     * Tells onStop whether the audio connection must be unbound.
     */
    boolean serviceBound = false;
    boolean isCacheBound;

    /**
     * Display rotation recorded at the end of onCreate, or -1 if there was no display.
     */
    private int displayRotationValue = -1;

    /**
     * Runs the half-second blink of the elapsed time while paused; startPositionBlink and
     * stopPositionBlink switch it on and off.
     */
    ProgressTimer positionTicker = new ProgressTimer(new BlinkRunnableAlt(this));

    /**
     * The running track info task, kept so that onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * Item whose details dialog 3 should fetch. It is saved across recreation under
     * GettingTrackInfo, so a restored instance can start the fetch again.
     */
    AudioItem pendingTrackInfo;
    /**
     * Posted on the time view one second after updateNowPlaying whenever the service is playing.
     */
    Runnable progressRunnable = new PlaybackProgressUpdater(this);

    private ServiceConnection audioConnection = new PlayerServiceConnectionAlt(this);

    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);

    /**
     * Builds the share text "listening to ..." for one item. Example: title "Psalm", year "2001",
     * album "Choir" gives "Psalm (2001, Choir)". With no title the URI alone is used, and
     * with neither the format gets an empty string. A null item also yields the format with an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // A null item leaves this empty, so the result is the listening_to format applied to an
        // empty string.
        String text = "";

        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String yearText = item.getYear();
                String shoutcastText = item.getArtist();
                String descText = item.getAlbum();

                boolean haveYear = false;
                boolean haveShoutcast = false;
                boolean haveDesc = false;

                if (yearText != null && yearText.length() > 0) {
                    haveYear = true;
                }
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    haveShoutcast = true;
                }
                if (descText != null && descText.length() > 0) {
                    haveDesc = true;
                }

                // The present parts are joined in year, artist, album order with ", " between
                // them; example: no year, artist "A" and album "B" give "Psalm (A, B)".
                if (haveYear || haveShoutcast || haveDesc) {
                    text += " (";
                    if (haveYear) {
                        text += yearText;
                        if (haveShoutcast) {
                            text += ", " + shoutcastText;
                        }
                        if (haveDesc) {
                            text += ", " + descText;
                        }
                    } else if (haveShoutcast) {
                        text += shoutcastText;
                        if (haveDesc) {
                            text += ", " + descText;
                        }
                    } else if (haveDesc) {
                        text += descText;
                    }
                    text += ")";
                }

                // If the item allows sharing its URI, the URI is appended after one space, as in
                // "Psalm (2001) " followed by the URI.
                if (item.isUriShared()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.getUri();
                }
            } else {
                // Without a title the URI alone is used; isUriShared is not checked on this path.
                text = item.getUri();
                if (text != null && text.length() > 0) {
                    text = item.getUri();

                } else {
                    text = "";
                }
            }

        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. The type must be RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, since getSoundTypeName throws on any other
     * value whenever a toast needs the name. Every failed check shows a long toast and sends
     * nothing.
     */
    private void setSoundFromItem(int index, int type) {
        final AudioItem item;
        // External storage is checked first, so its toast is shown even when there is no playlist.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {

            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null) {
                // Live streams cannot be sound files, so only non-stream items are sent on.
                if (item.getTrackType().isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone needs a phone radio; notification and alarm sounds are allowed on
                    // any device.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);
                        // The result comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver receives.
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing expansionTimeout as
     * MAX_AGE_MILLISECS; for example, 86400000 ms is 24 × 60 × 60 × 1000, one day. The answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expansionTimeout) {
        Intent loadIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.action.LOAD",
                null, this, Radio91815_PlaylistManager.class);
        loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91815_playlist.json");
        loadIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expansionTimeout);
        this.startService(loadIntent);
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call, and later
     * calls swap the playlist into it. It then restores the saved scroll position and may
     * autoplay. A null lv skips all of this.
     */
    void updateListAdapter(final ListView lv) {
        if (lv != null) {
            if (this.getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio91815);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The defaults of 0 put a first run at the top of the list; saveListPosition
                // writes these keys.
                final int oldListIndex = prefs.getInt("listIndex", 0);
                final int oldListTop = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(oldListIndex, oldListTop);
            }

            // Autoplay happens only on the first fill after a fresh start (not a recreation). It
            // plays track 0 when the service is idle, or stopped on some other playlist. firstLoad
            // is cleared so later reloads do not restart playback.
            if (this.firstLoad && this.playlist != null && this.audioService != null) {
                boolean playlistIsCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service sits idle on another station's playlist, so track 0 starts.
                // If it is idle on this same playlist, playback does not restart unless
                // shouldStartPlaying says so.
                if (this.audioService.shouldStartPlaying() || (this.audioService.isIdle() && !playlistIsCurrent)) {
                    this.playTrack(0);
                }
                this.firstLoad = false;
            }

        }
    }

    /**
     * Make the given playback mode in effect and displays a toast saying mode changed. Displays a toast only if message is not
     * null or empty.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        // Both the activity's playlist and the service's playlist get the mode. The service's
        // playlist changes even when it belongs to another station.
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
        }
        Playlist currentPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(playlistMode);
        }

        // Stored under PLAYLIST_MODE in the AudioActivity preferences. getPlaybackMode does not
        // read this key; it asks the playlist or the service.
        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the preference is stored before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Make the given repeat mode in effect and displays a toast saying mode changed. Displays a toast only if message is not
     * null or empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The repeat mode goes to the service itself, not to the service's playlist as in
        // setPlaylistMode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getRepeatMode reads this key back, and PlaylistManagerReceiver applies it to
                // every newly loaded or expanded playlist.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick toggles replace the visible text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Hides play and shows pause only when playing is true and the service plays this playlist;
     * otherwise it shows play and hides pause. Example: the service is playing another station and
     * true is passed, but this screen still shows play.
     */
    void updatePlayPauseButtons(boolean playing) {

        // Whether media player is playing
        playing = playing && this.isPlayingThisPlaylist();

        // The play button is hidden while playing and the pause button is shown and vice versa

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {

            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {

            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /** Returns true if the given URI has a locally cached file. */
    boolean isCached(String uri) {
        // The path comes from the bound cache service, so with no binding this reports false even
        // when the file exists.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the track at index. It marks the track current, hands the playlist to the audio
     * service and sends the service's play action with TRACK_INDEX. If the service is not bound
     * yet, the same intent is used to bind; otherwise the status line is refreshed at once.
     * Without a service, or without an adapter item at that index, only the current index changes.
     */
    void playTrack(int index) {
        // Highlights the item in the play list
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The list adapter must already be set, since the item is read from it rather than from
        // the playlist.
        AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
        if (item != null && this.audioService != null) {
            // Pass playlist on to media player service so it can continue playing in background
            this.audioService.setPlaylist(playlist);
            this.audioService.refresh();

            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next updateNowPlaying() looks the view up again and refreshes the
            // title.
            this.trackTitleView = null;
            // If necessary, restart the call to bind service
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected in it. */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // If the service's playlist already matches the activity's, only the player state
                // is copied below. Otherwise a playlist from another station stops the method
                // here, and the service keeps its own playlist.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's current index. If that index is -1, or
                    // its item is not the item the service is playing, the playing item is looked
                    // up in the new list, first by indexOf and then by URI. Example: the service
                    // plays URI u, and the new list holds u at index 2, so index 2 is chosen.
                    int newTrack = currentPlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.isSame(currentPlaylist.getItem(newTrack),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = newPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when no
                // index was changed.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    /**
     * Keeps the time view after the first lookup; if the layout has no such view, the text is
     * dropped without error.
     */
    void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager sound type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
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
     * statusText changes even when the view is missing, so the receivers' no-track checks and the
     * saved state use the latest text.
     */
    void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /** Put the current playlist into expandable state and expands it. */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio91815_PlaylistManager.class);

        // Only the name, load mode, play order, repeat OFF and owner are set here. The resource
        // arrays travel in the intent instead, and the manager reads this built playlist from its
        // static holder.
        final Playlist expander = new PlaylistExpander(this)
                .setName("Radio91815/radio_playlist_457519_412595_91815")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaybackMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName()).build();
        // If the build returns null, a toast appears and the list is redrawn with the current
        // playlist; the manager is not started.
        if (expander != null) {
            Radio91815_PlaylistManager.setPlaylist(expander);
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio91815_track_files);
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio91815_track_titles);
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio91815_track_descriptions);
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio91815_track_types);
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                    "Radio91815_playlist.json");
            // The manager is asked to save after expanding, so the EXPANDED branch of
            // PlaylistManagerReceiver has no save call of its own.
            expandIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            this.startService(expandIntent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status
            // reaches the receiver.
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }
    }

    /** Returns the repeat mode saved by setRepeatMode, OFF if none was saved. */
    RepeatMode getRepeatMode() {
        // valueOf throws if the stored name is not a RepeatMode constant.
        return RepeatMode.valueOf(this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * If the playlist exists, its mode is returned as it is, even null; the SEQUENTIAL default
     * applies only when there is neither a playlist nor a service.
     */
    final PlaylistMode getPlaybackMode() {
        // The mode comes from the playlist, else from the service, else defaults to SEQUENTIAL.
        PlaylistMode result = null;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                result = this.audioService.getPlaylistMode();
            } else {
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first visible row and its pixel offset as listIndex and listTop in the activity's
     * own preferences, which updateListAdapter reads back. It also stores the playlist's player
     * state and current index.
     */
    private void saveListPosition() {
        int listIndex = this.getListView().getFirstVisiblePosition();
        final View listTopView = this.getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        final int listTop = (listTopView == null ? 0 : listTopView.getTop());

        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                edit.putInt("listTop", listTop);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getPlayerState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }

    }

    /** Returns true if the service is playing this playlist. */
    final boolean isPlayingThisPlaylist() {
        // False whenever the service is not bound or no playlist is loaded yet.
        return (this.audioService != null && this.playlist != null && this.playlist
                .isSamePlaylist(this.audioService.getPlaylist()));
    }

    /** Stops blinking the current time and makes it visible. */
    void stopPositionBlink() {
        // Both the ticker and the time view must exist; until setCurrentTimeText has found the
        // view, this call changes nothing.
        if (this.positionTicker != null && this.currentTimeView != null) {
            this.positionTicker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the ACTION_SEND text for sharing. With no current track in the service, the
     * playlist's current item is described by buildNowPlayingText. Otherwise the service's
     * now-playing text is used, with the item's URI added if it may be shared. Anything still
     * empty becomes listening_to with the station name.
     */
    private Intent createShareIntent() {

        Intent intent;

        String listeningToText = "";

        if (this.audioService == null || !this.audioService.hasCurrentTrack()) {

            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                listeningToText = buildNowPlayingText(this.playlist.getCurrentItem());
            }

        } else {
            final String currentTrackText = this.audioService.getNowPlayingText();
            // The no-track placeholder is never shared as a title.
            if (currentTrackText != null && currentTrackText.length() > 0 && !currentTrackText.equals(this.getString(R.string.no_track))) {
                listeningToText = this.getString(R.string.listening_to, currentTrackText);
            }
            final AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
                if (item.isUriShared()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += ' ';
                    }
                    listeningToText += item.getUri();
                }
            }
        }

        if (listeningToText.length() == 0) {
            listeningToText = this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeResId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        return intent;
    }

    /**
     * Shows a progress indicator in place of the ActionBar Refresh button.
     * 
     * If the refresh button hasn't been created yet then progressPending is set, which causes the progress to be
     * displayed when the options menu is created.
     */
    private void showRefreshProgress() {
        if (parserMenuItem != null) {
            // The Refresh item's view is replaced by an indeterminate progress layout;
            // hideRefreshProgress sets it back with null.
            parserMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /** Resets the seek bar and the current time display. */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /** Hides the refresh progress indicator giving back the Refresh button. */
    final void hideRefreshProgress() {
        if (parserMenuItem != null) {
            parserMenuItem.setActionView(null);
        }
        // The pending flag is cleared too, so a menu created later does not bring the spinner
        // back.
        this.progressPending = false;
    }

    /** Update the status display and schedule position updates while playing. */
    final void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is set only when the view reference is null, which is after onStop or
                // playTrack cleared it, so text the receivers set is not overwritten on every
                // call.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                // A position of -1 means none is known yet and shows as 0:00.
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                // Position updates begin one second later through progressRunnable, and only while
                // the service is playing and the time view is known.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Initiate updating of position
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist in the manager's static holder before starting the SAVE action, so the
     * service finds it. The file name is the same one loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.action.SAVE",
                null, this, Radio91815_PlaylistManager.class);
        saveIntent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
                "Radio91815_playlist.json");
        Radio91815_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /** Starts blinking the current time display. */
    void startPositionBlink() {
        if (this.positionTicker != null) {
            this.positionTicker.start();
        }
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
     * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play sends the playlist's current index, or 0 when there is no playlist, after
            // giving the service the playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {

                    // Pass playlist on to media player service so it can continue playing in background
                    this.audioService.setPlaylist(playlist);
                    this.audioService.refresh();

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
                            .getClass());
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they move only the marked index in the list, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService
                            .getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    BaseAdapter a = (BaseAdapter) this.getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService
                            .getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter a = (BaseAdapter) this.getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged(); 
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles from the current mode; any mode other than SEQUENTIAL, null included,
                // switches back to SEQUENTIAL.
                if (this.getPlaybackMode() == PlaylistMode.SEQUENTIAL) {

                    this.setPlaylistMode(PlaylistMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));

                } else {

                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, starting from the saved mode.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {

                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices. The group id names the action, and the item id is the list
     * position, turned into a playlist index by adding listOffset. The group numbers must match
     * those used in onCreateContextMenu. It returns true for every known group, even when the
     * action is skipped because a switch is off or data is missing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        final int pos = item.getItemId();
        // An item id of -1 skips the dispatch and goes straight to the superclass.
        if (pos != -1) {
            final int ipos = pos + listOffset;
            switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    setSoundFromItem(ipos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {

                    setSoundFromItem(ipos, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    setSoundFromItem(ipos, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                if (this.shareEnabled) {

                    Intent sendIntent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // Shares the chosen row's item, which need not be the track that is
                        // playing.
                        AudioItem item2 = this.playlist.getItem(ipos);
                        if (item2 != null) {
                            String listeningToText = this.buildNowPlayingText(item2);
                            if (listeningToText.length() == 0) {
                                listeningToText = this.getString(R.string.listening_to, UiHelper
                                        .getStationName(this, this.themeResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    }

                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(ipos);
                    if (item2 != null) {
                        item2.getTrackType().isStream();
                        // Dialog 3 is the progress spinner; onPrepareDialog then starts the task
                        // that fetches details for pendingTrackInfo.
                        this.pendingTrackInfo = item2;
                        this.showDialog(3);
                    }
                }
                break;

            // Group 11 downloads and plays. It goes through the bound cache service when there is
            // one; otherwise it starts the cache service with AUTOPLAY true, and
            // AudioCacheServiceReceiver plays the track on DOWNLOADED or ALREADY_IN_CACHE.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(ipos);
                    if (item2 != null) {
                        if (item2.isCacheable() && !item2.getTrackType().isStream()) {
                            // And kicks off downloading
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        item2.getUri());
                                downloadIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download audio file without playing it
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(ipos);
                    if (item2 != null) {
                        // Streams and uncacheable items are ignored without a message.
                        if (item2.isCacheable() && !item2.getTrackType().isStream()) {
                            // And kicks off downloading
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                        item2.getUri());
                                downloadIntent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel works only through the bound cache service; without it this group does
                // nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(ipos);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.getUri());
                    }
                }
                break;
            case 14:
                // Play the track
                this.playTrack(ipos);
                break;
            case 15:
                // Play the track
                this.playTrack(ipos);
                break;
            // Pause (16) and stop (17) act only on the row that is the current track of the
            // playlist the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(ipos);
                    if (isCurrentTrack) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(ipos);
                    if (isCurrentTrack) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
                                .getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 resets the chosen track's cached progress to 0. If that track is the one
            // playing, the service first releases it; the list is redrawn only when something was
            // reset.
            case 18:
                boolean listNeedsRefresh = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(ipos)) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        this.audioService.releaseTrack();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(ipos), 0);
                        }
                        listNeedsRefresh = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(ipos), 0);
                            listNeedsRefresh = true;
                        }
                    }
                }
                if (listNeedsRefresh) {
                    BaseAdapter a = (BaseAdapter) this.getListAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                break;
            // The cached file is removed through the bound service or, without one, by starting
            // the cache service with a DELETE intent; the DELETED broadcast then redraws the list.
            case 19:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(ipos);
                    if (item2 != null) {
                        // Initiates removal of the cached file
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item2.getUri());
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.galrilio.muzicaortodoxa.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI",
                                    item2.getUri());
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen and decides how the playlist arrives. On a fresh start an expandable
     * playlist is requested from the manager service and a fixed one is built at once from the
     * resource arrays; while the manager is still busy from an earlier instance, nothing new is
     * requested. A recreated instance first restores the track info state, the status line and the
     * refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);

        // The controls stub is inflated with the radio layout; if inflation gives no view, the
        // stub is hidden.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            View inflated = viewstub.inflate();

            if (inflated != null) {
                TextView trackTitleTextView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleTextView != null) {
                    // ColorParser throws IllegalArgumentException for an unparsable string, and
                    // the catch keeps the default colour.
                    try {
                        final String colorString = "#bebebe";
                        int textColor = ColorParser.parse(colorString);
                        trackTitleTextView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // Leave color as it is if string can't be decoded
                    }
                }
            } else {
                viewstub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        if (themeResId == -1) {
            this.themeResId = UiHelper.getThemeId(this);
        }

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, s_themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeResId);
        }

        ListView lv = this.getListView();
        // Register a context menu to be shown for the given view (multiple views can show the
        // context menu).
        this.registerForContextMenu(lv);

        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the dialog was
            // showing.
            restoringTrackInfo = this.pendingTrackInfo != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // setTrackTitle also sets statusText, so the restored text appears right away.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }
        this.firstLoad = (savedInstanceState == null);
        // A manager still loading or expanding for an earlier instance gets no new request; the
        // receiver registered in onStart picks up its result.
        if (!Radio91815_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91815_track_types,
                    R.array.Radio91815_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {
                // A non-expandable station builds the list right here. audioService is still null
                // at this point, because binding starts in onStart, so updateListAdapter's
                // autoplay check does not fire yet.
                this.playlist = new PlaylistExpander(this)
                        .setName("Radio91815/radio_playlist_457519_412595_91815")
                        .setResources(
                                this,
                                R.array.Radio91815_track_files,
                                R.array.Radio91815_track_titles,
                                R.array.Radio91815_track_descriptions,
                                R.array.Radio91815_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(this.getPlaybackMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName()).build();
                this.updateListAdapter(lv);
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91815_track_types,
                        R.array.Radio91815_track_files);
                // Only a fresh start works out the flags again; a recreation keeps the restored
                // values.
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the spinner again for an expansion that an earlier instance started.
            if (Radio91815_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        WindowHelper.applySettings(this);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here and kept in displayRotationValue.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotationValue = display.getRotation();
        }

    }

    /**
     * Builds the per-row menu. Each entry's group is the action code that onContextItemSelected
     * reads, and its item id is the raw list position. An index outside the playlist gets no
     * entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo myMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = myMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group ID selects the action, item ID is the list position used in onContextItemSelected()
                menu.add(6, myMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, the same check setSoundFromItem makes.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, myMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, myMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, myMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, myMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            // A cached file offers delete. An uncached, cacheable, non-stream track offers
            // download-and-play and download only.
            if (item != null && item.isCacheable() && !item.getTrackType().isStream()) {
                if (isCached(item.getUri())) {
                    menu.add(19, myMenuInfo.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(11, myMenuInfo.position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, myMenuInfo.position, 0, R.string.audio_context_menu_cache);
                }
            }
        }
    }

    /**
     * Creates dialog 0 through DialogFactory, dialog 2 as the track info view with OK and cancel
     * listeners, and dialog 3 as an indeterminate spinner whose cancel goes to CancelTaskOnCancel.
     * Other ids go to the superclass. The contents of 2 and 3 are set each time in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ClearFlagOnClick(this))
                    .setOnCancelListener(new DismissFlagOnCancel(this)).create();
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new CancelTaskOnCancel(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.hasShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once per menu creation, so it describes what was
                    // playing at that moment.
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add the default items after the ones above.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The Refresh item is kept and remembered in parserMenuItem only when refresh is needed; a
        // spinner asked for earlier is shown now.
        if (this.needRefreshAction) {
            parserMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            parserMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        AudioService svc = audioService;
        if (trackInfoLoadTask != null) {
            // Cancels any track info fetch still running when the activity is destroyed.
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }

        this.pendingTrackInfo = null;
        this.audioService = null;
        if (this.frostingView != null) {
            this.frostingView.setImageDrawable(null);
            this.frostingView.setBackgroundDrawable(null);
            this.frostingView = null;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays it; negative indexes are ignored.
        final int pos = position + listOffset;
        if (pos >= 0) {
            this.playTrack(pos);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        if (itemId == R.id.stop) {

            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        } else if (itemId == R.id.refresh) {
            // Refresh first saves the list position, so the rebuilt list returns to the same rows,
            // and then expands again from resources.
            this.saveListPosition();
            this.expandPlaylist();
            result = true;
        } else if (itemId == R.id.share) {
            startActivity(createShareIntent());
            result = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle options leave result false, so UiHelper and the superclass still see the
            // item afterwards.
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat options count as handled only when there is a playlist; without one the
            // mode is not changed and the item falls through.
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.goto_current_track) {
            if (this.playlist != null) {
                AudioService svc = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        // Handle item selection
        if (!(result || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        this.saveListPosition();

        this.retainingConfig = false;

    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each section whose value is empty. For
     * dialog 3 it starts the task that fetches details for pendingTrackInfo: streams go to
     * StreamInfoTask, assets to AssetLoadTask, and other files to FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {

                // Load the title
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Load any artist info
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                View v2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view, and all
                // three are shown or hidden together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Load any album info
                v = this.trackInfoView.findViewById(R.id.album_heading);
                v2 = this.trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Load any year info
                v = this.trackInfoView.findViewById(R.id.year_heading);
                v2 = this.trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Load any shoutcast info
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Load any description
                v = this.trackInfoView.findViewById(R.id.description_heading);
                v2 = this.trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out.
                            sv.post(new ScrollToPositionTask(this, sv));
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingTrackInfo != null) {
                final AudioItem item = this.pendingTrackInfo;
                // Streams read metadata over the network. Assets and local files read tags from
                // the file. The task is kept in trackInfoLoadTask so cancel and destroy can stop it.
                if (item.getTrackType().isStream()) {
                    // Initiate retrieving track info for the stream
                    this.pendingTrackInfo = item;
                    TrackInfoCallbackAlt listener = new TrackInfoCallbackAlt(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoLoadTask = task;
                    task.execute(new String[] { item.getUri() });
                } else {
                    // Initiate retrieving track info for the local file or asset
                    this.pendingTrackInfo = item;
                    TrackInfoCallbackOne callback = new TrackInfoCallbackOne(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoLoadTask = task;
                        try {
                            String fileName = item.getUri();
                            String fileFolder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Asset names are relative to the playlist's folder; for example,
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (fileFolder != null && !"".equals(fileFolder)) {
                                fileName = fileFolder + '/' + fileName;
                            }
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            this.pendingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowBasicTrackTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoLoadTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // With no pending item, an error toast is posted instead of starting a task.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorToast(this));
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
        // Runs only for expandable playlists. An EXPANDED status from the manager starts another
        // expansion, and a SAVED status reloads the saved file with a one-day maximum age.
        if (this.playlistExpandable) {

            ActivityTracker.onRestart();

            PlaylistStatus playlistStatus = Radio91815_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // Kept until onResume, which applies it to the list.
        this.listState = icicle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under listState and read back in onRestoreInstanceState.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (this.pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Remember where user had scrolled to
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The scroll offset is read from the live view only while the dialog is showing;
                // otherwise no TrackInfoScrollY is written.
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // These keys match the ones onCreate reads back from the saved state.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded by
     * a field check, so a repeated onStart does not bind or register twice. It ends by refreshing
     * the now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        UiHelper.applyActionBarTheme(this.getSupportActionBar(), themeResId);

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // If unbound, attempt to bind the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind the audio cache service, which loads this station's cache
        if (this.audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for events from the audio cache service
        if (this.cacheServiceReceiver == null) {
            // DELETED is in this filter even though the receiver has no branch for it, so a
            // deletion still redraws the list.
            IntentFilter cacheIntentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new Radio91815$AudioCacheServiceReceiver(this);
            this.registerReceiver(this.cacheServiceReceiver, cacheIntentFilter);
        }

        // Listen for events from the audio service
        if (this.audioServiceReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
            updateIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
            updateIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
            updateIntentFilter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio91815$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, updateIntentFilter);
            }
        }

        // Listen for ringtone setting results
        if (this.setRingtoneReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
            updateIntentFilter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Radio91815$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, updateIntentFilter);
            }
        }

        // Listen for playlist manager results
        if (this.playlistManagerReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter(
                    "com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateIntentFilter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateIntentFilter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntentFilter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateIntentFilter.addAction(
                    "com.galrilio.muzicaortodoxa.Radio91815.PlaylistManager.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio91815$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, updateIntentFilter);
            }
        }

        // Has an effect only once the service is bound and plays this playlist.
        this.updateNowPlaying();

    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, unbinds both services, unregisters every receiver and drops the cached views so
     * they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is saving or expanding, since an expansion here is
        // asked to save its own result.
        if (this.playlistExpandable && !Radio91815_PlaylistManager.isSavingOrExpanding(this)) {

            this.savePlaylist();
        }

        if (this.loadTask != null) {
            // Cancel any pending load task
            this.loadTask.cancel(true);
            this.loadTask = null;
        }


        // Radio service can go away now
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            this.bindRequested = false;
        }

        // Unbind the audio cache service
        if (this.audioCacheService != null) {
            this.unbindService(this.cacheConnection);
            // Setting it to null also makes the next onStart bind the cache service again.
            this.audioCacheService = null;
        }

        // Stop listening for events from the audio cache service
        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // Stop listening for events from the audio service
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The views are dropped so updateNowPlaying, the receivers and resetSeekBar look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // If shut down while refresh is in progress be sure to turn it off
        this.hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {

        AudioService svc = this.audioService;
    }
}
