package com.telbevik.naaperusuryaindiasongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset, a web file, a live stream or an expandable list,
 * as given by the <code>*_track_files</code>, <code>_titles</code>, <code>_descriptions</code> and
 * <code>_types</code> resource arrays.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track the app tells apart; the <code>*_track_types</code> arrays hold these names. */
	public enum TrackType {
		/** A file bundled in the app's assets. */
		ASSET,
		/** A file on the web. */
		REMOTE,
		/** A live stream. */
		STREAM,
		/** An expandable list (a feed) whose items become tracks. */
		FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == FEED;
		}

		/**
		 * Reads a type name, ignoring case.
		 * @return the type, or ASSET for a null or unknown name
		 */
		public static TrackType fromString(String name) {
			if(name != null) {
				for(TrackType type : values()) {
					if(type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", null, TrackType.ASSET);

	/** An asset name or a URL. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** Never null. */
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType != null ? trackType : TrackType.ASSET;
	}

	/**
	 * The one shared item that stands for no track; it matches no item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * @return true when both are the same instance or a matches b
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	/**
	 * Same uri, title and track type. The empty item matches nothing.
	 */
	public boolean matches(AudioItem other) {
		if(other == null || this == EMPTY || other == EMPTY) {
			return false;
		}
		return equal(uri, other.uri) && equal(title, other.title) && trackType == other.trackType;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * @return the asset's path: folder + "/" + uri, or the uri alone for a null or empty folder
	 */
	public String getAssetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/**
	 * @return true for an http:// or https:// uri
	 */
	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * @return true for a web file that can be downloaded into the cache (live streams cannot)
	 */
	public boolean isCacheable() {
		return hasWebUri() && !trackType.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(uri, title, description, TrackType.fromString(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
