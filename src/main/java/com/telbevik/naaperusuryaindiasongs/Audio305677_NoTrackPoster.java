/*
 * Runnable that, when run, removes the owner's track-info loading dialog and shows a long toast
 * that the track info could not be got.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.widget.Toast;

final class Audio305677_NoTrackPoster implements Runnable {
    final Audio305677 owner;

    Audio305677_NoTrackPoster(Audio305677 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio305677.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
