/*
 * Reports a cache item's new status, keyed by its source filename.
 */
package com.jaldavio.babysleeplullabymusic;

public interface StatusCallback {
  void onStatusChanged(String sourceFilename, CacheItem.Status status);
}
