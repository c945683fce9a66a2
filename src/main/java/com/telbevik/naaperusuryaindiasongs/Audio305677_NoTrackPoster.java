package com.telbevik.naaperusuryaindiasongs;

import android.widget.Toast;

final class Audio305677_NoTrackPoster implements Runnable {
    final Audio305677 owner;

    Audio305677_NoTrackPoster(Audio305677 audio305677) {
        this.owner = audio305677;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
