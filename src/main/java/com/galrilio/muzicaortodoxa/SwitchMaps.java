/*
 * Holds three tables that turn enum ordinals into small case numbers, for PlaylistStatus,
 * PlayerState and RepeatMode. Each array is sized by its enum's values() length and filled once in
 * the static initializer. A constant left unlisted keeps the default 0. The numbers follow the
 * order of listing here, not the ordinals themselves.
 */
package com.galrilio.muzicaortodoxa;

final class SwitchMaps
{
    /**
     * Sized and indexed by PlaylistStatus: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING
     * 3, and every other status 0.
     */
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState;
    static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode;

    SwitchMaps()
    {
    }

    static 
    {
        // Each store is wrapped so that a NoSuchFieldError, thrown if the enum at run time lacks
        // that constant, skips only that entry instead of failing class initialization.
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        // Example: if Preparing has ordinal 0 and Paused ordinal 3, then slot 0 holds 1 and slot 3
        // holds 4.
        $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError _ex) { }
        // RepeatMode maps OFF to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
    }
}
