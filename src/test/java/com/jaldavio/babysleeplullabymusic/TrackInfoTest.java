/*
 * Checks the track-info dialog and the share action, which are opened through the context menu
 * with group FIRST + 5 for info and FIRST + 3 for share. shown() reads a text view from the latest
 * dialog. The live-stream test runs a local HTTP server whose status page the screen fetches and
 * parses, and statusPageThatDoesNotParseGivesNoInfo calls StreamInfoTask.parse directly on the
 * same format.
 */
package com.jaldavio.babysleeplullabymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AppHost							host;
	private ActivityController<Audio388127>	controller;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
	}

	private void launch() throws Exception {
		this.controller = Robolectric.buildActivity(Audio388127.class).setup();
		this.host.idle();
	}

	private void select(int group, int index) throws Exception {
		RoboMenuItem item = new RoboMenuItem(index);

		item.setGroupId(group);
		this.controller.get().onContextItemSelected(item);
		this.host.idle();
	}

	/**
	 * A hidden view counts as "", so a section that is hidden and one that is empty compare alike.
	 */
	private static String shown(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);

		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void assetTrackInfoShowsTitleAndDescriptionAndSurvivesRecreation() throws Exception {
		this.launch();
		this.select(ContextMenu.FIRST + 5, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();

		assertTrue(dialog.isShowing());
		assertEquals("Brahms' Lullaby", shown(R.id.title_text));
		assertEquals("A slow tone for a quiet night", shown(R.id.description_text));
		assertEquals("", shown(R.id.shoutcast_text));

		// The dialog for track 1 must still be showing, with the same title, after a plain
		// recreate.
		this.controller.recreate();
		this.host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Brahms' Lullaby", shown(R.id.title_text));

		// recreated while the info loads: Android creates and prepares the saved progress dialog
		// again before the playlist is read back (Robolectric's showDialog saves none)
		RoboMenuItem item = new RoboMenuItem(2);
		Bundle state = new Bundle();
		Bundle dialogs = new Bundle();

		item.setGroupId(ContextMenu.FIRST + 5);
		this.controller.get().onContextItemSelected(item);
		this.controller.saveInstanceState(state);
		// These are the keys under which Activity saves managed dialogs; listing id 3 with an
		// empty dialog bundle makes the restore recreate that dialog.
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", new Bundle());
		state.putBundle("android:savedDialogs", dialogs);
		this.controller.pause().stop().destroy();
		this.controller = Robolectric.buildActivity(Audio388127.class).setup(state);
		this.host.idle();
		assertEquals("Rock-a-bye Baby", shown(R.id.title_text));

		this.select(ContextMenu.FIRST + 3, 1);
		Intent share = shadowOf(this.controller.get()).getNextStartedActivity();

		// The share text is "Listening to", the title and then the asset's file name.
		assertEquals("Listening to Brahms' Lullaby brahms_lullaby.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void liveStreamShowsTheFiguresItsServerServes() throws Exception {
		// The page sits in a one-element array so that the handler lambda sees the text changed at
		// a later step.
		String[] page = { "<html><body>5,1,9,100,7,128,Brahms' Lullaby</body></html>" };
		// Port 0 lets the system choose a free port, which the stream URL then reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

		// The stream URL's path is /stream, yet the status page is served at /7.html on the same
		// host and port, where the screen looks for it.
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");

			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Playlist playlist = new Playlist.PlaylistExpander(Audio388127.class.getName(), null)
					.expand(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" },
							new String[] { "Night Radio" }, new String[] { "Lullabies all night" },
							new String[] { "LIVE_STREAM" })
					.toPlaylist();
			DataOutputStream out = new DataOutputStream(
					new FileOutputStream(this.host.app.getFileStreamPath("Audio388127_playlist.json")));

			new Playlist.PlaylistFile(playlist).write(out);
			out.close();
			this.launch();
			this.select(ContextMenu.FIRST + 5, 0);
			String separator = System.getProperty("line.separator");

			// The title joins the stream title, a blank line and the now-playing field from the
			// page.
			assertEquals("Night Radio" + separator + separator + "Brahms' Lullaby", shown(R.id.title_text));
			// Traced from the page "5,1,9,100,7,128,…": 5 is the listener count, 1 gives the
			// online line, 9 is the peak, 100 the maximum, 7 the unique listeners and 128 the
			// bitrate.
			assertEquals(String.join(separator, "The station is online.", "Listeners: 5 (7 unique)", "Peak listeners: 9",
					"Max listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
			assertEquals("Lullabies all night", shown(R.id.description_text));

			// a new screen, since Robolectric prepares a managed dialog only when it creates it
			this.controller.pause().stop().destroy();
			// A page without the comma fields gives no figures, so the title stays bare and the
			// figures section is hidden.
			page[0] = "<html><body>Server is busy</body></html>";
			this.launch();
			this.select(ContextMenu.FIRST + 5, 0);
			assertEquals("Night Radio", shown(R.id.title_text));
			assertEquals("", shown(R.id.shoutcast_text));
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave the port
			// bound.
			server.stop(0);
		}
	}

	@Test
	public void statusPageThatDoesNotParseGivesNoInfo() {
		// Six fields with no title, or a first field that is not a number, give back the single
		// shared empty instance. From the seventh field on, the rest is kept whole, commas
		// included.
		assertSame(TrackInfoData.empty(), StreamInfoTask.parse("5,1,9,100,7,128"));
		assertSame(TrackInfoData.empty(), StreamInfoTask.parse("five,1,9,100,7,128,Song"));
		assertEquals("Song, with a comma", StreamInfoTask.parse("5,0,9,100,7,128,Song, with a comma").getNowPlaying());
	}
}
