/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it, each started by an action
 * intent. Progress is written both to the status field and to private SharedPreferences, so other
 * components can poll it through the static getters without binding. Results go out as local
 * broadcasts carrying the status name, file name and playlist id, and a loaded or expanded
 * playlist replaces the static current playlist. A cancel intent is handled at once in
 * onStartCommand, and the load and expand paths check the cancelled flag and the cancel state of
 * the file and expander before reporting.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Audio388127_PlaylistManager extends IntentService {
  // Non-static private members.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * The file object of the current load or save, kept so a cancel or onDestroy can mark it
   * CANCELLED while the worker uses it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  
  // Static private members.
  private static Playlist currentPlaylist;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Allows the current playlist to be set.
   * @param  playlist  The playlist to set as the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  // Private constants.
  private static final String ACTION_PREFIX = "com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager";
  private static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  private static final String EXTRA_BASE = "com.jaldavio.babysleeplullabymusic.PlaylistManager.extra";
  private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
  private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
  
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the load max age only when the intent lacks that
   * extra.
   */
  private static final long MAX_MILLISECS_IN_DAY = 86400000L;
  
  private static final String PREFS_NAME = ACTION_PREFIX;
  private static final String PREF_KEY_STATUS = "STATUS";
  
  private static final String BROADCAST_PREFIX = "com.jaldavio.babysleeplullabymusic.Audio388127.PlaylistManager.broadcast";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  
  /**
   * Returns the prefix with a trailing dot, so callers can match any of the action strings by
   * prefix.
   */
  static public String getActionPrefix() { return ACTION_PREFIX + "."; }
  
  // Static methods.
  static private Intent createIntent(Context context, String action) {
    Intent intent = new Intent(action, null, context, Audio388127_PlaylistManager.class);
    return intent;
  }
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = createIntent(context, ACTION_LOAD);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded through
    // this intent are never reported STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    return intent;
  }
  static boolean isExpanding(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper caller) {
    PlaylistStatus status = getStatus(caller);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  /**
   * Reads the status stored by setStatus and returns UNKNOWN when the key has never been written,
   * so it works before the service has ever run.
   */
  static PlaylistStatus getStatus(ContextWrapper caller) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      status=PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  // Private/non-public methods to change the state.
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so a receiver that calls getStatus after the following
    // broadcast sees the new value.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  
  public Audio388127_PlaylistManager() {
    super("Audio388127_PlaylistManager");
  }
  @Override 
  public void onCreate() {
    super.onCreate();
    // Created in onCreate because every broadcast in this class goes through it; it is not
    // available before the service is created.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // Ensure any old file operations are aborted.
    if (status != PlaylistStatus.SAVING && playlistFile != null &&
        (playlistFile.state == Playlist.PlaylistFile.FileState.READING  ||
         playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))  {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PREPARING  ||
                             expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
      expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Ensure any current file operations are aborted.
        if (playlistFile != null) { playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; }
        if (expander != null) { expander.cancel(); }
        stopSelf();
      }
    }
    // The cancel intent is still queued here, and onHandleIntent ignores it when it reaches it.
    return super.onStartCommand(intent, flags, startId);
  }
  @Override 
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An absent extra falls back to one day; createLoadIntent always passes 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MAX_MILLISECS_IN_DAY);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName);
          return;
        }
        // Try to load the playlist.
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // The cancel check comes before the null check, so a cancelled read reports
        // CANCELLED_LOADING even though loadPlaylist set ERROR_LOADING.
        if (cancelled
            || (playlistFile != null && playlistFile.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName);
          return;
        }
        // A null result leaves the status loadPlaylist chose (STALE, NOT_FOUND or ERROR_LOADING),
        // and it travels in the broadcast so receivers can tell these cases apart.
        if (playlist == null) {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, fileName);
          broadcaster.sendBroadcast(i);
          return;
        }
        if (playlist != null) {
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is replaced only on success; a failed or stale load keeps the
          // previous one.
          currentPlaylist = playlist;
          i.putExtra(EXTRA_FILENAME, fileName);
          i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
          broadcaster.sendBroadcast(i);
        }
        return;
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist fullPlaylist = null, sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept apart because error broadcasts after expansion still need the source id.
        final String sourcePlaylistId = sourcePlaylist.playlistId;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An empty file name turns saving off whatever the extra says; the extra itself defaults
        // to false.
        final boolean saveAfterExpanding = !"".equals(fileName)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.playlistId);
        } else if (sourcePlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(
                           sourcePlaylist.playlistId, sourcePlaylist.title);
            if (expander != null) {
              String[] fileNames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypeNames = resources.getStringArray(trackTypesResId);
              // The expanded playlist takes its details, metadata, settings and extras from the
              // source; only the tracks come from the resource arrays.
              expander.details = sourcePlaylist.details;
              expander.metadata = sourcePlaylist.metadata;
              expander.settings = sourcePlaylist.settings;
              expander.extras = sourcePlaylist.extras;
              fullPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeNames)
                  .toPlaylist();
            }
          }
        }
        // A cancel during expand() wins over any result, so a partial playlist is never published.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        } else if (fullPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is notified with the source playlist, while the broadcast that follows
          // carries the id of the new full playlist.
          AudioService.notifyPlaylistExpanded(sourcePlaylist);
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = fullPlaylist;
          i.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.playlistId);
          broadcaster.sendBroadcast(i);
          // Save the expanded playlist.
          if (saveAfterExpanding) {
            // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            savePlaylist(fullPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
        return;
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      else if (ACTION_CANCEL.equals(action)) {
        // When this is called, onStartCommand should
        // already have been called, so we can ignore it here.
      }       
    }
  }
  
  /**
   * Loads a playlist from the given file.
   * @param  filename    May not be null or empty.
   * @param  maxAge      The age in milliseconds beyond 
   *     which the playlist is considered stale; 0 or less 
   *     disables the check.
   * @return  The loaded playlist, or null if it can't be 
   *     loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before reading, so age is measured from the start of the read.
        long now = System.currentTimeMillis();
        playlistFile.read(this, filename);
        // Stop if cancelled or the file could not be read.
        if (playlistFile.isCancelled() 
            || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        long age = now - playlistFile.timestamp;
        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms ago, age exceeds maxAge
        // and the result is STALE. A timestamp in the future gives a negative age and is also
        // treated as stale.
        if (maxAge > 0L && (age < 0L || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } else {
          playlist = new Playlist(playlistFile, this, (byte) 0);
          setStatus(PlaylistStatus.FRESH);
          AudioService.notifyPlaylistLoaded(playlist);
          
          return playlist;
        }
      } catch (java.io.FileNotFoundException fnfE) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (java.io.IOException ioE) {
        ioE.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Writes the playlist to private app storage and reports SAVED or ERROR_SAVING by broadcast; a
   * null playlist or a null or empty name fails at once without touching any file.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null
        || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      // The WRITING state lets onStartCommand's cancel see a running write.
      playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
      DataOutputStream dos = null;
      try {
        // MODE_PRIVATE replaces any existing file of the same name.
        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
        playlistFile.write(dos);
        playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
      } catch(IOException e) {
        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
        throw e;
      } finally {
        if (dos != null) {
          // Close runs even if flush throws; an IOException from either one also reaches the outer
          // catch, so the SAVED broadcast is skipped.
          try { dos.flush(); } finally { dos.close(); }
        }
      }
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(intent);
    } catch (java.io.IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName);
    }
  }
  
  /**
   * Sends no playlist id, for load and save errors that relate to a file name only.
   */
  private void broadcastError(String fileName) {
    broadcastError(fileName, null);
  }
  private void broadcastError(String fileName, String sourcePlaylistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is always included, so receivers can tell which operation failed and
    // whether it was cancelled.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (sourcePlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  
  
}
