/*
 * Each request runs on the IntentService worker thread and always ends with exactly one local
 * broadcast: RINGTONE_SET on success, or ERROR carrying the exception text. The sound is read from
 * the app's assets when the item is an asset, otherwise from its URL.
 */
package com.jaldavio.babysleeplullabymusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type (RingtoneManager.TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2 or TYPE_ALARM 4).
 */
public class SetRingtoneService extends IntentService {
  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.AUDIO_FOLDER");
    // A request without a type is treated as a ringtone.
    int type = intent.getIntExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      // Any type other than alarm or notification, including an unknown value, goes to the
      // Ringtones folder.
      String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
        : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      // The file name is the part of the URI after the last '/', so "sounds/rain.mp3" gives
      // "rain.mp3". With no slash, lastIndexOf returns -1 and the whole URI is used. An existing
      // file of that name is overwritten.
      File file = new File(Environment.getExternalStoragePublicDirectory(directory), item.uri.substring(item.uri.lastIndexOf('/') + 1));
      file.getParentFile().mkdirs();
      // Asset paths get the folder as a prefix when the folder is non-empty, so folder "music" and
      // URI "a.mp3" open "music/a.mp3".
      InputStream in = item.isAsset()
        ? getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
        : new URL(item.uri).openStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
        in.close();
      }

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
      // Exactly one of the three flags is true, matching the requested type, and the file is
      // marked as not music.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      // A null URI from insert becomes an IOException, so it takes the ERROR path and is never
      // passed to setActualDefaultRingtoneUri.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      if (uri == null) {
        throw new IOException("The media store did not take " + file.getName());
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent("com.jaldavio.babysleeplullabymusic.SetRingtoneService.RINGTONE_SET");
    } catch (IOException | RuntimeException e) {
      result = new Intent("com.jaldavio.babysleeplullabymusic.SetRingtoneService.ERROR");
      result.putExtra("com.jaldavio.babysleeplullabymusic.SetRingtoneService.ERROR_MESSAGE", e.toString());
    }
    // The default category is added to both outcomes.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
