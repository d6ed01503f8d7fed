/*
 * Keeps an in-memory map from source URIs to cached audio files, starts separate downloader,
 * saver, loader and updater services to do the file work, and turns their local broadcasts back
 * into map updates and its own status broadcasts. Callers reach it through action intents handled
 * in onStartCommand or through the ServiceBinder returned by onBind. The four inner receivers,
 * registered in onCreate and unregistered in onDestroy, share the service's fields: the current
 * map and its file name, the set of URIs being downloaded with an active-download count that
 * drives the foreground notification, and the saving, loading and pending names that allow one
 * save and one load per name at a time. A change timestamp compared with the last confirmed save
 * time decides whether the map needs saving again. A static registry keyed by cache file name
 * holds maps between selections and lets one map be merged into another.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingCacheTask {
  /**
   * Used both to register the four receivers and to send every outgoing broadcast, so it must be
   * set in onCreate before any of that happens.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Change and save times feed hasChanged. Example: a status change at 1000 ms, a save started at
   * 1200 ms, another change at 1300 ms, then the save confirmed: lastSaveTime becomes 1200, and
   * 1300 > 1200, so the map still counts as changed.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;
  private NotificationManager notificationManager;

  /**
   * URIs whose downloads this service started or saw start; created lazily and set back to null
   * whenever the last entry is removed, and isDownloading treats null as empty.
   */
  private Set<String> downloadingSet;
  /**
   * Downloads in flight; each finish, cancel or error for a tracked URI lowers it, it is clamped
   * at zero, and reaching zero saves a changed map and removes the foreground notification.
   */
  private int activeDownloads;
  /**
   * Built once and reused, so progress updates change the one notification shown under
   * R.id.audio_download_notification instead of creating new ones.
   */
  private NotificationCompat.Builder notificationBuilder;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Shared by every instance and keyed by cache file name; created lazily by registerMap. Maps
   * stay here after this service detaches from them.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Name of the cache file being saved, or empty when no save runs; startSaver refuses a second
   * save for the same name until the saver receiver clears it.
   */
  private String savingFilename;
  /**
   * Name being loaded, or empty; startLoader refuses a second load for the same name until the
   * loader receiver clears it.
   */
  private String loadingFilename;
  /**
   * Name to load once the running save finishes, is cancelled or fails; cleared as soon as a
   * loader starts for it.
   */
  private String pendingFilename;

  /**
   * Name of the cache file that cacheMap belongs to; empty means none is selected, so SAVE_CACHE
   * and LOAD_CACHE without a FILENAME extra do nothing.
   */
  String currentFilename = "";

  /**
   * The map every item query and update goes through; replaced by selectMap and by
   * merge-and-delete loads, and null after onDestroy, which is why each public accessor checks it.
   */
  AudioCacheMap cacheMap;
  /**
   * Optional outside listener, called only when not null and only after the status change has been
   * recorded and broadcast.
   */
  private StatusCallback statusCallback;


  /**
   * Attached to every map this service adopts; stamping lastChangeTime first is what lets
   * hasChanged and saveIfChanged notice any status change.
   */
  private StatusCallback statusListener = new StatusCallback() {
    @Override
    public final void onStatusChanged(String sourceFilename, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(sourceFilename, status);
      if (statusCallback != null) {
        statusCallback.onStatusChanged(sourceFilename, status);
      }
    }
  };
  /**
   * Turns a map's file-deletion report into a DELETED broadcast on success or an ERROR broadcast
   * with a localized message naming the path on failure.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public final void onFileDeleted(String fromUri, String toPath, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  /**
   * The map is created here, before onCreate, so it already has the map listener; its status
   * listener is attached in onCreate.
   */
  public AudioCacheService() {
    pendingFilename = "";
    cacheMap = new AudioCacheMap(mapListener);
  }


  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before the receivers below are registered and before anything broadcasts.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; the channel id "audio_cache" must match the
    // one given to the notification builder, and it is made low importance, hidden on the lock
    // screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      notificationManager.createNotificationChannel(mChannel);
    }

    // Replaces a missing map or the shared EMPTY instance, so the status listener below is not
    // attached to EMPTY.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    // Without this, status changes in the initial map would not update lastChangeTime and would
    // never trigger a save.
    cacheMap.statusCallback = statusListener;


    // Each receiver is registered only when its field is null; onDestroy unregisters and nulls it,
    // so a later onCreate registers again instead of twice.
    if (downloaderReceiver == null) {
      // The five downloader actions handled by FileDownloaderReceiver; an action left out here is
      // never delivered to it.
      IntentFilter filter = new IntentFilter("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Clears any leftover saving name so startSaver is not blocked by a save this instance
        // never started.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Same for the loading name, so startLoader accepts the first load.
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder is returned for each bind, wrapping this service instance.
    return new ServiceBinder<>(this);
  }
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind when new clients bind after all have unbound.
    return true;
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Dispatches on the action; START and SET_ITEM only start the service and change nothing here.
    String action = intent.getAction();
    if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.START")) {

    } else if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
      // Falls back to the current cache name; if both are empty, the save is skipped later by
      // startSaver's checks.
      if ((filename == null) || (filename.length() == 0)) {
        if ((currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
      }

      // With ONLY_IF_CHANGED set, the save runs only if a change happened after the last confirmed
      // save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanged()) {
        saveCache(filename);
      }
    } else if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
      if ((filename == null) || (filename.length() == 0)) {
        if ((currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
      }
      // An empty name and no current name leave the loader unstarted, since startLoader ignores
      // empty names.
      startLoader(filename);
    } else if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.DOWNLOAD")) {
      String uriString = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
      boolean force = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false);

      // The pending intent is passed through to the downloader and sent once the file has arrived,
      // when autoplay is set.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT");
      startDownload(uriString, force, autoplay, autoplayIntent);
    } else if (action.equals("com.jaldavio.babysleeplullabymusic.AudioCache.action.DELETE")) {
      String uriString = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
      deleteCache(uriString);
    }
    // START_NOT_STICKY tells Android not to recreate the service after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
  @Override
  public void onDestroy() {
    // Receivers go first, so results from helper services that arrive later are no longer handled
    // by this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs before cacheMap is nulled, since startSaver needs the map to register it under
    // currentFilename.
    saveIfChanged();

    // The map may stay in the static registry; removing its callbacks stops it from calling into
    // this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusCallback = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Saves to currentFilename only when a change is newer than the last confirmed save; an empty
   * current name makes it a no-op.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Saves unconditionally, subject only to startSaver's name, map and already-saving checks.
   */
  final void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }
  /**
   * The map stays registered under its name, so its callbacks are detached as in onDestroy.
   */
  final void closeCache(String filename) {
    if ((cacheMap != null) && filename.equals(currentFilename)) {
      cacheMap.statusCallback = null;
      cacheMap.mapListener = null;
      currentFilename = "";
    }
  }

  /**
   * The map is registered under the name before the saver starts, and only the name travels in the
   * intent, so the map to save is whatever the registry holds for that name. An empty or null
   * name, a null map, or a save already running for the same name skips the call. saveStartTime is
   * recorded now and copied into lastSaveTime only when the saver reports SAVED.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if ((filename != null) && (filename.length() > 0) && (map != null)
    && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);

      registerMap(filename, map);
      intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(this, intent);
    }
  }
  /**
   * One load per name at a time; loadingFilename is cleared by the loader receiver on LOADED,
   * CANCELLED, ERROR or FILE_NOT_FOUND. Clearing a matching pending name keeps the saver receiver
   * from starting the same load again.
   */
  final void startLoader(String filename) {
    if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
      loadingFilename = filename;

      startService(intent);
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * ConcurrentHashMap rejects null values, so a null map removes the entry instead of being
   * stored; empty or null names are ignored.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }
  /**
   * Returns null for an empty or null name, before any map has been registered, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getMap(String filename) {
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      return cacheMaps.get(filename);
    } else {
      return null;
    }
  }

  /**
   * With nothing registered under the name, a fresh map becomes current, is registered and a
   * loader is started to fill it. Otherwise the registered map is adopted with this service's
   * listeners, and when useExisting is set and the current map is a different object, mergeFrom is
   * called on the registered map with the current one. Example: current map for "a", registered
   * map for "b", selectMap("b", true) merges a's map into b's, then "b" becomes current.
   */
  final void selectMap(String filename, boolean useExisting) {
    AudioCacheMap mapToUse = getMap(filename);
    if (mapToUse == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusCallback = statusListener;
      registerMap(filename, cacheMap);
      startLoader(filename);
    } else {
      mapToUse.mapListener = mapListener;
      mapToUse.statusCallback = statusListener;
      if (useExisting && (cacheMap != null)) {
        if (mapToUse != cacheMap) {
          mapToUse.mergeFrom(cacheMap);
        }
      }
      cacheMap = mapToUse;
    }
    currentFilename = filename;
  }

  /**
   * Sends the enum constant's name as a string, so listeners compare the STATUS extra against
   * CacheItem.Status names.
   */
  private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.STATUS", status.name());
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners must cope with both being
   * absent or empty.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastErrorMessage(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Null URI or no tracking set gives false rather than an exception.
   */
  final boolean isDownloading(String fromUri) {
    return (downloadingSet != null) && (fromUri != null) && downloadingSet.contains(fromUri);
  }
  private void markDownloading(String fromUri) {
    if (downloadingSet == null) {
      downloadingSet = new ArraySet<> ();
    }
    downloadingSet.add(fromUri);
  }
  /**
   * Strictly greater: a change stamped at the same millisecond as the last save start counts as
   * saved.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Plain download with no overwrite and no autoplay; same return rules as startDownload.
   */
  public final boolean enqueueDownload(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Uses the "audio_cache" channel created in onCreate; ongoing and alerting only once, so
   * progress updates do not sound again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
      ;
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already downloading, is cached with its file still on disk, or a
   * download was started; false for a null map, an empty URI or unavailable storage. Nothing is
   * tracked or counted on the false paths.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isDownloading(fromUri)) {
      return true;
    }

    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
      // A cached entry whose file is gone is not trusted: the code falls through and downloads it
      // again.
      if (!overwrite && cacheMap.isInCache(fromUri)) {
        String toPath = cacheMap.getPath(fromUri);
        File f = new File(toPath);
        if (f.exists()) {
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          Intent intent = new Intent();
          intent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
          intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }
      if (CacheSettings.isStorageAvailable()) {
        // The directory is created and a new file name is stored in the map before TO_PATH is read
        // from it, so the downloader gets the path for the new name.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        String fileName = cacheMap.generateFileName(fromUri);
        cacheMap.setFileName(fromUri, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache name; the receiver compares it with
        // currentFilename to tell whether a reply belongs to the active map.
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable for the downloader.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.jaldavio.babysleeplullabymusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        Notification notification;
        notification = getNotificationBuilder().setContentText("").build();
        // The count rises and the service enters the foreground before the downloader starts, so
        // the notification is up before any progress broadcast arrives.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        startService(intent);
        markDownloading(fromUri);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true whenever the URI is in the current cache, even if its stored path is empty; false
   * for a null map, an empty URI, unavailable storage or an uncached URI.
   */
  public final boolean deleteCache(final String fromUri) {
    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
      if (CacheSettings.isStorageAvailable()) {
        if (cacheMap.isInCache(fromUri)) {
          final String fname = cacheMap.getPath(fromUri);
          if ((fname != null) && (fname.length() > 0)) {
            File fh = new File(fname);
            // An existing file is deleted asynchronously and the map is updated only in the
            // callback; a missing file is marked uncached and READY at once, without a DELETED
            // broadcast.
            if (fh.exists()) {
              // The result may come after onDestroy has nulled cacheMap, so the map is kept here.
              final AudioCacheMap map = cacheMap;
              FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override public final void onDeleteResult(boolean result) {
                  if (result) {
                    map.setCached(fromUri, false);
                    map.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, fname);
                  } else {
                    broadcastErrorMessage(fromUri,
                      getString(R.string.unable_to_delete_file, fname));
                  }
                }
              });
              fileDeleter.execute(fname);
            } else {
              cacheMap.setCached(fromUri, false);
              cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Without a map, returns CacheItem.empty() rather than null.
   */
  public final CacheItem getItem(String fromUri) {
    if (cacheMap != null) {
      return  cacheMap.getItem(fromUri);
    } else {
      return CacheItem.empty();
    }
  }
  public final boolean hasItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.hasItem(fromUri);
    } else {
      return false;
    }
  }
  public final boolean isInCache(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isInCache(fromUri);
    } else {
      return false;
    }
  }
  /**
   * Maps to the map's cached flag.
   */
  public final void setKeep(String fromUri, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setCached(fromUri, flag);
    }
  }
  public final void setProgress(String fromUri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, progress);
    }
  }
  public final void setStatus(String fromUri, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }
  /**
   * Empty string, not null, when there is no map.
   */
  public final String getPath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getPath(fromUri);
    } else {
      return "";
    }
  }

  /**
   * Stores a flag in the private "AudioCacheService" preferences under "notfound_" plus the name;
   * for "x.cache" the key is "notfound_x.cache". apply writes in the background.
   */
  private static void setNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * False for an empty name or a name never flagged by setNotFound.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean flag = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        flag = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return flag;
  }


  /**
   * Handles the downloader's five broadcasts. A reply counts for the active cache when its
   * AUDIO_CACHE_FILENAME equals currentFilename; otherwise the current map still updates when it
   * holds the URI.
   */
  @SuppressWarnings("WeakerAccess")
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME");
      boolean activeCache = (audioCacheFilename != null) &&
        audioCacheFilename.equals(currentFilename);

      // Marks the URI as downloading, which covers downloads this instance did not start, and
      // relays an AudioCache DOWNLOADING broadcast with the target path.
      if ("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.DOWNLOADING".equals(action)){
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (activeCache || cacheMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH");

            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            markDownloading(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.DOWNLOADED".equals(action)){
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (activeCache || cacheMap.hasItem(fromUri)) {
            String toPath = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH");

            // Setting the status fires the status listener, so lastChangeTime moves and the next
            // saveIfChanged writes the new entry.
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false);
            // A cancelled pending intent is ignored; the download still completes normally.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT");

              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // Computed before the URI leaves the set, because isDownloading reads that set.
            boolean decrement = activeCache || isDownloading(fromUri);

            if (downloadingSet != null) {
              downloadingSet.remove(fromUri);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);

            if (decrement) {
              activeDownloads--;
              // Clamping at zero guards against replies the count never included; only at zero is
              // the map saved and the notification removed.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs even when the current map held the URI and was updated above, so the other cache
          // file gets the download recorded too.
          if (!activeCache) {
            // the download belongs to another cache file: let the updater record it there
            String downloadPath = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH");
            // All three of cache name, URI and path must be non-empty before the updater is
            // started.
            if (!((audioCacheFilename == null || audioCacheFilename.isEmpty())
            || (fromUri == null || fromUri.isEmpty())
            || (downloadPath == null || downloadPath.isEmpty()))) {
              Intent downIntent = new Intent("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

              if (intent != null) {
                // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, then sets
                // the updater's own keys on top.
                downIntent.putExtras(intent.getExtras());
              }
              downIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              downIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.KEY", fromUri);
              downIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.PATH", downloadPath);
              ContextCompat.startForegroundService(AudioCacheService.this, downIntent);
            }
          }
        }
      }
      // Shows only the file name: text after the last '/', else after the last '\\', else the
      // whole path; "/a/b/song.mp3" gives "song.mp3".
      if ("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (activeCache || cacheMap.hasItem(fromUri)) {
            long progressBytes = intent.getLongExtra("com.jaldavio.babysleeplullabymusic.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.jaldavio.babysleeplullabymusic.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH");
            String fileOnly = "";
            if (path != null) {
              int separatorPosition = path.lastIndexOf('/');
              if (separatorPosition < 0) {
                separatorPosition = path.lastIndexOf('\\');
              }
              if (separatorPosition >= 0) {
                fileOnly = path.substring(separatorPosition + 1);
              } else {
                fileOnly = path;
              }
            }
            Notification notification;

            notification = getNotificationBuilder().setContentText(fileOnly)
              .setProgress((int)totalBytes, (int)progressBytes, false).build();
            notificationManager.notify(R.id.audio_download_notification, notification);

          }
        }
      }
      // The status becomes CANCELLED whenever the item is known; the count drops only for the
      // active cache or a tracked URI.
      if ("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.CANCELLED".equals(action)){
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (activeCache || cacheMap.hasItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

            if (activeCache || isDownloading(fromUri)) {
              if (downloadingSet != null) {
                downloadingSet.remove(fromUri);
                if (downloadingSet.isEmpty()) {
                  downloadingSet = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      // Relays the downloader's message when present, otherwise sends the generic ERROR broadcast.
      if ("com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (activeCache || cacheMap.hasItem(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

            String errorMessage = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            // Same release rules as for a cancelled download.
            if (activeCache || isDownloading(fromUri)) {
              if (downloadingSet != null) {
                downloadingSet.remove(fromUri);
                if (downloadingSet.isEmpty()) {
                  downloadingSet = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }



  }


  /**
   * Acts only on results for the name in savingFilename; results for any other name are ignored.
   */
  @SuppressWarnings("WeakerAccess")
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Each of the three outcomes clears savingFilename and then starts any pending load, so a
      // load waits for the save of the same service.
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.SAVED".equals(action)){
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");

        if ((filename != null) && filename.equals(savingFilename)) {
          // lastSaveTime is only set when the saver confirms the save, to the time the save was
          // started, so a change that came in while it ran still counts as unsaved.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.jaldavio.babysleeplullabymusic.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      // A cancelled save leaves lastSaveTime unchanged, so the map still counts as changed.
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      // A failed save also leaves lastSaveTime unchanged.
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results, both ordinary loads of a cache file and loads flagged MERGE_AND_DELETE
   * that fold another file into the current map.
   */
  @SuppressWarnings("WeakerAccess")
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.LOADED".equals(action)){
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          boolean mergeAndDeleteExtra = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE", false);
          if (mergeAndDeleteExtra) {
            // merge the loaded map into the current one, then delete its file
            boolean mergeAndDelete = false;
            if (filename != null && filename.length() > 0) {
              // Only a different file that already has a map in the registry is merged; otherwise
              // nothing happens and no LOADED is broadcast.
              if (!filename.equals(currentFilename)) {
                AudioCacheMap cachedMap = getMap(filename);
                if (cachedMap != null) {
                  cachedMap.mapListener = mapListener;
                  cachedMap.statusCallback = statusListener;
                  if ((cachedMap != cacheMap) && (cacheMap != null)) {
                    // The current map is merged into the loaded one, which then becomes current
                    // and is registered under currentFilename, so both sets of items live under
                    // the current name.
                    cachedMap.mergeFrom(cacheMap);
                  }
                  cacheMap = cachedMap;
                  registerMap(currentFilename, cacheMap);

                  // The loaded file in app-private storage is deleted in the background with the
                  // result ignored, flagged not found and dropped from the registry.
                  File file = getFileStreamPath(filename);
                  String path = file.getAbsolutePath();
                  if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                      @Override
                      public final void onDeleteResult(boolean result) {
                      }
                    });
                    fileDeleter.execute(path);
                  }
                  setNotFound(AudioCacheService.this, filename);
                  if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                      cacheMaps.remove(filename);
                    }
                  }
                  mergeAndDelete = true;

                }
              }
            }
            if (mergeAndDelete) {
              // Stamping a change makes the next saveIfChanged write the merged map to the current
              // file.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);
            }
          } else {
            // The loaded map is adopted only if its name is still current; selectMap with
            // useExisting merges the map in use into it.
            if (filename.equals(currentFilename)) {
              selectMap(filename, true);
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }

              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
            // Cleared even when the name is no longer current, so a later load of the same name is
            // not refused.
            if (filename.equals(loadingFilename)) {
              loadingFilename = "";
            }
          }
        }
      }
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        // Only the load this service is waiting for is reported cancelled.
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        boolean mergeAndDeleteExtra = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are not reported.
        if (!mergeAndDeleteExtra && (filename != null) && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
        String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
        boolean mergeAndDeleteExtra = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE", false);

        // A missing file in a merge load is only flagged; in an ordinary load it is reported as an
        // error.
        if (mergeAndDeleteExtra) {
          setNotFound(AudioCacheService.this, filename);
        } else if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }

    }
  }
  /**
   * Handles the updater's results for downloads recorded in a cache file other than the current
   * one; the active-download count and notification are released only for URIs this instance still
   * tracks.
   */
  @SuppressWarnings("WeakerAccess")
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.SAVED".equals(action)){
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String path = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.PATH");

          // Autoplay runs here for downloads routed through the updater, from the extras copied
          // into its intent.
          boolean autoplay = intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent;
            autoplayIntent = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // DOWNLOADED is broadcast either way; tracking decides only whether the count and
          // notification are released.
          boolean decrement = isDownloading(fromUri);
          if (decrement) {
            if (downloadingSet != null) {
              downloadingSet.remove(fromUri);
              if (downloadingSet.isEmpty()) {
                downloadingSet = null;
              }
            }
            broadcastDownloaded(fromUri, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, path);
          }
        }
      }
      // Only tracked URIs are released; a cancellation for an untracked URI changes nothing.
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
          if (downloadingSet != null) {
            downloadingSet.remove(fromUri);
            if (downloadingSet.isEmpty()) {
              downloadingSet = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      // A failed update releases a tracked URI the same way, without an ERROR broadcast.
      if ("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
          if (downloadingSet != null) {
            downloadingSet.remove(fromUri);
            if (downloadingSet.isEmpty()) {
              downloadingSet = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
