/*
 * Handles the result of a track info fetch for one AudioItem: it removes the progress dialog,
 * clears the owner's track info, takes title and description from the item and artist, album and
 * year from the TrackInfo, then refreshes the views and shows the track info dialog.
 */
package com.telbevik.naaperusuryaindiasongs;

final class Audio305677_TrackInfoFetchCallback implements TrackInfoCallback {
    final Audio305677 owner;
    final AudioItem item;

    Audio305677_TrackInfoFetchCallback(Audio305677 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio305677.DIALOG_GETTING_TRACK_INFO);
        Audio305677.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are refreshed before showDialog, so the dialog opens with the new values.
        Audio305677.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio305677.resetTrackInfoState(this.owner);
        this.owner.showDialog(Audio305677.DIALOG_TRACK_INFO);
    }
}
