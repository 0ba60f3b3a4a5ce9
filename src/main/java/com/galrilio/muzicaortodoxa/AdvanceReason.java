package com.galrilio.muzicaortodoxa;

/**
 * Why the playlist moves on: the user asked for the next track, or the current one ended. Only a
 * track that ended is repeated in RepeatMode.ONE_TRACK.
 */
public enum AdvanceReason {
	/**
	 * MANUAL moves past a repeated track; COMPLETED may replay it.
	 */
	MANUAL, COMPLETED
}
