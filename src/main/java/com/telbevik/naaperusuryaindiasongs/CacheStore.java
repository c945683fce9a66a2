package com.telbevik.naaperusuryaindiasongs;

/**
 * The download cache's per-uri record: cached flag, state, saved playback position and file name.
 * Setters create the entry of an unknown uri; an unknown uri reads as {@link CacheItem#empty()}.
 */
public interface CacheStore {
	
	/** The uri's entry, or {@link CacheItem#empty()} when unknown */
	CacheItem getItem(String uri);
	
	/** Directory that holds the cached files */
	String getCachePath();
	
	/** Listener told of every state change; null removes it */
	void setListener(CacheListener listener);
	
	/** Stores the saved playback position */
	void setProgress(String uri, int progress);
	
	void setProgressAndState(String uri, int progress, CacheItem.CacheState state);
	
	void setState(String uri, CacheItem.CacheState state);
	
	/** Stores the name of the uri's file in {@link #getCachePath()} */
	void setFilename(String uri, String filename);
	
	void setCached(String uri, boolean cached);
	
	/** true when the uri has an entry */
	boolean hasItem(String uri);
	
	/** true when the entry says a copy is kept; the file itself is not checked */
	boolean isCached(String uri);
	
	/** The entry's state, NONE when unknown */
	CacheItem.CacheState getState(String uri);
	
	/** Full path of the uri's file, "" when it has no file name */
	String getFilePath(String uri);
	
	/** The uri's file name, "" when none */
	String getFilename(String uri);
	
	/** A file name for the uri, always the same for the same uri; nothing is stored */
	String createFilename(String uri);
}
