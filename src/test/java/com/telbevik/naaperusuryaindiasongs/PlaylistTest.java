/*
 * Tests Playlist on its own, without services or screens. list builds plain playlists and walk
 * records the display indexes that next returns from an unset current index. The tests check the
 * repeat, shuffle and advance-reason rules, then the matches, isEqualTo, hasSameOrder and indexOf
 * comparisons, then a save and load round trip through PlaylistLoader using app-private files.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	// A playlist of n plain tracks t0..tn-1, built as the manager's expander builds it
	static Playlist list(String id, int n) {
		// For n = 3 the names are t0.wav, t1.wav and t2.wav. The same array fills the first two
		// arguments of expand, and the last two are empty.
		String[] files = new String[n];
		for(int i = 0; i < n; i++) {
			files[i] = "t" + i + ".wav";
		}
		return new Playlist.Builder(id, "name").expand(files, files, new String[0], new String[0]).build();
	}

	// The display indexes next(reason) visits from no current track until it gives -1
	private static List<Integer> walk(Playlist p, Playlist.AdvanceReason reason) {
		List<Integer> visited = new ArrayList<Integer>();
		p.setCurrentIndex(-1);
		// The size bound stops modes that never return -1, such as ALL_TRACKS, after at most size
		// + 1 indexes. A walk of a 3-track list can therefore show a repeat, but it never loops
		// forever.
		for(int i = p.next(reason); i != -1 && visited.size() <= p.size(); i = p.next(reason)) {
			visited.add(i);
		}
		return visited;
	}

	@Test
	public void nextAndPreviousFollowRepeatShuffleAndReason() {
		Playlist p = list("a", 3);
		// OFF: MANUAL stays on the last track, AUTOMATIC clears the index (the service stops)
		assertEquals(Arrays.asList(0, 1, 2), walk(p, Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(1, p.previous());
		assertEquals(0, p.previous());
		// With repeat OFF, previous at index 0 is expected to return -1 and leave the current
		// index on 0.
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());
		assertEquals(Arrays.asList(0, 1, 2), walk(p, Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(-1, p.getCurrentIndex());
		// ONE_TRACK repeats only when a track ends
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// Under ONE_TRACK, AUTOMATIC returns the same index 1. MANUAL moves on to 2 and then gives
		// -1 at the end, as OFF does.
		assertEquals(1, p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The current index is still 2 after the MANUAL -1 above. ALL_TRACKS therefore wraps it to
		// 0, previous goes back to 2, and next returns to 0.
		assertEquals(0, p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.previous());
		assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));

		// SHUFFLE plays every track once in a drawn order, without reordering the display
		Playlist s = list("s", 20);
		s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> order = walk(s, Playlist.AdvanceReason.AUTOMATIC);
		List<Integer> sorted = new ArrayList<Integer>(order);
		java.util.Collections.sort(sorted);
		// Sorting the shuffled walk must give 0-19, the same as an unshuffled 20-track walk, so
		// every track appears exactly once. The drawn order must differ from that, and a second
		// walk must repeat it until shuffle() draws again.
		assertEquals(walk(list("x", 20), Playlist.AdvanceReason.AUTOMATIC), sorted);
		assertNotEquals(sorted, order);
		assertEquals(order, walk(s, Playlist.AdvanceReason.AUTOMATIC));
		assertEquals("t0.wav", s.getUri(0));
		// Starting from the last track of the drawn order, ALL_TRACKS is expected to wrap to the
		// order's first track. previous then returns to the last.
		s.setCurrentIndex(order.get(19));
		s.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals((int)order.get(0), s.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals((int)order.get(19), s.previous());
		s.repeatMode = Playlist.RepeatMode.OFF;
		// shuffle() draws a new order, so a walk from -1 is expected to differ from the one
		// recorded above.
		s.shuffle();
		assertNotEquals(order, walk(s, Playlist.AdvanceReason.MANUAL));
		// back to SEQUENTIAL: display order again
		s.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertEquals(sorted, walk(s, Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void matchesIsEqualToAndHasSameOrderCompareIdContentAndOrder() {
		Playlist a = list("a", 20);
		Playlist b = list("a", 20);
		Playlist shorter = list("a", 19);
		// The expected results show matches depends on the id and not the track count, unlike
		// isEqualTo. Two null ids do not match each other, and a null argument does not match.
		assertTrue(a.matches(shorter));
		assertFalse(a.isEqualTo(shorter));
		assertFalse(a.matches(list("b", 20)));
		assertFalse(list(null, 1).matches(list(null, 1)));
		assertFalse(a.matches(null));
		assertTrue(a.isEqualTo(b));
		assertTrue(a.hasSameOrder(b));

		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling changes the play order but not the contents. isEqualTo still holds, while
		// hasSameOrder fails against the unshuffled a.
		b.shuffle();
		assertTrue(a.isEqualTo(b));
		assertFalse(a.hasSameOrder(b));
		assertTrue(b.hasSameOrder(b));

		AudioItem item = b.getItem(5);
		assertEquals(5, a.indexOf(item));
		assertEquals(5, a.indexOf(item.uri));
		// Same URI but a different title is not found, so indexOf by item compares more than the
		// URI.
		assertEquals(-1, a.indexOf(new AudioItem(item.uri, "other title", null, null)));
		assertEquals(-1, a.indexOf(AudioItem.empty()));
	}

	@Test
	public void loaderRoundTripKeepsEveryFieldAndTheBuildTime() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Playlist p = list("a", 3);
		p.description = "d";
		p.artist = "ar";
		p.genre = "g";
		p.artwork = "aw";
		p.activityClassName = "x.A";
		p.source = Playlist.PlaylistSource.AUTOMATIC;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.playerState = AudioService.PlaybackState.Paused;
		p.getItem(1).album = "al";
		p.getItem(2).trackType = AudioItem.TrackType.STREAM;
		p.setCurrentIndex(2);
		p.timestamp = 12345L;
		// save writes to the app's private files under that name, and the loader below reads the
		// same file back.
		new Playlist.PlaylistLoader(p).save(c, "t_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(c, "t_playlist.json");
		assertFalse(loader.isFailed());
		assertEquals(12345L, loader.timestamp);
		Playlist q = loader.createPlaylist(c);
		assertTrue(q.isEqualTo(p));
		// folder was never set yet comes back as "". Each expected value pairs with the field at
		// the same place in the second list.
		assertEquals(Arrays.asList("a", "name", "d", "ar", "g", "aw", "", "x.A", 12345L, 2, "al"),
				Arrays.asList(q.id, q.name, q.description, q.artist, q.genre, q.artwork, q.folder,
						q.activityClassName, q.timestamp, q.getCurrentIndex(), q.getItem(1).album));
		assertEquals(Arrays.asList(Playlist.PlaylistSource.AUTOMATIC, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.ShuffleMode.SHUFFLE, AudioService.PlaybackState.Paused, AudioItem.TrackType.STREAM),
				Arrays.asList(q.source, q.repeatMode, q.shuffleMode, q.playerState, q.getItem(2).trackType));
		// Item 0's artist was never set and is expected to stay null through the save and load.
		assertNull(q.getItem(0).artist);

		try {
			// A missing file is expected to throw FileNotFoundException from load rather than mark
			// the loader as failed.
			new Playlist.PlaylistLoader().load(c, "absent.json");
			fail();
		}
		catch(FileNotFoundException expected) {
		}
		FileOutputStream out = c.openFileOutput("bad.json", Context.MODE_PRIVATE);
		// The JSON is truncated. load is expected not to throw but to set isFailed, after which
		// createPlaylist returns null.
		out.write("{\"items\": [".getBytes("UTF-8"));
		out.close();
		loader = new Playlist.PlaylistLoader();
		loader.load(c, "bad.json");
		assertTrue(loader.isFailed());
		assertNull(loader.createPlaylist(c));
	}
}
