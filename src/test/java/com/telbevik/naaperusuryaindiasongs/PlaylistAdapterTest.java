package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTracksAndPassTapAndLongPressToListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.Builder(activity).addTracks(activity,
				R.array.Audio305624_track_files, R.array.Audio305624_track_titles,
				R.array.Audio305624_track_descriptions, R.array.Audio305624_track_types).build();
		playlist.getItem(2).title = "";
		playlist.getItem(2).description = "";
		playlist.setCurrentIndex(0);
		playlist.playerState = AudioService.PlaybackState.Playing;
		final List<Integer> selected = new ArrayList<>();
		final List<Integer> menus = new ArrayList<>();
		PlaylistAdapter adapter = new PlaylistAdapter(activity,
				new PlaylistAdapter.OnTrackSelectedListener() {
					@Override
					public void onTrackSelected(int position) {
						selected.add(position);
					}
				},
				new PlaylistAdapter.OnTrackContextListener() {
					@Override
					public void onCreateTrackContextMenu(ContextMenu menu, int position) {
						assertNotNull(menu);
						menus.add(position);
					}
				},
				playlist, R.layout.audio_list_row_audio305624);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		View first = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Low tone", ((TextView)first.findViewById(R.id.row_title)).getText().toString());
		assertNotNull(((ImageView)first.findViewById(R.id.row_indicator)).getDrawable());
		View last = list.findViewHolderForAdapterPosition(2).itemView;
		// No title: the uri; no description: hidden; not current: no indicator
		assertEquals("tone_high.wav", ((TextView)last.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.GONE, last.findViewById(R.id.row_description).getVisibility());
		assertNull(((ImageView)last.findViewById(R.id.row_indicator)).getDrawable());

		View second = list.findViewHolderForAdapterPosition(1).itemView;
		second.performClick();
		assertEquals(1, selected.size());
		assertEquals(1, (int)selected.get(0));
		second.performLongClick();
		assertEquals(1, menus.size());
		assertEquals(1, (int)menus.get(0));
	}
}
