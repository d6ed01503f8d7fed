/*
 * Holds a playlist's tracks and playback state. previous and advance step through either list
 * order or a lazily built random permutation, honouring the repeat mode. PlaylistExpander turns
 * four parallel string arrays into AudioItems and yields a Playlist only once its state reaches
 * DONE. PlaylistFile reads and writes one Playlist as a single UTF-8 JSON object, and the
 * Playlist(PlaylistFile…) constructor adopts what a successful read produced. The expander and the
 * file each keep a volatile state, so another thread can cancel their work partway through.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play position, shuffle order and modes. The activity, the playlist
 * manager and AudioService share instances of it.
 */
public class Playlist {
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	public enum ExpandMode {
		AUTOMATIC, MANUAL
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Shared by all playlists and created on first use by checkInitialized, so every shuffle draws
	 * from the same generator.
	 */
	private static Random	random;

	String					playlistId;
	String					title;
	String					path;
	String					folder;
	ExpandMode				expandMode	= ExpandMode.AUTOMATIC;
	ShuffleMode				shuffleMode	= ShuffleMode.SEQUENTIAL;
	RepeatMode				repeatMode	= RepeatMode.OFF;
	long					timestamp;
	/**
	 * -1 means no current track. Lookups go through isValidIndex, so -1 or any out-of-range value
	 * yields null rather than an exception.
	 */
	int						currentIndex	= -1;
	List<AudioItem>			items		= new ArrayList<>();
	/**
	 * Holds item indexes in play order. It stays null until the first shuffle or until a file read
	 * restores it.
	 */
	List<Integer>			shuffleOrder;
	AudioService.State		playerState	= AudioService.State.Stopped;
	String					details;
	String					metadata;
	String					settings;
	String					extras;

	Playlist() {}

	/**
	 * Builds the playlist that a PlaylistFile read.
	 */
	Playlist(PlaylistFile file, Context context, byte flags) {
		// copyFrom reads file.playlist, so the file must have been read successfully first. With a
		// null playlist this constructor throws NullPointerException.
		this.copyFrom(file.playlist);
	}

	private void copyFrom(Playlist other) {
		this.playlistId = other.playlistId;
		this.title = other.title;
		this.path = other.path;
		this.folder = other.folder;
		this.expandMode = other.expandMode;
		this.shuffleMode = other.shuffleMode;
		this.repeatMode = other.repeatMode;
		this.timestamp = other.timestamp;
		this.currentIndex = other.currentIndex;
		// The lists are assigned by reference, not copied, so changes to items or shuffleOrder
		// through either playlist show in both.
		this.items = other.items;
		this.shuffleOrder = other.shuffleOrder;
		this.playerState = other.playerState;
		this.details = other.details;
		this.metadata = other.metadata;
		this.settings = other.settings;
		this.extras = other.extras;
	}

	static boolean isExpandable(Context context) {
		// The answer comes from a boolean resource, so it can differ by device configuration.
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Every shuffle calls this first, so the shared Random is never null when used.
	 */
	static void checkInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	int getSize() {
		// A null item list counts as empty, so every index check treats it as size 0.
		return this.items != null ? this.items.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < this.getSize();
	}

	boolean canPlayIndex(int index) {
		// A track is playable only when the index is valid and its item reports a URI.
		return this.isValidIndex(index) && this.items.get(index).hasUri();
	}

	AudioItem getItemAt(int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	String getUriAt(int index) {
		AudioItem item = this.getItemAt(index);

		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return this.currentIndex;
	}

	void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return this.getItemAt(this.currentIndex);
	}

	boolean isSamePlaylist(Playlist other) {
		// Two playlists that both lack an ID are never the same, not even when compared with
		// itself.
		return other != null && this.playlistId != null && this.playlistId.equals(other.playlistId);
	}

	void shuffle() {
		checkInitialized();
		// Starts from the identity order 0..size-1 and permutes it, so every index appears exactly
		// once. For size 3 the result might be [2, 0, 1].
		this.shuffleOrder = new ArrayList<>(this.getSize());
		for (int i = 0; i < this.getSize(); i++) {
			this.shuffleOrder.add(i);
		}
		Collections.shuffle(this.shuffleOrder, random);
	}

	/**
	 * The order that previous and advance walk: the shuffle order when shuffling, else the list.
	 */
	private List<Integer> getOrder() {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means tracks were added or removed since the last shuffle, so a
			// fresh permutation replaces the stale one. A list of equal size keeps its old order.
			if (this.shuffleOrder == null || this.shuffleOrder.size() != this.getSize()) {
				this.shuffle();
			}
			return this.shuffleOrder;
		}
		// Sequential mode builds a new identity list on every call instead of caching one.
		List<Integer> order = new ArrayList<>(this.getSize());

		for (int i = 0; i < this.getSize(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the track before the current one, from the first to the last. Returns the new
	 * index, or -1 for an empty list.
	 */
	int previous() {
		List<Integer> order = this.getOrder();

		if (order.isEmpty()) {
			return -1;
		}
		// indexOf gives -1 when the current index is not in the order, for example -1 before
		// playback. Both -1 and 0 wrap to the last entry. With order [2, 0, 1] and current 2, the
		// position is 0, so the new index is 1.
		int position = order.indexOf(this.currentIndex);

		this.currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
		return this.currentIndex;
	}

	/**
	 * Moves to the next track. A manual move wraps from the last track to the first. At a track's
	 * end the repeat mode decides: ONE_TRACK keeps the track, ALL_TRACKS wraps and OFF stops after
	 * the last track. Returns the new index, or -1 when playback stops.
	 */
	int advance(AdvanceType advanceType) {
		List<Integer> order = this.getOrder();

		if (order.isEmpty()) {
			return -1;
		}
		// Repeat-one holds only for an automatic advance from a valid track. A manual skip still
		// moves on.
		if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
				&& this.isValidIndex(this.currentIndex)) {
			return this.currentIndex;
		}
		// An unknown current index makes indexOf return -1, so position becomes 0 and the walk
		// starts at the first entry. With order [0, 1, 2] and current 2, position is 3: an
		// automatic advance with repeat OFF returns -1, and every other case wraps to 0.
		int position = order.indexOf(this.currentIndex) + 1;

		if (position >= order.size()) {
			if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.OFF) {
				// Stopping leaves currentIndex unchanged, so it still points at the last track
				// played.
				return -1;
			}
			position = 0;
		}
		this.currentIndex = order.get(position);
		return this.currentIndex;
	}

	// --------------------------------------------------------------------------------------
	// expander
	// --------------------------------------------------------------------------------------
	/**
	 * Builds a playlist from the track resource arrays.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState {
			IDLE, PREPARING, EXPANDING, DONE, CANCELLED
		}

		/**
		 * Volatile so that a cancel from another thread is seen by the loop in expand at its next
		 * check.
		 */
		volatile ExpanderState	state		= ExpanderState.IDLE;
		String					path;
		String					playlistId;
		String					title;
		List<AudioItem>			items;
		long					timestamp;
		ExpandMode				expandMode	= ExpandMode.AUTOMATIC;
		ShuffleMode				shuffleMode	= ShuffleMode.SEQUENTIAL;
		RepeatMode				repeatMode	= RepeatMode.OFF;
		String					details;
		String					metadata;
		String					settings;
		String					extras;

		/**
		 * Leaves the ID and title null, so a playlist built from this expander never counts as the
		 * same playlist as any other.
		 */
		public PlaylistExpander(Context context) {}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Only the fields the expander holds are carried over. A null item list keeps the new
		 * playlist's empty list, and folder, currentIndex, shuffleOrder and playerState keep the
		 * Playlist defaults.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();

			playlist.playlistId = this.playlistId;
			playlist.title = this.title;
			playlist.path = this.path;
			playlist.expandMode = this.expandMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.timestamp = this.timestamp;
			if (this.items != null) {
				playlist.items = this.items;
			}
			playlist.details = this.details;
			playlist.metadata = this.metadata;
			playlist.settings = this.settings;
			playlist.extras = this.extras;
			return playlist;
		}

		/**
		 * The four arrays must have equal lengths, and every type must name a MediaType.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
			// A cancel before expanding starts leaves items untouched and the state at CANCELLED.
			if (this.state == ExpanderState.CANCELLED) {
				return this;
			}
			this.state = ExpanderState.EXPANDING;
			// Mismatched lengths reset the state to IDLE without building any items, so toPlaylist
			// then returns null.
			if (files.length != titles.length || files.length != descriptions.length || files.length != typeNames.length) {
				this.state = ExpanderState.IDLE;
				return this;
			}
			this.items = new ArrayList<>(files.length);
			for (int index = 0; index < files.length; index++) {
				// Checked before each item. A cancel leaves a partial item list, which toPlaylist
				// never hands out because the state is not DONE.
				if (this.state == ExpanderState.CANCELLED) {
					return this;
				}
				AudioItem.Builder builder = new AudioItem.Builder();

				builder.uri = files[index];
				builder.title = titles[index];
				builder.description = descriptions[index];
				// valueOf throws IllegalArgumentException for a name that is not a MediaType
				// constant, and the state then stays at EXPANDING.
				builder.type = AudioItem.MediaType.valueOf(typeNames[index]);
				this.items.add(builder.build());
			}
			// The timestamp is set only when the whole list has been built.
			this.timestamp = System.currentTimeMillis();
			this.state = ExpanderState.DONE;
			return this;
		}

		/**
		 * The expanded playlist, or null when the expansion did not finish.
		 */
		Playlist toPlaylist() {
			return this.state == ExpanderState.DONE ? this.build() : null;
		}

		void cancel() {
			this.state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == ExpanderState.CANCELLED;
		}
	}

