/*
 * Deletes files on a worker thread, then hands one pass or fail flag to an optional callback on
 * the main thread.
 */
package com.jaldavio.babysleeplullabymusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The result is true only if every path is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleteResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // A path that is already missing counts as deleted. Only a failed delete of an existing file
    // clears the flag, and the loop still tries the remaining paths.
    boolean result = true;
    for (String path : paths) {
      File file = new File(path);
      if (file.exists() && !file.delete()) {
        result = false;
      }
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // The callback may be null, and the result is then dropped.
    if (callback != null) {
      callback.onDeleteResult(result);
    }
  }
}
