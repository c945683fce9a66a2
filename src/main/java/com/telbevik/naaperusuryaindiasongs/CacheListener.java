package com.telbevik.naaperusuryaindiasongs;

/**
 * Told of each change of an entry's {@link CacheItem.CacheState}; id is the entry's uri.
 */
public interface CacheListener {
	
	void onStateChanged(String id, CacheItem.CacheState state);
}
