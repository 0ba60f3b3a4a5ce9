/*
 * Holds lookup tables that turn an enum constant's ordinal into a small case number.
 * PlaylistStatus errors map to 1 to 3, PlayerState values to 1 to 4 and RepeatMode values to 1 to
 * 3, and any constant not listed stays 0. Each table is sized from values(), so every ordinal is
 * in range.
 */
package com.galrilio.muzicaortodoxa;

final class SwitchMapHolder {
    static final int[] playlistStatusMap = new int[PlaylistStatus.values().length];
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static {
        // Each store catches NoSuchFieldError: if a constant is absent at load time, its slot
        // stays 0 and the other entries are still filled, instead of class initialisation failing.
        try {
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {}
        try {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {}
        playerStateMap = new int[PlayerState.values().length];
        try {
            playerStateMap[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {}
        try {
            playerStateMap[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e5) {}
        try {
            playerStateMap[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e6) {}
        try {
            playerStateMap[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e7) {}
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e8) {}
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e9) {}
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e10) {}
    }
}
