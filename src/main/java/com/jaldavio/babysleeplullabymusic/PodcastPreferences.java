/*
 * Answers which player type to use; the answer is always STREAM, whatever the context.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * The player streams every source; there is no other player type to choose.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
