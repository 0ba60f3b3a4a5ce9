/*
 * Holds three lookup tables, built once in the static initializer, that map enum constants to
 * small case numbers: PlaylistStatus error values to 1–3, PlayerState values to 1–4 and RepeatMode
 * values to 1–3. Each table is indexed by a constant's ordinal and sized to its enum's values()
 * length, so callers can branch on these fixed numbers rather than on ordinals. Slots for
 * constants that are not listed stay 0.
 */
package com.galrilio.muzicaortodoxa;

final class PlayerEnumSwitchMap
{
    /**
     * Sized and indexed by PlaylistStatus ordinals; only ERROR_SAVING, ERROR_LOADING and
     * ERROR_EXPANDING get nonzero entries.
     */
    static final int $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[] = new int[PlaylistStatus.values().length];
    static final int $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[];
    static final int $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[];

    static
    {
        // Each assignment has its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError that leaves only that slot at 0, and the remaining entries are still
        // filled.
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        // The other two tables are allocated here, between the fills, and not at their
        // declarations; each one has to exist before its first assignment.
        $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror6) { }
        $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror7) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror8) { }
        try
        {
            $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror9) { }
    }
}
