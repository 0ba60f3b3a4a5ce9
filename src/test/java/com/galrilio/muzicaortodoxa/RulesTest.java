/*
 * Tests for the playlist, time formatting, stream status, playlist expansion, playlist files and
 * audio cache classes, run under Robolectric. Each test builds its own inputs and asserts on the
 * results. A new Host is built before each test, and the helpers that start services or read
 * broadcasts share its Application. Tests that go through services start the work, call
 * host.settle(), and only then read the outcome, so any check placed before settle sees the
 * earlier state.
 */
package com.galrilio.muzicaortodoxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The rules the station jobs rest on, with their branches and error paths: moving through a
 * playlist, formatting time, reading a stream's status, expanding, saving and loading playlists,
 * and keeping tracks in the audio cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private Host host;
	private Application app;

	@Before
	public void setUp() {
		host = new Host();
		app = host.app;
	}

	/**
	 * Builds a playlist of tracks t0.mp3 to t(n-1).mp3 on localhost:8765, passing the same array
	 * as the first three arguments of addTracks and an empty array as the fourth; playlist(3)
	 * gives t0, t1 and t2.
	 */
	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "http://localhost:8765/files/t" + i + ".mp3";
		return new PlaylistExpander("id", "Folder/name").addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void advancingFollowsTheRepeatAndShuffleModes() {
		Playlist playlist = playlist(3);
		// Index 2 is the last of three tracks, so a COMPLETED advance reaches the end of the list.
		playlist.setCurrentIndex(2);
		assertFalse("OFF stops after the last track", playlist.advance(AdvanceReason.COMPLETED));
		assertTrue("the user may always go on", playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals("ONE_TRACK plays an ended track again", 0, playlist.getCurrentIndex());
		playlist.advance(AdvanceReason.MANUAL);
		assertEquals("but the user moves on", 1, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals("ALL_TRACKS starts again", 0, playlist.getCurrentIndex());
		// The current index is 0 here, so stepping back wraps to the last index, 2.
		playlist.previous();
		assertEquals("previous from the first is the last", 2, playlist.getCurrentIndex());
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		// Twenty rounds over three tracks check only that shuffle never keeps the current index,
		// not which index it picks.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			playlist.advance(AdvanceReason.COMPLETED);
			assertNotEquals("shuffle picks another track", before, playlist.getCurrentIndex());
		}
	}

	@Test
	public void timeIsShownInMinutesThenHours() {
		// A negative time shows as 0:00. 65999 ms is 65 whole seconds, so the spare 999 ms are
		// dropped rather than rounded, giving 1:05. 3661000 ms is one hour, one minute and one
		// second.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:01:01", TimeFormatter.format(3661000));
	}

	@Test
	public void streamStatusLinesAreReadOrRefused() {
		// The fields are current, status, peak, max, unique, bitrate and song. The song is
		// everything after the sixth comma, so its own comma survives, and current is 3 and unique
		// is 5.
		StreamMetadata status = StreamMetadata.parse("3,1,7,100,5,128,Song, with a comma");
		assertEquals(3, status.getCurrentListeners());
		assertEquals(5, status.getUniqueListeners());
		assertEquals("Song, with a comma", status.getSongTitle());
		// A line with no commas and a line of six non-numeric fields both give the shared empty
		// instance, which assertSame checks by identity.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("server busy"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("a,b,c,d,e,f"));
	}

	@Test
	public void playlistsAreExpandedFromTheirServer() {
		// The .pls on localhost:8765 is read and replaced by the stream address it names. Nothing
		// is expected to answer on port 9, so the .m3u entry must come back unchanged.
		Playlist expanded = new PlaylistExpander("id", "n").addTracks(
				new String[] { "http://localhost:8765/radio1/listen.pls", "http://localhost:9/down.m3u" },
				new String[] { "Live", "Gone" }, new String[] { "", "" }, new String[] { "STREAM", "STREAM" }).build();
		assertEquals("http://localhost:8765/radio1/", expanded.getUriAt(0));
		assertEquals("a playlist that cannot be read stays as it is", "http://localhost:9/down.m3u",
				expanded.getUriAt(1));
		// Once cancel has run, build returns null.
		PlaylistExpander cancelled = new PlaylistExpander("id", "n");
		cancelled.cancel();
		assertEquals(null, cancelled.addTracks(new String[] { "x" }, new String[0], new String[0], new String[0]).build());
	}

	/**
	 * Starts the playlist manager's LOAD action with a file name and a maximum age in
	 * milliseconds. It settles the host so the load finishes, then returns the recorded status as
	 * its enum name.
	 */
	private String loadStatus(String file, long maxAge) {
		Intent load = new Intent("com.galrilio.muzicaortodoxa.Radio91811.PlaylistManager.action.LOAD", null, app,
				Radio91811_PlaylistManager.class);
		load.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.FILENAME", file);
		load.putExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		app.startService(load);
		host.settle();
		return Radio91811_PlaylistManager.readStatus(app).name();
	}

	@Test
	public void playlistFilesAreLoadedOnlyWhenFreshAndWhole() throws Exception {
		assertEquals(PlaylistStatus.NOT_FOUND.name(), loadStatus("none.json", 0));
		Playlist playlist = playlist(2);
		playlist.setCurrentIndex(1);
		new PlaylistFile(playlist).save(app, "saved.json");
		assertEquals(PlaylistStatus.FRESH.name(), loadStatus("saved.json", 60000));
		Playlist loaded = Radio91811_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(playlist));
		File saved = new File(app.getFilesDir(), "saved.json");
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Sets the saved timestamp to 1, one millisecond after the epoch, so the file is far older
		// than the 60000 ms limit. An age of 0 still accepts it as fresh.
		java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
		assertEquals(PlaylistStatus.STALE.name(), loadStatus("saved.json", 60000));
		assertEquals("no age limit", PlaylistStatus.FRESH.name(), loadStatus("saved.json", 0));
		// Overwriting the file with broken JSON must turn a found file into ERROR_LOADING rather
		// than NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), loadStatus("saved.json", 0));
		// An empty file name is also reported as a load error, not as NOT_FOUND.
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), loadStatus("", 0));
	}

	@Test
	public void cacheDownloadsOnceAndReportsFailures() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The test reads the last entry of sent after later calls, so it depends on this list
		// showing broadcasts sent after it was fetched.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		String file = "http://localhost:8765/files/one.mp3";
		assertTrue(cache.download(file, false, false));
		host.settle();
		assertTrue(cache.isDownloaded(file));
		// A second download of a file already cached still returns true. With the third argument
		// true, it ends in an ALREADY_IN_CACHE broadcast.
		assertTrue(cache.download(file, false, true));
		assertEquals("com.galrilio.muzicaortodoxa.AudioCache.broadcast.ALREADY_IN_CACHE",
				sent.get(sent.size() - 1).getAction());
		assertEquals(CacheState.READY, cache.getStatus(file));

		// The stream server on port 8765 serves only .mp3 names under /files and answers 404 to
		// anything else, so this download must end in ERROR.
		String missing = "http://localhost:8765/files/missing.txt";
		cache.download(missing, false, false);
		host.settle();
		assertEquals(CacheState.ERROR, cache.getStatus(missing));
		assertFalse(cache.isDownloaded(missing));
		assertFalse("only downloaded tracks are deleted", cache.deleteCached(missing));

		// With storage unmounted, a new download returns false, and deleting the file downloaded
		// earlier also fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse("no storage, no download", cache.download("http://localhost:8765/files/two.mp3", false, false));
		assertFalse(cache.deleteCached(file));
	}
}
