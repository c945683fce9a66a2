package com.telbevik.naaperusuryaindiasongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} in AUDIO_CACHE to the file FILENAME in the app's files, through
 * a temporary file so a failed write keeps the old one. Broadcasts (CATEGORY_DEFAULT, this
 * package) x.AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME as given.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		CachePrefs.init(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.telbevik.naaperusuryaindiasongs.extra.AUDIO_CACHE");
		String result = "ERROR";
		try {
			File temp = new File(getFilesDir(), filename + ".tmp");
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				map.write(out);
			} finally {
				out.close();
			}
			if (temp.renameTo(new File(getFilesDir(), filename))) result = "SAVED";
		} catch (IOException e) {
			// reported as ERROR
		}
		Intent intentResult = new Intent("com.telbevik.naaperusuryaindiasongs.AudioCacheSaver.broadcast." + result);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.setPackage(getPackageName());
		intentResult.putExtra("com.telbevik.naaperusuryaindiasongs.extra.FILENAME", filename);
		sendBroadcast(intentResult);
	}
}
