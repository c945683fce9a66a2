package com.telbevik.naaperusuryaindiasongs;

/**
 * One entry of the download cache, as held by {@link AudioCacheMap} for a track's uri. Only
 * {@link #cached} says that a copy exists; {@link #state} is the entry's last activity.
 */
public class CacheItem {
	
	/**
	 * NONE is the default. QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and ERROR follow a
	 * download; READY is idle (already cached, or after a delete); PLAYING, STREAMING, PAUSED and
	 * STOPPED follow the player.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	private static final CacheItem EMPTY = new CacheItem();
	
	/** true while a downloaded copy is kept in the cache */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** Saved playback position */
	public int progress;
	/** Name of the copy in the cache directory; "" when none was given */
	public String filename = "";
	
	/**
	 * The shared entry returned for an unknown uri (NONE, not cached). Callers only read it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
