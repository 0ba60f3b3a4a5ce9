/*
 * Holds lookup tables that turn enum ordinals into case numbers for switches on PlaylistStatus,
 * PlayerState and RepeatMode. Each array is sized to its enum's constant count at class load, and
 * any constant left unmapped stays 0, which matches no case.
 */
package com.galrilio.muzicaortodoxa;

final class EnumSwitchMaps5
{
	/**
	 * Indexed by PlaylistStatus ordinals; the three error statuses map to 1, 2 and 3.
	 */
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$ErrorType = new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState;
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode;

	static
	{
		try
		{
			// A NoSuchFieldError raised when a constant is missing at run time is swallowed, so
			// the class still loads and that entry stays 0.
			$SwitchMap$com$galrilio$muzicaortodoxa$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		// For example, Playing maps to 3 regardless of where it sits among PlayerState's
		// constants.
		$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState.values().length];
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
		try
		{
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored)
		{
			;
		}
	}
}
