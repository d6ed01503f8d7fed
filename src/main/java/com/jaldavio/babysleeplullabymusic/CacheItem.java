/*
 * A mutable record of one cache entry. New items start with keep false, an empty path, status NONE
 * and progress 0, and the shared empty instance keeps those values for lookups that find nothing.
 */
package com.jaldavio.babysleeplullabymusic;

/**
 * One entry of an AudioCacheMap. path is the file name inside the map's directory; keep is true
 * while the downloaded file is in the cache.
 */
public class CacheItem {
  /**
   * The names are stored in cache files and read back with valueOf, so renaming or removing one
   * makes files that hold it fail to load.
   */
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem();

  boolean keep;
  String path = "";
  Status status = Status.NONE;
  int progress;

  static CacheItem empty() {
    return EMPTY;
  }
}
