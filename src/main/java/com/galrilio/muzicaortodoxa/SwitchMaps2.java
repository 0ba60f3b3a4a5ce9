/*
 * Holds lookup tables indexed by enum ordinal. They map listed constants of PlaylistStatus,
 * PlayerState and RepeatMode to numbers from 1 up. For example, PlayerState.Paused maps to 4 and
 * RepeatMode.ALL_TRACKS to 3. Any constant not listed stays 0.
 */
package com.galrilio.muzicaortodoxa;

final class SwitchMaps2 {

    /**
     * Sized from values() when the class loads, so each table has one slot per constant.
     */
    static final int[] playlistStatusOrdinals = new int[PlaylistStatus.values().length];
    static final int[] playerStateOrdinals;
    static final int[] repeatModeOrdinals;

    static {
        // Each entry is set in its own try block, so NoSuchFieldError for a missing constant skips
        // only that entry and loading continues.
        try {
            playlistStatusOrdinals[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistStatusOrdinals[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistStatusOrdinals[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        // Created inside the static block, after the PlaylistStatus entries, so both final fields
        // are assigned exactly once.
        playerStateOrdinals = new int[PlayerState.values().length];

        try {
            playerStateOrdinals[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playerStateOrdinals[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playerStateOrdinals[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playerStateOrdinals[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        repeatModeOrdinals = new int[RepeatMode.values().length];

        try {
            repeatModeOrdinals[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            repeatModeOrdinals[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            repeatModeOrdinals[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
