package com.telbevik.naaperusuryaindiasongs;

final class Audio305677_TrackInfoLookupCallback implements Callbacks.LoadListener {
    final Audio305677 owner;
    final /* synthetic */ AudioItem val$item;

    Audio305677_TrackInfoLookupCallback(Audio305677 audio305677, AudioItem audioItem) {
        this.owner = audio305677;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult trackInfo) {
        Audio305677.showTrackInfo(this.owner, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int n) {
        // The HTML is kept on the owner only for codes -3 and -1; all other codes are ignored.
        switch (n) {
        case -3: 
        case -1: {
            this.owner.lastBadHtml = lastBadHtml;
            break;
        }
        default: {
            break;
        }
        }
    }
}
