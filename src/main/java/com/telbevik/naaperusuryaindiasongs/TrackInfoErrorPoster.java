/*
 * Runnable that closes the busy dialog and opens the track-info dialog for an item whose details
 * could not be fetched. It clears and resets the activity's track-info state, then takes the title
 * and description from the item, blanks the other fields, refreshes the views and marks the dialog
 * as showing.
 */
package com.telbevik.naaperusuryaindiasongs;

final class TrackInfoErrorPoster implements Runnable {

	private final Audio305813 activity;
	private final AudioItem item;

	TrackInfoErrorPoster(Audio305813 aActivity, AudioItem anItem) {
		this.activity = aActivity;
		this.item = anItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio305813.DIALOG_BUSY);
		Audio305813.clearTrackInfo(activity);
		Audio305813.resetTrackInfoState(activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio305813.updateTrackInfoViews(activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio305813.DIALOG_TRACK_INFO);
	}

}
