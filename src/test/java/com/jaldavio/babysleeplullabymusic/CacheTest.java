/*
 * Robolectric tests of the audio cache. A local HttpServer on a free port serves a small track, an
 * HTML page and a slow track sent in two halves. setUp saves a three-item playlist pointing at
 * them, so row indexes 0, 1 and 2 in the menu choices mean track, page and slow. Each test
 * launches the activity, picks context-menu entries by group id and row index, and lets AppHost
 * run the results. The cache's ERROR broadcasts are collected in errors as "message file".
 */
package com.jaldavio.babysleeplullabymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The exact bytes /track.mp3 serves; the downloaded file is compared against them.
	 */
	private static final byte[]		TRACK		= "ID3 a short track served over HTTP".getBytes();
	/**
	 * Counted down by the slow handler once its first half is flushed, so a test knows the
	 * transfer is under way.
	 */
	private final CountDownLatch	slowAsked	= new CountDownLatch(1);
	/**
	 * Releases the slow handler's second half. The handler gives up waiting after 10 seconds.
	 */
	private final CountDownLatch	slowGo		= new CountDownLatch(1);
	private HttpServer				server;
	private String					base;
	private AppHost					host;
	private ActivityController<Audio388127>	controller;
	private Audio388127				activity;
	private AudioCacheService		cache;
	private final List<String>		errors		= new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		this.server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		this.server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 16384 bytes but sends only the first 8192 until slowGo opens, so the
			// download stays in progress.
			exchange.sendResponseHeaders(200, 2 * 8192);
			OutputStream body = exchange.getResponseBody();

			body.write(new byte[8192]);
			body.flush();
			this.slowAsked.countDown();
			try {
				this.slowGo.await(10, TimeUnit.SECONDS);
				body.write(new byte[8192]);
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
		this.host = new AppHost();
		// Robolectric has no decoder, so the server track's 3000 ms play time is given by hand.
		this.host.setDuration(this.base + "track.mp3", 3000);
		// The order of the URIs sets the row indexes the menu choices use below. Their titles are
		// "Track", "Page" and "Slow".
		Playlist playlist = new Playlist.PlaylistExpander(Audio388127.class.getName(), null)
				.expand(new String[] { this.base + "track.mp3", this.base + "page.html", this.base + "slow.mp3" },
						new String[] { "Track", "Page", "Slow" }, new String[] { "", "", "" },
						new String[] { "FILE_URL", "FILE_URL", "FILE_URL" })
				.toPlaylist();
		// Written before launch under the playlist file name, so the activity finds these three
		// items.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(this.host.app.getFileStreamPath("Audio388127_playlist.json")));

		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
		IntentFilter filter = new IntentFilter("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.ERROR");

		// The filter must hold every category an intent carries to match, so this receives ERROR
		// broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Message and file are joined by a space, giving strings like "Unable to delete
				// <path> <uri>" that the tests look for.
				CacheTest.this.errors.add(intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE") + " "
						+ intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILE"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Opens the latch first so a slow handler still waiting can finish before stop(0) shuts
		// the server without a grace period.
		this.slowGo.countDown();
		this.server.stop(0);
	}

	private void launch() throws Exception {
		// setup() runs the activity through create, start and resume. idle() then runs what it set
		// going, so the cache service exists by the next step.
		this.controller = Robolectric.buildActivity(Audio388127.class).setup();
		this.activity = this.controller.get();
		this.host.idle();
		this.cache = this.host.service(AudioCacheService.class);
	}

	private void select(int group, int index) throws Exception {
		this.selectOnly(group, index);
		this.host.idle();
	}

	/**
	 * Hands the menu choice's intents to their services and runs nothing else.
	 */
	private void selectOnly(int group, int index) throws Exception {
		// The index becomes the item id and the group id picks the action. In these tests, group
		// 12 downloads and group 19 deletes.
		RoboMenuItem item = new RoboMenuItem(index);

		item.setGroupId(group);
		// onContextItemSelected returns true only when the activity handled the choice.
		assertTrue(this.activity.onContextItemSelected(item));
		// No background work is run here, so a test can look at the cache while a download is
		// still unfinished.
		this.host.deliverStarted();
	}

	@Test
	public void downloadKeepsTheFileTheMapIsSavedAndLoadedAndDeleteRemovesIt() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";

		this.select(12, 0);
		File file = new File(this.cache.getPath(uri));

		assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getItem(uri).status);
		assertTrue(this.cache.isInCache(uri));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(this.host.app.getFileStreamPath("audio_cache.dat").exists());

		// Downloading an already cached URI ends in READY without fetching it again, and no
		// foreground notification is left.
		this.select(12, 0);
		assertEquals("a cached file is not downloaded again", CacheItem.Status.READY, this.cache.getItem(uri).status);
		assertTrue("no download notification stays", shadowOf(this.cache).isForegroundStopped());

		// a new service instance reads what the last one saved
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();

		fresh.selectMap("audio_cache.dat", true);
		// Lets the fresh instance finish loading the saved map before it is queried.
		this.host.idle();
		assertTrue(fresh.isInCache(uri));
		assertEquals(file.getAbsolutePath(), fresh.getPath(uri));

		// Group 19 removes the file and its cache entry.
		this.select(19, 0);
		assertFalse(file.exists());
		assertFalse(this.cache.isInCache(uri));
	}

	@Test
	public void reopeningTheScreenDropsAFileThatIsGone() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";

		this.select(12, 0);
		// The file goes away behind the cache's back. Stopping and starting the screen then makes
		// the cache notice it is missing.
		new File(this.cache.getPath(uri)).delete();
		this.controller.stop().start();
		this.host.idle();
		assertFalse(this.cache.isInCache(uri));
	}

	@Test
	public void aFileThatWillNotGoIsAnError() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";

		this.select(12, 0);
		File file = new File(this.cache.getPath(uri));

		file.delete();
		// The path becomes a non-empty directory, which File.delete cannot remove, so the delete
		// fails and broadcasts an error.
		new File(file, "inside").mkdirs();
		this.select(19, 0);
		assertTrue(file.exists());
		assertTrue(this.errors.contains("Unable to delete " + file.getAbsolutePath() + " " + uri));
	}

	@Test
	public void downloadAndPlayThenTheTrackHandlers() throws Exception {
		this.launch();
		AudioService player = this.host.service(AudioService.class);

		this.select(11, 0);
		assertTrue(this.cache.isInCache(this.base + "track.mp3"));
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("Track", player.getTrackTitle());

		// Moves 1.5 s into the 3000 ms track, so pausing and then group 18 show the position going
		// back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		this.select(16, 0);
		assertEquals(AudioService.State.Paused, player.getState());
		this.select(18, 0);
		assertEquals(0, player.getPosition());
		this.select(17, 0);
		assertEquals(AudioService.State.Stopped, player.getState());
		this.select(15, 0);
		assertEquals(AudioService.State.Playing, player.getState());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		this.launch();
		String uri = this.base + "slow.mp3";

		// Starts the download of row 2 without running background work. The latch then shows the
		// server has sent its first half.
		this.selectOnly(12, 2);
		assertTrue(this.slowAsked.await(10, TimeUnit.SECONDS));
		// Runs what the download has posted to the main looper so far, which gives the DOWNLOADING
		// status.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, this.cache.getItem(uri).status);

		// Group 13 cancels. It is delivered while the transfer is blocked on the second half, and
		// only then is the server let go on.
		this.selectOnly(13, 2);
		this.slowGo.countDown();
		this.host.idle();
		assertEquals(CacheItem.Status.CANCELLED, this.cache.getItem(uri).status);
		assertFalse(new File(this.cache.getPath(uri)).exists());
		// Neither the finished file nor its ".part" partial file may remain.
		assertFalse(new File(this.cache.getPath(uri) + ".part").exists());
	}

	@Test
	public void aChangeWhileTheMapIsSavedIsSavedNextTime() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";
		Intent save = new Intent("com.jaldavio.babysleeplullabymusic.AudioCache.action.SAVE_CACHE");

		this.select(12, 0);
		// Called straight on the service, with start id 0, rather than through AppHost.
		this.cache.onStartCommand(save, 0, 0);
		Thread.sleep(5);
		this.host.deliverStarted();
		// the saver writes the file; its SAVED broadcast waits on the main looper
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		// The status changes while the first save's SAVED broadcast is still waiting on the main
		// looper.
		this.cache.setStatus(uri, CacheItem.Status.ERROR);
		this.host.idle();
		// With ONLY_IF_CHANGED the save writes only a changed map. The assertion shows the change
		// made during the first save still counts.
		save.putExtra("com.jaldavio.babysleeplullabymusic.extra.ONLY_IF_CHANGED", true);
		this.cache.onStartCommand(save, 0, 0);
		this.host.idle();
		// Reads the file from disk, so the check does not depend on the service's in-memory map.
		AudioCacheMap saved = new AudioCacheMap(null);

		AudioCacheUpdater.readMap(this.host.app, "audio_cache.dat", saved);
		assertEquals(CacheItem.Status.ERROR, saved.getStatus(uri));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsGoneIsStillRecorded() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";

		this.select(12, 0);
		File file = new File(this.cache.getPath(uri));
		// Taken from the static registry before the service goes, so the test can see the delete
		// recorded there afterwards.
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");

		this.selectOnly(19, 0);
		// The delete is delivered but its work has not run when the service is destroyed. idle()
		// then runs it.
		this.cache.onDestroy();
		this.host.idle();
		assertFalse(file.exists());
		assertFalse(map.isInCache(uri));
	}

	@Test
	public void anUnacceptableMimeTypeIsAnError() throws Exception {
		this.launch();
		String uri = this.base + "page.html";

		// Row 1 is the HTML page, whose text/html type the cache turns down.
		this.select(12, 1);
		assertEquals(CacheItem.Status.ERROR, this.cache.getItem(uri).status);
		assertFalse(this.cache.isInCache(uri));
		assertTrue(this.errors.contains("Unacceptable content type: text/html " + uri));
	}

	@Test
	public void theActivitysOwnCacheFileIsMergedAndDeleted() throws Exception {
		// Writes an entry into the activity's own cache file before launch. Launch must move it
		// into audio_cache.dat, delete the old file and record it as not found.
		AudioCacheMap own = new AudioCacheMap(null);

		own.setFileName("http://127.0.0.1/old.mp3", "old.mp3");
		own.setCached("http://127.0.0.1/old.mp3", true);
		AudioCacheUpdater.writeMap(this.host.app, "Audio388127_cache.dat", own);
		this.launch();

		assertTrue(this.cache.isInCache("http://127.0.0.1/old.mp3"));
		assertFalse(this.host.app.getFileStreamPath("Audio388127_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(this.cache, "Audio388127_cache.dat"));
		assertEquals("audio_cache.dat", this.cache.currentFilename);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		this.launch();
		String uri = this.base + "track.mp3";
		// A download started straight at FileDownloader with another cache file name. It must be
		// recorded in that file and not in the service's current map.
		Intent download = new Intent(this.host.app, FileDownloader.class);

		download.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", uri);
		download.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", this.cache.getPath("other.mp3"));
		download.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
		this.host.app.startService(download);
		this.host.idle();
		AudioCacheMap other = new AudioCacheMap(null);

		other.read(new DataInputStream(this.host.app.openFileInput("other_cache.dat")));
		assertTrue(other.isInCache(uri));
		assertEquals(this.cache.getPath("other.mp3"), other.getPath(uri));
		assertFalse(this.cache.hasItem(uri));
	}
}
