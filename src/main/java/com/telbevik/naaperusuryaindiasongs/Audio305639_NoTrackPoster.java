package com.telbevik.naaperusuryaindiasongs;

import android.widget.Toast;

/**
 * Failure path: removes the wait dialog and shows a long toast instead of the track info dialog.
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
		outer.removeDialog(Audio305639.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(	outer,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG
		).show();
	}
}
