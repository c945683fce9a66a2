package com.telbevik.naaperusuryaindiasongs;

/**
 * The largest bitmap size a hardware canvas accepts, as last recorded by
 * {@link MaxTextureSizeLinearLayout}; 2048 until then.
 */
public final class MaxTextureSize {

	public static volatile int width = 2048;
	public static volatile int height = 2048;
}
