package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the options menu items that every station screen shares.
 */
public final class UiHelper {

	private UiHelper() {
	}

	/** The theme the screen's manifest entry gives it, or the app's theme. */
	public static int getThemeId(Activity activity) {
		try {
			// The lookup fails only when this screen's component is not in the package; the app's
			// theme is used then.
			return activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().theme;
		}
	}

	/** Shows or hides the up arrow and sets the background drawable, when there is one. */
	public static void setUpActionBar(ActionBar actionBar, boolean homeAsUp, int backgroundResId) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// 0 means no drawable, which ThemeHelper.lookup gives for a missing key; the theme's own
		// background is kept then.
		if (backgroundResId != 0)
			actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources()
					.getDrawable(backgroundResId));
	}

	/** Titles the action bar with the station's name. */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getStationName(activity, themeId));
	}

	/** The app's icon and the title stay shown whatever the theme. */
	public static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		// A null action bar is passed over, so a screen without one can still call this.
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	/** The station's name: the label of its screen. */
	public static String getStationName(Activity activity, int themeId) {
		CharSequence title = activity.getTitle();
		// Falls back to the app's name when the screen has no title.
		return title != null ? title.toString() : activity.getString(R.string.app_name);
	}

	public static void setDisplayHomeOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * Handles the items of default_options_menu that every screen has: the settings, and the about
	 * box, each station's dialog 0.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// True when the item was handled here; false leaves it to the calling screen.
		if (item.getItemId() == R.id.preferences) {
			activity.startActivity(new Intent(activity, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == R.id.about) {
			// Every station screen must build its about box as dialog 0.
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
