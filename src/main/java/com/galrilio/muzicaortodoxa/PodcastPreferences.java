/*
 * Shows the podcast preferences screen, built from an XML resource, with an action bar that has
 * the home button turned off. On resume, the default play mode's chosen entry becomes the summary
 * of its list, and the activity registers for preference changes so that any list preference
 * edited later gets a fresh summary. The static helper reads the same stored key for other
 * components and falls back to STREAM.
 */
package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate and first read in onResume, so onCreate must find the key in the XML.
	 */
	private ListPreference playModePreference;

	public static PlayerType getDefaultPlayerType(Context context) {

		PlayerType playerType = PlayerType.STREAM;
		String s = null;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (sp != null) {
			// The stored value is an enum constant name, so valueOf throws
			// IllegalArgumentException for any other string.
			s = sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			playerType = PlayerType.valueOf(s);
		}

		return playerType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setDisplayHomeOptions(ab, true, false);
			UiHelper.setTitle(ab, getString(R.string.app_name));
			ab.setHomeButtonEnabled(false);
		}

		PreferenceScreen screen = getPreferenceScreen();

		playModePreference = (ListPreference) screen
				.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sets the summary once when the screen shows, because the change listener only fires on
		// later edits.
		playModePreference
				.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// A key that is not on this screen gives null, and the instanceof check skips it.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onStop(this);
	}

}
