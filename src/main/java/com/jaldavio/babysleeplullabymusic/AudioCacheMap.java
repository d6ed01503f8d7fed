/*
 * Holds cache entries keyed by source URI in a ConcurrentHashMap. A setter creates an entry the
 * first time it touches a URI, while getters return a shared empty CacheItem for unknown or null
 * URIs instead of creating one. Paths are stored as bare file names and resolved against a fixed
 * directory on external storage. write and read move the whole map to and from a data stream in
 * one fixed field order, and AudioCacheUpdater uses them for the cache files.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the source URI. Status changes are reported to
 * statusCallback.
 */
public class AudioCacheMap {
  public interface MapListener {
    void onFileDeleted(String fromUri, String toPath, boolean success);
  }

  /**
   * A sentinel for "no map"; AudioCacheService replaces it with a map of its own.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  volatile StatusCallback statusCallback;
  volatile MapListener mapListener;

  public AudioCacheMap(MapListener mapListener) {
    this.mapListener = mapListener;
  }

  /**
   * Creates and stores an entry on first use, so every setter below can assume one exists.
   */
  private CacheItem obtain(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  /**
   * Entries of the other map replace those of this one under the same URI.
   */
  final void mergeFrom(AudioCacheMap other) {
    items.putAll(other.items);
  }

  final boolean hasItem(String fromUri) {
    return (fromUri != null) && items.containsKey(fromUri);
  }
  final CacheItem getItem(String fromUri) {
    CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
    // The shared empty item has keep false, status NONE and progress 0, so unknown URIs read as
    // not cached; callers must not change it.
    return (item != null) ? item : CacheItem.empty();
  }
  final boolean isInCache(String fromUri) {
    return getItem(fromUri).keep;
  }
  final CacheItem.Status getStatus(String fromUri) {
    return getItem(fromUri).status;
  }
  final void setStatus(String fromUri, CacheItem.Status status) {
    // The status is stored before the callback runs, so a callback that calls getStatus sees the
    // new value.
    obtain(fromUri).status = status;
    // Read once into a local, so the volatile field cannot turn null between the check and the
    // call.
    StatusCallback callback = statusCallback;
    if (callback != null) {
      callback.onStatusChanged(fromUri, status);
    }
  }
  final void setCached(String fromUri, boolean keep) {
    obtain(fromUri).keep = keep;
  }
  final void setProgress(String fromUri, int progress) {
    obtain(fromUri).progress = progress;
  }
  final void setFileName(String fromUri, String name) {
    obtain(fromUri).path = name;
  }

  /**
   * The full path of a key's file; a key that is not in the map is taken as a file name in the
   * cache directory.
   */
  final String getPath(String key) {
    CacheItem item = items.get(key);
    String name = (item != null) ? item.path : key;
    return new File(getDirectory(), name).getAbsolutePath();
  }
  final String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.jaldavio.babysleeplullabymusic/cache/audio").getAbsolutePath();
  }
  /**
   * For example "http://host/music/song.mp3" gives "1a2b3c4d_song.mp3".
   */
  final String generateFileName(String fromUri) {
    // Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore.
    // The hex hash prefix gives two URIs ending in the same name different files unless their
    // hashes collide.
    String last = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return Integer.toHexString(fromUri.hashCode()) + "_" + last;
  }

  final void write(DataOutputStream out) throws IOException {
    // The stream holds a count, then per entry the key, path, keep, status name and progress; read
    // must consume them in exactly this order.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.path);
      out.writeBoolean(item.keep);
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
  }
  final void read(DataInputStream in) throws IOException {
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      // Read entries are added to the map or overwrite entries with the same key; entries under
      // other keys stay.
      CacheItem item = obtain(in.readUTF());
      item.path = in.readUTF();
      item.keep = in.readBoolean();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.progress = in.readInt();
    }
  }
}
