/*
 * Tests the audio cache end to end against a local HTTP server that serves a full tone, an HTML
 * page, a stalling answer, and 404 for any other path. Each test sends actions to the cache
 * through send and runs the worker service the cache asked to start with runStarted. It then idles
 * the main looper through waitFor until the expected broadcast lands in received. The server
 * threads, the downloader and the test thread share acceptHeader, the release latch and the files
 * on disk, so checks on them poll through waitFor rather than idling once.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven by its intents. Robolectric does not run the services it starts, so
 * each test runs FileDownloader, AudioCacheSaver and AudioCacheLoader with the intents the cache
 * sent them; their broadcasts reach the cache when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	
	/**
	 * Prefix of every action, broadcast and extra name used here, so a name such as X +
	 * "extra.FROM_URI" is rebuilt from it.
	 */
	private static final String X = "com.telbevik.naaperusuryaindiasongs.";
	/**
	 * Body of /tone.mp3, filled in setUp with a repeating byte pattern so that a copy cut short or
	 * shifted fails assertArrayEquals; the stalling answer sends its first 4096 bytes and later
	 * the other 15904.
	 */
	private static final byte[] TONE = new byte[20000];
	
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Holds the /stall.mp3 handler after its first part; the cancel test counts it down to let the
	 * rest go out, and tearDown does so after every test so no handler thread sits out its 20
	 * seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	/**
	 * Incremented by send so each command to the cache gets a new start id.
	 */
	private int startId;
	
	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) i;
		// Port 0 lets the system pick a free port; url reads the chosen one back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor the server handles exchanges on the one thread start() creates, so a
		// stalled /stall.mp3 answer would hold up every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// Only /page.mp3 is labelled HTML, which refusedAnswersEndInError expects the download
			// to refuse.
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			OutputStream body = exchange.getResponseBody();
			if (path.equals("/tone.mp3")) {
				exchange.sendResponseHeaders(200, TONE.length);
				body.write(TONE);
			} else if (path.equals("/page.mp3")) {
				// A length of 0 sends a chunked body of unknown length.
				exchange.sendResponseHeaders(200, 0);
				body.write("<html><body>Not found</body></html>".getBytes("UTF-8"));
			} else if (path.equals("/stall.mp3")) {
				// sends a first part, then stalls until released
				exchange.sendResponseHeaders(200, 0);
				body.write(TONE, 0, 4096);
				body.flush();
				try {
					// Waits at most 20 seconds for the latch, then sends the remaining bytes; an
					// interrupt or a closed connection skips straight to close.
					release.await(20, TimeUnit.SECONDS);
					body.write(TONE, 4096, TONE.length - 4096);
				} catch (InterruptedException | IOException e) {
					// ends the answer
				}
			} else {
				// A length of -1 sends the 404 with no body, as for /missing.mp3.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		// A broadcast carrying the default category only matches a filter that lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}
	
	@After
	public void tearDown() {
		// Releases a stalled handler first; stop(0) then closes the server without waiting for
		// open exchanges.
		release.countDown();
		server.stop(0);
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	private void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
		// An explicit intent to AudioCacheService with the action and one string extra, delivered
		// through the controller as if the system had started the service.
		Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(X + "extra." + extra, value);
		cache.withIntent(intent).startCommand(0, ++startId);
	}
	
	/** Runs the service the cache started, with the intent it was started with. */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		// Takes the next recorded start and checks it targets the expected class before building
		// and running that service with the same intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}
	
	/** Idles the main looper until the condition holds, for at most ten seconds. */
	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Downloads and server answers happen on other threads, so one idle is not enough: each
		// round idles, checks, and sleeps 20 ms to give them time, and the deadline turns a hang
		// into a failure naming what was awaited.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
	
	private Intent find(String action) {
		// Returns the first match, so tests clear received before waiting for an action that
		// already arrived earlier in the same test.
		for (Intent intent : received) {
			if (intent.getAction().equals(X + "AudioCache.broadcast." + action)) return intent;
		}
		return null;
	}
	
	private Intent await(String action) throws InterruptedException {
		waitFor(action, () -> find(action) != null);
		return find(action);
	}
	
	@Test
	public void downloadLandsInCacheAndDeleteRemovesIt() throws Exception {
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = cache.get();
		String uri = url("/tone.mp3");
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		// QUEUED right after the command, before any FileDownloader has run.
		assertEquals(CacheItem.CacheState.QUEUED, service.getState(uri));
		runStarted(FileDownloader.class);
		Intent downloaded = await("DOWNLOADED");
		String path = service.getFilePath(uri);
		assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(X + "extra.TO_PATH"));
		assertEquals("audio/*", acceptHeader);
		// The stored file equals the served bytes, and the .part file the download wrote into is
		// gone.
		assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + ".part").exists());
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
		
		// the copy is found again: nothing is fetched
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		
		send(cache, "DELETE", "FROM_URI", uri);
		assertEquals(uri, await("DELETED").getStringExtra(X + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheState.READY, service.getState(uri));
		
		// a deletion still running when the service goes ends as well
		received.clear();
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		runStarted(FileDownloader.class);
		await("DOWNLOADED");
		// AsyncTasks queue on this paused executor from here on, so the deletion has not run when
		// the service is destroyed; runAll runs it afterwards.
		PausedExecutorService deletion = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(deletion);
		send(cache, "DELETE", "FROM_URI", uri);
		cache.destroy();
		deletion.runAll();
		assertEquals(uri, await("DELETED").getStringExtra(X + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
	}
	
	@Test
	public void refusedAnswersEndInError() throws Exception {
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = cache.get();
		// Each case pairs a path with text the ERROR message must contain: the page's content type
		// or the 404 status.
		String[][] cases = {{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}};
		for (String[] refused : cases) {
			// Cleared each round, since find would otherwise return the first case's ERROR.
			received.clear();
			String uri = url(refused[0]);
			send(cache, "DOWNLOAD", "FROM_URI", uri);
			runStarted(FileDownloader.class);
			String message = await("ERROR").getStringExtra(X + "extra.FILE");
			assertTrue(message, message.contains(refused[1]));
			// No DOWNLOADING broadcast: the answer was refused before the download was reported as
			// started.
			assertNull(find("DOWNLOADING"));
			assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		}
	}
	
	@Test
	public void cancellingRunningDownloadGivesCancelled() throws Exception {
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = cache.get();
		String uri = url("/stall.mp3");
		send(cache, "DOWNLOAD", "FROM_URI", uri);
		// The controller is kept so the next intent the cache sends the downloader can reach this
		// same instance.
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		await("DOWNLOADING");
		String path = service.getFilePath(uri);
		// The cancel must hit a download in progress, so the test waits until the first 4096 bytes
		// are on disk.
		waitFor("first part", () -> new File(path + ".part").length() == 4096);
		service.cancelDownload(uri);
		// cancelDownload asks to start FileDownloader again with a new intent; it is delivered
		// with start id 2 to the downloader that is already running.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The JDK's HTTP client that runs here cannot abort a waiting read, so the server goes on;
		// the rest of the answer must be thrown away.
		release.countDown();
		waitFor("CANCELLED", () -> service.getState(uri) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(path + ".part").exists());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}
	
	@Test
	public void savedCacheLoadsBackInFreshService() throws Exception {
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = first.get();
		String uri = url("/tone.mp3");
		// Builds an entry by hand instead of downloading: a file name, the cached flag, and
		// progress 1234 in state DOWNLOADING.
		service.setFilename(uri, service.createFilename(uri));
		service.setCached(uri, true);
		service.setProgressAndState(uri, 1234, CacheItem.CacheState.DOWNLOADING);
		send(first, "SAVE_CACHE", "FILENAME", "Audio305624_cache.dat");
		// between processes the map travels parcelled
		Parcel parcel = Parcel.obtain();
		shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent save = Intent.CREATOR.createFromParcel(parcel);
		// The fresh Intent needs the test's class loader to rebuild the app's own classes in the
		// extras.
		save.setExtrasClassLoader(getClass().getClassLoader());
		Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
		assertEquals("Audio305624_cache.dat", await("SAVED").getStringExtra(X + "extra.FILENAME"));
		
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService loaded = second.get();
		// a file not written yet loads as an empty map, a broken one is an error
		send(second, "LOAD_CACHE", "FILENAME", "absent.dat");
		runStarted(AudioCacheLoader.class);
		await("LOADED");
		assertFalse(loaded.hasItem(uri));
		// A short file in the app's files directory that the loader has to reject.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.dat"))) {
			out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 5});
		}
		send(second, "LOAD_CACHE", "FILENAME", "broken.dat");
		runStarted(AudioCacheLoader.class);
		await("ERROR");
		
		// Cleared so the LOADED awaited next is the one for Audio305624_cache.dat; find would
		// otherwise return the earlier LOADED for absent.dat and the filename check would fail.
		received.clear();
		send(second, "LOAD_CACHE", "FILENAME", "Audio305624_cache.dat");
		runStarted(AudioCacheLoader.class);
		assertEquals("Audio305624_cache.dat", await("LOADED").getStringExtra(X + "extra.FILENAME"));
		assertTrue(loaded.isCached(uri));
		assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
		assertEquals(1234, loaded.getItem(uri).progress);
		// a download under way when saved is queued again
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getState(uri));
	}
}
