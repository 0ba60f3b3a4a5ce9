package com.galrilio.muzicaortodoxa;

/**
 * Keeps per-enum tables mapping each ordinal of PlaylistStatus, PlayerState and RepeatMode to a
 * stable case number from 1 upward, so switching on the looked-up number does not depend on
 * declaration order. The tables get their length from the enum's values() at class initialization
 * and are filled then. Any ordinal not assigned below stays 0 and falls through to no numbered
 * case.
 */
final class PlayerStateSwitchMapAlt
{

    PlayerStateSwitchMapAlt()
    {
    }

    static final int $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistStatus[];
    static final int $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[];
    static final int $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[];

    /**
     * Each assignment sits in a separate try block, so a constant removed from its enum throws
     * NoSuchFieldError, gets skipped, and the other entries are still written. For instance,
     * without ONE_TRACK, OFF would still map to 1 and ALL_TRACKS to 3.
     */
    static 
    {
        $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror9) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror8) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror7) { }
        $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror6) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
    }
}
