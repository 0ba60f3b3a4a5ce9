package com.galrilio.muzicaortodoxa;

/**
 * Keeps a screen's playback display in step with the player: a posted RefreshRunnable has the
 * owner refresh its state, then its display.
 */
final class PlaybackController {

	/** A screen that shows playback. */
	interface Owner {
		/**
		 * Called before updateUi, so the display is drawn from fresh player state.
		 */
		void refreshState();

		void updateUi();
	}

	final Owner owner;

	PlaybackController(Owner owner) {
		this.owner = owner;
	}
}
