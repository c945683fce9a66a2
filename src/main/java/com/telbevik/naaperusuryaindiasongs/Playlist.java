package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, in display order, with a current index and the repeat and shuffle modes
 * that decide where {@link #next(AdvanceReason)} and {@link #previous()} go. The activity and
 * AudioService share one instance: the service plays it, the activity lists it.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the playlist advances: the user asked (MANUAL) or a track ended (AUTOMATIC). */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	public enum PlaylistSource {
		AUTOMATIC, MANUAL
	}

	private static final Random random = new Random();

	/** Two playlists with the same id are the same playlist (see {@link #matches(Playlist)}). */
	public String id;
	public String name;
	public String description;
	public String artist;
	public String genre;
	public String artwork;
	/** Asset folder of the ASSET tracks; "" for the assets' root. */
	public String folder;
	public String activityClassName;
	/** When the playlist was built or expanded (ms since the epoch); the loader's age rule reads it. */
	public long timestamp;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for the current track, shown by the list; never null. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	// The play order while SHUFFLE: position -> display index
	private int[] order;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	/**
	 * @return the item at a display index, or null out of range
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return the uri of the item at a display index, or null out of range
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * @return the current display index, -1 for none
	 */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @return the current item, or null for none
	 */
	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	/**
	 * Sets the current display index; an invalid one clears it to -1.
	 */
	public synchronized void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return true when index is the (valid) current index
	 */
	public synchronized boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Moves to the next track in play order (display order, or the shuffled order while SHUFFLE) and
	 * returns its display index. From no current track it goes to the first. At the end of the play
	 * order, ALL_TRACKS wraps to the first; otherwise MANUAL stays on the last track and AUTOMATIC
	 * clears the current index, both returning -1. AUTOMATIC with ONE_TRACK stays on the current
	 * track.
	 */
	public synchronized int next(AdvanceReason reason) {
		if(reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return currentIndex;
		}
		return step(1, reason);
	}

	/**
	 * Moves to the previous track in play order and returns its display index, by the rules of
	 * {@link #next(AdvanceReason)} with MANUAL: from no current track the first, at the start
	 * ALL_TRACKS wraps to the last, else it stays and returns -1.
	 */
	public synchronized int previous() {
		return step(-1, AdvanceReason.MANUAL);
	}

	private int step(int direction, AdvanceReason reason) {
		int size = items.size();
		if(size == 0) {
			currentIndex = -1;
			return -1;
		}
		int[] playOrder = playOrder();
		if(currentIndex == -1) {
			currentIndex = playOrder[0];
			return currentIndex;
		}
		int position = 0;
		while(playOrder[position] != currentIndex) {
			position++;
		}
		position += direction;
		if(position < 0 || position >= size) {
			if(repeatMode != RepeatMode.ALL_TRACKS) {
				if(reason == AdvanceReason.AUTOMATIC) {
					currentIndex = -1;
				}
				return -1;
			}
			position = (position + size) % size;
		}
		currentIndex = playOrder[position];
		return currentIndex;
	}

	// The display indexes in play order; draws a permutation when SHUFFLE has none for this size.
	private int[] playOrder() {
		int size = items.size();
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			if(order == null || order.length != size) {
				shuffle();
			}
			return order;
		}
		int[] sequential = new int[size];
		for(int i = 0; i < size; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Draws a new play order for SHUFFLE, on every call. Display order (getItem) never changes; while
	 * SEQUENTIAL the drawn order is kept but not used.
	 */
	public synchronized void shuffle() {
		int size = items.size();
		int[] permutation = new int[size];
		for(int i = 0; i < size; i++) {
			int j = random.nextInt(i + 1);
			permutation[i] = permutation[j];
			permutation[j] = i;
		}
		order = permutation;
	}

	/**
	 * Same playlist: the same non-null id, whatever its content (a reloaded list matches the old
	 * one).
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Same content: matches, with the same items in the same display order.
	 */
	public boolean isEqualTo(Object other) {
		if(!(other instanceof Playlist)) {
			return false;
		}
		Playlist list = (Playlist)other;
		if(!matches(list) || list.size() != size()) {
			return false;
		}
		for(int i = 0; i < size(); i++) {
			if(!AudioItem.areSame(getItem(i), list.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same object, or the same content ({@link #isEqualTo(Object)}) played in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if(other == this) {
			return true;
		}
		if(!isEqualTo(other)) {
			return false;
		}
		int[] mine;
		synchronized(this) {
			mine = playOrder();
		}
		int[] theirs;
		synchronized(other) {
			theirs = other.playOrder();
		}
		return Arrays.equals(mine, theirs);
	}

	/**
	 * @return the display index of the first item matching item, or -1
	 */
	public int indexOf(AudioItem item) {
		for(int i = 0; i < items.size(); i++) {
			if(AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the display index of the first item with this uri, or -1
	 */
	public int indexOf(String uri) {
		for(int i = 0; i < items.size(); i++) {
			if(uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when a screen's track list holds an expandable entry (a FEED), which only the playlist
	 * manager can turn into tracks.
	 * @param typesRes the screen's <code>_track_types</code> array
	 * @param filesRes the screen's <code>_track_files</code> array
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesRes);
		String[] files = r.getStringArray(filesRes);
		for(int i = 0; i < types.length && i < files.length; i++) {
			if(AudioItem.TrackType.fromString(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before comparing playlists; there is nothing to prepare.
	 */
	public static void checkState() {
	}

	/**
	 * Builds a playlist directly from a screen's four resource arrays ({@link #addTracks}), or, made
	 * with an id and a name on the manager's worker thread, expands the arrays' FEED entries
	 * ({@link #expand}). Set the public fields before {@link #build()}.
	 */
	public static class Builder {

		private static final int TIMEOUT_MS = 15000;

		public String id;
		public String name;
		public String description;
		public String artist;
		public String genre;
		public String artwork;
		public String activityClassName;
		public String folder = "";
		/** 0 is stamped with the build time by {@link #build()}. */
		public long timestamp;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean pending;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/**
		 * A builder for a seed or a directly built playlist, stamped now.
		 */
		public Builder(Context context) {
			timestamp = System.currentTimeMillis();
		}

		/**
		 * An expander: pending until {@link #expand} runs; its playlist is stamped when built.
		 */
		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
			pending = true;
		}

		/**
		 * Adds one track per entry of the parallel arrays (a short array gives "" or ASSET).
		 * @return this builder
		 */
		public Builder addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources r = context.getResources();
			String[] fileList = r.getStringArray(files);
			String[] titleList = r.getStringArray(titles);
			String[] descriptionList = r.getStringArray(descriptions);
			String[] typeList = r.getStringArray(types);
			for(int i = 0; i < fileList.length; i++) {
				items.add(newItem(fileList, titleList, descriptionList, typeList, i));
			}
			return this;
		}

		private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			return new AudioItem(files[i],
					entry(titles, i),
					entry(descriptions, i),
					AudioItem.TrackType.fromString(entry(types, i)));
		}

		private static String entry(String[] list, int i) {
			return (list != null && i < list.length) ? list[i] : "";
		}

		/**
		 * Copies the entries of the parallel arrays, replacing each FEED entry (an RSS feed's URL) by
		 * the feed's items that have an enclosure, as REMOTE tracks. Blocks on the network: call it on
		 * a worker thread. A failed fetch or parse makes {@link #build()} return null; so does
		 * {@link #cancel()}, checked between entries.
		 * @return this builder
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				for(int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem item = newItem(files, titles, descriptions, types, i);
					if(item.trackType.isExpandable()) {
						try {
							readFeed(item.uri);
						}
						catch(IOException | XmlPullParserException e) {
							e.printStackTrace();
							failed = true;
						}
					}
					else {
						items.add(item);
					}
				}
			}
			finally {
				running = false;
			}
			return this;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem item = null;
				String enclosure = null;
				for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String tag = parser.getName();
					if(event == XmlPullParser.START_TAG) {
						if("item".equals(tag)) {
							item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
							enclosure = null;
						}
						else if(item != null && "enclosure".equals(tag)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
						else if(item != null && "title".equals(tag)) {
							item.title = parser.nextText().trim();
						}
						else if(item != null && "description".equals(tag)) {
							item.description = parser.nextText().trim();
						}
					}
					else if(event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
						if(enclosure != null && enclosure.length() > 0) {
							item.uri = enclosure;
							items.add(item);
						}
						item = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/**
		 * @return the playlist, or null when the expansion failed or was cancelled
		 */
		public Playlist build() {
			if(failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.folder = folder;
			playlist.activityClassName = activityClassName;
			playlist.timestamp = (timestamp != 0) ? timestamp : System.currentTimeMillis();
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/** An expander not yet expanding. */
		public boolean isPending() {
			return pending;
		}

		/** An expansion under way. */
		public boolean isRunning() {
			return running;
		}

		/** Stops an expansion at its next entry; may be called from any thread. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, or loads one: {@link #load} then
	 * {@link #timestamp} (the playlist's build or expansion time, for the age rule) and
	 * {@link #createPlaylist}. Other threads cancel a load by setting {@link #state} to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum StoreAction {
			NONE, CANCELLED
		}

		public volatile StoreAction state = StoreAction.NONE;
		/** After a load: the stored playlist's build or expansion time. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean reading;
		private volatile boolean parsing;
		private volatile boolean failed;

		/** A loader: call {@link #load}. */
		public PlaylistLoader() {
		}

		/** A saver of this playlist: call {@link #save}. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == StoreAction.CANCELLED;
		}

		/** True when the stored text could not be read as a playlist (no exception is thrown). */
		public boolean isFailed() {
			return failed;
		}

		/** File I/O under way. */
		public boolean isReading() {
			return reading;
		}

		/** Parsing or building JSON under way. */
		public boolean isParsing() {
			return parsing;
		}

		/**
		 * Reads and parses the file; a cancel seen after reading skips the parse.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			String text;
			reading = true;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for(int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
					text = bytes.toString("UTF-8");
				}
				finally {
					in.close();
				}
			}
			finally {
				reading = false;
			}
			if(isCancelled()) {
				return;
			}
			parsing = true;
			try {
				playlist = fromJson(new JSONObject(text));
				timestamp = playlist.timestamp;
			}
			catch(JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: an enum name that no constant has
				e.printStackTrace();
				failed = true;
			}
			finally {
				parsing = false;
			}
		}

		/**
		 * @return the loaded playlist, or null when none loaded
		 */
		public Playlist createPlaylist(Context context) {
			return failed ? null : playlist;
		}

		/**
		 * Writes the playlist, with its own timestamp, to the file (MODE_PRIVATE), replacing it.
		 */
		public void save(Context context, String filename) throws IOException {
			String text;
			parsing = true;
			try {
				text = toJson(playlist).toString();
			}
			catch(JSONException e) {
				throw new IOException(e);
			}
			finally {
				parsing = false;
			}
			reading = true;
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
			}
			finally {
				reading = false;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("artist", playlist.artist);
			json.put("genre", playlist.genre);
			json.put("artwork", playlist.artwork);
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("timestamp", playlist.timestamp);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("playerState", playlist.playerState.name());
			json.put("currentIndex", playlist.getCurrentIndex());
			JSONArray items = new JSONArray();
			for(AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("trackType", item.trackType.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray entries = json.getJSONArray("items");
			ArrayList<AudioItem> items = new ArrayList<AudioItem>();
			for(int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
						AudioItem.TrackType.valueOf(entry.getString("trackType")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.description = text(json, "description");
			playlist.artist = text(json, "artist");
			playlist.genre = text(json, "genre");
			playlist.artwork = text(json, "artwork");
			playlist.folder = text(json, "folder");
			playlist.activityClassName = text(json, "activityClassName");
			playlist.timestamp = json.getLong("timestamp");
			String source = text(json, "source");
			playlist.source = (source != null) ? PlaylistSource.valueOf(source) : null;
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}

		// null for an absent key (JSONObject.put drops null values)
		private static String text(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
