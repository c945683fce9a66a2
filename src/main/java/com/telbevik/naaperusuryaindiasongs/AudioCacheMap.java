package com.telbevik.naaperusuryaindiasongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link CacheStore} kept by AudioCacheService, handed to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable. Safe to use from several threads. A change of an entry's
 * state is passed to the listener (which is not parcelled), outside the map's lock.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	
	/** Placeholder for "no map"; AudioCacheService replaces it by a new map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/** Version of the records written by {@link #write(DataOutput)} */
	private static final int FILE_VERSION = 1;
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private transient CacheListener listener;
	
	public AudioCacheMap() {
		super();
	}
	
	/** The uri's entry, created when missing; the caller holds the lock. */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public final synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}
	
	/**
	 * <external storage>/Android/data/<package>/files/audio_cache
	 */
	@Override
	public final String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.telbevik.naaperusuryaindiasongs/files/audio_cache").getPath();
	}
	
	@Override
	public final synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final synchronized void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}
	
	@Override
	public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		setProgress(uri, progress);
		setState(uri, state);
	}
	
	@Override
	public final void setState(String uri, CacheItem.CacheState state) {
		CacheListener changed = null;
		synchronized (this) {
			CacheItem item = obtain(uri);
			if (item.state != state) {
				item.state = state;
				changed = listener;
			}
		}
		if (changed != null) changed.onStateChanged(uri, state);
	}
	
	@Override
	public final synchronized void setFilename(String uri, String filename) {
		obtain(uri).filename = filename;
	}
	
	@Override
	public final synchronized void setCached(String uri, boolean cached) {
		obtain(uri).cached = cached;
	}
	
	@Override
	public final synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}
	
	@Override
	public final synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}
	
	@Override
	public final synchronized CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}
	
	@Override
	public final String getFilePath(String uri) {
		String filename = getFilename(uri);
		return (filename.length() > 0) ? new File(getCachePath(), filename).getPath() : "";
	}
	
	@Override
	public final synchronized String getFilename(String uri) {
		String filename = getItem(uri).filename;
		return (filename != null) ? filename : "";
	}
	
	/**
	 * The uri's hash in hex, plus the extension of its file part when it has one.
	 */
	@Override
	public final String createFilename(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		return Integer.toHexString(uri.hashCode()) + ((extension.length() > 0) ? "." + extension : "");
	}
	
	/**
	 * Writes the entries as a versioned list of records (uri, cached, state, progress, filename).
	 */
	final synchronized void write(DataOutput out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(getFilename(entry.getKey()));
		}
	}
	
	/**
	 * Reads what {@link #write(DataOutput)} wrote. A download that was under way comes back as
	 * QUEUED, as nothing downloads it any more.
	 * 
	 * @throws IOException on another version or a broken file
	 */
	static AudioCacheMap read(DataInput in) throws IOException {
		if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.obtain(in.readUTF());
			item.cached = in.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
			item.progress = in.readInt();
			item.filename = in.readUTF();
		}
		return map;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filename);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.obtain(source.readString());
				item.cached = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.filename = source.readString();
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
