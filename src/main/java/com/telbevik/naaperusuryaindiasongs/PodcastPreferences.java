package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored player preferences.
 */
public final class PodcastPreferences {

	private static final String PREFS = "com.telbevik.naaperusuryaindiasongs.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * @return the stored player type (by name), or STREAM when none is stored
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
