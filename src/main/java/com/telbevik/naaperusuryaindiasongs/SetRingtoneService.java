package com.telbevik.naaperusuryaindiasongs;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. Started with an explicit
 * intent holding the extras x.SetRingtoneService.AUDIO_ITEM (an {@link AudioItem}, not a live
 * stream), AUDIO_FOLDER (the playlist's asset folder, may be null) and RINGTONE_TYPE (a
 * RingtoneManager.TYPE_* value); callers have checked storage, telephony and permissions.
 * <p>
 * On a worker thread it copies the track (asset, cached copy or web file) into the shared
 * Ringtones, Notifications or Alarms directory, registers it with the media store, sets it through
 * RingtoneManager and broadcasts x.SetRingtoneService.RINGTONE_SET, or .ERROR with
 * x.extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent result = new Intent();
				try {
					int type = intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_TYPE",
							RingtoneManager.TYPE_RINGTONE);
					Uri uri = copyTrack((AudioItem) intent.getParcelableExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_ITEM"),
							intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.AUDIO_FOLDER"), type);
					RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
					result.setAction("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.RINGTONE_SET");
				} catch (Exception e) {
					result.setAction("com.telbevik.naaperusuryaindiasongs.SetRingtoneService.ERROR");
					result.putExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE", e.toString());
				}
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.setPackage(getPackageName());
				sendBroadcast(result);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
	
	/**
	 * Copies the track into the directory of its sound type and registers it with the media store.
	 * 
	 * @return the media store uri of the copy
	 */
	private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("Media store refused " + name);
				}
				copy(in, getContentResolver().openOutputStream(uri));
				return uri;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}
	
	// The track's bytes: the asset, else the cached copy, else the web file.
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.getAssetPath(folder));
		}
		File cached = AudioService.getCachedCopy(item.uri);
		if (cached != null) {
			return new FileInputStream(cached);
		}
		return new URL(item.uri).openStream();
	}
	
	// Copies and closes out.
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
