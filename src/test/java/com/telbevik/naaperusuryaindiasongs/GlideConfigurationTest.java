package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModuleSetsDecodeFormatWhenGlideStarts() throws Exception {
		// Glide.get reads the module from the manifest meta-data and applies it
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide 3.7.0 keeps the format behind a package-private getter (its default is RGB_565)
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
