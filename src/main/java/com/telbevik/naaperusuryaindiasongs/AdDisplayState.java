package com.telbevik.naaperusuryaindiasongs;

/**
 * States of an interstitial ad, as {@link InterstitialHelperBase#getState()} reports them.
 */
public final class AdDisplayState {

	/** No ad under way */
	public static final int NONE = 0;
	/** An ad is about to be shown */
	public static final int BEFORE_SHOW = 1;
	/** An ad is on screen */
	public static final int SHOWING = 2;
	/** The ad has closed */
	public static final int AFTER_SHOW = 3;
	/** The ad's activity has stopped */
	public static final int ON_STOP = 4;
	/** The ad's activity has been destroyed */
	public static final int ON_DESTROY = 5;
}
