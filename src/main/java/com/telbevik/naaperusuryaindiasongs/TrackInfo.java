package com.telbevik.naaperusuryaindiasongs;

/**
 * A track's title, artist, album and year tags; a tag the file lacks is null.
 */
final class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;

}
