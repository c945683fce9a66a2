/*
 * Runs the stream, remote and asset metadata tasks against a local HTTP server and Robolectric
 * shadows, recording every callback in order in calls. setUp makes each task's background work run
 * inside execute() while its result waits for the main looper, which run() then idles; the cancel
 * test relies on that gap to cancel after the work but before delivery. The server answers any
 * path with an HTML page that is not a status page and logs the path and User-Agent of each
 * request.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** What the screens' track info never meets: a page that is no status page, unreadable tags, cancels. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	private String stream;
	/**
	 * Each entry is a request's path, a space, then its User-Agent.
	 */
	private final List<String> requests = new ArrayList<>();
	// what the callbacks received, in order
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Set by the wrapper from openAsset when the task closes the descriptor.
	 */
	private boolean closed;

	private final Callbacks.LoadListener listener = new Callbacks.LoadListener() {
		@Override
		public void onResult(PlaylistResult r) {
			calls.add(r);
		}

		@Override
		public void onError(String errorMessage, int errorId) {
			// Recorded as message and id joined by a space, e.g. the stream URL followed by " -3".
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
		// Port 0 lets the system pick a free port; stream reads it back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The task does not fetch this URL as given: the first assertion expects a request for
		// /7.html on the same host.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** tone_low.wav's descriptor, recording when it is closed. */
	private AssetFileDescriptor openAsset() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.wav");
		// Shares the asset's descriptor, offset and length; only close() differs.
		return new AssetFileDescriptor(afd.getParcelFileDescriptor(), afd.getStartOffset(), afd.getLength()) {
			@Override
			public void close() throws IOException {
				closed = true;
				super.close();
			}
		};
	}

	/**
	 * Idling the main looper delivers pending results; afterwards the task must be FINISHED.
	 */
	private void run(AsyncTask<?, ?, ?> task) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void failuresStillAnswer() throws Exception {
		// an answer that is not a status page
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream);
		run(task);
		assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/"));
		// The error comes first, then the result.
		assertEquals(2, calls.size());
		assertEquals(stream + " -3", calls.get(0));
		// assertSame: the very instance returned by PlaylistResult.empty(), not an equal one.
		assertSame(PlaylistResult.empty(), calls.get(1));

		// an unreadable file still answers, with no info
		String broken = "http://127.0.0.1:1/broken.mp3";
		// The shadow retriever throws for this source, so the task must still call back, with
		// null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		RemoteMetadataTask remote = new RemoteMetadataTask(callback);
		remote.execute(broken);
		run(remote);
		assertEquals(3, calls.size());
		assertNull(calls.get(2));
	}

	@Test
	public void assetTaskClosesTheDescriptor() throws Exception {
		AssetMetadataTask task = new AssetMetadataTask(callback);
		task.execute(openAsset());
		run(task);
		assertEquals(1, calls.size());
		// The asset task closes the descriptor it was given once it has read it.
		assertTrue(closed);
	}

	@Test
	public void cancelledTasksCallNothing() throws Exception {
		AssetMetadataTask asset = new AssetMetadataTask(callback);
		asset.execute(openAsset());
		RemoteMetadataTask remote = new RemoteMetadataTask(callback);
		remote.execute("http://127.0.0.1:1/song.mp3");
		TrackInfoTask[] tasks = { asset, remote };
		for (TrackInfoTask task : tasks) {
			// Background work already ran inside execute(); cancelling before run() idles the
			// looper must stop both callbacks.
			task.cancel(true);
		}
		run(asset);
		run(remote);
		assertTrue(calls.isEmpty());
	}

}
