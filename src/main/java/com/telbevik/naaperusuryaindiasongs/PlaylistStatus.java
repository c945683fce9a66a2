package com.telbevik.naaperusuryaindiasongs;

/**
 * The state of a screen's playlist manager, stored and broadcast by name() and read back by
 * valueOf. LOAD ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPAND in
 * EXPANDED (then the save's statuses), ERROR_EXPANDING or CANCELLED_EXPANDING; SAVE in SAVED or
 * ERROR_SAVING.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
