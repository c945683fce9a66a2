package com.telbevik.naaperusuryaindiasongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of a {@link Playlist} through a MediaPlayer. Clients bind to it (any action;
 * {@link ServiceBinder}) and hand it their playlist with {@link #setPlaylist(Playlist)}, then drive it
 * by intents: {@link #getPlayAction()} with the extra TRACK_INDEX (-1 for the first track, missing for
 * the current one), {@link #getPauseAction()} (toggles), {@link #getStopAction()},
 * {@link #getNextAction()} and {@link #getPreviousAction()}.
 * <p>
 * It broadcasts (category DEFAULT, to this package) STATE_CHANGED with the state's name,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED after a seek, TRACK_CHANGED and ERROR. The now-playing
 * text is set before the Preparing broadcast, the duration is known before the Playing one, and an
 * ERROR follows the Stopped broadcast. The getters may be called from any thread.
 */
public class AudioService extends Service {

	/** The player's state; its name() travels in the STATE_CHANGED broadcast. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Failures in a row while the service moves on by itself; it gives up at the playlist's size.
	 * Callers reset it to 0 when they start playback.
	 */
	public volatile int errorCount;

	private volatile boolean looping;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem = AudioItem.empty();
	private volatile String nowPlayingText = "";
	private volatile boolean streaming;
	private volatile MediaPlayer player;

	private BroadcastReceiver cacheReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.telbevik.naaperusuryaindiasongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new AudioCacheReceiver();
		// As AudioCacheService: from API 33 the receiver is kept from other apps' broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			Playlist list = playlist;
			int index = list == null ? -1 : intent.getIntExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX", list.getCurrentIndex());
			if (list != null && index == -1) {
				list.setCurrentIndex(-1);
				index = list.next(Playlist.AdvanceReason.MANUAL);
			}
			if (state != PlaybackState.Stopped && list != null && AudioItem.areSame(list.getItem(index), currentItem)) {
				// The current track: a paused one resumes, a playing or preparing one goes on; either
				// way the list just handed in takes the state, and the screens are told.
				sendNowPlayingText();
				if (state == PlaybackState.Paused) {
					resume();
				} else {
					setState(state);
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			} else if (state == PlaybackState.Paused) {
				resume();
			}
		} else if (getStopAction().equals(action)) {
			stop();
			stopSelf();
		} else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
			Playlist list = playlist;
			if (list != null) {
				int index = getNextAction().equals(action) ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous();
				// -1: no track in that direction, the current one goes on.
				if (index != -1) {
					play(index);
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		play(index, null);
	}

	/**
	 * Plays the playlist's track at a display index, from localPath when given, else from its cached
	 * copy, else from its asset or uri. An invalid index or no playlist is an error.
	 */
	private void play(int index, String localPath) {
		Playlist list = playlist;
		AudioItem item = list != null ? list.getItem(index) : null;
		if (item == null) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		sendNowPlayingText();
		setState(PlaybackState.Preparing);
		Intent track = newBroadcast("com.telbevik.naaperusuryaindiasongs.broadcast.TRACK_CHANGED");
		track.putExtra("com.telbevik.naaperusuryaindiasongs.extra.TRACK_INDEX", index);
		track.putExtra("com.telbevik.naaperusuryaindiasongs.extra.CURRENT_ITEM", item);
		sendBroadcast(track);

		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				errorCount = 0;
				setState(PlaybackState.Playing);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				looping = true;
				advance();
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onFailure("MediaPlayer error " + what + ", " + extra);
				return true;
			}
		});
		player = mp;
		try {
			File cached = localPath != null ? new File(localPath) : item.isCacheable() ? getCachedCopy(item.uri) : null;
			streaming = cached == null && item.hasWebUri();
			if (cached != null) {
				mp.setDataSource(cached.getPath());
			} else if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(list.folder));
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				mp.setDataSource(item.uri);
			}
			mp.prepareAsync();
		} catch (Exception e) {
			onFailure(e.toString());
		}
	}

	// After a track ends or fails on its own: the next by the playlist's modes, or stop.
	private void advance() {
		Playlist list = playlist;
		int index = list != null ? list.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
		if (index != -1) {
			play(index);
		} else {
			stop();
		}
	}

	private void onFailure(String message) {
		Playlist list = playlist;
		if (looping && list != null && errorCount < list.size()) {
			errorCount++;
			advance();
		} else {
			fail(message);
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem = AudioItem.empty();
		streaming = false;
		setState(PlaybackState.Stopped);
	}

	// Stopped, then the error (the Stopped broadcast clears the title the error is shown in).
	private void fail(String message) {
		stop();
		Intent intent = newBroadcast("com.telbevik.naaperusuryaindiasongs.broadcast.ERROR");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		MediaPlayer mp = player;
		player = null;
		if (mp != null) {
			mp.release();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		Intent intent = newBroadcast("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE", state.name());
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast("com.telbevik.naaperusuryaindiasongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}

	/**
	 * @return the download cache's copy of a web uri when the cache is usable and the file is there,
	 * else null
	 */
	static File getCachedCopy(String uri) {
		if (!CachePrefs.isCacheEnabled()) {
			return null;
		}
		AudioCacheMap cache = new AudioCacheMap();
		File file = new File(cache.getCachePath(), cache.createFilename(uri));
		return file.exists() ? file : null;
	}

	/**
	 * Hands the service a playlist (null allowed); only the reference changes, playback goes on.
	 * The repeat and shuffle modes are the playlist's.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The playlist last handed in, the same instance. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Whether the service moves on by itself after a failed track (the service sets it when a
	 * track ends); callers starting playback pass false.
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/** Never null; Stopped at start, after STOP and after an error. */
	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** true when a track is loaded: Playing or Paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** true when the current track comes from the network (not from a cached copy). */
	public boolean isStreaming() {
		return streaming;
	}

	/** The position in ms, -1 when no track is loaded. */
	public int getCurrentPosition() {
		MediaPlayer mp = player;
		return mp != null && isPrepared() ? mp.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when no track is loaded. */
	public int getDuration() {
		MediaPlayer mp = player;
		return mp != null && isPrepared() ? mp.getDuration() : -1;
	}

	/** Seeks the loaded track (not a live stream), then broadcasts POSITION_CHANGED. */
	public void seekTo(int position) {
		MediaPlayer mp = player;
		if (mp == null || !isPrepared() || currentItem.trackType.isLiveStream()) {
			return;
		}
		mp.seekTo(position);
		Intent intent = newBroadcast("com.telbevik.naaperusuryaindiasongs.broadcast.POSITION_CHANGED");
		intent.putExtra("com.telbevik.naaperusuryaindiasongs.extra.SEEK_POSITION", position);
		sendBroadcast(intent);
	}

	/** The track's title (its uri when untitled), or the no_track text when stopped. */
	public String getNowPlayingText() {
		return state == PlaybackState.Stopped ? getString(R.string.no_track) : nowPlayingText;
	}

	/** The track being played, AudioItem.empty() when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	/** Sets the playlist's repeat mode, which decides what follows the end of a track. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return "com.telbevik.naaperusuryaindiasongs.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.telbevik.naaperusuryaindiasongs.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.telbevik.naaperusuryaindiasongs.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.telbevik.naaperusuryaindiasongs.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.telbevik.naaperusuryaindiasongs.audio.action.PREVIOUS";
	}

	/**
	 * Plays a track the cache service has downloaded (or had) with AUTOPLAY from its local copy,
	 * when its uri is in the playlist.
	 */
	private class AudioCacheReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.FROM_URI");
			String path = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.TO_PATH");
			Playlist list = playlist;
			int index = list != null && uri != null ? list.indexOf(uri) : -1;
			if (intent.getBooleanExtra("com.telbevik.naaperusuryaindiasongs.extra.AUTOPLAY", false) && index != -1
					&& path != null) {
				play(index, path);
			}
		}
	}
}
