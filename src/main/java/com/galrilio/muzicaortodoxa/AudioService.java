/*
 * Holds at most one MediaPlayer and a Playlist handed over by a bound screen. Actions arrive as
 * start commands. play() releases the old player before preparing the next track asynchronously.
 * onPrepared starts playback, onCompletion asks the playlist whether to move on, and onError stops
 * with an ERROR broadcast. State changes go through setState, which mirrors the state into the
 * playlist, broadcasts it, and starts or stops the one-second position updates.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer. Screens bind to it to read its state and send it
 * the actions below; it tells them what happens through broadcasts: STATE_CHANGED (STATE,
 * PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION,
 * every second while playing), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String ACTION_START = "com.galrilio.muzicaortodoxa.audio.action.START";
	static final String ACTION_PLAY = "com.galrilio.muzicaortodoxa.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.galrilio.muzicaortodoxa.audio.action.PAUSE";
	static final String ACTION_STOP = "com.galrilio.muzicaortodoxa.audio.action.STOP";
	static final String ACTION_NEXT = "com.galrilio.muzicaortodoxa.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.galrilio.muzicaortodoxa.audio.action.PREVIOUS";
	private static final String EXTRA = "com.galrilio.muzicaortodoxa.extra.";
	private static final String BROADCAST = "com.galrilio.muzicaortodoxa.broadcast.";

	private final Handler handler = new Handler();
	/**
	 * The update reposts itself only while Playing. setState and releasePlayer remove any queued
	 * copy before anything new is posted, so at most one copy is ever pending.
	 */
	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			if (state == PlayerState.Playing) {
				Intent intent = broadcastIntent("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoPlay = true;
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		// Keeps the last known player type when the intent has none, because it is echoed in each
		// STATE_CHANGED broadcast.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A restart with a null intent or no action does nothing.
		if (action == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// An out-of-range index falls back to the current track, or to 0 when there is none.
			// For example, a missing TRACK_INDEX (-1) with current index 3 plays track 3. Without
			// a playlist the index stays as given, and play() ignores it.
			if (playlist != null && !playlist.isValidIndex(index))
				index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
			// Resuming the paused current track continues from its position instead of preparing
			// it again.
			if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				player.start();
				setState(PlayerState.Playing);
			} else
				play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			releaseTrack();
		} else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, nothing changes and the current track keeps playing.
			if (playlist != null && playlist.advance(AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// play() reloads the track at the resulting index, even when it is the same one.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist to play from; the current track plays on until another is chosen. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/** Tells the screens the state and text again, for a playlist that was just handed over. */
	public void refresh() {
		if (playlist != null)
			playlist.setPlayerState(state);
		sendState();
		sendNowPlayingText();
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** True until a track is chosen, while nothing plays: a screen may start its first track. */
	public boolean shouldStartPlaying() {
		return autoPlay && state == PlayerState.Stopped;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.getTrackType().isStream();
	}

	public boolean hasCurrentTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The current track's title, or "" without one. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null ? item.getTitle() : "";
	}

	/** Milliseconds into the track, or -1 when no track is playing or paused. */
	public int getPosition() {
		// The position is read only in Playing or Paused; while Preparing or Stopped the answer is
		// -1.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
			return player.getCurrentPosition();
		return -1;
	}

	/** The track's length in milliseconds, or 0 for a stream or when nothing is playing. */
	public int getDuration() {
		// MediaPlayer reports -1 when no length is known, as for a live stream, so the value is
		// clamped to 0.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
			return Math.max(player.getDuration(), 0);
		return 0;
	}

	/** Stops playback and lets go of the track and its file. */
	public void releaseTrack() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void play(int index) {
		// After the release, the old player's callbacks no longer match player and are ignored.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		// resolvePath depends only on the URI, so the shared empty map gives the path
		// AudioCacheMap assigns to this track without needing a loaded map.
		AudioItem item = playlist.getItem(index);
		// A track downloaded to the audio cache plays from its file.
		File cached = new File(AudioCacheMap.EMPTY.resolvePath(item.getUri()));
		// Sent before the source is set, so screens learn of the switch even if opening the track
		// then fails.
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset tracks are named relative to the playlist's folder; an empty folder means
				// the assets root.
				String folder = playlist.getFolder();
				AssetFileDescriptor asset = getAssets().openFd(
						folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else if (item.isCacheable() && cached.exists())
				player.setDataSource(cached.getPath());
			else
				player.setDataSource(item.getUri());
			// Preparing is broadcast before prepareAsync so screens can show the wait. onPrepared
			// moves the state on to Playing.
			setState(PlayerState.Preparing);
			sendNowPlayingText();
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		} catch (RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores a player that play() or releasePlayer() has since replaced.
		if (mp == player) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// advance(COMPLETED) decides whether to repeat, move on or stop. When it returns false,
		// the track is released and the state becomes Stopped.
		if (playlist != null && playlist.advance(AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			releaseTrack();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = broadcastIntent("ERROR");
		// The playlist keeps its current index after the release, so the message still names the
		// track that failed.
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdate);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.setPlayerState(newState);
		sendState();
		// Any pending update is removed first, so entering Playing twice cannot queue two updates.
		handler.removeCallbacks(positionUpdate);
		if (newState == PlayerState.Playing)
			handler.post(positionUpdate);
	}

	private void sendState() {
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
