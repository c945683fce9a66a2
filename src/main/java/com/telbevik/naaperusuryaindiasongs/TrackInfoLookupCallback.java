/*
 * Bridges a track-info load to the Audio305813 screen: a result goes, together with the item this
 * callback was built for, to the screen's showTrackInfo, while an error only records its text on
 * the screen.
 */
package com.telbevik.naaperusuryaindiasongs;

final class TrackInfoLookupCallback implements Callbacks.LoadListener {

	private final Audio305813 activity;
	private final AudioItem item;

	TrackInfoLookupCallback(Audio305813 aActivity, AudioItem anItem) {
		this.activity = aActivity;
		this.item = anItem;
	}

	@Override
	public final void onResult(PlaylistResult trackInfoData) {
		Audio305813.showTrackInfo(this.activity, this.item, trackInfoData);
	}

	@Override
	public final void onError(String errorMetadata, int errorCode) {
		// Only codes -3 and -1 keep the error text. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1: this.activity.lastErrorHtml = errorMetadata; return;
		}
	}
	
}
