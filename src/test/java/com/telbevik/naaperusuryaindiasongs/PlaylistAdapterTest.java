/*
 * Builds a playlist from the Audio305624 arrays inside a bare Activity, then blanks the title and
 * description of the third item. It shows the playlist through a PlaylistAdapter in a RecyclerView
 * with a linear layout manager and checks the bound row at position 2. The test expects the
 * adapter to fall back to the item's URI for an empty title and to hide the description view.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows that no screen's arrays hold: one with no title, no description. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void untitledRowShowsItsUriAndNoDescription() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.Builder(activity).addTracks(activity,
				R.array.Audio305624_track_files, R.array.Audio305624_track_titles,
				R.array.Audio305624_track_descriptions, R.array.Audio305624_track_types).build();
		// Both fields are set to "" after build, so the rows come from the real arrays with only
		// this one item changed.
		playlist.getItem(2).title = "";
		playlist.getItem(2).description = "";
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, null, null, playlist, R.layout.audio_list_row_audio305624));
		activity.setContentView(list);
		// Idling lets the RecyclerView lay out and bind its rows, so
		// findViewHolderForAdapterPosition(2) returns a holder instead of null.
		shadowOf(Looper.getMainLooper()).idle();

		View last = list.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("tone_high.wav", ((TextView)last.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.GONE, last.findViewById(R.id.row_description).getVisibility());
	}
}
