/*
 * Loads one cache file on the IntentService worker thread. It reads the file named by the FILENAME
 * extra into a fresh AudioCacheMap, hands that map to AudioCacheService, and sends a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file
 * name and the MERGE_AND_DELETE flag, so the receiver can tell which request finished and what it
 * asked for.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME");
    String result;
    try {
      // Registration happens only after a complete read, so a read that throws never registers a
      // half-filled map.
      AudioCacheMap map = new AudioCacheMap(null);
      AudioCacheUpdater.readMap(this, filename, map);
      AudioCacheService.registerMap(filename, map);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.jaldavio.babysleeplullabymusic.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.FILENAME", filename);
    broadcast.putExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
