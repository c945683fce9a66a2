package com.telbevik.naaperusuryaindiasongs;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio305639_NoTrackPoster
implements Runnable
{
	final Audio305639	outer;

	Audio305639_NoTrackPoster(final Audio305639 outer
	)
	{
		super();

		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(	outer,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG
		).show();
	}
}
