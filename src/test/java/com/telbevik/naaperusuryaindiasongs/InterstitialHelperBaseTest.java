/*
 * Tests InterstitialHelperBase in two parts: how show hands its pending action over depending on
 * the ad display state, and how the static STATE_CHANGED receiver records the first paused item.
 * Helper stands in for a real ad with a settable state and show result, and Action counts its runs
 * so each case can check the action ran exactly once or not at all.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	/** An ad helper whose state and show result the test sets */
	private static class Helper extends InterstitialHelperBase {
		int state = AdDisplayState.NONE;
		boolean shows;

		@Override
		protected boolean isLoaded(Activity activity) {
			// isLoaded and tryShow both return shows, so one flag decides whether an ad is shown.
			return shows;
		}

		@Override
		protected boolean isEligible() {
			return true;
		}

		@Override
		protected boolean tryShow(Activity activity) {
			return shows;
		}

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected void load() {
		}
	}

	/** Counts its runs */
	private static class Action implements Runnable {
		int runs;

		@Override
		public void run() {
			runs++;
		}
	}

	@Test
	public void showRunsPendingActionByState() {
		Helper helper = new Helper();
		Action action = new Action();

		// No ad shown: runs at once
		assertFalse(helper.show(null, action));
		assertEquals(1, action.runs);

		// BEFORE_SHOW runs it first, and only once although no ad shows either
		helper.state = AdDisplayState.BEFORE_SHOW;
		action = new Action();
		helper.show(null, action);
		assertEquals(1, action.runs);

		// An ad that has already closed
		helper.shows = true;
		helper.state = AdDisplayState.AFTER_SHOW;
		action = new Action();
		assertTrue(helper.show(null, action));
		assertEquals(1, action.runs);

		// A showing ad defers it to the stop or destroy that follows
		helper.state = AdDisplayState.SHOWING;
		action = new Action();
		assertTrue(helper.show(null, action));
		// While the state is still SHOWING, neither hook runs the action.
		helper.onStopped();
		helper.onDestroyed();
		assertEquals(0, action.runs);
		// Under ON_STOP only onStopped runs it; onDestroyed does not.
		helper.state = AdDisplayState.ON_STOP;
		helper.onDestroyed();
		assertEquals(0, action.runs);
		helper.onStopped();
		assertEquals(1, action.runs);

		action = new Action();
		helper.state = AdDisplayState.SHOWING;
		helper.show(null, action);
		// Under ON_DESTROY onDestroyed runs it, and the later onStopped does not run it a second
		// time.
		helper.state = AdDisplayState.ON_DESTROY;
		helper.onDestroyed();
		helper.onStopped();
		assertEquals(1, action.runs);
	}

	private static void sendState(Application app, AudioService.PlaybackState state, AudioItem item) {
		Intent intent = new Intent("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(app.getPackageName());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE", state.name());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.CURRENT_ITEM", item);
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before sendState returns, so the asserts
		// see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverRecordsFirstPausedItem() {
		Application app = RuntimeEnvironment.getApplication();
		AudioItem first = new AudioItem("a.wav", "A", "", AudioItem.TrackType.ASSET);
		AudioItem second = new AudioItem("b.wav", "B", "", AudioItem.TrackType.ASSET);
		// pausedItem is static, so it is reset here and the receiver is unregistered in finally to
		// keep state from reaching other tests.
		InterstitialHelperBase.pausedItem = null;
		InterstitialHelperBase.registerReceiver(app);
		try {
			InterstitialHelperBase.awaitingPause = true;
			sendState(app, AudioService.PlaybackState.Playing, first);
			assertEquals(null, InterstitialHelperBase.pausedItem);

			// The first Paused broadcast after awaitingPause is set records its item and clears
			// the flag; the Playing one before it recorded nothing.
			sendState(app, AudioService.PlaybackState.Paused, first);
			assertTrue(first.matches(InterstitialHelperBase.pausedItem));
			assertFalse(InterstitialHelperBase.awaitingPause);

			// Later pauses are ignored until awaitingPause is set again
			AudioItem recorded = InterstitialHelperBase.pausedItem;
			sendState(app, AudioService.PlaybackState.Paused, second);
			assertSame(recorded, InterstitialHelperBase.pausedItem);
		}
		finally {
			InterstitialHelperBase.unregisterReceiver(app);
		}
	}
}
