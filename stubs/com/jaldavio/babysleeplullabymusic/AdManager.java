package com.jaldavio.babysleeplullabymusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are fetched or shown. The ad area stays empty and hidden,
 * so the screen lays out as it does when no ad has loaded.
 */
public final class AdManager {
	private AdManager() {}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void refresh() {}
}
