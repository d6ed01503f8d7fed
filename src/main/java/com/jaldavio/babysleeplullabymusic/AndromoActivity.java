/*
 * Gives every screen one creation sequence. The subclass supplies its layout through the abstract
 * setContentView(). If it enables a toolbar and the layout holds a view with id toolbar, that view
 * becomes the support action bar, showing an up arrow only when isParentReachable() is true. After
 * creation, onPostCreate hands the theme's primary colour to onToolbarSwatchReady, which screens
 * override to recolour their own views. The other abstract methods let each screen describe
 * itself, and ParentChecker answers the parent question by trying to load class names.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and the toolbar up, and tells the
 * screen the toolbar's colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class ParentChecker {
		/**
		 * Returns true as soon as one name from getParentClassNamesArray() loads as a class; an
		 * empty array gives false.
		 */
		public boolean isReachable(AndromoActivity activity, String flavor) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app
				}
			}
			return false;
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, since findViewById searches the layout this call
		// installs.
		this.setContentView();
		if (this.isToolbarEnabled()) {
			Toolbar toolbar = this.findViewById(R.id.toolbar);

			if (toolbar != null) {
				this.setSupportActionBar(toolbar);
				// getSupportActionBar() is non-null here because setSupportActionBar was just
				// given a toolbar.
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
			}
		}
	}

	/**
	 * The screen's own views exist only after its onCreate, so the colours are handed on here.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (this.getSupportActionBar() != null) {
			// -1 stands in the accent slot; the base onToolbarSwatchReady does nothing with either
			// value, so only overriding screens react.
			this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = this.getSupportActionBar();

		// Without a support action bar the window's own title is set instead.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			this.setTitle(titleId);
		}
	}

	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {}

	public void onDelayedAdLoad() {}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