	// --------------------------------------------------------------------------------------
	// file
	// --------------------------------------------------------------------------------------
	/**
	 * A playlist saved as JSON text in the app's private files.
	 */
	public static class PlaylistFile {
		public enum FileState {
			IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a cancel set from another thread stops the read loop.
		 */
		volatile FileState	state	= FileState.IDLE;
		long				timestamp;
		Playlist			playlist;

		public PlaylistFile() {}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}

		boolean isCancelled() {
			return this.state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist and IOException when it cannot
		 * be read or parsed.
		 */
		void read(Context context, String filename) throws IOException {
			// openFileInput throws before anything is read, and in that case the state stays at
			// READING.
			this.state = FileState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);

			try {
				byte[] buffer = new byte[8192];
				int count;

				// Reading stops at the first chunk after a cancel. The method then returns,
				// leaving the state at CANCELLED and the previous playlist untouched.
				while ((count = in.read(buffer)) != -1 && !this.isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (this.isCancelled()) {
				return;
			}
			try {
				// Decodes as UTF-8 to match write. A malformed structure (JSONException) and an
				// unknown enum name (IllegalArgumentException) both become an IOException with the
				// state set to FAILED.
				this.playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				this.timestamp = this.playlist.timestamp;
				this.state = FileState.READ;
			} catch (JSONException | IllegalArgumentException e) {
				this.state = FileState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				// Writes the raw JSON bytes with no length prefix, which matches read consuming
				// the whole file up to its end.
				out.write(toJson(this.playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();

			// org.json omits a key whose value is null, which is why fromJson reads these string
			// fields with optString and a null fallback.
			json.put("playlistId", playlist.playlistId);
			json.put("title", playlist.title);
			json.put("path", playlist.path);
			json.put("folder", playlist.folder);
			json.put("expandMode", playlist.expandMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("timestamp", playlist.timestamp);
			json.put("currentIndex", playlist.currentIndex);
			json.put("playerState", playlist.playerState.name());
			json.put("details", playlist.details);
			json.put("metadata", playlist.metadata);
			json.put("settings", playlist.settings);
			json.put("extras", playlist.extras);
			JSONArray items = new JSONArray();

			// Tracks are written in list order, so currentIndex and shuffleOrder still refer to
			// the same tracks after a read.
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album).put("artist", item.artist)
						.put("year", item.year).put("type", item.type.name()));
			}
			json.put("items", items);
			// Written only when present. fromJson leaves shuffleOrder null when the key is absent.
			if (playlist.shuffleOrder != null) {
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();

			playlist.playlistId = json.optString("playlistId", null);
			playlist.title = json.optString("title", null);
			playlist.path = json.optString("path", null);
			playlist.folder = json.optString("folder", null);
			// The mode, timestamp, currentIndex and playerState keys are required. A missing key
			// throws JSONException, which read reports as an IOException.
			playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.timestamp = json.getLong("timestamp");
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
			playlist.details = json.optString("details", null);
			playlist.metadata = json.optString("metadata", null);
			playlist.settings = json.optString("settings", null);
			playlist.extras = json.optString("extras", null);
			JSONArray items = json.getJSONArray("items");

			for (int i = 0; i < items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				// Items are filled in directly rather than through AudioItem.Builder.
				AudioItem item = new AudioItem();

				item.uri = object.optString("uri", null);
				item.title = object.optString("title", null);
				item.description = object.optString("description", null);
				item.album = object.optString("album", null);
				item.artist = object.optString("artist", null);
				item.year = object.optString("year", null);
				item.type = AudioItem.MediaType.valueOf(object.getString("type"));
				playlist.items.add(item);
			}
			// The saved order is restored as it was. If its size no longer matches the items,
			// getOrder reshuffles on first use.
			JSONArray order = json.optJSONArray("shuffleOrder");

			if (order != null) {
				playlist.shuffleOrder = new ArrayList<>(order.length());
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}
			return playlist;
		}
	}
}
