/*
 * Looks up the app's display name, from its label resource when there is one and otherwise from
 * the package manager.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.Context;

public final class AppInfo {
	private AppInfo() {}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	static int getNameIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int nameIndex) {
		// A nameIndex of 0, meaning no label resource, falls through to the package manager's
		// label.
		if (nameIndex > 0) {
			return context.getString(nameIndex);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
