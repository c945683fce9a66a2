/*
 * Starts a local HttpServer before each test and fills the static arrays that feedResources serves
 * for ids 1-4. The server answers /feed.xml with a three-item RSS feed, two of whose items carry
 * enclosures. The run helper builds a manager for a subclass, optionally passes it a command
 * through onStartCommand, clears the recorded broadcasts, and invokes onHandleIntent by
 * reflection. names flattens those broadcasts to action suffixes plus STATUS extras. slot and
 * status reach each manager's static currentPlaylist field and its static status reader, and the
 * first two tests put all four subclasses through the same steps.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each manager action through the real services, with the FEED entry served on 127.0.0.1. The
 * subclasses only feed the EXPAND intent's resource ids (1-4) the test's arrays, as a feed's URL
 * carries the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String X = "com.telbevik.naaperusuryaindiasongs.";
	private static final String EXTRA = X + "PlaylistManager.extra.";
	/**
	 * Static because the anonymous Resources in feedResources reads it with no test instance at
	 * hand. startServer rebuilds it before each test, and id n maps to arrays[n - 1].
	 */
	private static String[][] arrays;

	private HttpServer server;
	private String base;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Wraps the same assets, display metrics and configuration, overriding only getStringArray.
	 * Any other lookup goes to the normal resources. Id 1 returns arrays[0]; an id outside 1-4
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static Resources feedResources(Resources r) {
		return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
	}

	/**
	 * Each subclass only swaps getResources, so the manager's own code runs unchanged but reads
	 * the test's arrays. run, slot and status detect these subclasses by their superclass being a
	 * manager.
	 */
	public static class M624 extends Audio305624_PlaylistManager {
		@Override public Resources getResources() { return feedResources(super.getResources()); }
	}
	public static class M639 extends Audio305639_PlaylistManager {
		@Override public Resources getResources() { return feedResources(super.getResources()); }
	}
	public static class M677 extends Audio305677_PlaylistManager {
		@Override public Resources getResources() { return feedResources(super.getResources()); }
	}
	public static class M813 extends Audio305813_PlaylistManager {
		@Override public Resources getResources() { return feedResources(super.getResources()); }
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port. base carries that port, so both the feed URL
		// and the enclosure URLs point back at this server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		final String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Feed</title>"
				+ "<item><title>One</title><description>First</description>"
				+ "<enclosure url=\"" + base + "/one.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>Two</title><enclosure url=\"" + base + "/two.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>";
		server.createContext("/", exchange -> {
			byte[] body = rss.getBytes("UTF-8");
			// Any path but /feed.xml gets a 404 status with the same RSS body. For example,
			// /gone.xml answers 404, which the last test expects to fail the expansion.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed.xml") ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Rows are files, titles, descriptions and track types. Entry 0 is a plain asset and entry
		// 1 is a feed at base/feed.xml, so expansion should keep the first and replace the second
		// with the feed's items.
		arrays = new String[][] {
			{"tone_low.wav", base + "/feed.xml"}, {"Low tone", "Feed"}, {"", ""}, {"ASSET", "FEED"}};
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private List<Intent> run(Class<? extends IntentService> type, String action, Intent extras) throws Exception {
		return run(type, null, action, extras);
	}

	// Runs one intent through a created manager, as its worker thread would, and returns the
	// broadcasts it sent; a command, such as CANCEL, first reaches the manager's onStartCommand
	private List<Intent> run(Class<? extends IntentService> type, String command, String action, Intent extras) throws Exception {
		// For M624 the superclass Audio305624_PlaylistManager gives the name. "_" becomes ".", so
		// actions start with X + "Audio305624.PlaylistManager.action.".
		String screen = type.getSuperclass() == IntentService.class ? type.getSimpleName() : type.getSuperclass().getSimpleName();
		String actions = X + screen.replace("_", ".") + ".action.";
		Intent intent = new Intent(actions + action).putExtras(extras);
		// The intent is passed to buildService as the one the service was started with, and it is
		// handed to onHandleIntent again below.
		IntentService service = Robolectric.buildService(type, intent).create().get();
		if(command != null) {
			service.onStartCommand(new Intent(actions + command), 0, 1);
		}
		// Clearing after create and after any command leaves only the broadcasts sent by
		// onHandleIntent in the returned list.
		shadowOf(app).clearBroadcastIntents();
		// onHandleIntent is looked up on IntentService, where it is declared. invoke still
		// dispatches to the manager's override, and it runs on the test thread instead of a
		// worker.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	/**
	 * getDeclaredField does not search superclasses, so the lookup goes to the manager class
	 * itself. currentPlaylist is static, which is why callers pass null as the target.
	 */
	private static Field slot(Class<?> type) throws Exception {
		Class<?> manager = type.getSuperclass() == IntentService.class ? type : type.getSuperclass();
		Field f = manager.getDeclaredField("currentPlaylist");
		f.setAccessible(true);
		return f;
	}

	/**
	 * For example, an action ending in .PLAYLIST_NOT_LOADED with STATUS "STALE" becomes
	 * "PLAYLIST_NOT_LOADED STALE". The trailing space is trimmed off.
	 */
	private static String names(List<Intent> broadcasts) {
		StringBuilder s = new StringBuilder();
		for(Intent i : broadcasts) {
			String action = i.getAction();
			s.append(action.substring(action.lastIndexOf('.') + 1)).append(' ');
			if(i.hasExtra(EXTRA + "STATUS")) {
				s.append(i.getStringExtra(EXTRA + "STATUS")).append(' ');
			}
		}
		return s.toString().trim();
	}

	private static PlaylistStatus status(Class<?> type) throws Exception {
		Class<?> manager = type.getSuperclass() == IntentService.class ? type : type.getSuperclass();
		// Audio305677's manager names its status reader readStatus and the others use getStatus.
		// All are static, take a ContextWrapper, and are called with the application.
		String name = manager == Audio305677_PlaylistManager.class ? "readStatus" : "getStatus";
		Method m = manager.getDeclaredMethod(name, ContextWrapper.class);
		return (PlaylistStatus)m.invoke(null, RuntimeEnvironment.getApplication());
	}

	/**
	 * A playlist with only an id set and no tracks, used as the current playlist that EXPAND or
	 * CANCEL works on.
	 */
	private static Playlist seed(String id) {
		Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
		b.id = id;
		return b.build();
	}

	// The EXPAND extras that point the manager at the test's arrays (resource ids 1-4)
	private static Intent expandExtras() {
		return new Intent()
			.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
	}

	@Test
	public void eachManagerExpandsAFeedWithTheSeedsArtist() throws Exception {
		for(Class<? extends IntentService> type : Arrays.asList(M624.class, M639.class, M677.class, M813.class)) {
			Playlist seed = seed(type.getSimpleName());
			seed.artist = "seed artist";
			// The seed's artist is expected to carry over to the playlist that EXPAND produces.
			slot(type).set(null, seed);
			assertEquals(type.getSimpleName(), "PLAYLIST_EXPANDED", names(run(type, "EXPAND", expandExtras())));
			Playlist expanded = (Playlist)slot(type).get(null);
			assertEquals("seed artist", expanded.artist);
			// the plain entry is kept, the feed's item without an enclosure is not
			assertEquals(Arrays.asList("tone_low.wav", base + "/one.mp3", base + "/two.mp3"),
					Arrays.asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
			// The feed's item without an enclosure is dropped, so the count is 1 asset + 2
			// enclosures = 3.
			assertEquals(3, expanded.size());
		}
	}

	@Test
	public void eachManagerReportsAnUnreadableFileAndACancelOnce() throws Exception {
		// The file exists but holds text that is not a playlist, so LOAD is expected to report
		// ERROR_LOADING rather than NOT_FOUND.
		try(OutputStream out = app.openFileOutput("bad_playlist.json", 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		for(Class<? extends IntentService> type : Arrays.asList(M624.class, M639.class, M677.class, M813.class)) {
			assertEquals(type.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING",
					names(run(type, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad_playlist.json"))));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(type));
			slot(type).set(null, seed(type.getSimpleName()));
			// CANCEL reaches onStartCommand before onHandleIntent runs EXPAND. The expansion is
			// then expected to send a single ERROR with CANCELLED_EXPANDING and no
			// PLAYLIST_EXPANDED.
			assertEquals(type.getSimpleName(), "ERROR CANCELLED_EXPANDING", names(run(type, "CANCEL", "EXPAND", expandExtras())));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(type));
		}
	}

	@Test
	public void saveThenLoadByAgeAndTheErrorPaths() throws Exception {
		Class<M624> type = M624.class;
		Intent file = new Intent().putExtra(EXTRA + "FILENAME", "old_playlist.json");
		// saved now, built 25 hours ago: the build time decides
		Playlist old = PlaylistTest.list("old", 2);
		old.timestamp = System.currentTimeMillis() - 90000000L;
		Audio305624_PlaylistManager.setCurrentPlaylist(old);
		assertEquals("PLAYLIST_SAVED", names(run(type, "SAVE", file)));
		assertEquals(PlaylistStatus.SAVED, status(type));

		assertEquals("PLAYLIST_NOT_LOADED STALE", names(run(type, "LOAD", file)));
		// A max age of 0 is expected to skip the age check. The later 100000000 ms (about 27.8 h)
		// exceeds the 90000000 ms build age, so both loads succeed and restore a playlist equal to
		// old.
		file.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals("PLAYLIST_LOADED", names(run(type, "LOAD", file)));
		file.putExtra(EXTRA + "MAX_AGE_MILLISECS", 100000000L);
		assertEquals("PLAYLIST_LOADED", names(run(type, "LOAD", file)));
		assertTrue(old.isEqualTo(Audio305624_PlaylistManager.getCurrentPlaylist()));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
				names(run(type, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"))));

		// a feed that cannot be fetched fails the expansion and keeps the current playlist
		arrays[0][1] = base + "/gone.xml";
		assertEquals("ERROR ERROR_EXPANDING", names(run(type, "EXPAND", expandExtras())));
		assertTrue(old.isEqualTo(Audio305624_PlaylistManager.getCurrentPlaylist()));

		// With no current playlist, SAVE is expected to broadcast ERROR with ERROR_SAVING and to
		// leave that status for status() to read.
		Audio305624_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR ERROR_SAVING", names(run(type, "SAVE", file)));
		assertEquals(PlaylistStatus.ERROR_SAVING, status(type));
	}
}
