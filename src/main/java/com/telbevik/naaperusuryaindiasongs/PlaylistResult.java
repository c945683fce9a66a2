package com.telbevik.naaperusuryaindiasongs;

/**
 * The figures of a live stream's status page. A failed fetch delivers the shared empty() instance,
 * which callers tell apart by identity.
 */
final class PlaylistResult {

	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the stream is online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	PlaylistResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static PlaylistResult empty() {
		return EMPTY;
	}

	/** The song now playing; never null, empty when unknown. */
	String getSongTitle() {
		return songTitle;
	}

}
