/*
 * Plays a Playlist through one MediaPlayer at a time. It is driven by PLAY, PAUSE, STOP, PREV and
 * NEXT intents to onStartCommand and by the player's prepared, completion and error callbacks. A
 * PLAY for a playlist it does not hold is parked in the pending fields until the playlist manager
 * reports that list; the report reaches the running service through the static instance and moves
 * to the main thread. Each track gets a fresh player that prepares asynchronously, moving the
 * state from Stopped to Preparing to Playing, with Paused reachable from Playing. Every state
 * change is copied into the playlist and broadcast locally, and the service holds the foreground
 * from onPrepared until stop.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jaldavio.babysleeplullabymusic.Playlist.AdvanceType;
import com.jaldavio.babysleeplullabymusic.Playlist.RepeatMode;
import com.jaldavio.babysleeplullabymusic.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Commands come as intents, and every change of
 * state, track, title or position goes out as a local broadcast.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String		ACTION_PREFIX		= "com.jaldavio.babysleeplullabymusic.audio.action.";
	private static final String		BROADCAST_PREFIX	= "com.jaldavio.babysleeplullabymusic.broadcast.";
	private static final String		EXTRA_PREFIX		= "com.jaldavio.babysleeplullabymusic.extra.";

	/**
	 * The running service, for the playlist manager's notifications.
	 */
	private static AudioService		instance;

	/**
	 * Where the next track starts, in milliseconds.
	 */
	int								startPosition;
	private Playlist				playlist;
	private State					state				= State.Stopped;
	private MediaPlayer				player;
	private AudioItem				currentItem;
	/**
	 * Shown as the title while a requested playlist is still loading; cleared when that list
	 * arrives.
	 */
	private String					pendingTitle;
	private String					pendingPlaylistId;
	/**
	 * The track to start once the pending playlist arrives; a negative value starts track 0.
	 */
	private int						pendingIndex		= -1;
	/**
	 * Makes the next setPlaylist start playback; it is used once and then cleared.
	 */
	private boolean					playImmediately;
	/**
	 * True from the start of a non-asset track until onPrepared.
	 */
	private boolean					buffering;
	/**
	 * Whatever int the PLAY intent supplies; echoed in every STATE_CHANGED broadcast.
	 */
	private int						playerType;
	private LocalBroadcastManager	broadcaster;
	/**
	 * Bound to the main looper, so the work posted by adoptPlaylist runs on the thread that uses
	 * the player and these fields.
	 */
	private final Handler			handler				= new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only on Android O and later, and audio_playback must exist
		// before startForeground posts the playback notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_playback",
					this.getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);

			((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		this.releasePlayer();
		// Cleared only if no newer instance has already replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		// A null intent yields a null action, which matches no command, so nothing happens.
		if (this.getPlayAction().equals(action)) {
			// Keeps the previous player type when the extra is absent.
			this.playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

			// Defers playback when the id differs from the held list's id, or when no list is
			// held; with no id the current list is used.
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
				// play once the playlist manager has loaded that list
				this.pendingPlaylistId = playlistId;
				// Saved before anything else changes, so getTrackTitle returns the requested title
				// in the broadcast just below.
				this.pendingIndex = index;
				this.pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
				this.sendNowPlayingText(this.getTrackTitle());
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						this.sendError(e.toString());
					}
				}
			} else if (this.playlist != null) {
				AudioItem item = this.playlist.getItemAt(index);

				// Resumes instead of restarting when paused and either no index was given or the
				// index names the paused track; for example PLAY with index -1 while paused
				// continues from the paused position.
				if (this.state == State.Paused && (index < 0 || AudioItem.isSame(item, this.currentItem))) {
					this.resume();
				} else {
					// With no index, replays the playlist's current track, or track 0 when the
					// current index is negative.
					this.play(index >= 0 ? index : Math.max(this.playlist.getCurrentIndex(), 0));
				}
			}
		} else if (this.getPauseAction().equals(action)) {
			this.pause();
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if (this.getPrevAction().equals(action)) {
			if (this.playlist != null) {
				// previous() and advance() return the index to play, and play() stops when that
				// index has no item.
				this.play(this.playlist.previous());
			}
		} else if (this.getNextAction().equals(action)) {
			if (this.playlist != null) {
				this.play(this.playlist.advance(AdvanceType.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	// --------------------------------------------------------------------------------------
	// playlist
	// --------------------------------------------------------------------------------------
	static void notifyPlaylistLoaded(Playlist playlist) {
		adoptPlaylist(playlist);
	}

	static void notifyPlaylistExpanded(Playlist playlist) {
		adoptPlaylist(playlist);
	}

	/**
	 * The playlist manager calls this on its worker thread; the running service takes a list it
	 * waits for, or a new copy of the list it holds, on the main thread.
	 */
	private static void adoptPlaylist(final Playlist playlist) {
		final AudioService service = instance;

		// A report while no service runs, or of an empty or null list, is ignored.
		if (service == null || playlist == null || playlist.getSize() == 0) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked first: the awaited list replaces the held one and starts at the parked
				// index.
				if (playlist.playlistId != null && playlist.playlistId.equals(service.pendingPlaylistId)) {
					int index = service.pendingIndex;

					service.pendingPlaylistId = null;
					service.pendingTitle = null;
					service.playlist = playlist;
					service.play(index >= 0 ? index : 0);
				} else if (playlist.isSamePlaylist(service.playlist)) {
					// keep the current track selected in the new list
					int index = playlist.items.indexOf(service.currentItem);

					// If the current track is not in the new list, that list keeps its own current
					// index.
					if (index >= 0) {
						playlist.setCurrentIndex(index);
					}
					service.playlist = playlist;
				}
			}
		});
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	/**
	 * With setPlayImmediately(true) the given list's current track starts at once.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (this.playImmediately && playlist != null) {
			this.playImmediately = false;
			// A negative current index starts from track 0.
			this.play(Math.max(playlist.getCurrentIndex(), 0));
		}
	}

	void setPlayImmediately(boolean playImmediately) {
		this.playImmediately = playImmediately;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (this.playlist != null) {
			// Ignored while no playlist is held, so the mode has to be set again once a list
			// arrives.
			this.playlist.repeatMode = repeatMode;
		}
	}

	RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	ShuffleMode getDefaultShuffleMode() {
		return ShuffleMode.SEQUENTIAL;
	}

	// --------------------------------------------------------------------------------------
	// state
	// --------------------------------------------------------------------------------------
	State getState() {
		return this.state;
	}

	boolean isPlaying() {
		return this.state == State.Playing || this.state == State.Preparing;
	}

	boolean isPaused() {
		return this.state == State.Paused;
	}

	boolean isStopped() {
		return this.state == State.Stopped;
	}

	boolean isBuffering() {
		return this.buffering;
	}

	boolean hasTrack() {
		return this.player != null && this.currentItem != null;
	}

	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	String getTrackTitle() {
		if (this.pendingTitle != null) {
			return this.pendingTitle;
		}
		if (this.currentItem != null && this.currentItem.title != null) {
			return this.currentItem.title;
		}
		return this.getString(R.string.no_track);
	}

	/**
	 * Milliseconds, or -1 while no prepared track is loaded.
	 */
	int getPosition() {
		return this.state == State.Playing || this.state == State.Paused ? this.player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return this.state == State.Playing || this.state == State.Paused ? this.player.getDuration() : -1;
	}

	void seekTo(int millis) {
		// Seeks only with a prepared player; otherwise the request is dropped without a broadcast.
		if (this.state == State.Playing || this.state == State.Paused) {
			this.player.seekTo(millis);
			Intent intent = this.createBroadcast("POSITION_CHANGED");

			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	// --------------------------------------------------------------------------------------
	// player
	// --------------------------------------------------------------------------------------
	private void play(int index) {
		// A missing playlist, or an index with no item, stops playback.
		AudioItem item = this.playlist != null ? this.playlist.getItemAt(index) : null;

		if (item == null) {
			this.stop();
			return;
		}
		// The old player is released before a new one is made, so only one MediaPlayer exists at a
		// time.
		this.releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder; for example folder lullabies
				// and uri a.mp3 open lullabies/a.mp3, while a null or empty folder opens a.mp3 as
				// is.
				String folder = this.playlist.folder;
				AssetFileDescriptor descriptor = this.getAssets().openFd(
						folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);

				// The descriptor can be closed right after this call because the player has taken
				// what it needs from it.
				this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				this.player.setDataSource(item.uri);
			}
			// Only network sources need buffering; assets load from the package.
			this.buffering = !item.isAsset();
			// State and track broadcasts go out before prepareAsync, so listeners learn of the new
			// track before the prepared or error callback.
			this.setState(State.Preparing);
			this.broadcaster.sendBroadcast(this.createBroadcast("TRACK_CHANGED"));
			this.sendNowPlayingText(item.title);
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			this.stop();
			this.sendError(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.buffering = false;
		// startPosition applies to one track only; it is reset so later tracks start at 0.
		if (this.startPosition > 0) {
			mediaPlayer.seekTo(this.startPosition);
			this.startPosition = 0;
		}
		mediaPlayer.start();
		this.setState(State.Playing);
		// The foreground starts only once audio actually plays, and stop() ends it.
		this.startForeground(R.id.audio_playback_notification, this.buildNotification());
	}

	/**
	 * At a track's end the playlist's repeat mode picks what follows.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// A negative index from advance, or no playlist, stops playback.
		int index = this.playlist != null ? this.playlist.advance(AdvanceType.AUTOMATIC) : -1;

		if (index >= 0) {
			this.play(index);
		} else {
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		this.stop();
		this.sendError(this.getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void resume() {
		// Reached only while Paused, and only pause() sets Paused after a player was prepared, so
		// the player is non-null here.
		this.player.start();
		this.setState(State.Playing);
	}

	private void pause() {
		// Pausing is ignored while Preparing, Paused or Stopped.
		if (this.state == State.Playing) {
			this.player.pause();
			this.setState(State.Paused);
		}
	}

	private void stop() {
		this.releasePlayer();
		this.buffering = false;
		// true also removes the playback notification.
		this.stopForeground(true);
		this.setState(State.Stopped);
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	private void setState(State state) {
		this.state = state;
		if (this.playlist != null) {
			// The playlist keeps a copy of the state, so code holding the list can read it without
			// the service.
			this.playlist.playerState = state;
		}
		Intent intent = this.createBroadcast("STATE_CHANGED");

		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
		this.broadcaster.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		// Tapping the notification opens Audio388127 with fromNotification set, and SINGLE_TOP
		// reuses that screen when it is already on top.
		Intent intent = new Intent(this, Audio388127.class);

		intent.putExtra("fromNotification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, "audio_playback")
				.setContentTitle(this.getString(R.string.app_name))
				.setContentText(this.getTrackTitle())
				.setSmallIcon(R.drawable.ic_play_black_24dp)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
	}

	private Intent createBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);

		// Every broadcast carries the default category, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void sendNowPlayingText(String text) {
		Intent intent = this.createBroadcast("NOW_PLAYING_TEXT_CHANGED");

		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		this.broadcaster.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = this.createBroadcast("ERROR");

		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		this.broadcaster.sendBroadcast(intent);
	}
}
