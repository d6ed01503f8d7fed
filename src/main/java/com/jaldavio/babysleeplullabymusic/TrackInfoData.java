/*
 * Plain holder of track facts that the track-info tasks fill in and their listeners read; its
 * fields are package-private and set directly.
 */
package com.jaldavio.babysleeplullabymusic;

/**
 * What a track-info task found out about a track: a stream server's status and listener figures,
 * and the text of what plays now. empty() stands for "nothing found".
 */
public class TrackInfoData {
	/**
	 * One shared instance answers every empty() call, with all numbers 0 and nowPlaying "".
	 * Writing into it would change what every later empty() returns.
	 */
	private static final TrackInfoData	EMPTY	= new TrackInfoData();

	int									status;
	int									currentListeners;
	int									totalListeners;
	int									peakListeners;
	int									maxListeners;
	int									bitrate;
	/**
	 * Starts as "" rather than null, so an instance nobody filled in still yields a string from
	 * getNowPlaying.
	 */
	String								nowPlaying	= "";

	static TrackInfoData empty() {
		return EMPTY;
	}

	String getNowPlaying() {
		return this.nowPlaying;
	}
}
