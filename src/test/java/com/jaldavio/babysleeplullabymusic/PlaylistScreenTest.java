/*
 * Checks how the Audio388127 screen gets its playlist: it is read from Audio388127_playlist.json
 * when that file is present and fresh, and otherwise expanded from the built-in arrays and saved.
 * Each test launches the screen through launch(), so all work queued during start-up has run
 * before anything is asserted. The outcome is seen in two places. The shared broadcasts list
 * records every manager broadcast since setUp, and shownPlaylist() reads the Playlist behind the
 * recycler. A test that launches twice clears the list in between, so only the second launch's
 * broadcasts are compared.
 */
package com.jaldavio.babysleeplullabymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	/**
	 * Every action name starts with this prefix, and the receiver cuts exactly this many
	 * characters off the front, so it must match the sent actions character for character.
	 */
	private static final String	MANAGER		= "com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.";
	private AppHost				host;
	private final List<String>	broadcasts	= new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		IntentFilter filter = new IntentFilter();

		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(MANAGER + action);
		}
		// An intent that carries a category matches only a filter that lists that category, so
		// this lets broadcasts tagged CATEGORY_DEFAULT through as well as untagged ones.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager.sendBroadcast posts delivery to the main looper instead of
		// delivering during the call, so entries appear only once the host is idled.
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each entry is the action suffix, a space and the STATUS extra, for example
				// "PLAYLIST_NOT_LOADED NOT_FOUND"; an absent extra comes back as null and is
				// written as "null".
				PlaylistScreenTest.this.broadcasts.add(intent.getAction().substring(MANAGER.length()) + " "
						+ intent.getStringExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.STATUS"));
			}
		}, filter);
	}

	private ActivityController<Audio388127> launch() throws Exception {
		ActivityController<Audio388127> controller = Robolectric.buildActivity(Audio388127.class).setup();

		this.host.idle();
		return controller;
	}

	/**
	 * The adapter must be a PlaylistAdapter, or the cast throws.
	 */
	private static Playlist shownPlaylist(Audio388127 activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);

		return ((PlaylistAdapter) recycler.getAdapter()).playlist;
	}

	/**
	 * Writes through Playlist.PlaylistFile into the same file name the screen reads, so a test can
	 * plant a file before launching.
	 */
	private void writePlaylistFile(Playlist playlist) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(this.host.app.getFileStreamPath("Audio388127_playlist.json")));

		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
	}

	@Test
	public void firstLaunchExpandsTheArraysAndSavesThem() throws Exception {
		Audio388127 activity = this.launch().get();

		// The first four texts are the list title, the empty track label and the two zero times;
		// then come the title and description of each of the three built-in tracks.
		assertEquals(Arrays.asList("Lullabies", "No track selected", "0:00", "0:00", "Twinkle Twinkle Little Star",
				"A soft tone to fall asleep to", "Brahms' Lullaby", "A slow tone for a quiet night", "Rock-a-bye Baby",
				"A gentle tone for the cradle"), AppHost.screenTexts(activity));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null"), this.broadcasts);
		assertTrue(this.host.app.getFileStreamPath("Audio388127_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio388127_PlaylistManager.getStatus(activity));
	}

	@Test
	public void secondLaunchLoadsTheSavedFile() throws Exception {
		ActivityController<Audio388127> first = this.launch();
		// The timestamp is captured to tell loading from expanding, since an expansion stamps a
		// new time, as staleFileIsExpandedAgain shows.
		long timestamp = shownPlaylist(first.get()).timestamp;

		// The first screen is torn down and idled so that its save is finished, then the list is
		// cleared so that only the second launch is compared.
		first.pause().stop().destroy();
		this.host.idle();
		this.broadcasts.clear();
		Audio388127 second = this.launch().get();

		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), this.broadcasts);
		assertEquals(timestamp, shownPlaylist(second).timestamp);
		assertEquals(3, shownPlaylist(second).getSize());
	}

	@Test
	public void staleFileIsExpandedAgain() throws Exception {
		Playlist old = new Playlist();

		// The id is set to the screen's class name, as the expander does, so only the age of the
		// file sets it apart.
		old.playlistId = Audio388127.class.getName();
		// 2 * 86400000 ms is 48 hours, which the screen must report as STALE rather than load.
		old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
		this.writePlaylistFile(old);
		Audio388127 activity = this.launch().get();

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null"), this.broadcasts);
		assertEquals(3, shownPlaylist(activity).getSize());
		assertNotEquals(old.timestamp, shownPlaylist(activity).timestamp);
	}

	@Test
	public void unreadableFileIsAnErrorAndTheListIsExpanded() throws Exception {
		FileOutputStream out = new FileOutputStream(this.host.app.getFileStreamPath("Audio388127_playlist.json"));

		out.write("{ not json".getBytes("UTF-8"));
		out.close();
		Audio388127 activity = this.launch().get();

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null"), this.broadcasts);
		assertEquals(3, shownPlaylist(activity).getSize());
	}

	@Test
	public void refreshExpandsAgainWhileTheItemSpins() throws Exception {
		Audio388127 activity = this.launch().get();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		this.broadcasts.clear();
		// The refresh item's action view stays expanded while the expansion is pending, and it
		// collapses only after idle lets the expansion finish.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		this.host.idle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null"), this.broadcasts);
		assertEquals(3, shownPlaylist(activity).getSize());
	}

	@Test
	public void jsonRoundTripKeepsItemsAndModes() throws Exception {
		// The four arrays are parallel: location, title, description and media type name for each
		// item, so index 1 is the FILE_URL item.
		Playlist playlist = new Playlist.PlaylistExpander("list", "Title")
				.expand(new String[] { "a.wav", "http://127.0.0.1/b.mp3" }, new String[] { "A", "B" },
						new String[] { "first", "second" }, new String[] { "ASSET", "FILE_URL" })
				.toPlaylist();

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Shuffling after the mode is set gives a shuffleOrder worth comparing after the round
		// trip.
		playlist.shuffle();
		playlist.setCurrentIndex(1);
		this.writePlaylistFile(playlist);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();

		file.read(this.host.app, "Audio388127_playlist.json");
		Playlist read = new Playlist(file, this.host.app, (byte) 0);

		assertEquals(playlist.items, read.items);
		assertEquals(AudioItem.MediaType.FILE_URL, read.getItemAt(1).type);
		assertEquals(playlist.shuffleOrder, read.shuffleOrder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(1, read.getCurrentIndex());
		// The file's own timestamp must equal the playlist's, so the stored date survives writing.
		assertEquals(playlist.timestamp, file.timestamp);
		assertTrue(read.isSamePlaylist(playlist));
	}
}
