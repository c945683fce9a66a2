package com.telbevik.naaperusuryaindiasongs;

final class Audio305677_TrackInfoErrorPoster implements Runnable {
    final Audio305677 owner;
    final /* synthetic */ AudioItem val$item;

    Audio305677_TrackInfoErrorPoster(Audio305677 audio305677, AudioItem audioItem) {
        this.owner = audio305677;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as a successful lookup, but with only the item's title and
        // description.
        this.owner.removeDialog(3);
        Audio305677.clearTrackInfo(this.owner);
        Audio305677.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        Audio305677.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
