/*
 * Requests are handled in order on the IntentService worker thread. Each one streams its URL into
 * a ".part" file next to the target and renames that file only when the copy completes. Every
 * request carries a timestamp. Cancel intents bypass the queue and record a cancel time for each
 * URI, and the worker checks that time before it connects, after every read and before the rename.
 * Listeners hear DOWNLOADING, periodic PROGRESS, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR, and each of these carries the source URI and cache filename.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file and reports each step as a local broadcast. A cancel
 * request is taken on the main thread, so it reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.jaldavio.babysleeplullabymusic.FileDownloader.action.CANCEL";
  /**
   * Every broadcast action is this prefix plus a step name, for example the prefix followed by
   * "ERROR".
   */
  private static final String BROADCAST_PREFIX = "com.jaldavio.babysleeplullabymusic.FileDownloader.broadcast.";

  /**
   * Cancel times keyed by URI; a download started before its URI's cancel time is cancelled.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel intents return here without reaching super, so they never wait behind a running
    // download. They run on the main thread while onHandleIntent reads the same map on the worker
    // thread, which is why cancelTimes is a ConcurrentHashMap.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
      if (fromUri != null) {
        // A cancel without a timestamp uses the current time, so it stops every request for that
        // URI stamped at or before this moment. A later cancel for the same URI overwrites the
        // earlier time.
        cancelTimes.put(fromUri, intent.getLongExtra("com.jaldavio.babysleeplullabymusic.extra.TIMESTAMP", System.currentTimeMillis()));
      }
      return START_NOT_STICKY;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The comparison uses >=, so a cancel stamped 1000 stops a request stamped 1000 but not one
   * stamped 1001. Entries are only ever added or replaced, so the latest cancel time per URI stays
   * for the life of this service instance.
   */
  private boolean isCancelled(String fromUri, long timestamp) {
    Long cancelTime = cancelTimes.get(fromUri);
    return (cancelTime != null) && (cancelTime >= timestamp);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String fromUri = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH");
    // A request without a timestamp gets 0, so any cancel already recorded for its URI stops it.
    long timestamp = intent.getLongExtra("com.jaldavio.babysleeplullabymusic.extra.TIMESTAMP", 0);
    String cacheFilename = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME");
    // A request missing its source or its target is dropped without any broadcast.
    if ((fromUri == null) || (toPath == null)) {
      return;
    }
    if (isCancelled(fromUri, timestamp)) {
      broadcast("CANCELLED", fromUri, cacheFilename);
      return;
    }
    File target = new File(toPath);
    // DOWNLOADING goes out before the connection is opened, so listeners may hear it and then
    // ERROR right after if connecting fails.
    Intent downloading = broadcastIntent("DOWNLOADING", fromUri, cacheFilename);
    downloading.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
    LocalBroadcastManager.getInstance(this).sendBroadcast(downloading);

    // The partial data lives only in the ".part" file, so toPath never holds an incomplete
    // download. The rename below is the only step that puts data there.
    File partFile = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // getResponseCode sends the request. Any code of 400 or above ends with ERROR before
      // anything is written to disk.
      int code = connection.getResponseCode();
      if (code >= 400) {
        broadcastError(fromUri, cacheFilename, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      // "text/html; charset=UTF-8" is compared as "text/html".
      String contentType = connection.getContentType();
      String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jaldavio.babysleeplullabymusic.extra.UNACCEPTABLE_MIME_TYPES");
      if ((unacceptable != null) && unacceptable.contains(mimeType)) {
        broadcastError(fromUri, cacheFilename, "Unacceptable content type: " + mimeType);
        return;
      }
      // getContentLength returns -1 when the server gives no length, and that -1 is passed on as
      // TOTAL_BYTES.
      long totalBytes = connection.getContentLength();
      long progressBytes = 0;
      // Because lastProgressTime starts at 0, the first chunk always sends PROGRESS. After that,
      // at most one goes out every 500 ms; chunks arriving at 0, 200 and 600 ms after the first
      // one broadcast at 0 and at 600.
      long lastProgressTime = 0;
      // Creates any missing parent folders of the target, since FileOutputStream does not create
      // them.
      partFile.getParentFile().mkdirs();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(partFile);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // The check runs before each chunk is written, so a cancel stops the copy within one
          // 8192-byte buffer. The break leads to the cancel check after the loop, which deletes
          // the part file.
          if (isCancelled(fromUri, timestamp)) {
            break;
          }
          out.write(buffer, 0, count);
          progressBytes += count;
          long now = System.currentTimeMillis();
          if (now - lastProgressTime >= 500) {
            lastProgressTime = now;
            Intent progress = broadcastIntent("PROGRESS", fromUri, cacheFilename);
            progress.putExtra("com.jaldavio.babysleeplullabymusic.extra.PROGRESS_BYTES", progressBytes);
            progress.putExtra("com.jaldavio.babysleeplullabymusic.extra.TOTAL_BYTES", totalBytes);
            progress.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      // This second check covers both the break above and a cancel that arrived after the last
      // chunk, so a cancelled download is never renamed into place.
      if (isCancelled(fromUri, timestamp)) {
        partFile.delete();
        broadcast("CANCELLED", fromUri, cacheFilename);
        return;
      }
      // renameTo reports failure by returning false rather than throwing. Throwing here sends that
      // case through the catch, which deletes the part file and broadcasts ERROR.
      if (!partFile.renameTo(target)) {
        throw new IOException("Unable to write " + toPath);
      }
      Intent downloaded = broadcastIntent("DOWNLOADED", fromUri, cacheFilename);
      downloaded.putExtra("com.jaldavio.babysleeplullabymusic.extra.TO_PATH", toPath);
      // The AUTOPLAY flag and the optional PendingIntent are copied unchanged from the request to
      // DOWNLOADED, so the receiver can decide whether and how to start playback.
      downloaded.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY",
        intent.getBooleanExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT");
      if (autoplayIntent != null) {
        downloaded.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    } catch (IOException e) {
      partFile.delete();
      broadcastError(fromUri, cacheFilename, e.toString());
    } finally {
      // Runs on every exit from the try, including the early returns for HTTP errors and rejected
      // content types.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Every broadcast has the default category plus the source URI and cache filename, so receivers
   * can match it to the request that caused it.
   */
  private Intent broadcastIntent(String name, String fromUri, String cacheFilename) {
    Intent intent = new Intent(BROADCAST_PREFIX + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.FROM_URI", fromUri);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.AUDIO_CACHE_FILENAME", cacheFilename);
    return intent;
  }
  private void broadcast(String name, String fromUri, String cacheFilename) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, fromUri, cacheFilename));
  }
  /**
   * The message is free text, such as "HTTP 404 Not Found" or an exception's toString, meant for
   * display rather than parsing.
   */
  private void broadcastError(String fromUri, String cacheFilename, String message) {
    Intent intent = broadcastIntent("ERROR", fromUri, cacheFilename);
    intent.putExtra("com.jaldavio.babysleeplullabymusic.extra.ERROR_MESSAGE", message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
