/*
 * A background task that fetches a stream server's status page and turns its comma-separated body
 * into TrackInfoData for the TrackInfoTask listener. Every network or parse failure yields
 * TrackInfoData.empty() rather than an exception.
 */
package com.jaldavio.babysleeplullabymusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, 7.html, whose body is "current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfoData doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Such servers answer a browser's user agent with the status page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Connecting and each read are limited to 10 seconds. A timeout throws IOException,
			// which gives empty().
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();

			try {
				byte[] buffer = new byte[4096];
				int count;

				// A cancel stops reading early, and whatever body was read so far is still parsed.
				while ((count = in.read(buffer)) != -1 && !this.isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
				connection.disconnect();
			}
			return parse(bytes.toString("UTF-8"));
		} catch (IOException e) {
			return TrackInfoData.empty();
		}
	}

	/**
	 * For example "<html><body>5,1,9,100,7,128,Brahms' Lullaby</body></html>". A page that does not
	 * hold seven fields, six of them numbers, gives empty().
	 */
	static TrackInfoData parse(String html) {
		// Tags are stripped first. The split limit of 7 keeps commas in the song title inside the
		// last field, so "…,128,Rock, Paper" yields the title "Rock, Paper".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

		if (fields.length < 7) {
			return TrackInfoData.empty();
		}
		TrackInfoData info = new TrackInfoData();

		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.totalListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return TrackInfoData.empty();
		}
		info.nowPlaying = fields[6].trim();
		return info;
	}
}
