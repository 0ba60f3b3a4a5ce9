/*
 * Shows one station's track list and controls its playback through a bound AudioService, with
 * per-track long-press actions for ringtone, notification and alarm sounds, sharing, track info
 * and the download cache. The playlist is built straight from array resources, or, when
 * Playlist.isExpandable says the resources need it, is loaded or expanded by
 * Radio91830_PlaylistManager, which is handed playlists through its static current playlist and
 * answers by broadcast. Four nested receivers turn cache, playback, playlist-manager and ringtone
 * broadcasts back into changes to this activity's fields and views. The service bindings and the
 * receivers are set up in onStart and released in onStop. Shuffle and repeat choices are stored in
 * shared preferences and pushed both to the shown playlist and to the service's playlist.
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
 * List activity for the station, and the click listener for its own play, pause and stop buttons;
 * the prev, next, shuffle and repeat ids are also handled in onClick.
 */
public class Radio91830 extends SherlockListActivity implements
		View.OnClickListener {

	// Static members
	private static boolean defaultEnabled = true;
	/**
	 * Shared helper whose lookup(this, "list") result configures the action bar in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	// Instance members
	boolean active;

	// Theme
	int themeId = -1;

	// Player configuration
	private PlayerType playerType = PlayerType.STREAM;

	// Current state
	String statusText;

	// Playlists
	Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * the refresh action is shown, whether onStop saves the playlist and whether onRestart reloads
	 * or re-expands it; it is also kept in the saved instance state.
	 */
	private boolean playlistExpandable;

	// Pending work
	PendingLoad pendingLoad;
	/**
	 * True only when onCreate ran without saved state. bindListAdapter clears it after one attempt
	 * to start playback, but only once both the playlist and the service are available, so an
	 * early call leaves it set for the next one.
	 */
	boolean initialSelectionPending;

	// Dialogs
	private boolean retainingInstance;
	/**
	 * Item whose info the progress dialog is fetching. It is written to the saved state so that
	 * onCreate can tell a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Whether the track info dialog is up; onPrepareDialog fills the dialog only while it is set,
	 * and onSaveInstanceState only then records the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are read by onPrepareDialog for dialog id 2 and are saved and restored
	 * with the instance state. An empty or null value hides that field's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info ScrollView, captured in onSaveInstanceState and restored
	 * from the bundle in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Root of the inflated track info layout, set when dialog id 2 is created so that
	 * onPrepareDialog and onSaveInstanceState can find its child views.
	 */
	private View trackInfoView;
	/**
	 * List scroll state handed from onRestoreInstanceState to onResume, which applies it once and
	 * then clears it.
	 */
	private Parcelable listState;

	// ActionBar stuff
	private boolean showShareAction = true;
	/**
	 * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu shows
	 * the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item, which is only wanted for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	boolean needPreviousNextActions = false;

	// UI
	private Toast toast = null;

	// Track info scanning
	TrackInfoTask trackInfoTask;

	// Ringtone, Notification and Alarm
	private boolean ringtoneEnabled = true;
	/**
	 * notificationEnabled, alarmEnabled and shareEnabled each gate both the matching context menu
	 * entry and its handler.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Share
	private boolean shareEnabled = true;

	// Handler for async callbacks
	private final Handler handler = new Handler();

	// Config changes
	private int lastRotation = -1;

	// Services
	AudioService audioService;
	/**
	 * Null until the cache connection delivers the service and again after onStop. Cache actions
	 * fall back to sending intents to AudioCacheService while it is null.
	 */
	AudioCacheService audioCacheService;
	/**
	 * serviceConnected is cleared in onStop together with serviceBindRequested.
	 */
	boolean serviceConnected = false;
	/**
	 * Set as soon as a bind is issued, so onStart does not issue a second bindService while the
	 * first has not yet connected.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The connection objects get this activity so that they can fill in audioService and
	 * audioCacheService.
	 */
	private ServiceConnection audioServiceConnection = new AltPlayerServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new AltCacheServiceConnection(this);
	// Set while the cache service is connected
	boolean cacheServiceBound;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and nulls the field.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// Async tasks
	private RadioCacheRefreshTask cacheSyncTask;

	// UI stuff
	private ImageView frostingView;
	/**
	 * The seekBar, timeCurrentView and title views are looked up lazily. onStop nulls some of them
	 * so the next use finds them again in the current layout.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * Started by pauseTimer and stopped by resumeTimer; while running it drives the
	 * AltBlinkRunnable given here.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new AltBlinkRunnable(this));
	// Whether the blink shows the time next
	boolean blinkVisible;
	/**
	 * Posted by refreshPlaybackState on the time view with a 1000 ms delay while the service is
	 * playing.
	 */
	Runnable positionRunnable = new AltProgressUpdateRunnable(this);

	/**
	 * Keeps the text in statusText even when no title view exists yet, so that onSaveInstanceState
	 * can store it and onCreate can put it back.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		// Update the view
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// True if the cache holds a file for the given URI
	boolean isCached(String uri) {
		// A track counts as cached only when the cache service is bound, the URI is non-empty and
		// a file exists at the path the service maps the URI to; without the service this is
		// always false.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Must be called on UI thread
	private String getTrackText(AudioItem item) {
		// Builds a one-line description of the item. For example, title "Kyrie", artist "A", no
		// album and year "1999" gives "Kyrie (A, 1999)"; if isUriShared is true, a space and the
		// URI follow. A null item gives an empty text, and every result is wrapped in the
		// listening_to string.
		String text = "";

		if (item != null) {
			text = item.getTitle();

			// Format title, artist and album
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				// A piece counts only when it is non-null and non-empty, so empty strings leave no
				// stray commas inside the brackets.
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Sweep up the available pieces
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artist;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;

						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// Append the file name when the item asks for it
				if (item.isUriShared()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.getUri();
				}
			}
			else {
				// Fall back to the file name
				String displayName = item.getUri();

				// An empty or null URI leaves the text empty rather than null, so the getString
				// call below always receives a String.
				if (displayName != null && displayName.length() > 0) {
					text = item.getUri();
				}
				else {
					text = "";
				}
			}
		}

		// Format the status
		text = getString(R.string.listening_to, text);

		return text;
	}

	// Must be called on UI thread
	private void setAsSound(int index, int type) {
		// Ignore if no external storage
		String state = Environment.getExternalStorageState();

		// The checks run in order: external storage mounted, a playlist present, a valid index, a
		// non-stream track, then the ringtone-only phone check. Each failing check shows its own
		// toast and sends nothing.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Ignore if no playlist
			if (playlist != null) {
				// Get the AudioItem for the position
				AudioItem item = null;

				// An invalid index leaves item null and leads to the could-not-get-selected-item
				// toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Ignore if streaming
					if (item.getTrackType().isStream()) {
						// Live streams are refused with the live stream
						// message before the service is started.
						String typeName = getSoundTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}

					// Ignore if on WiFi
					if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Create the intent
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_TYPE", type);

						// Launch the service
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// getSoundTypeName throws for any type other than the three RingtoneManager types, so
			// callers must pass one of them.
			String typeName = getSoundTypeName(type);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead. A max age of 0 is passed from onCreate
	 * when track info was showing.
	 */
	private void requestPlaylist(long maxAgeMillisecs) {
		// Ask the playlist manager to load the saved playlist
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.action.LOAD", null,
				this, Radio91830_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91830_playlist.json");
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so scroll
     * position and list identity survive reloads. It then restores the scroll saved by
     * saveListState and may start the first track on a fresh launch.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio91830));
            }
            else {
                // The cast assumes that any adapter already set is the PlaylistAdapter created
                // above.
                PlaylistAdapter pa = (PlaylistAdapter)this.getListAdapter();

                if (pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // listIndex and listTop are the first visible row and its pixel offset, as written
                // by saveListState; both default to 0, the top of the list.
                int listIndex = prefs.getInt("listIndex", 0), listTop = prefs.getInt("listTop", 0);

                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (this.initialSelectionPending && this.playlist != null && this.audioService != null) {
                boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Auto-starts track 0 when the service asks for playback to start, or when it is
                // idle and holds a different playlist; an idle service already on this playlist is
                // left alone.
                if (this.audioService.shouldStartPlaying() || (this.audioService.isIdle() && !playlistActive)) {
                    this.playTrack(0);
                }

                this.initialSelectionPending = false;
            }
        }
    }

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object, then stores its enum name so that getPlaylistMode prefers it from then on. A
	 * null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }

        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (p != null) {
            p.setPlaylistMode(mode);
        }

        // The preferences file is named after AudioActivity and holds both PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

	/**
	 * Same pattern as setPlaylistMode: the repeat mode goes to the service, to the shown playlist
	 * and to preferences, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

	// Returns the repeat mode saved by setRepeatMode, OFF if none was saved.
	RepeatMode getRepeatMode() {
        // Only the stored preference is consulted, never the service; a stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        return RepeatMode.valueOf(this.getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

	/**
	 * A single Toast is created lazily and reused, so each new message replaces the text of the
	 * previous one instead of creating another toast. Empty or null text is ignored.
	 */
	private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Create the toast if necessary
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                // Show the toast
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

	/**
	 * Exactly one of play and pause is made visible. Pause shows only when the argument is true
	 * and the service is playing this activity's playlist, so true for another playlist still
	 * shows play.
	 */
	void updatePlayPauseButtons(boolean animate) {
        // Show pause only while this playlist is the one playing
        boolean pause = animate && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (pause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Selects the track in the playlist, hands the playlist to the service and starts it with the
	 * play action and TRACK_INDEX. It needs the list adapter to be set, because the item is
	 * fetched from the adapter, and does nothing further without an item or a bound service.
	 */
	private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // Select the track
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(trackIndex);

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            // Auto play is turned off before the explicit play intent is sent, so that the intent
            // decides which track starts.
            this.audioService.setAutoPlay(false);

            // Start the Playback Service
            Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX", trackIndex);
            this.startService(audioServiceIntent);
            // Clearing the cached title view makes the next refreshPlaybackState look the view up
            // again and set the now-playing text, which it only does while this reference is null.
            this.trackTitleView = null;

            // Without a live connection the play intent is also used to bind, and the UI refresh
            // waits for the connection; otherwise the UI is refreshed right away.
            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                this.bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackState();
            }
        }
    }

	/**
	 * Gives the service a newly loaded playlist. When the service's current playlist does not
	 * match the shown one, the new list is adopted only if it is the same playlist, and the
	 * service's current track is located in it so playback position carries over.
	 */
	private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist curr = this.audioService.getPlaylist();

            if (curr != null) {
                // prepareComparison is called before the matches and isSamePlaylist checks below.
                Playlist.prepareComparison();

                if (!curr.matches(this.playlist)) {
                    // Update the playlist if possible, and if it represents the same file(s)
                    if (!curr.isSamePlaylist(playlist)) {
                        // A different playlist is left in the service untouched; the setPlaylist
                        // below is skipped too.
                        return;
                    }

                    // Get the best track index matching a selected item
                    int trackIndex = curr.getCurrentIndex();

                    // The service's index is kept when it still points at the item the service is
                    // playing. For example, index 4 holding the current item stays 4; with index
                    // -1 and the current item found at 7 in the new list, 7 is used.
                    if (trackIndex == - 1 || !AudioItem.isSame(curr.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            // Try compare Uri first, file second
                            trackIndex = playlist.indexOf(item);

                            // If no match is found by item, this falls back to searching by the
                            // item's URI.
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index as it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied so that the new list shows the same playing or paused
                // state as the service.
                playlist.setPlayerState(audioService.getState());
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.refresh();
        }
    }

	/**
	 * Looks the time view up lazily; if the layout has none, the text is dropped.
	 */
	void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
        String name;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

	/**
	 * Stops the blink timer and forces the time view visible, so the time is not left hidden
	 * mid-blink.
	 */
	private void resumeTimer() {
        if (this.progressTimer != null && this.timeCurrentView != null) {
            this.progressTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Puts both the seek bar and the time text back to zero, as used when playback stops.
	 */
	private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

	/**
	 * Starts the timer that runs the blink runnable; paused playback calls this.
	 */
	private void pauseTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.start();
        }
    }

	/**
	 * Registers an empty playlist shell with the manager's static current playlist, then asks the
	 * manager to fill it from the four track arrays and to save the result. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio91830_PlaylistManager.class);
		// Unlike the direct build in onCreate, no resources are set on this builder; the expand
		// intent carries the resource ids instead.
		Playlist playlist = new PlaylistExpander(this).setName("Radio91830/radio_playlist_457519_412595_91830")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			// The manager reads the playlist from this static slot, so it must be set before the
			// intent is sent.
			Radio91830_PlaylistManager.setCurrentPlaylist(playlist);
			// Set the args on the Intent
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio91830_track_files);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio91830_track_titles);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio91830_track_descriptions);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio91830_track_types);
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME",
					"Radio91830_playlist.json");
			intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// Launch the service
			this.startService(intent);
			showProgress();
		}
		else {
			// If no shell can be built, the list is rebound with whatever playlist is already
			// held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Resolves the mode in order: stored preference, then the shown playlist, then the service,
	 * and SEQUENTIAL only when neither exists. A stored name that is not a PlaylistMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;
		String savedMode = getSharedPreferences("com.galrilio.muzicaortodoxa.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null);

		if (savedMode != null) {
			result = PlaylistMode.valueOf(savedMode);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				result = audioService.getPlaylistMode();
			}
			else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the scroll position for bindListAdapter. For example, with row 5 first visible and
	 * scrolled 12 px above the top it writes listIndex 5 and listTop -12, so setSelectionFromTop
	 * puts the same row back at the same offset. The player state and current track are stored as
	 * well.
	 */
	private void saveListState() {
        int offset = this.getListView().getFirstVisiblePosition();
        View firstV = this.getListView().getChildAt(0);
        // An empty list has no first child, so the offset falls back to 0.
        int top = (firstV == null) ? 0 : firstV.getTop();
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", offset);
                editor.putInt("listTop", top);

                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

	/**
	 * Checks that both sides exist and that the service holds the same playlist as the screen;
	 * most playback UI updates depend on this check.
	 */
	final boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE; the ringtone menu entry and the ringtone request both depend on it.
	 */
	private boolean isNotPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Picks the share text in order of preference: the service's now-playing text, ignoring the
	 * no_track placeholder, plus the URI when shared; otherwise the text for the playlist's
	 * current item; otherwise a listening_to line with the station name.
	 */
	private Intent createShareIntent() {
		// Get text
		String shareText = "";

		// Get the best text to include
		if (audioService != null && audioService.hasCurrentTrack()) {
			// Get the track indicator text
			String trackIndicatorText = audioService.getNowPlayingText();

			// The no_track placeholder is not worth sharing, so it leaves the text empty and lets
			// the fallbacks below apply.
			if (trackIndicatorText != null && trackIndicatorText.length() > 0
					&& !trackIndicatorText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackIndicatorText);
			}

			// Add the current URL if available
			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				// The item's URI is appended only for items that share it, separated by a space.
				if (item.isUriShared()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					String url = item.getUri();
					shareText += url;
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			shareText = getTrackText(item);
		}

		// Also covers a service track with neither usable text nor a shared URI.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
		}

		// Create the Intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/**
	 * Shows the spinner in place of the refresh item, or remembers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later menu creation does not bring back a spinner that is
	 * no longer wanted.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Brings the title, the time and the play/pause buttons in line with the service, but only
	 * while the service is playing this playlist. The title is written only when the cached title
	 * view is null, which is the case after playTrack or onStop.
	 */
	final void refreshPlaybackState() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // Update the track title once, if needed
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                // Start time update if needed
                int position = this.audioService.getPosition();

                // A position of -1 from the service is shown as "0:00".
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }

                // Schedules the position runnable one second later, only while playing and only
                // when the time view exists to post to.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.positionRunnable, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

	/**
	 * The save intent carries only the file name; the playlist itself is passed through the
	 * manager's static current playlist, which must be set before the service is started.
	 */
	final void savePlaylistState() {
		// Save the current Playlist
		Intent intent = new Intent("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.action.SAVE", null,
				this, Radio91830_PlaylistManager.class);
		intent.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", "Radio91830_playlist.json");
		// Set the playlist that should be saved
		Radio91830_PlaylistManager.setCurrentPlaylist(playlist);
		// Launch the service
		this.startService(intent);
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
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The current playlist is handed to the service first so that the play
                    // intent's TRACK_INDEX refers to it; without a playlist the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();

                    Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                                           this.audioService.getClass());
                    audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.TRACK_INDEX",
                                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
                    this.startService(audioServiceIntent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                                           this.audioService.getClass());
                    this.startService(audioServiceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                                           this.audioService.getClass());
                    this.startService(audioServiceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When another playlist is playing, only the highlighted row moves, and
                // notifyDataSetChanged redraws it; nothing starts playing.
                if (this.isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                                                           this.audioService.getClass());
                    this.startService(audioServiceIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(this.audioService.getNextAction(), null, this,
                                                           this.audioService.getClass());
                    this.startService(audioServiceIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so one tap switches to SEQUENTIAL.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (this.getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int index = item.getItemId();

        if (index != -1) {
            // listOffset turns the row position into a playlist index, as onCreateContextMenu and
            // onListItemClick also do.
            index += this.listOffset;

            switch (item.getGroupId()) {
            case 1:
                // The enabled flags are checked again here, not only when the menu is built.
                if (this.ringtoneEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (this.notificationEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (this.alarmEnabled) {
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                }

                break;

            // Shares one chosen track rather than the playing one, using getTrackText; an empty
            // text falls back to the station name.
            case 4:
                if (this.shareEnabled) {
                    // Get the selected track
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        // Get the AudioItem for the position
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Format the status
                            String trackText = getTrackText(audioItem);
                            String shareText = null;

                            if (trackText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      UiHelper.getStationName(this, this.themeId));
                            }
                            else {
                                shareText = trackText;
                            }

                            // Create the Intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                break;

            // The item is stored first because dialog id 3's onPrepareDialog reads trackInfoItem
            // to start the fetch.
            case 6:
                // Show Track Info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.getTrackType().isStream();
                        this.trackInfoItem = audioItem;
                        // Getting track info progress dialog
                        this.showDialog(3);
                    }
                }

                break;

            // Download and then play. When the cache service is bound the download call is made
            // directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY true is queued. The
            // DOWNLOADED broadcast then makes AudioCacheServiceReceiver play the track.
            case 11:
                if (this.playlist != null) {
                    // Get the AudioItem for the position
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
                        // Force download and autoplay
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else {
                            // Enqueue command for the cache service
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", true);

                            // Launch the service
                            this.startService(intent);
                        }
                    }
                }

                break;

            // Same as the cache-and-play case, except that AUTOPLAY is false, so the download
            // finishes without starting playback.
            case 12:
                if (this.playlist != null) {
                    // Get the AudioItem for the position
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
                        // Force download, no autoplay
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else {
                            // Enqueue command for the cache service
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DOWNLOAD",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false);

                            // Launch the service
                            this.startService(intent);
                        }
                    }
                }

                break;

            // Deletes the cached copy only when the cache service is bound; no intent is queued
            // otherwise, unlike the delete in group 19.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        this.audioCacheService.deleteCached(audioItem.getUri());
                    }
                }

                break;

            case 14:
                this.playTrack(index);
                break;

            case 15:
                this.playTrack(index);
                break;

            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Cases 16 to 18 act only when the service plays this playlist and the index
                    // is the current one.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);

                        Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null,
                                                               this, this.audioService.getClass());
                        this.startService(audioServiceIntent);
                    }
                }

                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);

                        Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                                               this.audioService.getClass());
                        this.startService(audioServiceIntent);
                    }
                }

                break;

            // Releases the track in the service when it is the current one, and resets the item's
            // cache status to NONE when the cache is bound; the list is redrawn only if either of
            // these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        // Stop playback and reset player state
                        this.audioService.refresh();
                        this.audioService.setAutoPlay(false);
                        this.audioService.releaseTrack();

                        updated = true;
                    }

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setStatus(this.playlist.getUriAt(index), CacheState.NONE);
                        updated = true;
                    }

                    if (updated) {
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound; the DELETED broadcast then redraws the list in AudioCacheServiceReceiver.
            case 19:
                // Delete the file
                if (this.playlist != null) {
                    // Get the AudioItem for the position
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.getUri());
                        }
                        else {
                            // Enqueue command for Cache Service
                            Intent intent = new Intent("com.galrilio.muzicaortodoxa.AudioCache.action.DELETE",
                                                       null, this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI", audioItem.getUri());

                            // Launch the service
                            this.startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);

        // Replace the controls with Radio versions
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControls != null) {
            // The generic controls stub is inflated with the radio controls layout instead of its
            // default.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own ids in place, so lookups such as R.id.play
            // still find the buttons.
            musicControls.setInflatedId(View.NO_ID);

            View controls = musicControls.inflate();

            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
            else {
                TextView title = (TextView) controls.findViewById(R.id.track_title);

                if (title != null) {
                    // If the colour string cannot be parsed, the title keeps its layout colour.
                    try {
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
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

        // Set up the theme and other UI attributes
        if (this.themeId == -1) {
            this.themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            UiHelper.setUpActionBar(actionBar, false, themeHelper.lookup(this, "list"));
            UiHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView list = this.getListView();

        // Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
        this.registerForContextMenu(list);

        // Tint the frosting
        View v = this.findViewById(R.id.background_frosting);

        if (v != null) {
            v.setBackgroundColor(0x7F333333);
        }

        // Configure fields from savedInstanceState and setup playlist
        boolean showingInfo = false;

        if (savedInstanceState != null) {
            // showingInfo also becomes true while a fetch was still running, that is when an item
            // was saved even though the dialog itself was not yet showing.
            this.showingTrackInfo = showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-start playback in bindListAdapter; a recreated activity
        // leaves the service as it is.
        this.initialSelectionPending = savedInstanceState == null;

        // Configure the playlist
        if (!Radio91830_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track resources whether the manager must expand the
            // playlist in the background.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91830_track_types,
                                            R.array.Radio91830_track_files);

            if (this.playlistExpandable) {
                // Playlist will be expanded by the playlist manager
                this.needRefreshAction = true;

            	// Accept a saved playlist up to a day old unless track info was showing
                long maxAgeMillisecs = showingInfo ? 0 : 86400000;
                this.requestPlaylist(maxAgeMillisecs);
            }
            else {
                // Build the playlist directly from resources
                this.playlist = new PlaylistExpander(this).setName("Radio91830/radio_playlist_457519_412595_91830")
                	.setResources(this, R.array.Radio91830_track_files, R.array.Radio91830_track_titles,
                		R.array.Radio91830_track_descriptions, R.array.Radio91830_track_types)
                	.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                	.setOwner(this.getClass().getName()).build();
                // Fill in the list
                this.bindListAdapter(list);
            }
        }
        else {
            // When the manager is already loading, the expandable flag is recomputed only on a
            // fresh start; a recreated activity keeps the saved flag.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio91830_track_types,
                    R.array.Radio91830_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The running expansion will answer with PLAYLIST_EXPANDED, which hides this spinner.
            if (Radio91830_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set activity state
        ActivityTracker.onCreate(this);

        // Perform startup tasks if needed
        WindowHelper.applySettings(this);

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Added to list positions to turn them into playlist indices in the context menu, in its
     * handler and in list clicks.
     */
    private int listOffset;

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int listIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);

			// Track info entry
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item exists, and the header falls back to a
				// generic title otherwise.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add the items if each is enabled
			if (ringtoneEnabled && isNotPhoneDevice()) {
				// The ringtone entry appears only when isNotPhoneDevice returns true, matching the
				// refusal in setAsSound.
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

			// Cache entries apply only to cacheable, non-stream tracks: a cached track offers
			// delete (group 19), and an uncached one offers cache-and-play (11) and cache only
			// (12).
			if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isStream()) {
				if (isCached(audioItem.getUri())) {
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
				}
				else {
					menu.add(11, info.position, 0, R.string.audio_context_menu_cache_and_play);
					menu.add(12, info.position, 0, R.string.audio_context_menu_cache);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2:
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState look up child views
			// in it later.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new RadioOkListener(this));
			builder.setOnCancelListener(new RadioCancelListener(this));

			dialog = builder.create();
			break;

		case 3:
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes through RadioCancelTaskListener, which receives
			// this activity.
			progressDialog.setOnCancelListener(new RadioCancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// Inflate radio
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share action
		if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();

                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(this.createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// Inflate defaults
		inflater.inflate(R.menu.default_options_menu, menu);

		// This may be called more than once!
		if (this.needRefreshAction) {
		    this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressPending) {
			    this.showProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
	protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService s = this.audioService;

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        if (this.frostingView != null) {
            this.frostingView.setImageDrawable(null);
            this.frostingView.setBackgroundDrawable(null);
            this.frostingView = null;
        }
    }

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Make sure selection is still valid
		int index = listOffset + position;

		// Negative indices are ignored, but the click is still passed to the superclass.
		if (index >= 0) {
			this.playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService
						.getClass());
				this.startService(audioServiceIntent);
			}

			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so that bindListAdapter can restore it
			// when the expanded list is bound.
			saveListState();
			expandPlaylist();
			result = true;
			break;

		case R.id.share:
			this.startActivity(this.createShareIntent());
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat choices from the menu apply only when a playlist exists; otherwise the item
			// falls through to the handlers after the switch.
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			if (this.playlist != null) {
	 			AudioService service = this.audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
		}

		return result || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		saveListState();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five fields follows one rule: with non-empty data its heading, divider and
        // text are shown and the text is set; otherwise all three are hidden.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    // Update the track title in the dialog
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        }
                        else {
                            // A missing or empty title shows the track_has_no_title string instead
                            // of a blank.
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        // If an artist has been specified, show the artist data
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        // If an album has been specified, show the album data
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        // If an year has been specified, show the year data
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        // If Shoutcast data has been specified, show it
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        // If Description data has been specified, show it
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                // Posted to the ScrollView's queue rather than run now, so that it
                                // runs after this layout change.
                                sv.post(new RadioScrollRunnable(this, sv));
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = this.trackInfoItem;

            if (item != null) {
                // Streams are queried by URI in a StreamInfoTask; local tracks use an
                // AssetLoadTask for assets and a FileInfoTask for files. Each task is stored in
                // trackInfoTask so that onDestroy can cancel it.
                if (item.getTrackType().isStream()) {
                    // Load remote track info
                    this.trackInfoItem = item;

                    AltRadioInfoLoadListener callback = new AltRadioInfoLoadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {
                    // Load local track info
                    this.trackInfoItem = item;

                    RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask loader = new AssetLoadTask(callback);
                        this.trackInfoTask = loader;

                        try {
                            AssetFileDescriptor descriptor;
                            String path = item.getUri();

                            // Add the path to the file if it had one
                            String playlistPath = this.playlist != null ? this.playlist.getFolder() : null;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "songs" and URI "a.mp3" open "songs/a.mp3"; a null or empty folder
                            // uses the URI as it is.
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                path = playlistPath + "/" + path;
                            }

                            descriptor = this.getAssets().openFd(path);
                            loader.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new RadioTrackInfoUpdater(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so an error toast runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new RadioTrackInfoErrorToast(this));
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

		// Need to resume with expansion enabled
		if (this.playlistExpandable) {
			ActivityTracker.onRestart();
            PlaylistStatus playlistStatus = Radio91830_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
            	// 86400000 ms is 24 hours, the same limit onCreate uses.
            	this.requestPlaylist(86400000);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The state is only stored here; onResume applies it once the list is ready.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		// Applies a pending list scroll state once and then clears it, so later resumes keep the
		// current scroll.
		super.onResume();

		// Initial scroll position
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		// Set activity state
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		this.retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the position and selection state in case this is being called
		// before onPause
		this.listState = this.getListView().onSaveInstanceState();
		// Saved here as well as in onPause, because this can be called before onPause.
		savedInstanceState.putParcelable("listState", this.listState);

		// Track info dialog
		if (this.trackInfoItem != null) {
			// Stored only while a fetch is pending; onCreate treats its presence as track info
			// showing.
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog view, so it is only updated while the
		// dialog is showing.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);

			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Dynamic workflow
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// Set theme
		UiHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);

		// The default player type is read again on every start, so preference changes take effect.
		this.playerType = PodcastPreferences.getDefaultPlayerType(this);

		// Bind to the audio service
		if (!this.serviceConnected && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.galrilio.muzicaortodoxa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which loads this station's cache
		if (this.audioCacheService == null) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Setup Receivers
		// AudioCacheService download listener
		if (this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver(this);
			this.registerReceiver(cacheServiceReceiver, filter);
		}

		// AudioService state listener
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrilio.muzicaortodoxa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);

			if (this.audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone, Notification, Alarm
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver(this);

			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// PlaylistManager
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);

			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Show the time and playback status if needed
		this.refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the current state if it needs to be saved
        if (this.playlistExpandable && !Radio91830_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }

        // Cancel async tasks
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Release services
        if (this.serviceConnected) {
            this.unbindService(audioServiceConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }

        if (this.audioCacheService != null) {
            this.unbindService(cacheServiceConnection);
            this.audioCacheService = null;
        }

        // Shutdown Receivers
        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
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

        // Nulling the title view makes the next refreshPlaybackState rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // Drops the spinner and any pending spinner request; the menu is rebuilt with a fresh
        // state.
        this.hideProgress();

        // Set activity state
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}

	/**
	 * Receives the download and delete broadcasts of the cache service for this activity.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Radio91830 radio;

		public AudioCacheServiceReceiver(Radio91830 radio) {
			this.radio = radio;
		}

		// Shows how a download goes in the title line, plays a track downloaded to be played, and
		// redraws the list, whose rows show what is cached.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FROM_URI");
			// The FROM_URI extra is mapped back to a playlist index; without a playlist or a URI
			// the index is -1, and the URI itself is then used as the title.
			int index = radio.playlist != null && fromUri != null ? radio.playlist.indexOfUri(fromUri) : -1;
			String title = index != -1 ? radio.playlist.getItem(index).getTitle() : fromUri;

			if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				radio.setTrackTitle(radio.getString(R.string.downloading, title));
			}
			else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				radio.setTrackTitle(radio.getString(R.string.downloaded, title));

				// Only a download requested with AUTOPLAY true, for a track still in the playlist,
				// starts playback.
				if (index != -1 && intent.getBooleanExtra("com.galrilio.muzicaortodoxa.extra.AUTOPLAY", false)) {
					radio.playTrack(index);
				}
			}
			else if ("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ERROR".equals(action)) {
				// For errors the FILE extra is shown as the title; an empty extra leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.FILE");

				if (error != null && error.length() > 0) {
					radio.setTrackTitle(error);
				}
			}

			// Every action, including DELETED, ends with a redraw so that the rows show the new
			// cache state.
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls, ignoring all of them unless the service is
	 * playing this activity's playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Radio91830 radio;

		public AudioServiceReceiver(Radio91830 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (radio.isPlayingThisPlaylist()) {
				if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must hold a PlayerState constant name; valueOf throws for
					// anything else, null included.
					String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
					intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

					// Update controls for the new player state
					switch (PlayerState.valueOf(stateName)) {
					// Preparing shows pause, stops the blink and zeroes the seek bar and time
					// while the track loads.
					case Preparing:
						if (radio.audioService != null) {
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}

						radio.updatePlayPauseButtons(true);
						radio.resumeTimer();

						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}

						radio.setTimeText("0:00");
						break;

					// On stop, any title other than the no_track placeholder is cleared.
					case Stopped:
						radio.resetSeekBar();
						radio.updatePlayPauseButtons(false);
						radio.resumeTimer();

						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							// Update the UI
							radio.setTrackTitle("");
						}
						break;

					case Playing:
						// The seek bar spans the track, in milliseconds like its progress.
						if (radio.seekBar == null) {
							radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
						}

						if (radio.seekBar != null && radio.audioService != null) {
							radio.seekBar.setMax(radio.audioService.getDuration());
						}

						radio.refreshPlaybackState();
						radio.updatePlayPauseButtons(true);
						radio.resumeTimer();
						break;

					// Paused shows play and starts the blink timer.
					case Paused:
						radio.updatePlayPauseButtons(false);
						radio.pauseTimer();
						break;

					default:
						break;
					}

					// Every state change redraws the list so that the current row shows the new
					// state.
					BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the UI
					if (radio.seekBar != null) {
						// The position goes to the seek bar only when it has been looked up; the
						// time text is updated either way.
						int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

						radio.seekBar.setProgress(position);
						this.radio.setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);

						this.radio.setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackIndicatorText = intent.getStringExtra(
							"com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track placeholder; while stopped, any other
					// text is replaced by an empty string unless the no_track placeholder is
					// showing.
					if (trackIndicatorText == null || trackIndicatorText.length() == 0) {
						trackIndicatorText = radio.getString(R.string.no_track);
					}
					else if (this.radio.audioService != null
							&& this.radio.audioService.getState() == PlayerState.Stopped) {
						// While stopped, clear text left over from playback
						if (this.radio.statusText != null && !this.radio.statusText
								.equals(this.radio.getString(R.string.no_track))) {
							trackIndicatorText = "";
						}
					}

					// Update the UI
					radio.setTrackTitle(trackIndicatorText);
				}
				else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
					// The ERROR_MESSAGE extra is shown as the title as it is; a missing extra
					// changes nothing.
					String resourceName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

					if (resourceName != null) {
						this.radio.setTrackTitle(resourceName);
					}
				}
			}
		}
	}

	/**
	 * Applies the answers of the playlist manager: loaded and expanded playlists replace the shown
	 * one, a missing saved copy starts an expansion, and an expansion error hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Radio91830 radio;

		public PlaylistManagerReceiver(Radio91830 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// May be already running
				AudioService as = this.radio.audioService;
                Playlist p = as != null ? as.getPlaylist() : null;
                // Computed before the playlist field is replaced, so the comparison uses the old
                // playlist. The service is synced when it has no playlist or already holds this
                // one.
                boolean shouldSync = as != null && (p == null || p.isSamePlaylist(this.radio.playlist));

				RepeatMode repeatMode = this.radio.getRepeatMode();

				// Get the playlist mode
				PlaylistMode playlistMode = this.radio.getPlaylistMode();

				Playlist playlist = Radio91830_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// Update the player
					this.radio.playlist = playlist;
					// Repeat comes from getRepeatMode and the mode from getPlaylistMode before the
					// list is rebound.
					this.radio.playlist.setRepeatMode(repeatMode);
					// The stored modes override whatever the loaded file carried.
					this.radio.playlist.setPlaylistMode(playlistMode);
					// applyPlaylist hands the playlist to the service, and the shouldSync step
					// below may do so again.
					this.radio.applyPlaylist(this.radio.playlist);

					// Fill in the list
					this.radio.bindListAdapter(this.radio.getListView());

					// Save state
					this.radio.savePlaylistState();

					// Update the service playlist only if it is the same one
					if (shouldSync) {
						this.radio.audioService.setPlaylist(this.radio.playlist);
						this.radio.audioService.refresh();
					}

					// Update UI
					this.radio.refreshPlaybackState();

					// Show the playback time
					if (this.radio.audioService != null && this.radio.isPlayingThisPlaylist()
							&& this.radio.audioService.getState() == PlayerState.Paused) {
						// A paused service restarts the blink, since refreshPlaybackState only
						// shows the time.
						this.radio.pauseTimer();
					}
				}
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Build the playlist instead
				this.radio.expandPlaylist();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// May be already running
				AudioService as = this.radio.audioService;
                Playlist p = as != null ? as.getPlaylist() : null;
				// Same sync rule as for a loaded playlist; there is no save step here because the
				// expand intent already asked the manager to save.
				boolean shouldSync = as != null && (p == null || p.isSamePlaylist(this.radio.playlist));

				RepeatMode repeatMode = this.radio.getRepeatMode();

				// Get the playlist mode
				PlaylistMode playlistMode = this.radio.getPlaylistMode();

				Playlist playlist = Radio91830_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					// Update the player
					this.radio.playlist = playlist;
					this.radio.playlist.setRepeatMode(repeatMode);
					this.radio.playlist.setPlaylistMode(playlistMode);
					this.radio.applyPlaylist(this.radio.playlist);

					// Fill in the list
					this.radio.bindListAdapter(this.radio.getListView());

					// Update the service playlist only if it is the same one
					if (shouldSync) {
						this.radio.audioService.setPlaylist(this.radio.playlist);
						this.radio.audioService.refresh();
					}
				}

				// Hidden even when no playlist came back, so the spinner never stays up after an
				// expansion reply.
				this.radio.hideProgress();
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once saved
			}
			else if ("com.galrilio.muzicaortodoxa.Radio91830.PlaylistManager.broadcast.ERROR".equals(action)) {
				String resourceName = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");

                if (resourceName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(resourceName);

                    switch (status) {
                    case ERROR_EXPANDING: // Unable to select tracks
                        this.radio.hideProgress();
                        break;

                    default:
                        break;
                    }
                }
			}
		}
	}

	/**
	 * Receives the results of the SetRingtoneService started by setAsSound; it is registered in
	 * onStart and unregistered in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Radio91830 radio;

		public SetRingtoneReceiver(Radio91830 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs handling here
			if ("com.galrilio.muzicaortodoxa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galrilio.muzicaortodoxa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
