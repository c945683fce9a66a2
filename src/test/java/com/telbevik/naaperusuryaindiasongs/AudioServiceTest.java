/*
 * Drives AudioService through its start commands with Robolectric's MediaPlayer shadow and checks
 * the broadcasts it sends, in order. setUp loads the asset playlist, gives every source a 10 s
 * duration prepared in 100 ms, and records each broadcast as "NAME value" in events. run advances
 * the main looper's clock and hands back what arrived meanwhile, while tests also read the
 * service's and playlist's state directly.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String X = "com.telbevik.naaperusuryaindiasongs.";

	private final List<String> events = new ArrayList<String>();
	private Application app;
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every source is a 10 s track, prepared in 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		playlist = new Playlist.Builder(app).addTracks(app, R.array.Audio305624_track_files,
				R.array.Audio305624_track_titles, R.array.Audio305624_track_descriptions,
				R.array.Audio305624_track_types).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		// As the screens listen
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			filter.addAction(X + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cuts X and "broadcast." (10 characters) off the action, so X +
				// "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
				String name = intent.getAction().substring(X.length() + 10);
				String[] extras = {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
				// The value starts as the seek position, or -1 when absent, and is replaced by
				// whichever string extra the broadcast carries.
				Object value = intent.getIntExtra(X + "extra.SEEK_POSITION", -1);
				for (String extra : extras) {
					if (intent.hasExtra(X + "extra." + extra)) {
						value = intent.getStringExtra(X + "extra." + extra);
					}
				}
				events.add(name + " " + value);
			}
		}, filter);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		// -2 sends no TRACK_INDEX at all, unlike -1, which the tests pass as a real value.
		if (index != -2) {
			intent.putExtra(X + "extra.TRACK_INDEX", index);
		}
		// Calls onStartCommand directly, so the command runs at once on the test thread.
		service.onStartCommand(intent, 0, 1);
	}

	// Runs the main looper for ms and returns the broadcasts received meanwhile.
	private List<String> run(long ms) {
		// Advancing the clock lets the shadow player finish its 100 ms prepare and reach scheduled
		// completions and errors.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		List<String> received = new ArrayList<String>(events);
		events.clear();
		return received;
	}

	@Test
	public void playPauseSeekStop() {
		send(service.getPlayAction(), 1);
		// 200 ms covers the 100 ms prepare, so both Preparing and Playing arrive.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Middle tone", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), run(200));
		assertEquals(10000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
		assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals("Middle tone", service.getNowPlayingText());

		send(service.getPauseAction(), -2);
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), run(10));
		send(service.getPauseAction(), -2);
		// A second PAUSE resumes the track.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), run(10));
		send(service.getPauseAction(), -2);
		// PLAY of the paused track resumes it; PLAY of the playing one keeps it. Both tell its text and state.
		send(service.getPlayAction(), 1);
		send(service.getPlayAction(), -2);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "NOW_PLAYING_TEXT_CHANGED Middle tone", "STATE_CHANGED Playing",
				"NOW_PLAYING_TEXT_CHANGED Middle tone", "STATE_CHANGED Playing"), run(10));

		service.seekTo(4000);
		assertEquals(Arrays.asList("POSITION_CHANGED 4000"), run(10));
		assertTrue(service.getCurrentPosition() >= 4000);

		send(service.getStopAction(), -2);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), run(10));
		assertSame(AudioItem.empty(), service.getCurrentItem());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// Nothing to seek when stopped
		service.seekTo(100);
		assertEquals(0, run(10).size());
	}

	@Test
	public void previousAtTheStartKeepsTheTrack() {
		// -1: the first track
		send(service.getPlayAction(), -1);
		run(200);
		// At the start without repeat: no broadcast, the track goes on.
		send(service.getPreviousAction(), -2);
		assertEquals(0, run(200).size());
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void completionRepeatsOneTrack() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		run(200);
		// The first 200 ms start the track; 10100 ms more pass its 10 s end, and the repeat starts
		// the same track again.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Low tone", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), run(10100));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void errorsStopThenReport() {
		// Index out of range
		send(service.getPlayAction(), 3);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_no_playlist)), run(10));

		// A source the player cannot open
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		send(service.getPlayAction(), 0);
		List<String> received = run(200);
		// The first broadcast is not checked; the rest show a failed open going from Preparing to
		// Stopped with one ERROR.
		assertEquals("STATE_CHANGED Preparing", received.get(1));
		assertEquals("STATE_CHANGED Stopped", received.get(2));
		assertTrue(received.get(3).startsWith("ERROR "));
		assertEquals(4, received.size());

		// A track failing while it plays
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
			// An error with what 1 and extra 0 at 1000 ms into the track; subList(3, 5) skips the
			// three start broadcasts.
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR MediaPlayer error 1, 0"),
				run(1500).subList(3, 5));

		// Moving on by itself, the service retries as many times as the playlist has tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Reset so the count below covers only this run.
		service.errorCount = 0;
		service.setLooping(true);
		send(service.getPlayAction(), 1);
		received = run(10);
		assertEquals(3, service.errorCount);
		assertEquals(4 * 2 + 2, received.size());
		assertEquals("STATE_CHANGED Stopped", received.get(8));
	}
}
