/*
 * Runnable that swaps the owner's track-info loading dialog for the track-info dialog, filling its
 * fields from the item alone.
 */
package com.telbevik.naaperusuryaindiasongs;

final class Audio305677_TrackInfoErrorPoster implements Runnable {
    final Audio305677 owner;
    final AudioItem item;

    Audio305677_TrackInfoErrorPoster(Audio305677 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as a successful lookup, but with only the item's title and
        // description.
        this.owner.removeDialog(Audio305677.DIALOG_GETTING_TRACK_INFO);
        Audio305677.clearTrackInfo(this.owner);
        Audio305677.resetTrackInfoState(this.owner);
        // Title and description come from the item; the four other fields are set to empty
        // strings, not left with what they held.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are updated after all six fields are set and before showDialog.
        Audio305677.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio305677.DIALOG_TRACK_INFO);
    }
}
