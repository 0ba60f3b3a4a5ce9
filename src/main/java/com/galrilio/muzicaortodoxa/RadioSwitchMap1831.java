/*
 * Lookup tables that turn enum constants into small case numbers: each array is indexed by a
 * constant's ordinal and holds 1 to 4 for the listed constants and 0 for any other. Code can
 * branch on table[value.ordinal()] instead of on the constant itself. The PlaylistStatus,
 * PlayerState and RepeatMode tables are filled once, in the static initializer, on first class
 * load.
 */
package com.galrilio.muzicaortodoxa;

final class RadioSwitchMap1831 {
	/**
	 * Sized and indexed by PlaylistStatus: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING
	 * 3, and any other status 0.
	 */
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$OperationStatus = new int[PlaylistStatus
			.values().length];
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$PlayerState;
	static final int[] $SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode;

	static {
		// Each entry has its own try, so a NoSuchFieldError for a constant missing at run time
		// skips only that entry, whose slot stays 0.
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$OperationStatus[PlaylistStatus.ERROR_SAVING
					.ordinal()] = 1;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$OperationStatus[PlaylistStatus.ERROR_LOADING
					.ordinal()] = 2;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$OperationStatus[PlaylistStatus.ERROR_EXPANDING
					.ordinal()] = 3;
		} catch (NoSuchFieldError nfe) {
		}
		// Preparing, Stopped, Playing and Paused map to 1 through 4; for example,
		// Stopped.ordinal() indexes the slot holding 2.
		$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState = new int[PlayerState
				.values().length];
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Preparing
					.ordinal()] = 1;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Stopped
					.ordinal()] = 2;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Playing
					.ordinal()] = 3;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$PlayerState[PlayerState.Paused
					.ordinal()] = 4;
		} catch (NoSuchFieldError nfe) {
		}
		// OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
		$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode = new int[RepeatMode
				.values().length];
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.OFF
					.ordinal()] = 1;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ONE_TRACK
					.ordinal()] = 2;
		} catch (NoSuchFieldError nfe) {
		}
		try {
			$SwitchMap$com$galrilio$muzicaortodoxa$RepeatMode[RepeatMode.ALL_TRACKS
					.ordinal()] = 3;
		} catch (NoSuchFieldError nfe) {
		}
	}

	/**
	 * Holds only static tables, so the constructor does nothing.
	 */
	RadioSwitchMap1831() {
	}
}
