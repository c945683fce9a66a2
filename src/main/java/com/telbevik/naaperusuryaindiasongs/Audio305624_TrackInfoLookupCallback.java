/*
 * LoadListener that passes a lookup result and the stored item to Audio305624.showTrackInfo. For
 * error ids -3 and -1 it keeps the message in lastBadHtml and ignores other ids.
 */
package com.telbevik.naaperusuryaindiasongs;

final class Audio305624_TrackInfoLookupCallback
implements Callbacks.LoadListener
{
	final Audio305624	outer;
	final AudioItem			item;

	Audio305624_TrackInfoLookupCallback(	final Audio305624		outer,
							final AudioItem			item
	)
	{
		super();

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		Audio305624.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorId)
	{
		switch (errorId)
		{
			case -3:
			case -1:
			{
				outer.lastBadHtml = errorMessage;
				break;
			}
		}
	}
}
