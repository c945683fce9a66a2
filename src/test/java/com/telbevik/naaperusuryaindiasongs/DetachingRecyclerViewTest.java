/*
 * Checks that a DetachingRecyclerView keeps its adapter while it is attached to a window and has
 * none once it is removed. The list goes into a FrameLayout set as an activity's content, so
 * adding it attaches it to the window and removing it detaches it.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

	@Test
	public void dropsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		// A minimal adapter with one item, enough to be set and later looked for.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		};
		list.setAdapter(adapter);
		content.addView(list);
		assertTrue(list.isAttachedToWindow());
		assertSame(adapter, list.getAdapter());

		// Removing the list from its parent detaches it from the window; the adapter is gone
		// afterwards.
		content.removeView(list);
		assertNull(list.getAdapter());
	}
}
