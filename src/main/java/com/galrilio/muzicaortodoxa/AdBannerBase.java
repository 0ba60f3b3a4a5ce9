package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the base of the app's ad helpers: there is no ad service, so it only declares
 * what a helper answers. NullAdHelper is the one helper.
 */
public abstract class AdBannerBase {

	/**
	 * The protected methods report the ad's size and readiness; screens call only the public ones.
	 */
	protected abstract int getAdHeight();

	protected abstract int getAdWidth();

	protected abstract boolean isReady();

	public abstract boolean loadAd(Activity activity);

	protected abstract boolean showAd(Activity activity, View view);

	public abstract boolean attachAd(Activity activity, ViewGroup viewGroup, AdContainer container);
}
