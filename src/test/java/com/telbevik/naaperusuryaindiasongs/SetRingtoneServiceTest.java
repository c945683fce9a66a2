/*
 * Checks that SetRingtoneService, started with an asset track and a sound type, broadcasts
 * success, inserts a MediaStore row flagged for that type, copies the whole asset into it and
 * makes it the default, and that an unreadable track broadcasts an error. setSound starts the
 * service and waits for its broadcast; the test then reads the shadow resolver's recorded inserts
 * and the streams it handed out. All calls share that resolver, so the expected row ids 1 to 3
 * follow the order ringtone, notification, alarm.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix for the service's extra keys and broadcast actions; every key and expected action is
	 * built from it.
	 */
	private static final String X = "com.telbevik.naaperusuryaindiasongs.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	// Starts the service and waits for its broadcast.
	private Intent setSound(AudioItem item, int type) throws InterruptedException {
		ShadowApplication shadowApp = shadowOf(app);
		// Clears earlier broadcasts so get(0) below is this call's result, not the previous
		// type's.
		shadowApp.clearBroadcastIntents();
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(X + "AUDIO_ITEM", item)
				.putExtra(X + "AUDIO_FOLDER", (String) null)
				.putExtra(X + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The service answers asynchronously; polls every 10 ms up to 500 times, about 5 seconds,
		// and if nothing arrives get(0) throws.
		for (int i = 0; i < 500 && shadowApp.getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(10);
		}
		return shadowApp.getBroadcastIntents().get(0);
	}

	@Test
	public void setsEachSoundType() throws Exception {
		// Filled in the order the service opens streams, so copies.get(i) holds the copy for the
		// i-th type.
		final List<ByteArrayOutputStream> copies = new ArrayList<ByteArrayOutputStream>();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// One supplier per row id 1 to 3, one for each sound type set below.
		for (int id = 1; id <= 3; id++) {
			resolver.registerOutputStreamSupplier(
					Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), () -> {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						copies.add(out);
						return out;
					});
		}
		InputStream asset = app.getAssets().open("tone_low.wav");
		// Taken as the asset's full byte count and compared with what each copy received.
		int size = asset.available();
		asset.close();
		AudioItem item = new AudioItem("tone_low.wav", "Low tone", "", AudioItem.TrackType.ASSET);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		// Type i must give a row whose only true flag is flags[i] and whose path is
		// directories[i]; for i = 1 that is IS_NOTIFICATION true, the other two false, path
		// Notifications.
		for (int i = 0; i < 3; i++) {
			assertEquals(X + "RINGTONE_SET", setSound(item, types[i]).getAction());
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			// The newest insert is the one made by this call.
			ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
			ContentValues values = insert.getContentValues();
			assertEquals(directories[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			for (int j = 0; j < 3; j++) {
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			}
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// Row i + 1 is the i-th insert, so the new default points at it.
			assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1)), set);
			assertEquals(size, copies.get(i).size());
		}

		// A track that cannot be read: ERROR, the default stays.
		Intent result = setSound(new AudioItem("missing.wav", "", "", AudioItem.TrackType.ASSET),
				RingtoneManager.TYPE_ALARM);
		// missing.wav is not among the assets.
		assertEquals(X + "ERROR", result.getAction());
		assertTrue(result.hasExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE"));
		// The alarm default is still row 3 from the loop, so the failed call changed nothing.
		assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "3"),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
