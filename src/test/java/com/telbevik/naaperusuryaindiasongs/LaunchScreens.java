/*
 * Registers the service binding before each screen is built, so the bindService call the screen
 * makes during setup reaches a real AudioService instance. Measuring and laying out the decor view
 * before idling the main looper gives the RecyclerView fixed bounds, so only rows laid out within
 * 800 pixels get printed. Every label is read through text, which turns an absent, hidden or
 * non-text view into an empty string rather than failing.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test of the suite): opens each MAIN/LAUNCHER activity under Robolectric,
 * prints its title, rows and controls, and draws it at 480x800 into target/screen-&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreens {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package filter limits the query to this app's own launcher entries. Each result's
		// activityInfo.name is loaded by reflection and must be an Activity subclass, or
		// asSubclass throws ClassCastException.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// A new AudioService is created for every screen. Its onBind(null) binder is what
			// Robolectric returns to the screen's bindService for that component.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					Robolectric.buildService(AudioService.class).create().get().onBind(null));
			Activity a = Robolectric.buildActivity(type).setup().get();
			View decor = a.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			// Runs the adapter updates and other work posted during setup and layout before any
			// view is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + type.getSimpleName() + ": " + ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
			RecyclerView rows = (RecyclerView) a.findViewById(R.id.recycler);
			// getChildCount counts only the row views attached after layout, not the adapter's
			// full item count.
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				System.out.println("  row: " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
			}
			StringBuilder shown = new StringBuilder("  controls:");
			int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
			for (int id : ids) {
				// The result of findViewById is used directly, so every id in ids must exist in
				// each launcher screen's layout.
				if (a.findViewById(id).getVisibility() == View.VISIBLE) {
					shown.append(' ').append(a.getResources().getResourceEntryName(id));
				}
			}
			SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
			System.out.println(shown + "; seek bar " + seek.getProgress() + "/" + seek.getMax()
					+ (seek.isEnabled() ? "" : " (disabled)") + "; " + text(decor, R.id.time_current) + " / "
					+ text(decor, R.id.time_total) + "; now playing: " + text(decor, R.id.track_title));
			// ARGB_8888 at the same 480x800 the decor was laid out to, so the drawing matches the
			// printed state.
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen-" + type.getSimpleName() + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/**
	 * Returns "" for a missing id, a non-TextView or any visibility other than VISIBLE. For
	 * example, a GONE time_total prints as an empty field.
	 */
	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}
}
