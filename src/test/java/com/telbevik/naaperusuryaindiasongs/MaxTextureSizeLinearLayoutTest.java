package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaxTextureSizeLinearLayoutTest {

	@Test
	public void screenRecordsLimitsOfHardwareCanvasOnFirstDraw() {
		MaxTextureSize.width = -1;
		MaxTextureSize.height = -1;
		Application app = RuntimeEnvironment.getApplication();
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(app, null);
		software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// A software canvas leaves the limits
		assertEquals(-1, MaxTextureSize.width);

		// A screen as the app starts it, with the service it binds, drawn as a hardware-accelerated
		// window is: into a RenderNode's canvas (View casts a window's hardware canvas to
		// RecordingCanvas, so no plain Canvas can stand for it). Native graphics skip views with
		// empty bounds, as a device does.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		View window = Robolectric.buildActivity(Audio305624.class).setup().get().getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		RecordingCanvas canvas = new RenderNode("window").beginRecording(480, 800);
		window.draw(canvas);
		assertEquals(canvas.getMaximumBitmapWidth(), MaxTextureSize.width);
		assertEquals(canvas.getMaximumBitmapHeight(), MaxTextureSize.height);
		// Later passes skip drawing
		MaxTextureSize.width = -1;
		window.draw(canvas);
		assertEquals(-1, MaxTextureSize.width);
	}
}
