package com.telbevik.naaperusuryaindiasongs;

final class TrackInfoFallbackRunnable implements Runnable {

	private final Audio305813 activity;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Audio305813 aActivity, AudioItem anItem) {
		this.activity = aActivity;
		this.item = anItem;
	}

	/**
	 * Shows the same info dialog as a successful lookup, filled only from the item. The other
	 * fields are cleared so no earlier track's data remains.
	 */
	@Override
	public final void run() {
		// dialog 3 is the wait dialog, dialog 2 shows the track info
		this.activity.removeDialog(3);
		Audio305813.access$5100(activity);
		Audio305813.access$5300(activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio305813.access$4900(activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
