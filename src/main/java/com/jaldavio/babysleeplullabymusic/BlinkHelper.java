/*
 * Repeats a toggle on the handler of the thread that builds the helper, once every delayMillis,
 * for as long as blinking is true.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while blinking is set.
 */
public class BlinkHelper {
	final Handler	handler		= new Handler();
	int				delayMillis	= 500;
	boolean			blinking;
	final Runnable	toggleRunnable;

	public BlinkHelper(final Runnable toggle) {
		this.toggleRunnable = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				if (BlinkHelper.this.blinking) {
					// The runnable posts itself again after each run, so clearing blinking ends
					// the loop at the next run, which still toggles once.
					BlinkHelper.this.handler.postDelayed(this, BlinkHelper.this.delayMillis);
				}
			}
		};
	}
}
