/*
 * Plays a list of audio tracks through a bound AudioService and shows them in a RecyclerView with
 * playback, shuffle and repeat controls; a track can also be shared, inspected, cached or set as a
 * ringtone, notification or alarm sound. onCreate builds the Playlist from four parallel
 * string-array resources, or asks Audio388127_PlaylistManager to load a saved file, whose answer
 * arrives later as a local broadcast. onStart binds AudioService and AudioCacheService and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist field is
 * the shared state. The connection callbacks, the receivers and syncServicePlaylist reconcile it
 * with the service's copy, and most controls drive the service only when isPlayingCurrentPlaylist
 * holds.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavio.babysleeplullabymusic.Playlist.AdvanceType;
import com.jaldavio.babysleeplullabymusic.Playlist.ExpandMode;
import com.jaldavio.babysleeplullabymusic.Playlist.PlaylistExpander;
import com.jaldavio.babysleeplullabymusic.Playlist.RepeatMode;
import com.jaldavio.babysleeplullabymusic.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that owns one Playlist and mirrors the bound AudioService's state in its controls. The
 * player buttons route through onClick, the list rows through onTrackSelected and
 * onCreateTrackContextMenu, and service or playlist-manager events through the inner
 * BroadcastReceivers. Every path that touches the service first checks audioService for null,
 * because the binding completes asynchronously after onStart.
 */
