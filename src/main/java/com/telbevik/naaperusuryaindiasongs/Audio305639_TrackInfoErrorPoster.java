package com.telbevik.naaperusuryaindiasongs;

/**
 * Fallback that shows only the item's own title and description, with empty artist, album and
 * year, in the track info dialog.
 */
final class Audio305639_TrackInfoErrorPoster
implements Runnable
{
	final Audio305639	outer;
	final AudioItem			item;

	Audio305639_TrackInfoErrorPoster(	final Audio305639		outer,
							final AudioItem			item
	)
	{
		super();

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio305639.DIALOG_GETTING_TRACK_INFO);

		Audio305639.clearTrackInfo(outer);

		Audio305639.resetTrackInfoState(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio305639.updateTrackInfoViews(outer);

		outer.showingTrackInfo = true;

		outer.showDialog(Audio305639.DIALOG_TRACK_INFO);
	}
}
