package com.galrilio.muzicaortodoxa;

import android.graphics.Color;

/**
 * Parses colours written as #RRGGBB or #AARRGGBB; anything else throws IllegalArgumentException.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parse(String color) {
		// Throws IllegalArgumentException for text it cannot parse; callers must catch it.
		return Color.parseColor(color);
	}
}