public class Audio388127 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

	private static boolean							defaultFlag				= true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker	parentChecker			= new AndromoActivity.ParentChecker();

	// --------------------------------------------------------------------------------------
	// fields
	// --------------------------------------------------------------------------------------
	private int								swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists and survives
	 * rotation as "StatusText". refreshPlayerUi compares it with R.string.no_track to decide
	 * whether the service's title should replace it.
	 */
	private String							statusText;
	/**
	 * Set from the binder in playerConnection, so it stays null until the service connects, and
	 * onDestroy clears it. Each use below checks it for null first.
	 */
	private AudioService					audioService;
	private AudioServiceReceiver			audioReceiver;
	/**
	 * True once bindService has accepted the cache binding in onStart, so that onStop knows to
	 * unbind. A false return is retried on the next onStart.
	 */
	private boolean							cacheBound;
	private AudioCacheService				audioCacheService;
	private SetRingtoneReceiver				ringtoneReceiver;
	private PlaylistManagerReceiver			playlistReceiver;
	private LocalBroadcastManager			broadcastManager;
	/**
	 * Runs once per cache-service connection and is cancelled in onStop, so a stopped activity
	 * never gets a late adapter refresh from it.
	 */
	private CacheSyncTask					cacheSyncTask;
	private View							trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. onSaveInstanceState stores it only while that
	 * dialog is showing, so a restore without it reads the default 0.
	 */
	int										trackInfoScrollY;
	String									trackTitle;
	String									trackAlbum;
	String									trackArtist;
	String									trackYear;
	String									trackShoutcast;
	String									trackDescription;
	/**
	 * Item whose details the progress dialog (id 3) is fetching. It is parcelled as
	 * "GettingTrackInfo", so a recreated activity resumes the fetch when the managed dialog is
	 * prepared again.
	 */
	AudioItem								pendingItem;
	TrackInfoTask							pendingTask;
	/**
	 * Uri that isNewHtml compares against. A live stream whose uri equals it skips the network
	 * fetch and shows empty info. It is read from the UI thread and may be written elsewhere,
	 * hence volatile.
	 */
	volatile String							lastBadHtml;
	/**
	 * True when Playlist.isExpandable says this list comes from Audio388127_PlaylistManager rather
	 * than straight from resources. It decides whether onStart/onStop/onRestart load, save or
	 * re-expand the playlist file.
	 */
	private boolean							playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist. Whichever of
	 * onServiceConnected or updateAdapter runs with both present consumes it and resets it to
	 * false.
	 */
	private boolean							autoPlayPending;
	private boolean							retainingConfig;
	protected RecyclerView					playlistView;
	protected LinearLayoutManager			layoutManager;
	private MenuItem						refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before the options menu, and so refreshMenuItem,
	 * existed. onCreateOptionsMenu replays it.
	 */
	private boolean							startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is set for expandable playlists and
	 * survives rotation as "NeedRefreshAction".
	 */
	private boolean							needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible. Either of its buttons or a
	 * cancel clears it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean									showingTrackInfo;
	private Playlist						playlist;
	private PendingCacheTask				cacheTask;
	private SeekBar							seekBar;
	private TextView						currentTimeText;
	private TextView						totalTimeText;
	private TextView						titleText;
	private ImageButton						playButton;
	private ImageButton						pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and share texts use it to name
	 * the app when no track text is available.
	 */
	int										appNameIndex			= -1;
	/**
	 * Ringtone-type code (1 ringtone, 2 notification, 3 alarm) that survives the permission
	 * dialogs and the system settings screen together with pendingItemId. -1 in either means
	 * nothing is pending.
	 */
	private int								pendingRequestCode		= -1;
	private int								pendingItemId			= -1;
	private PlayerType						playerType				= PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast							toast					= null;
	private int								accentColor				= 0xdfffffff;
	private int								defaultColor			= 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindPending marks a bindService
	 * call not yet answered. onStart binds only when both are false, which prevents a second bind
	 * during the wait.
	 */
	private boolean							serviceBound			= false;
	private boolean							bindPending				= false;
	/**
	 * These flags gate the context-menu entries and the share action; they are checked both when
	 * the menu is built and when an item is chosen.
	 */
	private boolean							ringtoneEnabled			= true;
	private boolean							notificationEnabled		= true;
	private boolean							alarmEnabled			= true;
	private boolean							shareEnabled			= true;
	private boolean							shareMenuEnabled		= true;
	/**
	 * Phase of the blink: each run of the blink runnable applies it to currentTimeText and then
	 * flips it.
	 */
	private boolean							blinkVisible			= false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that (main) thread
	 * after the current callback returns.
	 */
	private final Handler					handler					= new Handler();
	private int								lastRotation			= -1;
	/**
	 * Track index passed in the "AutoPlayTrack" intent extra, or -1. It takes priority over
	 * autoPlayPending and is reset after its first use.
	 */
	private int								autoPlayTrack			= -1;

	private ServiceConnection	playerConnection	= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose service field returns the AudioService; the
			// cast fails for any other binder.
			Audio388127.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
			Audio388127.this.serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, so the seek bar and
			// title reflect whatever the service is already playing.
			Audio388127.this.refreshPlayerUi();
			if (Audio388127.this.audioService != null && Audio388127.this.isPlayingCurrentPlaylist()
					&& Audio388127.this.audioService.getState() == AudioService.State.Paused) {
				Audio388127.this.startTitleBlink();
			}
			if (Audio388127.this.playlist != null && Audio388127.this.audioService != null) {
				Playlist servicePlaylist = Audio388127.this.audioService.getPlaylist();

				// Three cases. If the service holds a non-empty copy of this same playlist, the
				// activity and adapter adopt that instance so both share one current index. If the
				// service holds nothing, or an empty list, it is given ours. If it holds a
				// different non-empty playlist, nothing is replaced.
				if (servicePlaylist != null && servicePlaylist.getSize() != 0) {
					// take over the service's copy of the same playlist
					if (Audio388127.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio388127.this.playlist = servicePlaylist;
						Audio388127.this.audioService.startPosition = 0;
						Audio388127.this.audioService.setPlayImmediately(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio388127.this.playlistView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio388127.this.audioService.setPlaylist(Audio388127.this.playlist);
					Audio388127.this.audioService.startPosition = 0;
					Audio388127.this.audioService.setPlayImmediately(false);
				}
				// An explicit auto-play index wins over the generic pending flag; both are
				// cleared, so auto-play happens at most once per connection.
				if (Audio388127.this.autoPlayTrack >= 0) {
					Audio388127.this.playTrack(Audio388127.this.autoPlayTrack);
					Audio388127.this.autoPlayTrack = -1;
					Audio388127.this.autoPlayPending = false;
				} else if (Audio388127.this.autoPlayPending) {
					Audio388127.this.playTrack(0);
					Audio388127.this.autoPlayPending = false;
				}
			}
			Audio388127.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio388127.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Each connect selects the shared cache file, merges this
	 * activity's own cache file into it and starts a CacheSyncTask.
	 */
	private ServiceConnection	cacheConnection		= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio388127.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			Audio388127.this.cacheBound = true;

			// open the shared cache file, saving any other open cache first
			AudioCacheService cacheService = Audio388127.this.audioCacheService;
			String sharedCacheFilename = "audio_cache.dat";

			// Selects "audio_cache.dat" as the active map. With no map loaded it calls selectMap
			// with false; with a map but no current name it calls selectMap with true; with
			// another file open it first saves and closes that file so its state is kept.
			if (sharedCacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!sharedCacheFilename.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.selectMap(sharedCacheFilename, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.selectMap(sharedCacheFilename, false);
						}
					}
				} else {
					cacheService.selectMap(sharedCacheFilename, false);
				}
			}
			// merge this activity's own cache file into the shared one
			AudioCacheService mergeService = Audio388127.this.audioCacheService;
			String activityCacheFilename = "Audio388127_cache.dat";

			// The per-activity file is merged only when the cache service can find it and it is
			// not already the active map. The MERGE_AND_DELETE extra hands both the merge and the
			// file's removal to AudioCacheLoader.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(mergeService, activityCacheFilename)
					&& !activityCacheFilename.equals(mergeService.currentFilename)) {
				Intent intent = new Intent(mergeService, AudioCacheLoader.class);

				intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE", true);
				mergeService.startService(intent);
			}
			// The sync task starts after the map is selected, so its hasItem/getItem lookups run
			// against the shared cache.
			Audio388127.this.cacheSyncTask = new CacheSyncTask();
			Audio388127.this.cacheSyncTask.activity = Audio388127.this;
			Audio388127.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheTask is dropped together with the binding.
			Audio388127.this.cacheBound = false;
			Audio388127.this.cacheTask = null;
		}
	};

	/**
	 * The toggle runs through BlinkHelper; startTitleBlink posts it with the helper's delay, and
	 * stopTitleBlink removes it and forces the time text visible again.
	 */
	private BlinkHelper	blinkHelper	= new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (Audio388127.this.currentTimeText != null) {
				if (Audio388127.this.blinkVisible) {
					Audio388127.this.currentTimeText.setVisibility(View.VISIBLE);
				} else {
					Audio388127.this.currentTimeText.setVisibility(View.INVISIBLE);
				}
				Audio388127.this.blinkVisible = !Audio388127.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while isPlaying is true, so pausing
	 * or stopping ends the loop. A null seekBar, which onStop sets, also ends it. A position of -1
	 * means the service has none, and the label then shows "0:00".
	 */
	private Runnable	progressRunnable	= new Runnable() {
		@Override
		public final void run() {
			if (Audio388127.this.audioService != null) {
				if (Audio388127.this.seekBar != null) {
					int position = Audio388127.this.audioService.getPosition();

					if (position != -1) {
						Audio388127.this.seekBar.setProgress(position);
						Audio388127.this.setCurrentTime(formatTime(position));
					} else {
						Audio388127.this.seekBar.setProgress(position);
						Audio388127.this.setCurrentTime("0:00");
					}
					if (Audio388127.this.audioService.isPlaying()) {
						Audio388127.this.seekBar.postDelayed(Audio388127.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the static checker, keyed by
		// "material".
		return Audio388127.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio388127_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	// --------------------------------------------------------------------------------------
	// lifecycle
	// --------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the base class sets the content view, so the controls stub, buttons and
		// RecyclerView can only be looked up after this call.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio388127_activity_title);

		// inflate the music controls
		ViewStub musicControlsStub = findViewById(R.id.music_controls);

		// The stub is inflated from music_controls. With the inflated id set to NO_ID the inflated
		// root keeps its own layout id, so a later lookup of R.id.music_controls finds the
		// inflated view instead of the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);

			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// set the click listeners on the buttons
		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = this.findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = this.findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// set up the recycler view
		playlistView = this.findViewById(R.id.recycler);
		// Item changes never resize the RecyclerView itself, so it can skip a relayout of its own
		// bounds.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameIndex == -1) {
			appNameIndex = AppInfo.getNameIndex(this);
		}
		int index = 0;
		boolean trackInfoPending;

		// After a rotation the track-info state is pending when the info dialog was showing, or
		// when a fetch was in progress (pendingItem restored). Either case forces a zero maximum
		// age on the playlist load below.
		if (savedInstanceState != null) {
			// restore the track info data
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBadHtml");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is written back at once so that the text survives even before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent activityIntent = this.getIntent();

		if (activityIntent != null) {
			this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		// Nothing here requests auto-play of track 0, so only an "AutoPlayTrack" extra can start
		// playback on open.
		this.autoPlayPending = false;

		// While the playlist manager is still loading or expanding, no new request is sent; its
		// broadcast will deliver the playlist once onStart has registered the receiver.
		if (!Audio388127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			// Expandable lists are loaded from "Audio388127_playlist.json" by the manager. The
			// reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
			// from resources instead. DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is one day, or 0 while a track-info dialog is
				// showing or pending.
				this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// build the playlist from the track resources
				PlaylistExpander expander = new PlaylistExpander(this);

				expander.path = "Audio388127/playlist_846087_750743_388127";
				expander.state = PlaylistExpander.ExpanderState.IDLE;

				Resources resources = this.getResources();
				String[] files = resources.getStringArray(R.array.Audio388127_track_files);
				String[] titles = resources.getStringArray(R.array.Audio388127_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio388127_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio388127_track_types);

				expander.items = null;
				expander.state = PlaylistExpander.ExpanderState.IDLE;
				// The arrays are used only when all four exist and have equal lengths; otherwise
				// items stays null, yet the state still becomes DONE. Example: 5 files, 5 titles,
				// 4 descriptions and 5 types give a playlist with no items. Each type string must
				// be an exact AudioItem.MediaType constant name, or valueOf throws
				// IllegalArgumentException.
				build: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						expander.items = new ArrayList<>(files.length);
						int count = files.length;

						for (; index < count; index++) {
							if (expander.state == PlaylistExpander.ExpanderState.CANCELLED) {
								break build;
							}
							String path = files[index];
							// Entry index of each array describes the same track, so the four
							// resource arrays must stay aligned when tracks are edited.
							AudioItem.MediaType mediaType = AudioItem.MediaType.valueOf(types[index]);
							AudioItem.Builder builder = new AudioItem.Builder();

							builder.uri = path;
							builder.title = titles[index];
							builder.description = descriptions[index];
							builder.type = mediaType;
							AudioItem item = builder.build();

							expander.items.add(item);
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = PlaylistExpander.ExpanderState.DONE;
				}
				// Shuffle and repeat come from the saved preferences, and the class name becomes
				// the playlistId used to tell this activity's playlist from others in the service.
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.playlistId = this.getClass().getName();
				this.playlist = expander.build();
				// Shows the new list and applies any auto-play; with the service not yet bound,
				// onServiceConnected handles auto-play instead.
				this.updateAdapter();
			}
		} else {
			// With the manager busy, a fresh start recomputes the flags, while a restore keeps the
			// ones read from the bundle. The refresh spinner resumes only when the manager is
			// expanding, not when it is loading.
			if (savedInstanceState == null) {
				needRefreshAction = (playlistExpandable = Playlist.isExpandable(this));
			}
			if (Audio388127_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyColorTheme for the toolbar theme's primary color. onToolbarSwatchReady may
		// later reapply with a concrete color.
		this.applyColorTheme(-1);
	}

	/**
	 * accentColor tints the play, pause, prev and next buttons and the three text labels;
	 * defaultColor tints only the two mode indicators. An argument of -1 selects the toolbar
	 * theme's primary color instead, so opaque white (0xFFFFFFFF, which is -1) cannot be passed as
	 * an explicit accent. If no toolbar theme resolves, the previous accentColor stays.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			// use the primary color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			this.accentColor = accentColor;
		}
		// defaultColor starts equal to the accent and is replaced by ThemeUtils.getAccentColor,
		// given the accent as its second argument, whenever a toolbar theme resolves.
		this.defaultColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			this.defaultColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.accentColor);
		}
		ImageView imageView = this.findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = this.findViewById(R.id.track_title);

		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
		textview = this.findViewById(R.id.time_current);

		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
		imageView = this.findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		// the mode indicators use the default color
		imageView = this.findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		textview = this.findViewById(R.id.time_total);

		if (textview != null) {
			textview.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch was extracted, and the controls keep their background; the accent is
		// still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = this.findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyColorTheme(accentColor);
	}

	private static String getAudioEventKey() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind while the first is still unanswered. Player type 0 is
		// passed in the start intent.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The result of bindService is stored directly, so a refused binding is tried again on
			// the next onStart rather than unbound in onStop.
			this.cacheBound = this.bindService(new Intent("com.jaldavio.babysleeplullabymusic.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, which keeps registrations paired one to one.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jaldavio.babysleeplullabymusic.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jaldavio.babysleeplullabymusic.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// update the controls' state
		this.refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react on return. An EXPANDED status means the manager holds a
		// fresh expansion, which is requested again here; SAVED reloads the file if it is less
		// than one day old.
		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio388127_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are written on every pause, so they are in place
		// before onStop or a later updateAdapter reads them.
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The current playlist is saved unless the manager is already saving or expanding; a
		// second request would race with the first.
		if (this.playlistExpandable && !Audio388127_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// unbindService must pair with the earlier bindService even when the connection has not
		// arrived yet, so bindPending alone is enough to unbind.
		if (this.serviceBound || this.bindPending) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		// titleText and seekBar are dropped so that the next refresh looks them up again; a null
		// seekBar also ends the progressRunnable loop.
		this.titleText = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its listener cannot reach a destroyed activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save variables for the track info
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBadHtml", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read only while the dialog is visible; otherwise the field's last
		// value is not stored and the restore falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// keep the dialog's scroll position across rotation
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registers a playlist descriptor with the manager before starting its EXPAND action, passing
	 * the four track-array resource ids so the service can fill the items. SAVE_AFTER_EXPANDING
	 * lets it write "Audio388127_playlist.json" afterwards. The result returns as
	 * PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio388127_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);

		expander.path = "Audio388127/playlist_846087_750743_388127";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio388127_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio388127_track_files);
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio388127_track_titles);
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio388127_track_descriptions);
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio388127_track_types);
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.FILENAME",
				"Audio388127_playlist.json");
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * The adapter is created once, and later calls only swap its playlist, which keeps the
	 * RecyclerView's state. The saved "listIndex" is read from the activity's own preferences, not
	 * from getPrefs.
	 */
	private void updateAdapter() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
		// Auto-play applies only when the service is stopped, or paused on a different playlist
		// (&& binds tighter than ||). Example: service paused on this same list, autoPlayTrack 3:
		// no restart, and the index is still discarded. Service playing another list: nothing
		// plays either.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	// --------------------------------------------------------------------------------------
	// implemented methods
	// --------------------------------------------------------------------------------------
	@Override
	public final void onTrackSelected(int index) {
		// A negative index is the adapter's report of no valid row, and it is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAudioEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index, then takes the item from the adapter's playlist, which is
	 * this.playlist after updateAdapter. If the service is bound, it hands the playlist over and
	 * sends the play action with TRACK_INDEX. Otherwise the same intent also binds the service,
	 * and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItemAt(index) : null) : null;

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setPlayImmediately(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

			playIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Dropping titleText makes refreshPlayerUi treat the title as stale and show the new
			// track's title.
			this.titleText = null;

			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerUi();
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed preferences file, unlike getPreferences, which is scoped to this activity's
		// class; shuffle and repeat modes live here.
		return this.getSharedPreferences("com.jaldavio.babysleeplullabymusic.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and persists it
	 * under "REPEAT_MODE", where getRepeatMode reads it back. commit writes synchronously. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences audioPrefs = this.getPrefs();

		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local list first. The service's list then copies that
	 * order when it is empty or has the same size, so both lists agree. Example: 8 local entries
	 * and 8 service items are copied; 10 service items get their own shuffle. When both fields
	 * hold the same object, it is shuffled just once and the copy replaces its order with an
	 * identical one.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;

		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean copiedShuffleOrder = false;

				// reuse this playlist's shuffle order so both lists agree
				if (this.playlist != null) {
					if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						copiedShuffleOrder = true;
					}
				}
				if (!copiedShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		SharedPreferences audioPrefs = this.getPrefs();

		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();

			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name defaults to OFF. A stored string that is no RepeatMode name makes valueOf
	 * throw. The playlist and service fallbacks are used only when the preferences object itself
	 * is null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences audioPrefs = this.getPrefs();
		RepeatMode repeatMode;

		if (audioPrefs != null) {
			repeatMode = RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getDefaultRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences settings = this.getPrefs();
		ShuffleMode shuffleMode;

		if (settings != null) {
			shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getDefaultShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Nothing is written without a layout manager. With no row fully visible, NO_POSITION becomes
	 * 0. Player state and current index are saved only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// save the first visible list position
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------
	// options menu
	// --------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar when enabled. refreshMenuItem is captured here,
		// which is why startRefreshAnimation can only act after this runs.
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed.
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeMenu != null) {
				MenuItem item = shuffleModeMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int modeId = R.id.repeat_mode_off;

				// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatModeMenu.findItem(modeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list position first, because expanding replaces the adapter's playlist and
			// updateAdapter scrolls back to the saved "listIndex".
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				getAudioEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat entries are reported as handled only when a playlist exists; without one they
			// fall through to the superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The text prefers the service's current track: the formatted title, unless it is the
			// "no track" text, then a space and the uri. Without a service track it uses the local
			// current item via buildShareText, and if still empty it names the app.
			case R.id.share: {
				StringBuffer buffer = new StringBuffer();

				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						buffer.append(this.getString(R.string.listening_to, title));
					}
					AudioItem currentItem = this.audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUri()) {
						if (buffer.length() > 0) {
							buffer.append(" ");
						}
						buffer.append(currentItem.uri);
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					buffer.append(this.buildShareText(this.playlist.getCurrentItem()));
				}
				if (buffer.length() == 0) {
					buffer.append(this.getString(R.string.listening_to, AppInfo.getName(this, appNameIndex)));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
				this.startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The test gating most service actions: the service must hold a playlist that isSamePlaylist
	 * matches with this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	// --------------------------------------------------------------------------------------
	// context menu
	// --------------------------------------------------------------------------------------
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's group id picks the action and its item id carries the track index. Example:
		// long-pressing row 7 adds the ringtone entry as group ContextMenu.FIRST, id 7. Nothing is
		// added for an invalid index, and the ringtone entry also needs a phone-capable device.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItemAt(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && this.isPhoneCapable()) {
				menu.add(ContextMenu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ContextMenu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ContextMenu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ContextMenu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// An item id of -1 carries no track index and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// The group id selects the action and the item id carries the track index, as added in
			// onCreateTrackContextMenu. Write-settings access is requested first, then storage,
			// and request codes 1, 2 and 3 become the ringtone, notification and alarm types.
			case ContextMenu.FIRST:
				if (ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestTrackPermission(1, index);
						break;
					}
					this.requestSettingsPermission(1, index);
				}
				break;
			case ContextMenu.FIRST + 1:
				if (notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestTrackPermission(2, index);
						break;
					}
					this.requestSettingsPermission(2, index);
				}
				break;
			case ContextMenu.FIRST + 2:
				if (alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestTrackPermission(3, index);
						break;
					}
					this.requestSettingsPermission(3, index);
				}
				break;
			case ContextMenu.FIRST + 3:
				if (shareEnabled) {
					Intent shareIntent = null;

					// Only a tapped item that exists produces an intent; missing playlist or item
					// shows an error toast instead of the chooser.
					if (this.playlist != null) {
						AudioItem tempItem = this.playlist.getItemAt(index);

						if (tempItem != null) {
							String text = this.buildShareText(tempItem);
							String shareText = text.length() == 0
									? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameIndex))
									: text;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Storing pendingItem before showDialog(3) lets onPrepareDialog pick it up and start
			// the fetch.
			case ContextMenu.FIRST + 5:
				if (this.playlist != null) {
					AudioItem tempItem = this.playlist.getItemAt(index);

					if (tempItem != null) {
						tempItem.type.isLive();
						this.pendingItem = tempItem;
						this.showDialog(3);
					}
				}
				break;
			// Download-then-play: a PendingIntent wraps the service's PLAY action with index,
			// player type, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the playlist file. The cache service fires it once the download finishes.
			// Live or non-cacheable items are skipped.
			case 11: {
				// download the track to the cache and play it when done
				if (this.playlist != null) {
					AudioItem tempItem = this.playlist.getItemAt(index);

					if (tempItem != null && tempItem.isCacheable() && !tempItem.type.isLive()) {
						int playCode = RequestCodes.nextRequestCode();
						Playlist currentPlaylist = this.playlist;
						String title = tempItem.title;
						Intent startIntent = new Intent("com.jaldavio.babysleeplullabymusic.audio.action.PLAY",
								null, this, AudioService.class);

						startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYLIST_ID",
									currentPlaylist.playlistId);
						}
						startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYLIST_MANAGER_PREFIX",
								Audio388127_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TITLE", title);
						}
						Intent loadIntent = Audio388127_PlaylistManager.createLoadIntent(this, "Audio388127_playlist.json");

						startIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, playCode, startIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts it with the same uri and auto-play intent in extras.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(tempItem.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", tempItem.uri);
								intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", true);
								intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(intent);
							}
							getAudioEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a plain download without playback, under the same cacheable and non-live
			// checks.
			case 12: {
				// download the track to the cache
				if (this.playlist != null) {
					AudioItem tempItem = this.playlist.getItemAt(index);

					if (tempItem != null && tempItem.isCacheable() && !tempItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(tempItem.uri);
						} else {
							Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", tempItem.uri);
							intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel a queued or running download
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem tempItem = this.playlist.getItemAt(index);

					if (tempItem != null) {
						AudioCacheService cacheService = this.audioCacheService;
						String uri = tempItem.uri;

						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(uri);

							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.jaldavio.babysleeplullabymusic.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);

								cancelIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			}
			case 14:
			case 15:
				this.playTrack(index);
				getAudioEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (17) act only when the service plays this same playlist and
			// canPlayIndex accepts the index.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.canPlayIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setPlayImmediately(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.canPlayIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setPlayImmediately(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Resets the stored progress to 0. When the service plays this list it also seeks to
			// 0; otherwise only the cache record changes. The list is redrawn when either path
			// ran.
			case 18:
				// restart the track from the beginning
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;

					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(index)) {
						this.audioService.startPosition = 0;
						this.audioService.setPlayImmediately(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service, or through the DELETE action when
			// unbound.
			case 19:
				// delete the cached file
				if (this.playlist != null) {
					AudioItem tempItem = this.playlist.getItemAt(index);

					if (tempItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(tempItem.uri);
						} else {
							Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", tempItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// --------------------------------------------------------------------------------------
	// permissions
	// --------------------------------------------------------------------------------------
	private void requestTrackPermission(int requestCode, int index) {
		// pendingRequestCode and pendingItemId are stored before anything else because the
		// rationale dialog and onRequestPermissionsResult need them later.
		this.pendingRequestCode = requestCode;
		this.pendingItemId = index;

		// Any result other than PERMISSION_GRANTED leads to a request, and the outcome arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio388127.this.pendingRequestCode = -1;
										Audio388127.this.pendingItemId = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio388127.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
												Audio388127.this.pendingRequestCode);
										return;
									default:
										Audio388127.this.pendingRequestCode = -1;
										Audio388127.this.pendingItemId = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio388127.this.pendingRequestCode = -1;
								Audio388127.this.pendingItemId = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// With storage access already granted, the code maps straight to a RingtoneManager type: 1
		// ringtone, 2 notification, 3 alarm. The pending pair is then cleared.
		switch (requestCode) {
			case 1:
				this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * The cancel listener covers dismissal by back or outside touch, which clears the pending
	 * request just as the negative button does.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// the same listener handles both buttons
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty grantResults, as from an interrupted request, count as a denial. The pending pair
		// is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The index comes from pendingItemId because the permission callback carries
					// only the request code.
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	/**
	 * The positive button opens the system's write-settings screen for this package with request
	 * code 50. The pending pair is kept for onActivityResult.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio388127.this.pendingRequestCode = -1;
								Audio388127.this.pendingItemId = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jaldavio.babysleeplullabymusic"));
								Audio388127.this.startActivityForResult(intent, 50);
								return;
							}
							default:
								Audio388127.this.pendingRequestCode = -1;
								Audio388127.this.pendingItemId = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio388127.this.pendingRequestCode = -1;
						Audio388127.this.pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install, so only newer versions
		// ask.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// --------------------------------------------------------------------------------------
	// track info
	// --------------------------------------------------------------------------------------
	private void onTrackInfoLoaded(final AudioItem item, final TrackInfoData info) {
		// Clears the pending fetch, then posts the dialog switch to the handler: the progress
		// dialog (3) is removed, the fields filled, the scroll reset, and the info dialog (2)
		// shown.
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio388127.this.removeDialog(3);
					Audio388127.this.setTrackInfo(item, info);
					Audio388127.this.trackInfoScrollY = 0;
					Audio388127.this.showingTrackInfo = true;
					Audio388127.this.showDialog(2);
					Audio388127.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio388127.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio388127.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the task and forgets the item, so a
						// late result cannot open the info dialog.
						if (Audio388127.this.pendingTask != null) {
							Audio388127.this.pendingTask.cancel(true);
							Audio388127.this.pendingTask = null;
							Audio388127.this.pendingItem = null;
							Audio388127.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each optional section is shown only with a non-empty value and hidden
		// otherwise, so a reused dialog never keeps an earlier track's rows. An empty title shows
		// the "no title" text.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
						titleView.setText(this.trackTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio388127.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// For dialog 3 the fetch is chosen by item kind: a live stream gets StreamInfoTask,
			// unless its uri equals lastBadHtml, which yields empty info at once. An asset gets
			// AssetInfoTask on the opened file. Anything else gets UrlInfoTask.
			final AudioItem item = this.pendingItem;

			if (item != null) {
				if (item.type.isLive()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfoData info) {
								Audio388127.this.onTrackInfoLoaded(item, info);
							}
						});

						this.pendingTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					this.onTrackInfoLoaded(item, TrackInfoData.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfoData info) {
						Audio388127.this.onTrackInfoLoaded(item, info);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);

					this.pendingTask = assetTask;
					try {
						String uri = item.uri;
						// A dialog restored with the screen is prepared before the playlist loads.
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio388127.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				UrlInfoTask urlTask = new UrlInfoTask(listener);

				this.pendingTask = urlTask;
				urlTask.execute(item.uri);
				return;
			}
			// With no pending item there is nothing to fetch, so the dialog is removed on the next
			// pass of the handler.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio388127.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed, the flow continues with
		// the storage-permission step for the saved code and track; otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
					this.requestTrackPermission(this.pendingRequestCode, this.pendingItemId);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a TelephonyManager is treated as phone-capable.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int index, int type) {
		// Checks run in this order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and telephony for ringtones. Each failure shows its own toast. Only
		// then does SetRingtoneService receive the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem tempItem;

				if (this.playlist.isValidIndex(index)) {
					tempItem = this.playlist.getItemAt(index);
				} else {
					tempItem = null;
				}
				if (tempItem != null) {
					if (tempItem.type.isLive()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds
					// are still set on devices without it.
					if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.AUDIO_ITEM", tempItem);
					intent.putExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private String getTypeName(int type) {
		// Only the ringtone, notification sound and alarm sound types are valid. Any other type
		// throws IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return this.getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return this.getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return this.getString(R.string.alarm_sound);
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the uri after a
	 * space when hasUri is true. Example: title "T", album "Al", no artist, year "Y", uri "u"
	 * gives "T (Al, Y) u". Without a title only the uri is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";

					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// --------------------------------------------------------------------------------------
	// player controls
	// --------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the local playlist to the service and starts the current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

					playIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getAudioEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev/next go to the service. Otherwise only
				// the local index moves, and the list is redrawn to mark the new row.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// move on the local list
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// move on the local list
					this.playlist.advance(AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each click steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				RepeatMode repeatMode = this.getRepeatMode();

				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item the request is
	 * kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
			return;
		}
		// start once the options menu exists
		this.startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The seek bar is found again on each call. The live branch runs only while the service plays
	 * this playlist: it sets max to the duration, shows position and total (-1 shows "0:00"),
	 * starts the one-second progress loop if playing and attaches the seek listener. Otherwise the
	 * controls reset to an idle "no track" state.
	 */
	private void refreshPlayerUi() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The service title replaces the shown one only when no title view is cached
					// yet or the status is empty or "no track", so an error message set by a
					// receiver stays visible.
					if (this.titleText == null || this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}
					int currentPosition = this.audioService.getPosition();

					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();

					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// seek the player when the user moves the bar
						if (fromUser && Audio388127.this.audioService != null) {
							if (Audio388127.this.isPlayingCurrentPlaylist()) {
								Audio388127.this.audioService.seekTo(progress);
							}
							Audio388127.this.setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				this.setPlayPauseVisible(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.setPlayPauseVisible(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopTitleBlink();
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load "Audio388127_playlist.json" if it is younger than maxAgeMillis. The
	 * outcome arrives through PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.action.LOAD",
				null, this, Audio388127_PlaylistManager.class);

		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.FILENAME",
				"Audio388127_playlist.json");
		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.action.SAVE",
				null, this, Audio388127_PlaylistManager.class);

		intent.putExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.FILENAME",
				"Audio388127_playlist.json");
		// The manager saves the playlist registered with setCurrentPlaylist, so it must be set
		// before the SAVE intent is started.
		Audio388127_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; exactly one of the
		// two buttons stays visible.
		boolean showPause = playing && this.isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			// SHUFFLE only changes the tint to the accent, while the other modes also reset the
			// drawable and use defaultColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);

		if (view != null) {
			// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain
			// drawable and differ only in tint.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is saved with the instance
	 * state either way.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Removes the queued toggle and forces the time visible so blinking cannot stop on the hidden
	 * phase. Without a cached time view the helper is left as it is.
	 */
	private void stopTitleBlink() {
		if (this.blinkHelper != null && currentTimeText != null) {
			BlinkHelper helper = this.blinkHelper;

			helper.handler.removeCallbacks(helper.toggleRunnable);
			helper.blinking = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileExists(String path) {
		// Cache paths are mapped through AudioCacheService.getPath before the file check; an empty
		// path counts as missing.
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getPath(path)).exists();
	}

	private void setTrackInfo(AudioItem item, TrackInfoData info) {
		// Info counts as present only when non-null and not the very object returned by
		// TrackInfoData.empty(), compared by reference. Present info adds the now-playing text
		// after a blank line, plus five status lines. Artist, album and year are always blanked,
		// so dialog 2 hides those sections.
		if (info != null && info != TrackInfoData.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (info.getNowPlaying().length() > 0) {
				this.trackTitle = item.title + lineSeparator + lineSeparator + info.getNowPlaying();
			} else {
				this.trackTitle = item.title;
			}
			this.trackShoutcast = new StringBuilder()
					.append(this.getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							info.currentListeners, info.totalListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			this.trackTitle = item.title;
			this.trackShoutcast = "";
		}
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Looks the seek bar up again if onStop cleared it before zeroing it.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void startTitleBlink() {
		if (this.blinkHelper != null) {
			BlinkHelper helper = this.blinkHelper;

			// The blinking flag prevents posting a second toggle chain while one runs.
			if (!helper.blinking) {
				helper.handler.postDelayed(helper.toggleRunnable, helper.delayMillis);
				helper.blinking = true;
			}
		}
	}

	// hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Nothing changes when the service has no playlist or this.playlist matches it
				// field by field. Otherwise the service's current item is located in the new list:
				// kept at its index if that item matches, else found with equals, else by a
				// case-insensitive uri match. If the lists differ in identity (isSamePlaylist
				// false), the method returns without handing anything over.
				Playlist.checkInitialized();
				Playlist current = this.playlist;
				boolean equal = true;

				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						Playlist other = current;

						if (!EqualsUtil.equal(servicePlaylist.path, other.path)
								|| !EqualsUtil.equal(servicePlaylist.playlistId, other.playlistId)
								|| !EqualsUtil.equal(servicePlaylist.expandMode, other.expandMode)
								|| !EqualsUtil.equal(servicePlaylist.folder, other.folder)
								|| !EqualsUtil.equal(servicePlaylist.shuffleMode, other.shuffleMode)
								|| !EqualsUtil.equal(servicePlaylist.timestamp, other.timestamp)
								|| !EqualsUtil.equal(servicePlaylist.repeatMode, other.repeatMode)
								|| !EqualsUtil.equal(servicePlaylist.currentIndex, other.currentIndex)
								|| !EqualsUtil.equal(servicePlaylist.items, other.items)
								|| !EqualsUtil.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
							equal = false;
						}
					} else {
						equal = false;
					}
				}
				if (!equal) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();

					// Example: the service plays "b.mp3" at index 2, and the new list holds it at
					// index 4; the uri fallback finds 4, and newPlaylist's current index becomes
					// 4. When no match is found, index is -1 and the current index is left alone.
					found: {
						if (index == -1 || !AudioItem.isSame(servicePlaylist.getItemAt(index), this.audioService.getCurrentItem())) {
							AudioItem currentItem = this.audioService.getCurrentItem();

							if (currentItem != null) {
								search: {
									if (newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();

										for (index = 0; index < size; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break search;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									// fall back to matching the uri
									String uri = currentItem.uri;

									if (newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();

										for (index = 0; index < size; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break found;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it replaces the
				// service's playlist, and playback restarts from position 0.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	// --------------------------------------------------------------------------------------
	// receivers
	// --------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.jaldavio.babysleeplullabymusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jaldavio.babysleeplullabymusic.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded or expanded lists replace this.playlist, get
	 * the stored modes, are synced into the service, and refresh the adapter and icons. NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before this.playlist is replaced. It is false without a
				// service, or while the service holds a different playlist, so the dereference
				// below runs only with a service.
				if (Audio388127.this.audioService == null || Audio388127.this.audioService.getPlaylist() != null
						&& !Audio388127.this.audioService.getPlaylist().isSamePlaylist(Audio388127.this.playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = Audio388127.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio388127.this.getShuffleMode();
				Playlist loaded = Audio388127_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					Audio388127.this.playlist = loaded;
					Audio388127.this.playlist.repeatMode = repeatMode;
					Audio388127.this.playlist.shuffleMode = shuffleMode;
					Audio388127.this.syncServicePlaylist(Audio388127.this.playlist);
					Audio388127.this.updateAdapter();
					Audio388127.this.updateModeIcons();
					// A freshly loaded list is saved straight back to the file, while an expanded
					// one is not; the manager already saves after expanding, as requested by
					// expandPlaylist.
					Audio388127.this.savePlaylistFile();
					if (updateService) {
						Audio388127.this.audioService.setPlaylist(Audio388127.this.playlist);
						Audio388127.this.audioService.startPosition = 0;
					}
					Audio388127.this.refreshPlayerUi();
					if (Audio388127.this.audioService != null && Audio388127.this.isPlayingCurrentPlaylist()
							&& Audio388127.this.audioService.getState() == AudioService.State.Paused) {
						Audio388127.this.startTitleBlink();
					}
				}
				return;
			}
			if ("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio388127.this.expandPlaylist();
				return;
			}
			if ("com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio388127.this.audioService == null || Audio388127.this.audioService.getPlaylist() != null
						&& !Audio388127.this.audioService.getPlaylist().isSamePlaylist(Audio388127.this.playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = Audio388127.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio388127.this.getShuffleMode();
				Playlist expanded = Audio388127_PlaylistManager.getCurrentPlaylist();

				if (expanded != null) {
					Audio388127.this.playlist = expanded;
					Audio388127.this.playlist.repeatMode = repeatMode;
					Audio388127.this.playlist.shuffleMode = shuffleMode;
					Audio388127.this.syncServicePlaylist(Audio388127.this.playlist);
					Audio388127.this.updateAdapter();
					Audio388127.this.updateModeIcons();
					if (updateService) {
						Audio388127.this.audioService.setPlaylist(Audio388127.this.playlist);
						Audio388127.this.audioService.startPosition = 0;
					}
				}
				Audio388127.this.stopRefreshAnimation();
				return;
			}
			// The STATUS extra must name a PlaylistStatus, or valueOf throws. Only ERROR_EXPANDING
			// stops the spinner; loading and saving errors leave the screen as it is.
			if (!"com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.PlaylistManager.extra.STATUS");

				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio388127.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Service events are ignored unless the service plays this playlist, so another
			// screen's playback never changes these controls.
			String action = intent.getAction();

			// only react to the playlist shown here
			if (!Audio388127.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.jaldavio.babysleeplullabymusic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.STATE");

				intent.getIntExtra("com.jaldavio.babysleeplullabymusic.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.State. Preparing shows the title and
				// pause button and zeroes the bar. Stopped resets progress and blanks the title
				// unless it already reads "no track". Playing does a full refresh. Paused starts
				// the blink. Every state then redraws the list rows.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (Audio388127.this.audioService != null) {
							Audio388127.this.setTrackTitle(Audio388127.this.audioService.getTrackTitle());
						}
						Audio388127.this.setPlayPauseVisible(true);
						Audio388127.this.stopTitleBlink();
						if (Audio388127.this.seekBar != null) {
							Audio388127.this.seekBar.setProgress(0);
						}
						Audio388127.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio388127.this.resetProgress();
						Audio388127.this.setPlayPauseVisible(false);
						Audio388127.this.stopTitleBlink();
						if (Audio388127.this.statusText != null
								&& !Audio388127.this.statusText.equals(Audio388127.this.getString(R.string.no_track))) {
							Audio388127.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio388127.this.refreshPlayerUi();
						Audio388127.this.setPlayPauseVisible(true);
						Audio388127.this.stopTitleBlink();
						break;
					case Paused:
						Audio388127.this.setPlayPauseVisible(false);
						Audio388127.this.startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio388127.this.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.jaldavio.babysleeplullabymusic.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio388127.this.seekBar != null) {
					// The seek position arrives in milliseconds, the unit the seek bar uses, with
					// 0 when the extra is missing.
					int progress = intent.getIntExtra("com.jaldavio.babysleeplullabymusic.extra.SEEK_POSITION", 0);

					Audio388127.this.seekBar.setProgress(progress);
					Audio388127.this.setCurrentTime(formatTime(progress));
				}
				return;
			}
			if ("com.jaldavio.babysleeplullabymusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.NOW_PLAYING_TEXT");

				// Empty text becomes "no track". When the service is stopped and a real title is
				// showing, incoming text is replaced by an empty title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio388127.this.audioService != null
							&& Audio388127.this.audioService.getState() == AudioService.State.Stopped
							&& Audio388127.this.statusText != null
							&& !Audio388127.this.statusText.equals(Audio388127.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio388127.this.getString(R.string.no_track);
				}
				Audio388127.this.setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR carries a message to show, and it replaces the track title; TRACK_CHANGED
			// needs nothing here.
			if (!"com.jaldavio.babysleeplullabymusic.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jaldavio.babysleeplullabymusic.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE");

				if (message != null) {
					Audio388127.this.setTrackTitle(message);
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------
	// tasks
	// --------------------------------------------------------------------------------------
	// brings the cache states of the playlist items up to date; returns true if any changed
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set before execute; the task reads the activity's playlist and services directly from
		 * its worker thread.
		 */
		Audio388127 activity;

		@Override
		protected final void onPostExecute(Boolean result) {
			// Adapter refreshes happen only when the task finished uncancelled and changed at
			// least one cache record.
			if (!this.isCancelled() && result && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				// Read-only media still counts as available, since this pass only checks whether
				// cached files exist.
				String state = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean cachingEnabled = CacheSettings.isCachingEnabled();

				// With a service bound, the pass also corrects playback statuses; without one,
				// only the keep flag and the DOWNLOADED status are reconciled.
				if (this.activity.audioService != null) {
					boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentTrack;

					if (playingCurrentPlaylist) {
						currentTrack = this.activity.audioService.getCurrentItem();
					} else {
						// Off this playlist, the placeholder item stands in for the current track,
						// and the later same-track tests are gated by playingCurrentPlaylist
						// anyway.
						currentTrack = AudioItem.empty();
					}
					int size = this.activity.playlist.getSize();

					result = false;
					// The loop checks isCancelled on each step, so onStop's cancel ends it partway
					// through.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItemAt(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameTrack;

							if (currentTrack != null && audioItem.uri != null && currentTrack.uri != null) {
								sameTrack = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
							} else {
								sameTrack = false;
							}
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								// A kept entry whose file is gone, or whose storage is
								// unavailable, loses its keep flag. A DOWNLOADED entry becomes
								// kept when its file exists, or drops to NONE when it does not.
								// Example: 3 items, item 1 DOWNLOADED with its file present: keep
								// set, result true, list redrawn.
								if (cacheItem.keep) {
									if (!(storageAvailable && this.activity.isCachedFileExists(cacheItem.path))) {
										this.activity.audioCacheService.setKeep(uri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileExists(cacheItem.path)) {
										this.activity.audioCacheService.setKeep(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status status = cacheItem.status;

								// With caching enabled, a QUEUED entry is sent to the download
								// queue again. An entry still marked PLAYING or STREAMING that is
								// not the service's current track becomes STOPPED.
								if (cachingEnabled && status == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										this.activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingCurrentPlaylist || !sameTrack)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									result = true;
								}
							}
							// The current track gets STREAMING while buffering, PLAYING while
							// playing, or PAUSED. A stopped service leaves its record untouched.
							if (playingCurrentPlaylist && sameTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isBuffering()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
								result = true;
							}
						}
					}
				} else {
					int size = this.activity.playlist.getSize();

					result = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItemAt(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								// Same keep and DOWNLOADED rules as above, with no playback
								// statuses touched; unchanged entries continue without setting
								// result.
								if (cacheItem.keep) {
									if (storageAvailable && this.activity.isCachedFileExists(cacheItem.path)) {
										continue;
									}
									this.activity.audioCacheService.setKeep(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileExists(cacheItem.path)) {
										this.activity.audioCacheService.setKeep(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {}
	}
}
