package com.galrilio.muzicaortodoxa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the dialog the station screens share as their dialog 0: the about box, opened from the
 * options menu.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/** The app's name and version, and what it does. */
	public static Dialog create(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package leaves the version blank instead of failing the dialog.
			version = "";
		}
		return new AlertDialog.Builder(context)
				.setTitle(R.string.about)
				.setMessage(context.getString(R.string.about_text, context.getString(R.string.app_name), version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
