package com.galrilio.muzicaortodoxa;

/**
 * What the player does when a track ends: stop after the last track, repeat the current track or
 * start the playlist again.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
