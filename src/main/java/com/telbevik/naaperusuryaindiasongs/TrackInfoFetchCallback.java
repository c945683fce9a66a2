/*
 * Callback that takes a fetched TrackInfo, closes the busy dialog and opens the track-info dialog
 * for the item. Title and description come from the item. Artist, album and year come from
 * trackInfo, or are blank when it is null, and the shoutcast field is always blank. Unlike
 * TrackInfoErrorPoster, it resets the track-info state only after the views are updated, just
 * before the dialog is shown.
 */
package com.telbevik.naaperusuryaindiasongs;

final class TrackInfoFetchCallback implements TrackInfoCallback {

	private final Audio305813 activity;
	private final AudioItem item;

	TrackInfoFetchCallback(Audio305813 aActivity, AudioItem anItem) {
		this.activity = aActivity;
		this.item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(Audio305813.DIALOG_BUSY);
		Audio305813.clearTrackInfo(activity);
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio305813.updateTrackInfoViews(activity);
		this.activity.showingTrackInfo = true;
		Audio305813.resetTrackInfoState(activity);
		this.activity.showDialog(Audio305813.DIALOG_TRACK_INFO);
	}

}
