/*
 * Base for tasks that look up a track's info on a background thread and hand the result to a
 * Listener on the main thread. Subclasses supply doInBackground for their own parameter type P.
 * fromMetadata turns what a MediaMetadataRetriever has read into a TrackInfoData, so a subclass
 * only has to point a retriever at its source.
 */
package com.jaldavio.babysleeplullabymusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and hands it to the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfoData> {
	public interface Listener {
		void onTrackInfo(TrackInfoData info);
	}

	private final Listener	listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfoData info) {
		// AsyncTask runs this on the main thread after doInBackground returns, so the listener may
		// touch views. It is not run for a cancelled task.
		this.listener.onTrackInfo(info);
	}

	/**
	 * The embedded artist and title as the now-playing text, or empty() when the file has none.
	 */
	static TrackInfoData fromMetadata(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

		if (title == null && artist == null) {
			return TrackInfoData.empty();
		}
		TrackInfoData info = new TrackInfoData();

		// With artist "A" and title "T" this gives "A - T". With only a title it gives "T", and
		// with only an artist "A".
		info.nowPlaying = artist != null && title != null ? artist + " - " + title : (title != null ? title : artist);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

		if (bitrate != null) {
			// The retriever reports bits per second, so "128000" becomes 128 kbit/s. A non-numeric
			// value makes parseInt throw NumberFormatException, which UrlInfoTask's catch turns
			// into empty().
			info.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return info;
	}
}
