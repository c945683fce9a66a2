package com.telbevik.naaperusuryaindiasongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the {@link AudioCacheMap} that AudioCacheSaver wrote to the file FILENAME in the app's
 * files. Broadcasts (CATEGORY_DEFAULT, this package) x.AudioCacheLoader.broadcast.LOADED with
 * FILENAME as given and the map as AUDIO_CACHE (an empty map when the file does not exist yet),
 * or ERROR with FILENAME when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CachePrefs.init(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
		File file = new File(getFilesDir(), filename);
		Intent result = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.ERROR");
		try {
			AudioCacheMap map;
			if (file.exists()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} else {
				map = new AudioCacheMap();
			}
			result.setAction("com.telbevik.naaperusuryaindiasongs.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.telbevik.naaperusuryaindiasongs.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			// reported as ERROR
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		result.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
