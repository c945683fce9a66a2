package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

	/** A canvas that reports itself as hardware accelerated, with its own limits */
	private static class HardwareCanvas extends Canvas {
		@Override
		public boolean isHardwareAccelerated() {
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			return 4096;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return 8192;
		}
	}

	@Test
	public void recordsLimitsOfHardwareCanvasOnFirstDraw() {
		MaxTextureSize.width = 2048;
		MaxTextureSize.height = 2048;
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// A software canvas leaves the limits
		assertEquals(2048, MaxTextureSize.width);

		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		layout.draw(new HardwareCanvas());
		assertEquals(4096, MaxTextureSize.width);
		assertEquals(8192, MaxTextureSize.height);
		// Later passes skip drawing
		assertTrue(layout.willNotDraw());
	}
}
