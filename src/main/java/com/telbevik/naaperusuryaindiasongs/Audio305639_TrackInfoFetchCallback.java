/*
 * Handles one AudioItem: the title and description always come from the item, while artist, album
 * and year come from info or become empty strings when info is null. The shoutcast field is always
 * cleared.
 */
package com.telbevik.naaperusuryaindiasongs;

/**
 * Shows the fetched track info: removes the wait dialog, fills the fields, then shows the track
 * info dialog.
 */
final class Audio305639_TrackInfoFetchCallback
implements TrackInfoCallback
{
	final Audio305639	outer;
	final AudioItem			item;

	Audio305639_TrackInfoFetchCallback(	final Audio305639		outer,
							final AudioItem			item
	)
	{
		super();

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(Audio305639.DIALOG_GETTING_TRACK_INFO);

		Audio305639.clearTrackInfo(outer);

		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio305639.updateTrackInfoViews(outer);

		outer.showingTrackInfo = true;

		// Track info state is reset only after the fields are filled and the views updated, right
		// before the dialog is shown.
		Audio305639.resetTrackInfoState(outer);

		outer.showDialog(Audio305639.DIALOG_TRACK_INFO);
	}
}
