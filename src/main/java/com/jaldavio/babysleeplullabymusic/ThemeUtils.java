/*
 * Reads colors and resource ids out of Android themes by resolving a theme attribute into a
 * TypedValue. Each lookup returns a fallback (0 or one the caller gives) when the attribute does
 * not resolve, so it never throws on a missing attribute. resolveTheme builds a separate Theme, so
 * laying a style over it leaves the context's own theme as it was.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {}

	/**
	 * The resource an attribute of the context's theme points at, or 0 when it does not resolve.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();

		// Passing true follows references through to the final value, so resourceId names the
		// resource the chain ends at.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	static Resources.Theme resolveTheme(Context context, int style) {
		Resources.Theme theme = context.getResources().newTheme();

		// The copy must come before applyStyle so the style lands on top of the context's values.
		// The force flag true lets the style's values replace ones the copy already holds.
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, R.attr.colorPrimary, 0);
	}

	static int getAccentColor(Resources.Theme theme, int fallback) {
		return getColor(theme, R.attr.colorAccent, fallback);
	}

	static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();

		// For a color attribute, value.data holds the packed ARGB int once references are
		// followed.
		return theme.resolveAttribute(attr, value, true) ? value.data : fallback;
	}
}
