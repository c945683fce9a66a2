package com.telbevik.naaperusuryaindiasongs;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio305677's track info through its classes $16 (stream page), $17 (tags), $18 and $19 (failures). */
@RunWith(RobolectricTestRunner.class)
public class Audio305677Test {

	private HttpServer server;
	private final AtomicInteger hits = new AtomicInteger();
	private volatile int status = 200;

	@Before
	public void runTasksInExecute() {
		// the background work runs inside execute(); its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves a SHOUTcast v1 status page on every path, with the status code of the field. */
	private String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = "<html><body>5,1,9,100,7,128,Song A</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The screen as the launcher starts it, bound to a real AudioService. */
	private static Audio305677 start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		return Robolectric.buildActivity(Audio305677.class).setup().get();
	}

	/**
	 * Asks for item's info as the long-press menu does and returns the dialog shown after the result.
	 * Robolectric's removeDialog only forgets a dialog (no dismiss), and its showDialog prepares a
	 * dialog only when it creates it: so dialog 2 is forgotten first, and dialog 3's removal is read
	 * from the activity.
	 */
	private static Dialog info(Audio305677 a, AudioItem item) {
		a.removeDialog(2);
		a.pendingInfoItem = item;
		a.showDialog(3);
		assertNotNull(shadowOf(a).getDialogById(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getDialogById(3));
		return shadowOf(a).getDialogById(2);
	}

	private static String text(Dialog d, int id) {
		TextView view = (TextView) d.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamStatusPageAndItsFailure() throws Exception {
		Audio305677 a = start();
		String base = serve();
		String sep = System.getProperty("line.separator");

		Dialog d = info(a, new AudioItem(base + "/live", "Radio", "On air", AudioItem.TrackType.STREAM));
		assertTrue(d.isShowing());
		assertEquals("Radio" + sep + sep + "Song A", text(d, R.id.title_text));
		assertEquals(a.getString(R.string.metadata_status_online) + sep
				+ a.getString(R.string.metadata_current_listeners, 5, 7) + sep
				+ a.getString(R.string.metadata_peak_listeners, 9) + sep
				+ a.getString(R.string.metadata_max_listeners, 100) + sep
				+ a.getString(R.string.metadata_bitrate, 128), text(d, R.id.shoutcast_text));
		assertNull(text(d, R.id.artist_text));
		assertEquals("On air", text(d, R.id.description_text));

		// A page that fails is remembered by its stream's uri and not fetched again.
		status = 404;
		AudioItem failing = new AudioItem(base + "/down", "Radio 2", "", AudioItem.TrackType.STREAM);
		d = info(a, failing);
		assertEquals(failing.uri, a.lastBadHtml);
		assertEquals("Radio 2", text(d, R.id.title_text));
		assertNull(text(d, R.id.shoutcast_text));
		assertNull(text(d, R.id.description_text));
		int fetched = hits.get();
		d = info(a, failing);
		assertEquals(fetched, hits.get());
		assertEquals("Radio 2", text(d, R.id.title_text));
	}

	@Test
	public void tagsOfRemoteFileUnderItemTitle() throws Exception {
		Audio305677 a = start();
		String uri = "http://127.0.0.1:9/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");

		Dialog d = info(a, new AudioItem(uri, "Song", "A file", AudioItem.TrackType.REMOTE));
		assertEquals("Song", text(d, R.id.title_text));
		assertEquals("Artist A", text(d, R.id.artist_text));
		assertEquals("Album A", text(d, R.id.album_text));
		assertNull(text(d, R.id.year_text));
		assertNull(text(d, R.id.shoutcast_text));
		assertEquals("A file", text(d, R.id.description_text));
		assertNull(a.infoTask);
		assertNull(a.pendingInfoItem);
		assertTrue(a.showingTrackInfo);
	}

	@Test
	public void missingAssetShowsItemAloneAndNoItemToasts() throws Exception {
		Audio305677 a = start();

		Dialog d = info(a, new AudioItem("missing.wav", "Gone", "Not packed", AudioItem.TrackType.ASSET));
		assertTrue(d.isShowing());
		assertEquals("Gone", text(d, R.id.title_text));
		assertNull(text(d, R.id.artist_text));
		assertEquals("Not packed", text(d, R.id.description_text));
		assertNull(a.pendingInfoItem);

		info(a, null);
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
