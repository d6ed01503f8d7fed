/*
 * Points a MediaMetadataRetriever at a track URL on the background thread and returns what
 * fromMetadata finds, or empty() when the source cannot be read.
 */
package com.jaldavio.babysleeplullabymusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded metadata of a track on a server.
 */
public class UrlInfoTask extends TrackInfoTask<String> {
	public UrlInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfoData doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// Only the first URL is used. It is opened with an empty request-header map.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return fromMetadata(retriever);
		} catch (RuntimeException e) {
			return TrackInfoData.empty();
		} finally {
			// release runs whether or not reading worked, freeing the retriever's native
			// resources. It declares IOException, hence the inner catch.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
