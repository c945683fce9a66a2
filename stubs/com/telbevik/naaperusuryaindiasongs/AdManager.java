// Stand-in: ads are not rebuilt; no ad SDK.
package com.telbevik.naaperusuryaindiasongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Shows no ads: the ad area stays in its layout, empty.
 */
public final class AdManager {

	/**
	 * Adds nothing to adLayout (which may be null).
	 */
	public static void addAds(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Nothing to refresh.
	 */
	public static void refresh() {
	}
}
