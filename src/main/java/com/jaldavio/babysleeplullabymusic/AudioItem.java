/*
 * Describes a track by uri, title, description and type, plus album, artist and year tags. Builder
 * fills the first four and turns a missing type into ASSET. equals compares those four fields
 * while hashCode uses only the uri, so equal items always hash alike. The Parcelable code writes
 * all seven fields and the type's enum name in one order that createFromParcel must mirror.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. type tells where uri points: a bundled asset, a file on a server or a
 * live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * The names are the values of the track types arrays.
	 */
	public enum MediaType {
		/**
		 * The constant names are parceled and read back with valueOf, so renaming one breaks items
		 * parceled under the old name.
		 */
		ASSET, FILE_URL, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		String		uri;
		String		title;
		String		description;
		MediaType	type;

		public AudioItem build() {
			AudioItem item = new AudioItem();

			item.uri = this.uri;
			item.title = this.title;
			item.description = this.description;
			item.type = this.type != null ? this.type : MediaType.ASSET;
			return item;
		}
	}

	/**
	 * Built with no fields set, so it has a null uri and title and type ASSET; every caller of
	 * empty() shares it.
	 */
	private static final AudioItem	EMPTY	= new Builder().build();

	String		uri;
	String		title;
	String		description;
	String		album;
	String		artist;
	String		year;
	MediaType	type	= MediaType.ASSET;

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * For example " HTTP://Host/a.mp3/ " gives "HTTP://Host/a.mp3"; callers compare the result
	 * ignoring case.
	 */
	static String normalizeUri(String uri) {
		String result = uri != null ? uri.trim() : "";

		// Loops so that several trailing slashes, as in "a.mp3//", are all removed; a null uri
		// becomes the empty string.
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		return EqualsUtil.equal(a, b);
	}

	boolean hasUri() {
		return this.uri != null && this.uri.length() > 0;
	}

	boolean isAsset() {
		return this.type == MediaType.ASSET;
	}

	boolean isCacheable() {
		// Only server files with a non-empty uri qualify; assets and live streams are never
		// cached.
		return this.type == MediaType.FILE_URL && this.hasUri();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;

		// album, artist and year are left out, so two items that differ only in those tags are
		// equal.
		return EqualsUtil.equal(this.uri, other.uri) && EqualsUtil.equal(this.title, other.title)
				&& EqualsUtil.equal(this.description, other.description) && this.type == other.type;
	}

	@Override
	public int hashCode() {
		// Items equal by equals share a uri and so share this hash; every item with a null uri
		// hashes to 0.
		return this.uri != null ? this.uri.hashCode() : 0;
	}

	// --------------------------------------------------------------------------------------
	// parcelable
	// --------------------------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.album);
		out.writeString(this.artist);
		out.writeString(this.year);
		out.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem>	CREATOR	= new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();

			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// A type name that matches no constant throws IllegalArgumentException here.
			item.type = MediaType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
