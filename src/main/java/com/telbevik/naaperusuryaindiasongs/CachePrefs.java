package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the download cache may be used and its queue run. {@link #init(Context)} is called by
 * AndromoActivity.onCreate and the cache services before {@link #isQueueProcessingEnabled()} is
 * asked.
 */
public final class CachePrefs {
	
	private static volatile Context context;
	
	private CachePrefs() {
	}
	
	public static void init(Context context) {
		CachePrefs.context = context.getApplicationContext();
	}
	
	/**
	 * true when external storage, which holds the cache, is mounted for writing.
	 */
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * true when queued downloads may start: {@link #init(Context)} was called and a network is
	 * connected.
	 */
	public static boolean isQueueProcessingEnabled() {
		Context ctx = context;
		if (ctx == null) return false;
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
