/*
 * Robolectric tests of playback through the activity's controls and AudioService under AppHost.
 * setUp launches the activity on its bundled three-track playlist and lets AppHost start and bind
 * the service; AppHost's WAV header reading supplies the track lengths. Tests tap list rows, click
 * buttons, move the seek bar and pick menu items, then check the service's state, screen texts,
 * toasts, the notification and saved preferences. Play time passes by idling the main looper for a
 * given duration.
 */
package com.jaldavio.babysleeplullabymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost			host;
	private Audio388127		activity;
	private AudioService	service;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// idle() after setup lets the activity's service start and bind finish before the service
		// is fetched.
		this.activity = Robolectric.buildActivity(Audio388127.class).setup().get();
		this.host.idle();
		this.service = this.host.service(AudioService.class);
	}

	private void tapRow(int index) throws Exception {
		RecyclerView recycler = (RecyclerView) this.activity.findViewById(R.id.recycler);

		// Called for its layout: the RecyclerView creates row holders only on layout, so without
		// it the lookup below would find none.
		AppHost.screenTexts(this.activity);
		recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
		this.host.idle();
	}

	private void click(int id) throws Exception {
		this.activity.findViewById(id).performClick();
		this.host.idle();
	}

	private String text(int id) {
		return ((TextView) this.activity.findViewById(id)).getText().toString();
	}

	private void playToTheEnd() throws Exception {
		// Advances the main looper by the time left in the track, so the player reaches its end.
		// idle() then runs what the end sets off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(this.service.getDuration() - this.service.getPosition()));
		this.host.idle();
	}

	@Test
	public void playPauseResumeMoveSeekStopAndShare() throws Exception {
		this.tapRow(1);
		assertEquals(AudioService.State.Playing, this.service.getState());
		assertEquals("Brahms' Lullaby", this.text(R.id.track_title));
		// The total comes from the header-derived duration; 4000 to 4999 ms shows as "0:04".
		assertEquals("0:04", this.text(R.id.time_total));
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
		// The foreground notification's tap intent must reopen this activity, marked as coming
		// from the notification.
		Intent reopen = shadowOf(shadowOf(this.service).getLastForegroundNotification().contentIntent).getSavedIntent();

		assertEquals(Audio388127.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		this.click(R.id.pause);
		assertEquals(AudioService.State.Paused, this.service.getState());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
		// After 500 ms in pause the elapsed time is hidden, and playing again shows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());

		this.click(R.id.play);
		assertEquals(AudioService.State.Playing, this.service.getState());
		assertEquals("Brahms' Lullaby", this.service.getTrackTitle());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());

		this.click(R.id.next);
		assertEquals("Rock-a-bye Baby", this.text(R.id.track_title));
		assertEquals("0:05", this.text(R.id.time_total));
		this.click(R.id.prev);
		assertEquals("Brahms' Lullaby", this.text(R.id.track_title));

		SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);

		// Calls the listener as a user drag to 2500 ms; 2500 / 1000 = 2 seconds shows as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		this.host.idle();
		assertEquals(2500, this.service.getPosition());
		assertEquals("0:02", this.text(R.id.time_current));

		this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(this.activity).getNextStartedActivity();

		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to", then the title, then the track's file.
		assertEquals("Listening to Brahms' Lullaby brahms_lullaby.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		this.host.idle();
		assertEquals(AudioService.State.Stopped, this.service.getState());
		// After stop the position is -1. TimeFormatter.format(-1) gives "0:00", since negatives
		// clamp to 0.
		assertEquals(-1, this.service.getPosition());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", this.text(R.id.time_current));
	}

	@Test
	public void shareWithNothingPlayingNamesTheApp() {
		// With nothing playing, going to the current track only shows a toast, and share names the
		// app.
		this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Baby Sleep Lullaby Music",
				shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repeatModeDecidesWhatFollowsATracksEnd() throws Exception {
		// Row 2 is the last track. With repeat off its end stops playback.
		this.tapRow(2);
		this.playToTheEnd();
		assertEquals("repeat off: the last track's end stops", AudioService.State.Stopped, this.service.getState());

		// Each click moves repeat on: off, then the current song, then all songs, then off again.
		// Each step shows a toast, and the last is saved as REPEAT_MODE.
		this.click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		this.tapRow(1);
		// Repeating the current song: the end of row 1 starts row 1 again, so the index stays 1.
		this.playToTheEnd();
		assertEquals(AudioService.State.Playing, this.service.getState());
		assertEquals(1, this.service.getPlaylist().getCurrentIndex());

		this.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		this.tapRow(2);
		// Repeating all songs: the end of the last track wraps to index 0.
		this.playToTheEnd();
		assertEquals(AudioService.State.Playing, this.service.getState());
		assertEquals("Twinkle Twinkle Little Star", this.text(R.id.track_title));
		assertEquals(0, this.service.getPlaylist().getCurrentIndex());

		this.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", this.activity.getSharedPreferences("com.jaldavio.babysleeplullabymusic.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void shuffleWalksEveryTrackOnceInTheShuffleOrder() throws Exception {
		// Shuffle is turned on before any track plays, and the choice is saved as PLAYLIST_MODE.
		this.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		this.tapRow(0);
		Playlist playlist = this.service.getPlaylist();
		List<Integer> order = playlist.shuffleOrder;
		HashSet<Integer> played = new HashSet<>();

		played.add(playlist.getCurrentIndex());
		for (int i = 0; i < 2; i++) {
			int previous = playlist.getCurrentIndex();

			this.click(R.id.next);
			// next follows shuffleOrder round in a circle. With order [2, 0, 1] and previous 1 at
			// position 2, (2 + 1) % 3 = 0 gives track 2.
			assertEquals(order.get((order.indexOf(previous) + 1) % 3), Integer.valueOf(playlist.getCurrentIndex()));
			played.add(playlist.getCurrentIndex());
		}
		// Two nexts from the first track give three different indexes, so each track played once.
		assertEquals(3, played.size());
		assertEquals("SHUFFLE", this.activity.getSharedPreferences("com.jaldavio.babysleeplullabymusic.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void aTrackThatWillNotOpenIsAnErrorAndStops() throws Exception {
		// Row 1's URI is changed to a name with no asset and no recorded duration, so opening it
		// fails.
		this.service.getPlaylist().items.get(1).uri = "missing.wav";
		this.tapRow(1);
		assertEquals(AudioService.State.Stopped, this.service.getState());
		assertTrue(this.text(R.id.track_title).contains("missing.wav"));
	}

	@Test
	public void playWithAnotherPlaylistLoadsItAndPlaysTheTrack() throws Exception {
		// The service is given a different playlist. The play intent then names the activity's
		// playlist and carries a PendingIntent that loads it.
		Playlist other = new Playlist();

		other.playlistId = "another list";
		this.service.setPlaylist(other);
		Intent load = Audio388127_PlaylistManager.createLoadIntent(this.activity, "Audio388127_playlist.json");
		Intent play = new Intent(this.service.getPlayAction(), null, this.activity, AudioService.class);

		play.putExtra("com.jaldavio.babysleeplullabymusic.extra.TRACK_INDEX", 2);
		play.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYLIST_ID", Audio388127.class.getName());
		play.putExtra("com.jaldavio.babysleeplullabymusic.extra.TITLE", "Rock-a-bye Baby");
		play.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this.activity, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Sent straight to the service: the title is set at once, but playing waits until idle()
		// has run the load intent.
		this.service.onStartCommand(play, 0, 1);
		assertEquals("Rock-a-bye Baby", this.service.getTrackTitle());
		assertEquals(AudioService.State.Stopped, this.service.getState());
		this.host.idle();
		assertEquals(AudioService.State.Playing, this.service.getState());
		assertEquals(Audio388127.class.getName(), this.service.getPlaylist().playlistId);
		assertEquals("rock_a_bye_baby.wav", this.service.getCurrentItem().uri);
		// The loaded playlist has replaced the one set at the start.
		assertNotEquals(other, this.service.getPlaylist());
	}
}
