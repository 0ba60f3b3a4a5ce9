package com.galrilio.muzicaortodoxa;

/**
 * Runnable that refreshes the state and then the UI.
 */
final class RefreshRunnable implements Runnable {
    final PlaybackController controller;

    RefreshRunnable(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // State is refreshed before the UI so the UI draws the new state.
        controller.owner.refreshState();
        controller.owner.updateUi();
    }
}
