package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Window settings shared by the station screens: a full colour window, so the frosted list
 * background shows without banding.
 */
public final class WindowHelper {

	private WindowHelper() {
	}

	public static void applySettings(Activity activity) {
		// 32-bit colour avoids the banding that a 16-bit window format shows on gradients.
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
