/*
 * Answers two questions about the download cache: caching is always on, and storage counts as
 * available only while external storage is mounted for reading and writing.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Environment;

public final class CacheSettings {
  private CacheSettings() {
  }

  /**
   * The app has no setting that turns the download cache off.
   */
  static boolean isCachingEnabled() {
    return true;
  }

  static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
