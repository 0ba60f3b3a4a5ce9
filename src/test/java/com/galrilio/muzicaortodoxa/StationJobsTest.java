/*
 * Runs every job of a station screen as a JUnit test, once for each station listed in the
 * manifest. Before each test, setUp builds a new Host, launches the station and keeps its
 * controller and activity. The helpers act on that activity through its views, its options menu or
 * a context menu built by hand, and then call host.settle() before the test checks anything. The
 * checks look at the AudioService that host.service returns, the rows of the list adapter, toasts,
 * dialogs, preferences and files in the app's storage. Every test assumes the list holds the
 * stream at row 0, a file at row 1 and an asset at row 2.
 */
package com.galrilio.muzicaortodoxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each job of a station screen, run on every station the manifest lists as a launcher entry,
 * through the station's own code as the app joins it: the screen is started from its launcher
 * entry and used through its views, options menu and context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

	/**
	 * The {0} name puts the station into each test's name. The method parses the manifest as plain
	 * XML, keeps each activity element that has at least one category child, and passes its
	 * android:name without the first character, so ".X" becomes "X".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() throws Exception {
		List<Object[]> stations = new ArrayList<>();
		// The path is relative to the working directory, so the tests must run from the module
		// folder or the manifest is not found.
		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element activity = (Element) activities.item(i);
			// Any category element counts, not only a launcher one; an activity with no category,
			// such as one without an intent filter, gives no test.
			if (activity.getElementsByTagName("category").getLength() > 0)
				stations.add(new Object[] { activity.getAttribute("android:name").substring(1) });
		}
		return stations;
	}

	/** The rows of every station: its stream, its file on the server and its asset. */
	private static final int STREAM = 0, FILE = 1, ASSET = 2;

	private final String station;
	private Host host;
	/**
	 * setUp sets these again for each test, and tests that recreate the activity replace them. The
	 * helpers read the fields on each call, so they always act on the current screen.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;

	public StationJobsTest(String station) {
		this.station = station;
	}

	@Before
	public void setUp() {
		host = new Host();
		controller = host.launch(station);
		activity = controller.get();
	}

	/**
	 * The service is asked of host on every call rather than kept, so each call returns whatever
	 * host gives at that moment.
	 */
	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Throws ClassCastException if the adapter holds items that are not AudioItem.
	 */
	private AudioItem row(int position) {
		return (AudioItem) list().getAdapter().getItem(position);
	}

	/**
	 * If the id is not in the current layout, findViewById returns null and this throws
	 * NullPointerException.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/**
	 * idleFor moves the main looper clock forward and runs the messages that fall due in that
	 * time. With 5500, timers posted up to 5.5 s run before settle.
	 */
	private void passTime(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	/** The context menu a long press on the row gives, as the items the station added. */
	private List<MenuItem> contextMenu(int position) {
		// The proxy keeps only the four-argument add calls, add(group, id, order, title). Their
		// title may be a string resource id (Integer) or a CharSequence, and both become
		// RoboMenuItems in call order.
		List<MenuItem> items = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
						item.setGroupId((Integer) args[0]);
						item.setTitle(args[3] instanceof Integer ? activity.getString((Integer) args[3])
								: (CharSequence) args[3]);
						items.add(item);
						return item;
					}
					// Methods that return ContextMenu, such as setHeaderTitle, get the proxy back
					// so chained calls go on. Other calls get null, including one-argument add,
					// since a MenuItem is not a ContextMenu.
					return method.getReturnType().isInstance(proxy) ? proxy : null;
				});
		// A fresh row view, not the one on screen, serves as the target view, and the position is
		// passed as both position and id.
		View row = list().getAdapter().getView(position, null, list());
		activity.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(row, position, position));
		return items;
	}

	/**
	 * Matches on the shown title text and returns the first match. It returns null when the
	 * station left the item out, which tests use to check that an item is hidden.
	 */
	private MenuItem contextItem(int position, int title) {
		for (MenuItem item : contextMenu(position))
			if (item.getTitle().toString().equals(activity.getString(title)))
				return item;
		return null;
	}

	/**
	 * A missing item fails with the item's title as the message. The selection goes straight to
	 * onContextItemSelected, and then host.settle() runs.
	 */
	private void pick(int position, int title) {
		MenuItem item = contextItem(position, title);
		assertNotNull(activity.getString(title), item);
		activity.onContextItemSelected(item);
		host.settle();
	}

	/**
	 * The latest dialog must be showing. A field that is GONE or INVISIBLE reads as "", so tests
	 * can assert that a hidden field is empty.
	 */
	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void launcherEntryShowsTheTracks() {
		// The array is looked up by the name station + "_track_titles". If there is no such array,
		// getIdentifier gives 0 and getStringArray throws.
		String[] titles = activity.getResources().getStringArray(activity.getResources()
				.getIdentifier(station + "_track_titles", "array", activity.getPackageName()));
		assertEquals(titles.length, list().getAdapter().getCount());
		// startsWith lets the shown title carry more text after the title from the resource.
		assertTrue(row(STREAM).getTitle().startsWith(titles[STREAM]));
		// The stream's .pls was expanded into the stream it names.
		assertTrue(row(STREAM).getUri().endsWith("/"));
	}

	@Test
	public void tappedRowPlaysAndShowsItsTitle() {
		// The click uses a fresh view for row 1, with position 1 and id 1.
		list().performItemClick(list().getAdapter().getView(FILE, null, list()), FILE, FILE);
		host.settle();
		assertEquals(PlayerState.Playing, audio().getState());
		assertEquals(row(FILE).getUri(), audio().getCurrentItem().getUri());
		assertEquals(row(FILE).getTitle(), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playPauseAndStop() {
		// The first click is pause and it must give Paused, so the station is already playing
		// right after launch. Stop must also reset the time to 0:00.
		click(R.id.pause);
		assertEquals(PlayerState.Paused, audio().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(PlayerState.Playing, audio().getState());
		click(R.id.stop);
		assertEquals(PlayerState.Stopped, audio().getState());
		assertEquals("0:00", text(R.id.time_current));
		click(R.id.play);
		// The same R.id.stop also exists as an options menu item, and it must stop just as the
		// button does.
		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, audio().getState());
	}

	@Test
	public void nextAndPrevious() {
		int first = audio().getPlaylist().getCurrentIndex();
		click(R.id.next);
		// Next must give the next index without wrapping, so the track playing at launch must not
		// be the last row.
		assertEquals(first + 1, audio().getPlaylist().getCurrentIndex());
		assertEquals(PlayerState.Playing, audio().getState());
		click(R.id.prev);
		assertEquals(first, audio().getPlaylist().getCurrentIndex());
	}

	@Test
	public void seekBarAndTimeFollowPlayback() {
		// 5.5 s shows as "0:05", so the fraction of a second is dropped. The delta of 1000 accepts
		// any progress from 4000 to 6000, so the bar is taken to count milliseconds.
		passTime(5500);
		assertEquals("0:05", text(R.id.time_current));
		assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 1000);
	}

	@Test
	public void shuffleAndRepeat() {
		// Each click on the repeat box moves to the next mode: the first gives ONE_TRACK, the
		// second ALL_TRACKS and the third turns repeat off. The shuffle box switches between on
		// and off.
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SHUFFLE, audio().getPlaylistMode());
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, audio().getPlaylist().getRepeatMode());
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, audio().getPlaylist().getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// The menu items set the modes directly, whatever state the boxes left.
		menu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, audio().getPlaylistMode());
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, audio().getPlaylist().getRepeatMode());
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void streamInfoComesFromItsServer() throws Exception {
		// One listener on the stream, as the server counts them.
		InputStream listener = new URL(row(STREAM).getUri()).openStream();
		// Reading one byte opens a real connection to the stream, which the server counts as one
		// listener while the dialog loads. The finally closes it even if pick fails.
		try {
			listener.read();
			pick(STREAM, R.string.audio_context_menu_track_info);
		} finally {
			listener.close();
		}
		assertTrue(dialogText(R.id.title_text).startsWith(row(STREAM).getTitle()));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		// The listener count is formatted with 1 for both of the format's arguments.
		assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
		assertEquals(row(STREAM).getDescription(), dialogText(R.id.description_text));
	}

	@Test
	public void streamInfoWithTheServerDownShowsTheTitleOnly() throws Exception {
		// The server is static and shared, so starting it again in finally keeps the tests that
		// run later working even when pick throws.
		Host.stopServer();
		try {
			pick(STREAM, R.string.audio_context_menu_track_info);
		} finally {
			Host.startServer();
		}
		assertEquals(row(STREAM).getTitle(), dialogText(R.id.title_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void fileInfoShowsItsTags() {
		// The title shown still comes from the row, not from the "Hymn" tag. Only artist, album
		// and year come from the tags.
		Host.tags(row(FILE).getUri(), "Hymn", "Choir", "Vespers", "1999");
		pick(FILE, R.string.audio_context_menu_track_info);
		assertEquals(row(FILE).getTitle(), dialogText(R.id.title_text));
		assertEquals("Choir", dialogText(R.id.artist_text));
		assertEquals("Vespers", dialogText(R.id.album_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void assetInfoShowsItsTags() {
		// The tags are registered for the source that host.assetSource gives for the playlist
		// folder and the asset's URI, not for the row's URI itself.
		Host.tags(host.assetSource(audio().getPlaylist().getFolder(), row(ASSET).getUri()),
				"Bells", "Bell ringers", "Feasts", "2001");
		pick(ASSET, R.string.audio_context_menu_track_info);
		assertEquals("Bell ringers", dialogText(R.id.artist_text));
		assertEquals("Feasts", dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void assetInfoStillLoadingSurvivesARotation() {
		// There is no settle before the state is saved, so the loading this item starts has not
		// run when the activity is torn down.
		activity.onContextItemSelected(contextItem(ASSET, R.string.audio_context_menu_track_info));
		int progress = shadowOf(activity).getLastShownDialogId();
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// The new activity is built from the old one's class and intent, then created and restored
		// from the saved Bundle, as the system does after a rotation.
		controller = Robolectric.buildActivity((Class<Activity>) activity.getClass(), activity.getIntent())
				.create(state).start().restoreInstanceState(state);
		activity = controller.get();
		// The system shows again the dialog that was showing, before the playlist is back.
		activity.showDialog(progress);
		controller.resume().visible();
		host.settle();
		assertTrue(list().getAdapter().getCount() > ASSET);
	}

	@Test
	public void shareTellsWhatIsPlayed() {
		pick(FILE, R.string.audio_context_menu_share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The shared text is the listening_to string with the title, then a space, then the row's
		// URI.
		assertEquals(activity.getString(R.string.listening_to, row(FILE).getTitle()) + " " + row(FILE).getUri(),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareActionTellsWhatIsPlaying() {
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The options menu item shares row 0, so the current item after launch is the stream.
		assertEquals(activity.getString(R.string.listening_to, row(STREAM).getTitle()) + " " + row(STREAM).getUri(),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileBecomesRingtoneNotificationAndAlarmSound() throws Exception {
		pick(FILE, R.string.audio_context_menu_ringtone);
		pick(ASSET, R.string.audio_context_menu_notification_sound);
		pick(FILE, R.string.audio_context_menu_alarm_sound);
		// Each type must have a default URI that gives at least one byte of its first 64. The
		// notification sound comes from the asset and the other two from the file.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
			assertNotNull("type " + type, sound);
			try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
				assertTrue(in.read(new byte[64]) > 0);
			}
		}
	}

	@Test
	public void soundsAreRefusedForStreamsWithoutStorageOrWithoutPhone() {
		// Three refusals are checked in order: a stream cannot be a sound, no storage blocks a
		// file, and a device with no phone cannot set a ringtone. Storage is mounted again before
		// the third check.
		pick(STREAM, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(FILE, R.string.audio_context_menu_notification_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The ringtone item is taken while the phone type still allows it. After PHONE_TYPE_NONE
		// the menu leaves it out, yet selecting the old item must still give the toast and set no
		// ringtone.
		MenuItem ringtone = contextItem(FILE, R.string.audio_context_menu_ringtone);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(FILE, R.string.audio_context_menu_ringtone));
		activity.onContextItemSelected(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void downloadedFilePlaysFromTheCacheUntilDeleted() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener records every ShadowMediaPlayer created from now on, so the last one is the
		// player set up by cache and play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String uri = row(FILE).getUri();
		pick(FILE, R.string.audio_context_menu_cache_and_play);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isDownloaded(uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.length() > 0);
		assertEquals(uri, audio().getCurrentItem().getUri());
		assertEquals(PlayerState.Playing, audio().getState());
		assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
		View shown = list().getAdapter().getView(FILE, null, list());
		// A cached row shows its description through cached_description in text2.
		assertEquals(activity.getString(R.string.cached_description, row(FILE).getDescription()),
				((TextView) shown.findViewById(android.R.id.text2)).getText().toString());
		// A stream offers no cache item.
		assertNull(contextItem(STREAM, R.string.audio_context_menu_cache));

		pick(FILE, R.string.audio_context_menu_delete_from_cache);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertNotNull(contextItem(FILE, R.string.audio_context_menu_cache));
	}

	@Test
	public void cacheIsSavedAndLoadedAgain() {
		String uri = row(FILE).getUri();
		// Plain cache must not start playback; the title view shows the downloaded message
		// instead.
		pick(FILE, R.string.audio_context_menu_cache);
		assertEquals(activity.getString(R.string.downloaded, row(FILE).getTitle()), text(R.id.track_title));
		controller.pause().stop();
		host.settle();
		// The last client went away: Android destroys the cache service, which saves its map.
		host.destroy(AudioCacheService.class);
		host.settle();
		// The map is saved to station + "_cache.dat" in the files folder, and after start the
		// service that host gives reports the URI as downloaded.
		assertTrue(new File(activity.getFilesDir(), station + "_cache.dat").exists());
		controller.start();
		host.settle();
		assertTrue(host.service(AudioCacheService.class).isDownloaded(uri));
		assertNotNull(contextItem(FILE, R.string.audio_context_menu_delete_from_cache));
	}

	private String managerStatus() {
		// The key is STATUS in the preferences file named after the station. It reads "" when the
		// key is absent.
		return activity.getSharedPreferences("com.galrilio.muzicaortodoxa." + station + ".PlaylistManager",
				Activity.MODE_PRIVATE).getString("STATUS", "");
	}

	@Test
	public void refreshExpandsAndSavesThePlaylist() throws Exception {
		File saved = new File(activity.getFilesDir(), station + "_playlist.json");
		// The delete must succeed, so launching has already saved the playlist. After refresh the
		// file must exist again and be non-empty.
		assertTrue(saved.delete());
		list().performItemClick(list().getAdapter().getView(FILE, null, list()), FILE, FILE);
		host.settle();
		menu(R.id.refresh);
		assertEquals(PlaylistStatus.SAVED.name(), managerStatus());
		assertTrue(saved.length() > 0);
		assertEquals(PlayerState.Playing, audio().getState());
		assertTrue(row(STREAM).getUri().endsWith("/"));
		// The service gets the expanded playlist, still at the track it plays.
		assertSame(row(FILE), audio().getCurrentItem());
	}

	@Test
	public void savedPlaylistIsLoadedOnTheNextStart() throws Exception {
		String title = row(FILE).getTitle();
		menu(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		host.settle();
		File saved = new File(activity.getFilesDir(), station + "_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		// replace changes every occurrence of the title in the JSON. The relaunched screen must
		// show the edited title and the ALL_TRACKS mode, so both are read from this file and not
		// rebuilt.
		Files.write(saved.toPath(), json.replace(title, "Kept title").getBytes("UTF-8"));
		// Only activity is replaced; controller still holds the destroyed screen.
		activity = host.launch(station).get();
		assertEquals("Kept title", row(FILE).getTitle());
		assertEquals(RepeatMode.ALL_TRACKS, audio().getPlaylist().getRepeatMode());
	}

	@Test
	public void settingsGiveTheDefaultPlayMode() {
		menu(R.id.preferences);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent the menu started. Setting FILE must show
		// its entry as the summary and change what getDefaultPlayerType returns from STREAM to
		// FILE.
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayerType(activity));
		mode.setValue(PlayerType.FILE.name());
		assertEquals(mode.getEntry(), mode.getSummary());
		assertEquals(PlayerType.FILE, PodcastPreferences.getDefaultPlayerType(activity));
	}

	@Test
	public void aboutBoxOpensFromTheMenu() {
		menu(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
		// The about message must begin with the app's name.
		assertTrue(message, message.startsWith(activity.getString(R.string.app_name)));
	}
}
