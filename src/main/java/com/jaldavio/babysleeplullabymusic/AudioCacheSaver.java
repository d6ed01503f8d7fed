/*
 * Saves one cache file on the IntentService worker thread. It looks up the map that
 * AudioCacheService registered under the FILENAME extra and writes it through
 * AudioCacheUpdater.writeMap. It then sends a local broadcast ending in SAVED or ERROR with the
 * file name attached. The foreground notification is held only while the write runs.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    // Started with startForegroundService, so it must go to the foreground while it works.
    startForeground(R.id.audio_cache_notification, AudioCacheUpdater.buildNotification(this));
    String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(filename);
    // Stays ERROR both when no map is registered under the name and when the write throws.
    String result = "ERROR";
    if (map != null) {
      try {
        AudioCacheUpdater.writeMap(this, filename, map);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Drops the notification before the result goes out; true removes it from the status bar.
    stopForeground(true);
    Intent broadcast = new Intent("com.jaldavio.babysleeplullabymusic.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
