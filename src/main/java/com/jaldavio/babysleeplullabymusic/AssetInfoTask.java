/*
 * Runs as a TrackInfoTask's background step, reading a bundled track's tags with
 * MediaMetadataRetriever from the asset's byte range.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's embedded metadata.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfoData doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// Offset and length are needed because an asset descriptor points into a span of a
			// larger packaged file, and the retriever must read only that span.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return fromMetadata(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot read throws a RuntimeException, which yields empty
			// track data rather than failing the task.
			return TrackInfoData.empty();
		} finally {
			// Runs after both success and failure, so the retriever and the descriptor are closed
			// either way.
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
