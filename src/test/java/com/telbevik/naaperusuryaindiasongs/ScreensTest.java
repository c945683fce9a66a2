/*
 * Every test goes through each, which clears the screens' stored preferences and the array
 * overrides, remounts external storage, runs the steps for one screen, and closes everything that
 * was opened. start registers a new AudioService as the binder for bindService and builds the
 * screen. run then takes each queued started-service intent and runs it: AudioService intents
 * through onStartCommand with a rising startId, and manager intents through a newly built
 * IntentService's onHandleIntent. TrackArrays replaces track arrays by resource id, and serve
 * starts local servers whose request counts land in hits.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of each screen, run as the app joins them: the screen from its launcher entry, one real
 * AudioService bound to it, every intent the app starts handed to its service. Each test runs its
 * steps over every screen of {@link #SCREENS}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.TrackArrays.class, ScreensTest.ManagedDialogs.class})
public class ScreensTest {

	// The order matters: startNext takes the entry after the given screen and wraps from the last
	// back to the first.
	static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
			Audio305624.class, Audio305813.class, Audio305639.class, Audio305677.class);

	// %1$s becomes a server's base URL and %2$s the second episode's description. Callers format
	// only %2$s and pass "%1$s" through, so serve fills in the base.
	static final String RSS = "<rss><channel><title>Feed</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"%1$s/1.mp3\"/></item>"
			+ "<item><title>Episode 2</title><description>%2$s</description><enclosure url=\"%1$s/2.mp3\"/></item>"
			+ "</channel></rss>";

	/** Stands in other track arrays for a screen (remote files, streams, feeds), by resource id. */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources {
		/**
		 * Static so tests can fill it before any Resources object exists. It is cleared in each
		 * and in tearDown, so one screen's arrays do not reach the next.
		 */
		static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();
		@RealObject Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			// A miss falls through to Resources' own getStringArray. The @Direct reflector call
			// bypasses this shadow, so the lookup does not recurse into it.
			String[] a = arrays.get(id);
			return a != null ? a : reflector(Real.class, real).getStringArray(id);
		}

		@ForType(Resources.class)
		interface Real {
			@Direct
			String[] getStringArray(int id);
		}
	}

	/**
	 * Android's own managed dialogs. Robolectric's ShadowActivity keeps a map of its own instead:
	 * its removeDialog leaves the dialog showing, its showDialog prepares a dialog only once, and
	 * nothing is saved for a rotation. The screens' track info rests on all three. Robolectric can
	 * keep this shadow for the test classes run after this one, so it acts only while this one runs.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * Shared by every shadowed Activity. setUp turns it on and tearDown turns it off.
		 */
		static boolean enabled;
		@RealObject Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// When enabled, Activity's own managed-dialog code runs through the @Direct call.
			// Otherwise ShadowActivity's version is kept.
			return enabled ? reflector(Real.class, real).showDialog(id, args) : super.showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			if(enabled) {
				reflector(Real.class, real).dismissDialog(id);
			}
			else {
				super.dismissDialog(id);
			}
		}

		@Implementation
		protected void removeDialog(int id) {
			if(enabled) {
				reflector(Real.class, real).removeDialog(id);
			}
			else {
				super.removeDialog(id);
			}
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	interface Steps {
		void on(Class<? extends Activity> screen) throws Exception;
	}

	Application app;
	// The service registered by the latest start. startNext registers none, so its screen binds
	// this same one.
	AudioService service;
	// Set only by start. Tests recreate through it, so a rotation applies to the screen that start
	// last built.
	ActivityController<? extends Activity> controller;
	// Every controller from start and startNext, torn down by close.
	final List<ActivityController<? extends Activity>> open = new ArrayList<ActivityController<? extends Activity>>();
	final List<HttpServer> servers = new ArrayList<HttpServer>();
	// Request counts keyed by the base URL that serve returned.
	final Map<String, AtomicInteger> hits = new HashMap<String, AtomicInteger>();
	// Increases with every AudioService command that handler runs, so each gets a new start id.
	int startId;
	/** While set, the local servers hold their answers until it opens. */
	volatile CountDownLatch gate;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ManagedDialogs.enabled = true;
		// Every data source reports a 2000 ms duration. This is why the seek bar max is 2000, the
		// total reads "0:02", and idleFor(2100) reaches a track's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Tags of an asset are registered by its offset in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		ManagedDialogs.enabled = false;
		TrackArrays.arrays.clear();
		// Undoes the file descriptor transform that setUp installed.
		DataSource.reset();
		for(HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Runs the steps on each screen, from a fresh state. */
	void each(Steps steps) throws Exception {
		each(SCREENS, steps);
	}

	void each(List<Class<? extends Activity>> screens, Steps steps) throws Exception {
		for(Class<? extends Activity> screen : screens) {
			// Clears the preferences that stored() reads, such as PLAYLIST_MODE and REPEAT_MODE,
			// so each screen starts from default modes.
			app.getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity", 0).edit().clear().commit();
			TrackArrays.arrays.clear();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			try {
				steps.on(screen);
			}
			catch(AssertionError e) {
				// The screen's name is added so a failure shows which of the four screens it came
				// from. The finally block still closes everything.
				throw new AssertionError(screen.getSimpleName() + ": " + e.getMessage(), e);
			}
			finally {
				close();
			}
		}
	}

	/** The screen as its launcher entry starts it, bound to a fresh AudioService. */
	Activity start(Class<? extends Activity> screen) {
		return start(screen, true);
	}

	Activity start(Class<? extends Activity> screen, boolean run) {
		// Registering a new binder replaces the previous one, so the screen built next binds this
		// instance.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(null));
		// setup drives the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity(screen).setup();
		open.add(controller);
		// With run false, the intents the screen started stay queued. errorPathsTheScreensCheck
		// uses this to leave the manager unrun and the screen without a playlist.
		if(run) {
			run();
		}
		return controller.get();
	}

	/** The screen after this one in {@link #SCREENS}, bound to the same service. */
	Activity startNext(Class<? extends Activity> screen) {
		ActivityController<? extends Activity> next =
				Robolectric.buildActivity(SCREENS.get((SCREENS.indexOf(screen) + 1) % SCREENS.size())).setup();
		open.add(next);
		run();
		return next.get();
	}

	void close() {
		for(ActivityController<? extends Activity> c : open) {
			// Controllers are torn down in the order they were opened.
			c.pause().stop().destroy();
		}
		open.clear();
		// Drains queued started-service intents without running them, so none of them reach the
		// next screen's run.
		while(shadowOf(app).getNextStartedService() != null) {
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands every intent the app started to its service, and runs what that posts. */
	void run() {
		idle();
		// Handling one intent can start more, so the loop keeps pulling until the queue is empty.
		// It idles after each intent so that posted callbacks and broadcasts run before the next
		// one.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			handler(intent).run();
			idle();
		}
	}

	/** The work of an intent in the service it names: AudioService's command, a manager's onHandleIntent. */
	Runnable handler(Intent intent) {
		try {
			// The target class is resolved from the intent's explicit component name.
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if(cls == AudioService.class) {
				// The lambda reads the service field when it runs, not when it is made, so it
				// targets the service current at that moment.
				return () -> service.onStartCommand(intent, 0, ++startId);
			}
			if(IntentService.class.isAssignableFrom(cls)) {
				// A new manager is built for each intent and created with it. Its onHandleIntent
				// runs on whichever thread calls the Runnable, which is the test thread unless a
				// test wraps it in its own Thread.
				Object manager = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				return () -> {
					try {
						handle.invoke(manager, intent);
					}
					catch(ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				};
			}
			// Intents for other services, such as SetRingtoneService, are consumed and do nothing.
			return () -> { };
		}
		catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A local server answering every request with one page. */
	String serve(int code, String body, int delayMillis) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		AtomicInteger count = new AtomicInteger();
		server.createContext("/", exchange -> {
			// Counted before the delay and the gate, so hits shows a request even while its answer
			// is held back.
			count.incrementAndGet();
			try {
				Thread.sleep(delayMillis);
				// gate is read once into a local, so the test clearing it after countDown cannot
				// swap it mid-check. The 10-second bound keeps an unopened gate from holding a
				// server thread indefinitely, and an interrupt still sends the page.
				CountDownLatch hold = gate;
				if(hold != null) {
					hold.await(10, TimeUnit.SECONDS);
				}
			}
			catch(InterruptedException e) {
			}
			// body is a format string whose %1$s is the server's own base. For example, RSS
			// entries then point at base/1.mp3 on this same server.
			byte[] page = String.format(body, base).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		servers.add(server);
		hits.put(base, count);
		return base;
	}

	/** The screen's track arrays, from (type, file, title) triples; descriptions are "About " + title. */
	void tracks(Class<?> screen, String... entries) {
		// For example, 6 entries make 2 tracks. Leftover entries beyond a multiple of 3 are
		// ignored.
		int n = entries.length / 3;
		String[][] arrays = new String[4][n];
		for(int i = 0; i < n; i++) {
			arrays[0][i] = entries[3 * i];
			arrays[1][i] = entries[3 * i + 1];
			arrays[2][i] = entries[3 * i + 2];
			arrays[3][i] = "About " + entries[3 * i + 2];
		}
		// These suffixes line up with the rows built above: types, files, titles and descriptions.
		// For Audio305624 the first becomes the array Audio305624_track_types.
		String[] names = {"_track_types", "_track_files", "_track_titles", "_track_descriptions"};
		for(int i = 0; i < 4; i++) {
			TrackArrays.arrays.put(id(screen, "array", names[i]), arrays[i]);
		}
	}

	int id(Class<?> screen, String type, String suffix) {
		// Looks up a resource by name. For example, (Audio305624, "string", "_activity_title")
		// finds Audio305624_activity_title in the app's package.
		return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
		run();
	}

	void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		run();
	}

	/** Long-presses a row and picks the context menu entry with this title; false when it has none. */
	boolean longPress(Activity a, int position, int titleRes) {
		// Unlike pick, idles afterwards so that what the chosen entry posts has run before
		// returning.
		boolean picked = pick(a, position, titleRes);
		idle();
		return picked;
	}

	/** As {@link #longPress}, leaving what the entry posts unrun. */
	boolean pick(Activity a, int position, int titleRes) {
		row(a, position).performLongClick();
		idle();
		// The long press is expected to show a platform AlertDialog listing the context menu.
		// Entries are matched by their title text, not by menu id.
		ListView list = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			if(app.getString(titleRes).equals(((MenuItem)list.getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(list).performItemClick(i);
				return true;
			}
		}
		// When no entry matches, the menu is dismissed so that later getLatestDialog checks do not
		// find it still showing.
		ShadowDialog.getLatestDialog().dismiss();
		return false;
	}

	static RecyclerView list(Activity a) {
		// Laying out at 480x800 makes the RecyclerView bind the rows that fit, so
		// findViewHolderForAdapterPosition can return their holders.
		RecyclerView list = (RecyclerView)a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static View row(Activity a, int position) {
		return list(a).findViewHolderForAdapterPosition(position).itemView;
	}

	static String rowTitle(Activity a, int position) {
		return ((TextView)row(a, position).findViewById(R.id.row_title)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static boolean shown(Dialog d, int id) {
		return d.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String stored(String key) {
		return app.getSharedPreferences("com.telbevik.naaperusuryaindiasongs.AudioActivity", 0).getString(key, null);
	}

	/** The track info dialog, once the fetch behind the progress dialog has shown it. */
	Dialog info() throws InterruptedException {
		// Polls up to 250 times, 20 ms apart (about 5 s), because the track info fetch runs off
		// the main thread. It returns once no ProgressDialog is showing and the latest dialog is a
		// showing support AlertDialog.
		for(int i = 0; i < 250; i++) {
			idle();
			boolean fetching = false;
			for(Dialog shown : ShadowDialog.getShownDialogs()) {
				fetching |= shown instanceof ProgressDialog && shown.isShowing();
			}
			Dialog d = ShadowDialog.getLatestDialog();
			if(!fetching && d instanceof AlertDialog && d.isShowing()) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	void assertPlaying(Activity a, String title) {
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(a, R.id.track_title));
		assertTrue(!shown(a, R.id.play) && shown(a, R.id.pause));
	}

	void allowWriteSettings(boolean allow) {
		// MODE_ERRORED stands for a refused write-settings op, and MODE_ALLOWED for a granted one.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Title, the rows, the music controls and the ad area. */
	@Test
	public void opensWithTitleRowsAndControls() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			assertEquals(app.getString(id(screen, "string", "_activity_title")), a.getTitle().toString());
			// The screens' own arrays are expected to hold three tones, with Middle tone second.
			assertEquals(3, list(a).getAdapter().getItemCount());
			assertEquals("Middle tone", rowTitle(a, 1));
			assertEquals("A short middle tone", ((TextView)row(a, 1).findViewById(R.id.row_description)).getText().toString());
			assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
			for(int control : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
				assertTrue(shown(a, control));
			}
			assertEquals("0:00", text(a, R.id.time_current));
			assertEquals(app.getString(R.string.no_track), text(a, R.id.track_title));
			assertNotNull(a.findViewById(R.id.contentAdLayout));
		});
	}

	/** A tapped row plays; title, buttons, times and the row's play state follow. */
	@Test
	public void tapPlaysTheRow() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			row(a, 1).performClick();
			run();
			assertPlaying(a, "Middle tone");
			// The indicator is expected to carry a drawable only on the playing row.
			assertNotNull(((ImageView)row(a, 1).findViewById(R.id.row_indicator)).getDrawable());
			assertNull(((ImageView)row(a, 0).findViewById(R.id.row_indicator)).getDrawable());
			// 2000 comes from the media info set in setUp, and 2000 ms shows as "0:02".
			assertEquals(2000, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
			assertEquals("0:02", text(a, R.id.time_total));
		});
	}

	/** The controls drive the service; without one only the selection moves. */
	@Test
	public void controlsPlayPauseStopPreviousNext() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			click(a, R.id.play);
			assertPlaying(a, "Low tone");
			click(a, R.id.pause);
			assertTrue(service.isPaused() && shown(a, R.id.play) && !shown(a, R.id.pause));
			click(a, R.id.play);
			assertPlaying(a, "Low tone");
			click(a, R.id.next);
			assertPlaying(a, "Middle tone");
			click(a, R.id.prev);
			assertPlaying(a, "Low tone");
			menu(a, R.id.stop);
			assertTrue(service.isStopped() && shown(a, R.id.play));
			assertEquals("", text(a, R.id.track_title));
			// The next screen, with the same tones, takes over the track that plays, after one of its own
			Activity b = startNext(screen);
			click(b, R.id.play);
			menu(b, R.id.stop);
			// Screen a plays again on the shared service after b stopped it. b's play is then
			// expected to show that track, Low tone, with its row 0 indicator set.
			click(a, R.id.play);
			click(b, R.id.play);
			assertPlaying(b, "Low tone");
			assertNotNull(((ImageView)row(b, 0).findViewById(R.id.row_indicator)).getDrawable());
		});
		// With AudioService unbindable, the screens run without a service. From no selection, next
		// moves to rows 0, 1 and 2 and prev back to 1, so sharing is expected to name Middle tone.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		each(screen -> {
			Activity a = start(screen);
			click(a, R.id.next);
			click(a, R.id.next);
			click(a, R.id.next);
			click(a, R.id.prev);
			menu(a, R.id.share);
			assertEquals(app.getString(R.string.listening_to, "Middle tone"),
					shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		});
	}

	/** Dragging the seek bar seeks. */
	@Test
	public void seekBarSeeks() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			row(a, 0).performClick();
			run();
			SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
			// fromUser true stands for a drag to 1500 ms. The service position is expected to
			// follow, and 1500 ms shows as "0:01".
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
			run();
			assertEquals(1500, service.getCurrentPosition());
			assertEquals("0:01", text(a, R.id.time_current));
		});
	}

	/** Shuffle toggles and is stored, by the indicator (with a toast) and the menu. */
	@Test
	public void shuffleTogglesAndIsStored() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			click(a, R.id.indicator_shuffle);
			// Modes are stored by their enum names under the AudioActivity preferences.
			assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
			assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
			click(a, R.id.indicator_shuffle);
			assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
			assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
			menu(a, R.id.shuffle_mode_on);
			assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		});
	}

	/** Repeat cycles off, one, all and is stored; at a track's end the service follows it. */
	@Test
	public void repeatCyclesAndTheServiceFollows() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			// Each tap moves the repeat mode from OFF to ONE_TRACK, then to ALL_TRACKS, then back
			// to OFF.
			click(a, R.id.indicator_repeat);
			assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
			assertEquals(app.getString(R.string.repeating_current_song), toast());
			click(a, R.id.indicator_repeat);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
			assertEquals(app.getString(R.string.repeating_all_songs), toast());
			row(a, 2).performClick();
			run();
			// idleFor(2100) passes the 2000 ms duration so the track ends. Under ALL_TRACKS the
			// last row wraps to Low tone, while under OFF, below, the service stops instead.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertPlaying(a, "Low tone");
			click(a, R.id.indicator_repeat);
			assertEquals("OFF", stored("REPEAT_MODE"));
			assertEquals(app.getString(R.string.repeat_is_off), toast());
			row(a, 2).performClick();
			run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertTrue(service.isStopped() && shown(a, R.id.play));
			menu(a, R.id.repeat_mode_single);
			assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
		});
	}

	/** Track info of an asset, a remote file and live streams; cancel; a failed stream once. */
	@Test
	public void trackInfo() throws Exception {
		each(screen -> {
			// Three local servers: live answers every path with a page, dead answers 404, and slow
			// holds its answer for 800 ms.
			String live = serve(200, "<html><body>5,1,12,100,7,128,Some Song</body></html>", 0);
			String dead = serve(404, "", 0);
			String slow = serve(200, "", 800);
			tracks(screen, "ASSET", "tone_low.wav", "Low tone", "REMOTE", live + "/song.mp3", "Remote song",
					"STREAM", live + "/", "Live radio", "STREAM", dead + "/", "Dead radio", "STREAM", slow + "/", "Slow radio");
			// Metadata for the asset is registered under "asset@" plus its offset in the apk,
			// matching the file descriptor transform from setUp.
			try(AssetFileDescriptor asset = app.getAssets().openFd("tone_low.wav")) {
				ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
			}
			ShadowMediaMetadataRetriever.addMetadata(live + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Album");
			Activity a = start(screen);

			assertTrue(longPress(a, 0, R.string.audio_context_menu_track_info));
			Dialog d = info();
			assertEquals("Low tone", text(d, R.id.title_text));
			assertEquals("Tone Maker", text(d, R.id.artist_text));
			assertFalse(shown(d, R.id.album_text) || shown(d, R.id.shoutcast_text));
			assertEquals("About Low tone", text(d, R.id.description_text));
			d.cancel();

			longPress(a, 1, R.string.audio_context_menu_track_info);
			d = info();
			assertEquals("Remote song", text(d, R.id.title_text));
			assertEquals("Web Album", text(d, R.id.album_text));
			assertFalse(shown(d, R.id.artist_text));
			d.cancel();

			longPress(a, 2, R.string.audio_context_menu_track_info);
			d = info();
			assertEquals("Live radio\n\nSome Song", text(d, R.id.title_text));
			assertTrue(text(d, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
			assertFalse(shown(d, R.id.artist_text) || shown(d, R.id.year_text));
			d.cancel();

			// Asking twice must reach the dead server only once, so the failed stream is not
			// fetched a second time.
			for(int i = 0; i < 2; i++) {
				longPress(a, 3, R.string.audio_context_menu_track_info);
				d = info();
				assertEquals("Dead radio", text(d, R.id.title_text));
				assertFalse(shown(d, R.id.shoutcast_text));
				d.cancel();
			}
			assertEquals(1, hits.get(dead).get());

			longPress(a, 4, R.string.audio_context_menu_track_info);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			// The progress dialog is cancelled before the 800 ms answer arrives. After 1200 ms, no
			// info dialog is expected to appear, and the server is still expected to have been hit
			// only once.
			progress.cancel();
			Thread.sleep(1200);
			idle();
			assertFalse(d.isShowing() || progress.isShowing());
			assertEquals(1, hits.get(slow).get());
		});
	}

	/**
	 * Audio305677's own track info: its tag callback keeps the item's title over the tag's; a
	 * missing asset shows the item alone; a progress dialog brought back with no item toasts.
	 */
	@Test
	public void trackInfoOfAudio305677() throws Exception {
		each(Arrays.<Class<? extends Activity>>asList(Audio305677.class), screen -> {
			String remote = serve(200, "", 0) + "/song.mp3";
			tracks(screen, "REMOTE", remote, "Song", "ASSET", "missing.wav", "Gone");
			ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
			ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
			Activity a = start(screen);
			longPress(a, 0, R.string.audio_context_menu_track_info);
			Dialog d = info();
			assertEquals("Song", text(d, R.id.title_text));
			assertEquals("Tag artist", text(d, R.id.artist_text));
			d.cancel();

			longPress(a, 1, R.string.audio_context_menu_track_info);
			d = info();
			assertEquals("Gone", text(d, R.id.title_text));
			assertFalse(shown(d, R.id.artist_text) || shown(d, R.id.album_text));
			assertEquals("About Gone", text(d, R.id.description_text));
			d.cancel();

			// The screen turns before the missing asset's dialog is posted: the progress dialog
			// comes back with no item
			pick(a, 1, R.string.audio_context_menu_track_info);
			// Recreating before idling means the posted result meets the new activity instead of
			// the one that asked for it.
			controller.recreate();
			idle();
			assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
		});
	}

	/** A track as notification or alarm sound, through the write-settings and storage steps. */
	@Test
	public void setsSoundsThroughThePermissionSteps() throws Exception {
		each(screen -> {
			allowWriteSettings(false);
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Activity a = start(screen);
			assertTrue(longPress(a, 1, R.string.audio_context_menu_notification_sound));
			((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// With the write-settings op errored, the dialog's positive button is expected to
			// start ACTION_MANAGE_WRITE_SETTINGS for a result.
			ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			allowWriteSettings(true);
			// Delivering the result once the op is allowed is expected to lead to a storage
			// permission request. Granting that starts SetRingtoneService without run, so the
			// intent stays queued for the check below.
			shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
			ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
			Intent set = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals("Middle tone", ((AudioItem)set.getParcelableExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM")).title);
			assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE", -1));

			// Both permissions are now held, so the alarm entry is expected to start the service
			// with no dialogs.
			assertTrue(longPress(a, 2, R.string.audio_context_menu_alarm_sound));
			set = shadowOf(app).getNextStartedService();
			assertEquals("High tone", ((AudioItem)set.getParcelableExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM")).title);
			assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE", -1));
		});
	}

	/** Share a track (long-press menu) and what plays (options menu). */
	@Test
	public void sharesTrackAndWhatPlays() throws Exception {
		each(screen -> {
			Activity a = start(screen);
			assertTrue(longPress(a, 1, R.string.audio_context_menu_share));
			Intent sent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(app.getString(R.string.listening_to, "Middle tone"), sent.getStringExtra(Intent.EXTRA_TEXT));
			row(a, 2).performClick();
			run();
			menu(a, R.id.share);
			assertEquals(app.getString(R.string.listening_to, "High tone"),
					shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		});
	}

	/** An expandable list is expanded and saved, reloaded under a day, re-expanded by Refresh or when stale. */
	@Test
	public void playlistExpandedSavedReloadedRefreshed() throws Exception {
		each(screen -> {
			// Only %2$s is filled here; %1$s stays in the body so serve fills in the server's own
			// base.
			String feed = serve(200, String.format(RSS, "%1$s", "Second"), 0);
			tracks(screen, "FEED", feed + "/feed.xml", "Feed");
			Activity a = start(screen);
			assertEquals(2, list(a).getAdapter().getItemCount());
			assertEquals("Episode 2", rowTitle(a, 1));
			File saved = app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
			assertTrue(saved.exists());
			// One fetch at start is expected to leave the expanded list saved as the screen's name
			// plus _playlist.json.
			assertEquals(1, hits.get(feed).get());
			close();

			a = start(screen);
			assertEquals("Episode 2", rowTitle(a, 1));
			// The second start is expected to load the saved file without fetching. Refresh then
			// fetches again, which makes two hits.
			assertEquals(1, hits.get(feed).get());
			menu(a, R.id.refresh);
			assertEquals(2, hits.get(feed).get());
			close();

			JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
			// Back-dating the timestamp by 2 days (172800000 ms) is expected to make the next
			// start treat the file as stale and fetch a third time.
			json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
			try(FileOutputStream out = new FileOutputStream(saved)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			a = start(screen);
			assertEquals(3, hits.get(feed).get());
			assertEquals("Episode 1", rowTitle(a, 0));
		});
	}

	/** Go to current track. */
	@Test
	public void goToCurrentTrackToasts() throws Exception {
		each(screen -> {
			menu(start(screen), R.id.goto_current_track);
			assertEquals(app.getString(R.string.no_current_track), toast());
		});
	}

	/** Rotation brings back the track info dialog, its scroll, the status text and the refresh state. */
	@Test
	public void rotationKeepsDialogStatusAndRefresh() throws Exception {
		each(screen -> {
			StringBuilder lines = new StringBuilder();
			// 80 lines make the description long enough for the scroll view to scroll to 120.
			for(int i = 0; i < 80; i++) {
				lines.append("line ").append(i).append('\n');
			}
			String feed = serve(200, String.format(RSS, "%1$s", lines), 0);
			tracks(screen, "FEED", feed + "/feed.xml", "Feed");
			Activity a = start(screen);
			// Playing and then stopping leaves an empty track title, which the recreated screen
			// must show as well.
			row(a, 0).performClick();
			run();
			menu(a, R.id.stop);
			longPress(a, 1, R.string.audio_context_menu_track_info);
			Dialog d = info();
			d.findViewById(R.id.scrollview).scrollTo(0, 120);
			// Refresh: the manager is still expanding while the screen turns
			gate = new CountDownLatch(1);
			shadowOf(a).clickMenuItem(R.id.refresh);
			// The manager runs on its own thread, so it blocks on the gate while the test thread
			// recreates the screen.
			Thread manager = new Thread(handler(shadowOf(app).getNextStartedService()));
			manager.start();
			// Waits up to about 5 s for the refresh request to reach the server; the first hit was
			// the expansion at start.
			for(int i = 0; i < 500 && hits.get(feed).get() < 2; i++) {
				Thread.sleep(10);
			}

			// ManagedDialogs lets Activity's own code restore the track info dialog and its scroll
			// position. The refresh action view is expected to show progress while the manager is
			// still held.
			a = controller.recreate().get();
			idle();
			d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals("Episode 2", text(d, R.id.title_text));
			assertEquals(120, d.findViewById(R.id.scrollview).getScrollY());
			assertEquals("", text(a, R.id.track_title));
			MenuItem refresh = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			assertNotNull(refresh.getActionView());
			// Opening the gate releases the held answer, and join waits for the manager to finish.
			// run then delivers its broadcasts, after which the action view is expected to be
			// cleared.
			gate.countDown();
			gate = null;
			manager.join();
			run();
			assertNull(refresh.getActionView());
		});
	}

	/** The checks the screens make: no playlist, no selected item, live stream, refused permission, no storage, no telephony. */
	@Test
	public void errorPathsTheScreensCheck() throws Exception {
		each(screen -> {
			// The feed URL has no server behind it. With run false its manager never runs, so next
			// is expected to find no playlist.
			tracks(screen, "FEED", "http://127.0.0.1/feed.xml", "Feed");
			Activity a = start(screen, false);
			a.findViewById(R.id.next).performClick();
			assertEquals(app.getString(R.string.error_no_playlist), toast());
			close();

			tracks(screen, "ASSET", "tone_low.wav", "Low tone", "STREAM", "http://127.0.0.1/live", "Live");
			allowWriteSettings(true);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			a = start(screen);
			// A context item built by hand, with no long-pressed row behind it, is expected to
			// make the screen toast that it has no selected item.
			RoboMenuItem share = new RoboMenuItem(7);
			share.setGroupId(4);
			a.onContextItemSelected(share);
			assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());

			// Row 1 is the STREAM track, which is expected to be refused as a notification sound.
			longPress(a, 1, R.string.audio_context_menu_notification_sound);
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), toast());

			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			longPress(a, 0, R.string.audio_context_menu_alarm_sound);
			ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
			// After a denied permission result, no service is expected to be started.
			a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
			assertNull(shadowOf(app).getNextStartedService());

			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			longPress(a, 0, R.string.audio_context_menu_alarm_sound);
			assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), toast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			TelephonyManager phone = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
			// Without telephony the ringtone entry is expected to be missing from the menu. A
			// hand-built item in its place is then expected to toast the wifi message and start
			// nothing.
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertFalse(longPress(a, 0, R.string.audio_context_menu_ringtone));
			RoboMenuItem ringtone = new RoboMenuItem(0);
			ringtone.setGroupId(1);
			a.onContextItemSelected(ringtone);
			assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
			assertNull(shadowOf(app).getNextStartedService());
			shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		});
	}
}
