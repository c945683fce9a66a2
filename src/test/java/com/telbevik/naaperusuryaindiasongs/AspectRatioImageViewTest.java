package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A 200x100 drawable measured within 300x120 */
	private static AspectRatioImageView measure(AspectRatioImageView view) {
		GradientDrawable d = new GradientDrawable();
		d.setSize(200, 100);
		view.setImageDrawable(d);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
		return view;
	}

	private static AspectRatioImageView view(String adjust, String widthRatio) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		if(widthRatio != null) {
			attrs.addAttribute(R.attr.parentId, "@id/recycler")
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		return new AspectRatioImageView(app, attrs.build());
	}

	@Test
	public void sizesToDrawableByAttributes() {
		// Both: the tighter limit (height 120) scales 200x100 to 240x120
		AspectRatioImageView both = measure(view("width|height", null));
		assertEquals(240, both.getMeasuredWidth());
		assertEquals(120, both.getMeasuredHeight());

		// Width only: the width stays, the height follows the ratio
		AspectRatioImageView width = measure(view("width", null));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// Height only: the height stays, the width follows the ratio
		AspectRatioImageView height = measure(view("height", null));
		assertEquals(240, height.getMeasuredWidth());
		assertEquals(120, height.getMeasuredHeight());
	}

	@Test
	public void ancestorWithIdCapsTheLimits() {
		Application app = RuntimeEnvironment.getApplication();
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(app);
		ancestor.addView(parent);

		// Width cap 400 * 0.5 = 200 is below the spec's 300
		AspectRatioImageView capped = view("width|height", "0.5");
		parent.addView(capped);
		measure(capped);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		// A ratio of 1.0 on both sides skips the cap
		AspectRatioImageView uncapped = view("width|height", "1.0");
		parent.addView(uncapped);
		measure(uncapped);
		assertEquals(240, uncapped.getMeasuredWidth());

		// In a window with no ancestor of that id the walk ends at the root: the spec's limits stand
		AspectRatioImageView unmatched = view("width|height", "0.5");
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
		measure(unmatched);
		assertEquals(240, unmatched.getMeasuredWidth());
	}
}
