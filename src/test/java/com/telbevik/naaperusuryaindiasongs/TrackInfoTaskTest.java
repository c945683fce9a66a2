package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	private String stream;
	private final List<String> requests = new ArrayList<>();
	private volatile int code;
	private volatile String page;
	// what the callbacks received, in order
	private final List<Object> calls = new ArrayList<>();
	private boolean closed;

	private final Callbacks.LoadListener listener = new Callbacks.LoadListener() {
		@Override
		public void onResult(PlaylistResult r) {
			calls.add(r);
		}

		@Override
		public void onError(String errorMessage, int errorId) {
			calls.add(errorMessage + " " + errorId);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			calls.add(info);
		}
	};

	@Before
	public void setUp() throws Exception {
		// the background work runs inside execute(); its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * tone_low.wav's descriptor; close() is only recorded, as closing a descriptor under
	 * Robolectric on JDK 17 needs java.io opened to reflection.
	 */
	private AssetFileDescriptor openAsset() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.wav");
		return new AssetFileDescriptor(afd.getParcelFileDescriptor(), afd.getStartOffset(), afd.getLength()) {
			@Override
			public void close() {
				closed = true;
			}
		};
	}

	private void run(AsyncTask<?, ?, ?> task) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void streamTaskReadsTheStatusPage() {
		code = 200;
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>";
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream);
		assertTrue(calls.isEmpty());
		run(task);

		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/"));
		assertEquals(1, calls.size());
		PlaylistResult r = (PlaylistResult) calls.get(0);
		assertEquals(1, r.status);
		assertEquals(12, r.currentListeners);
		assertEquals(9, r.uniqueListeners);
		assertEquals(30, r.peakListeners);
		assertEquals(100, r.maxListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Band - Song, live", r.getSongTitle());
	}

	@Test
	public void streamTaskReportsFailuresThenEndsWithEmpty() {
		// no status page there
		code = 404;
		page = "not found";
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream);
		run(task);
		assertEquals(2, calls.size());
		assertEquals(stream + " -1", calls.get(0));
		assertSame(PlaylistResult.empty(), calls.get(1));

		// an answer that is not a status page
		calls.clear();
		code = 200;
		page = "<html><body>Welcome, listener</body></html>";
		task = new StreamMetadataTask(listener);
		task.execute(stream);
		run(task);
		assertEquals(2, calls.size());
		assertEquals(stream + " -3", calls.get(0));
		assertSame(PlaylistResult.empty(), calls.get(1));
	}

	@Test
	public void assetTaskReadsTagsAndClosesTheDescriptor() throws Exception {
		AssetFileDescriptor afd = openAsset();
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetMetadataTask task = new AssetMetadataTask(callback);
		task.execute(afd);
		run(task);

		assertEquals(1, calls.size());
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Low", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		assertTrue(closed);
	}

	@Test
	public void remoteTaskReadsTagsOrDeliversNull() {
		String file = "http://127.0.0.1:1/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		RemoteMetadataTask task = new RemoteMetadataTask(callback);
		task.execute(file);
		run(task);
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Remote", info.title);
		assertNull(info.artist);
		assertNull(info.album);
		assertEquals("2001", info.year);

		// an unreadable file still answers, with no info
		String broken = "http://127.0.0.1:1/broken.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		task = new RemoteMetadataTask(callback);
		task.execute(broken);
		run(task);
		assertEquals(2, calls.size());
		assertNull(calls.get(1));
	}

	@Test
	public void cancelledTasksCallNothing() throws Exception {
		code = 200;
		page = "1,1,1,1,1,1,x";
		StreamMetadataTask stream = new StreamMetadataTask(listener);
		stream.execute(this.stream);
		AssetMetadataTask asset = new AssetMetadataTask(callback);
		asset.execute(openAsset());
		RemoteMetadataTask remote = new RemoteMetadataTask(callback);
		remote.execute("http://127.0.0.1:1/song.mp3");
		TrackInfoTask[] tasks = { stream, asset, remote };
		for (TrackInfoTask task : tasks) {
			task.cancel(true);
		}
		run(stream);
		run(asset);
		run(remote);
		assertTrue(calls.isEmpty());
	}

}
