package com.galrilio.muzicaortodoxa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the dialogs the station screens share.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/** A spinner saying the screen is loading. */
	public static Dialog create(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.loading));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
