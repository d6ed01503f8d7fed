/*
 * Stands in for the Android host in Robolectric tests. The constructor clears process-wide state
 * an earlier test may have left, routes AsyncTasks into a paused executor and binds the app's
 * service actions. It also records each bundled WAV track's duration for ShadowMediaPlayer.
 * service() keeps one instance per class, so a bound binder and a delivered start intent always
 * reach the same object. Tests then call idle(), or deliverStarted() when they must act before
 * background work runs.
 */
package com.jaldavio.babysleeplullabymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of Android for the app under Robolectric: it creates the services the app starts
 * and binds, hands each started intent to its service's onStartCommand and each bind its binder,
 * and runs the main looper, the services' worker threads and the AsyncTasks until nothing is
 * pending. Robolectric has no media decoder, so ShadowMediaPlayer is told the bundled tracks'
 * durations.
 */
final class AppHost {
	final Application					app			= RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, shared by bind, deliverStarted and the tests' service()
	 * calls.
	 */
	private final Map<Class<?>, Service>	services	= new HashMap<>();
	/**
	 * Holds every AsyncTask's work until runAll, so tests choose when background work happens.
	 */
	private final PausedExecutorService	background	= new PausedExecutorService();
	private final Map<DataSource, Integer>	durations	= new HashMap<>();
	/**
	 * Counts delivered start intents; the first gets id 1.
	 */
	private int							startId;

	AppHost() throws Exception {
		// The support library keeps one LocalBroadcastManager for the process; each test is a new
		// process with a new application.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

		instance.setAccessible(true);
		instance.set(null, null);
		// All AsyncTasks now queue on the paused executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(this.background);
		// Registers null for both cache file names and sets no current playlist, so static state
		// from an earlier test in the same JVM does not carry over.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio388127_cache.dat", null);
		Audio388127_PlaylistManager.setCurrentPlaylist(null);
		// Each action gets the binder of the instance service() holds, so a bindService by the app
		// with these intents reaches that object.
		this.bind("com.jaldavio.babysleeplullabymusic.audio.action.START", AudioService.class);
		this.bind("com.jaldavio.babysleeplullabymusic.audio.action.PLAY", AudioService.class);
		this.bind("com.jaldavio.babysleeplullabymusic.AudioCache.action.START", AudioCacheService.class);
		// An asset's descriptor is known by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Works out each bundled track's play time from its WAV header and file length.
		for (String file : this.app.getResources().getStringArray(R.array.Audio388127_track_files)) {
			AssetFileDescriptor descriptor = this.app.getAssets().openFd(file);
			DataInputStream in = new DataInputStream(descriptor.createInputStream());
			// 44 bytes is a canonical WAV header. The rest is sample data, so with byte rate
			// 176400 and length 705644 the duration is 705600 * 1000 / 176400 = 4000 ms.
			byte[] header = new byte[44];

			in.readFully(header);
			in.close();
			// a WAV header's byte rate is the little-endian int at offset 28
			int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;

			// The key is the same "asset@offset" string the transform makes, so a player opened on
			// this asset's descriptor finds this duration. getLength is a long, so the * 1000
			// cannot overflow an int.
			this.durations.put(DataSource.toDataSource("asset@" + descriptor.getStartOffset()),
					(int) ((descriptor.getLength() - 44) * 1000 / byteRate));
		}
		// Reports external storage as mounted for code that checks it before writing there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Integer duration = this.durations.get(source);

			// A source with no recorded duration gets no MediaInfo, so server tracks need
			// setDuration before they are played.
			return duration != null ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
		});
	}

	/**
	 * Tells the media player how long a track on a server plays.
	 */
	void setDuration(String uri, int millis) {
		// Keyed by the URI string, so call it before the app opens that URI.
		this.durations.put(DataSource.toDataSource(uri), millis);
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> serviceClass) {
		S service = (S) this.services.get(serviceClass);

		if (service == null) {
			// Built and created on first use only; later calls return the same object.
			service = Robolectric.buildService(serviceClass).create().get();
			this.services.put(serviceClass, service);
		}
		return service;
	}

	private void bind(String action, Class<? extends Service> serviceClass) {
		Intent intent = new Intent(action, null, this.app, serviceClass);

		// Binding creates the service through service() if needed and stores the binder that its
		// onBind returns.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this.app, serviceClass), this.service(serviceClass).onBind(intent));
	}

	/**
	 * Hands the intents started so far to their services, without running anything else.
	 */
	boolean deliverStarted() throws ClassNotFoundException {
		boolean delivered = false;
		Intent intent;

		// Drains the queue. Starts made during an onStartCommand join the queue and are handed
		// over in the same loop.
		while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

			// Flags are always 0, and each delivery gets the next start id.
			this.service(serviceClass).onStartCommand(intent, 0, ++this.startId);
			delivered = true;
		}
		return delivered;
	}

	/**
	 * Runs everything the app has set going until nothing is pending.
	 */
	void idle() throws ClassNotFoundException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean busy = true;

		// Repeats because each phase can give another work: a main-looper message may start a
		// service, the start may queue an AsyncTask, and its result posts back to the main looper.
		// It ends after a round with no delivered intent, no background task run and an idle main
		// looper.
		while (busy) {
			main.idle();
			busy = this.deliverStarted();
			busy |= this.background.runAll() > 0;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// The main looper is checked again because idling the other loopers may have posted to
			// it.
			busy |= !main.isIdle();
		}
	}

	/**
	 * Lays the screen out again and gives the texts a person sees on it, in order.
	 */
	static List<String> screenTexts(Activity activity) {
		View decor = activity.getWindow().getDecorView();

		// Measuring and laying out at the current size makes views changed since the last pass,
		// such as a RecyclerView's rows, take their places before the texts are read.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		return texts(decor);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();

		// An invisible or gone view is skipped with all its children. Texts come depth-first in
		// tree order, and empty texts are left out.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}
}
