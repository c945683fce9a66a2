package com.telbevik.naaperusuryaindiasongs;

/**
 * The kind of player the screens ask AudioService for; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
