/*
 * Forwards the lookup result for one AudioItem, with its owner, to the owner's showTrackInfo.
 */
package com.telbevik.naaperusuryaindiasongs;

final class Audio305677_TrackInfoLookupCallback implements Callbacks.LoadListener {
    final Audio305677 owner;
    final AudioItem item;

    Audio305677_TrackInfoLookupCallback(Audio305677 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult trackInfo) {
        Audio305677.showTrackInfo(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorId) {
        switch (errorId) {
        // Only error ids -3 and -1 keep the message in the owner's lastBadHtml; any other id is
        // ignored.
        case -3: 
        case -1: {
            this.owner.lastBadHtml = errorMessage;
            break;
        }
        default: {
            break;
        }
        }
    }
}
