package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and resources from a context's theme.
 */
public final class ThemeUtils {

	/**
	 * The resource id the theme attribute refers to, or 0 if the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context with the given theme (e.g. a toolbar theme overlay) applied on top.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text color (textColorPrimary), black if it has none.
	 */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The theme's secondary text color (textColorSecondary); without one, the active color at
	 * half its alpha.
	 */
	public static int getInactiveColor(Context context, int active) {
		int halfAlpha = (active & 0x00FFFFFF) | ((Color.alpha(active) / 2) << 24);
		return getColor(context, android.R.attr.textColorSecondary, halfAlpha);
	}

	/**
	 * The color the theme attribute holds (a color list gives its default color), 0 if the theme
	 * does not set it.
	 */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		}
		finally {
			a.recycle();
		}
	}
}
