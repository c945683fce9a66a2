package com.telbevik.naaperusuryaindiasongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a {@link Playlist} (skeleton: the playback helper completes it).
 */
public class AudioService extends Service {

	/** The player's state; its name() travels in the STATE_CHANGED broadcast. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
