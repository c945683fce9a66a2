package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The application's name, from its manifest label.
 */
public final class AppInfo {

	/**
	 * The string resource id of the application label, 0 if the label is not a resource.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string with the given id, or the application's label when resId is not positive.
	 */
	public static String getAppName(Context context, int resId) {
		if(resId > 0) {
			return context.getString(resId);
		}
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}
}
