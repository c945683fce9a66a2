/*
 * Runnable that closes the busy dialog on the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.widget.Toast;

final class NoTrackPoster implements Runnable {

	private final Audio305813 activity;

	NoTrackPoster(Audio305813 aActivity) {
		this.activity = aActivity;
	}

	@Override
    public final void run() {
		this.activity.removeDialog(Audio305813.DIALOG_BUSY);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
