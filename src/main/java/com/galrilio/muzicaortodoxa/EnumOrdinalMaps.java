/*
 * Tables that turn enum constants into small case numbers for switch statements. Each array is
 * indexed by a constant's ordinal and holds 1, 2, 3 or 4 for the listed constants, and 0 for any
 * other. All three arrays are filled once, in the static initializer, the first time the class is
 * used.
 */
package com.galrilio.muzicaortodoxa;

final class EnumOrdinalMaps {
    /**
     * Sized from and indexed by PlaylistStatus ordinals: ERROR_SAVING maps to 1, ERROR_LOADING to
     * 2 and ERROR_EXPANDING to 3.
     */
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState;
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode;

    static {
        // Each store has its own try block, so a constant missing at run time raises
        // NoSuchFieldError, leaves only its own slot at 0 and lets the other stores run.
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Sizing from values().length means a newly added constant gets a slot that reads 0 until
        // it is mapped here.
        $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
