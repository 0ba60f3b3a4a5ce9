package com.galrilio.muzicaortodoxa;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the drawables a screen's theme uses by key: "list" is the action bar background of the
 * station lists, the drawable named actionbar_list. Lookups are kept.
 */
public class ThemeHelper {

	/**
	 * Misses are kept too, as 0, so each key asks the resources only once.
	 */
	private final Map<String, Integer> found = new HashMap<String, Integer>();

	/** The drawable's resource ID, or 0 when the app has none for the key. */
	public int lookup(Context context, String key) {
		Integer id = found.get(key);
		if (id == null) {
			id = context.getResources().getIdentifier("actionbar_" + key, "drawable",
					context.getPackageName());
			found.put(key, id);
		}
		return id;
	}
}
