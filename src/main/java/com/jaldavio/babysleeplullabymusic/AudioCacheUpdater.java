/*
 * Marks one finished download in a cache file on the IntentService worker thread. For the
 * SET_DOWNLOADED action it takes the map AudioCacheService has registered under the file name, or
 * reads the file into a new map when none is registered. It records the downloaded file's name,
 * keep flag and DOWNLOADED status under the key, writes the map back, and broadcasts SAVED with
 * the path and autoplay extras, or ERROR. The static writeMap, readMap and buildNotification are
 * shared with AudioCacheLoader and AudioCacheSaver, so the byte format is kept only in
 * AudioCacheMap.write and read.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was tagged with, when that file is not the one
 * AudioCacheService has open.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Shared with AudioCacheSaver, so both show the same saving notification on the audio_cache
   * channel while they hold the foreground.
   */
  static Notification buildNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.status_saving_cache))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .build();
  }

  static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
    // Mode 0 is Context.MODE_PRIVATE.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, 0)));
    try {
      map.write(out);
    } finally {
      out.close();
    }
  }

  static void readMap(Context context, String filename, AudioCacheMap map) throws IOException {
    // openFileInput throws FileNotFoundException when the file does not exist yet, which lets
    // callers treat a new file apart from other read errors.
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try {
      map.read(in);
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ((intent == null)
      || !"com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    startForeground(R.id.audio_cache_notification, buildNotification(this));
    String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.KEY");
    String path = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.PATH");
    Intent broadcast;
    try {
      AudioCacheMap map = AudioCacheService.getMap(filename);
      // A missing file leaves the fresh map empty, and the write below then creates the file.
      if (map == null) {
        map = new AudioCacheMap(null);
        try {
          readMap(this, filename, map);
        } catch (FileNotFoundException e) {
          // a new cache file
        }
      }
      // Only the last path segment is kept, since AudioCacheMap.getPath resolves names against its
      // own directory; for example the PATH /x/audio/1a_song.mp3 stores 1a_song.mp3.
      map.setFileName(key, new File(path).getName());
      map.setCached(key, true);
      // Set last because setStatus fires the map's status callback, and by then the name and keep
      // flag are already in place.
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      writeMap(this, filename, map);
      broadcast = new Intent("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.SAVED");
      broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.PATH", path);
      broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY",
        intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT");
      broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
    } catch (IOException | IllegalArgumentException e) {
      broadcast = new Intent("com.jaldavio.babysleeplullabymusic.AudioCacheUpdater.broadcast.ERROR");
    }
    stopForeground(true);
    // The category and key go on both SAVED and ERROR broadcasts, so receivers can match either
    // outcome to its download.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
