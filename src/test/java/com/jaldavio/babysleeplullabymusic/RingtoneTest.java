/*
 * Drives the context-menu actions that make a track the ringtone, notification or alarm sound,
 * through every gate the screen puts in front of them. The gates are the write-settings switch,
 * the explanatory dialog, the settings screen result and the storage permission request.
 * MediaStoreHost is created under MediaStore.AUTHORITY, so the screen's media inserts land in its
 * rows, where the tests read them back. setTrackAs() walks the full path in the order the screen
 * needs; the other tests cut in at single gates.
 */
package com.jaldavio.babysleeplullabymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String	STORAGE	= "android.permission.WRITE_EXTERNAL_STORAGE";
	private AppHost				host;
	private MediaStoreHost		mediaStore;
	private Audio388127			activity;

	@Before
	public void setUp() throws Exception {
		this.host = new AppHost();
		// Creating the provider under MediaStore.AUTHORITY makes the content resolver's MediaStore
		// calls reach MediaStoreHost.
		this.mediaStore = Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY).get();
		this.activity = Robolectric.buildActivity(Audio388127.class).setup().get();
		this.host.idle();
	}

	/**
	 * The write-settings screen's switch.
	 */
	private void setCanWrite(boolean allowed) {
		// MODE_ERRORED rather than MODE_DEFAULT makes the operation read as refused, not merely
		// unset.
		shadowOf(this.host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void select(int group, int index) throws Exception {
		// The item id is the track index and the group picks the action: FIRST for ringtone, FIRST
		// + 1 for notification and FIRST + 2 for alarm.
		RoboMenuItem item = new RoboMenuItem(index);

		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
		this.host.idle();
	}

	private void answerDialog(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		this.host.idle();
	}

	/**
	 * The order matters. Writing is refused first so that the explanatory dialog appears, and
	 * accepting it opens the write-settings screen. Writing is allowed before RESULT_OK comes
	 * back, so that the storage request follows, and the permission is granted in the shadow
	 * before the result callback, so that later checks agree with it.
	 */
	private void setTrackAs(int group, int index) throws Exception {
		this.setCanWrite(false);
		this.select(group, index);
		this.answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;

		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		this.setCanWrite(true);
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(STORAGE, shadowOf(this.activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(this.host.app).grantPermissions(STORAGE);
		// 0 is PackageManager.PERMISSION_GRANTED.
		this.activity.onRequestPermissionsResult(shadowOf(this.activity).getLastRequestedPermission().requestCode,
				new String[] { STORAGE }, new int[] { 0 });
		this.host.idle();
	}

	@Test
	public void eachTypeMakesTheCopiedTrackItsDefault() throws Exception {
		int[][] cases = { { ContextMenu.FIRST, RingtoneManager.TYPE_RINGTONE }, { ContextMenu.FIRST + 1, RingtoneManager.TYPE_NOTIFICATION },
				{ ContextMenu.FIRST + 2, RingtoneManager.TYPE_ALARM } };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		InputStream in = this.host.app.getAssets().open("brahms_lullaby.wav");
		// The whole asset is read in one call, sized by available(), to compare byte for byte with
		// the copy the screen writes.
		byte[] track = new byte[in.available()];

		in.read(track);
		in.close();
		for (int i = 0; i < cases.length; i++) {
			this.setTrackAs(cases[i][0], 1);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.activity, cases[i][1]);
			// The row is found through the default URI that RingtoneManager now holds, so it is
			// the same row the screen registered.
			ContentValues row = this.mediaStore.row(uri);

			assertTrue(row.getAsBoolean(flags[i]));
			// The DATA column names the copied file on disk, and its bytes must equal the asset's.
			assertArrayEquals(track, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
		}
	}

	@Test
	public void aDeclinedStepSetsNothingAndClearsTheRequest() throws Exception {
		this.setCanWrite(false);
		this.select(ContextMenu.FIRST + 1, 1);
		// Declining the dialog must not start the settings screen.
		this.answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(this.activity).getNextStartedActivityForResult());

		this.setCanWrite(true);
		this.select(ContextMenu.FIRST + 1, 1);
		// With writing allowed, the request comes straight back denied (-1 is PERMISSION_DENIED)
		// under request code 2, and nothing may be inserted or set.
		this.activity.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { -1 });
		this.host.idle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(this.mediaStore.rows.isEmpty());

		// once granted, the next choice goes straight through
		shadowOf(this.host.app).grantPermissions(STORAGE);
		this.select(ContextMenu.FIRST + 1, 1);
		// With both gates open, a single selection inserts the row without any dialog or request.
		assertEquals(1, this.mediaStore.rows.size());
	}

	@Test
	public void refusalsShowTheirToasts() throws Exception {
		this.setCanWrite(true);
		shadowOf(this.host.app).grantPermissions(STORAGE);
		// With phone type NONE, the ringtone choice is refused with a toast.
		shadowOf((TelephonyManager) this.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		this.select(ContextMenu.FIRST, 1);
		assertEquals("This device cannot make calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		this.select(ContextMenu.FIRST + 2, 1);
		assertEquals("The alarm sound cannot be set without external storage.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This changes the type of item 1 in the service's own playlist, so the screen's next
		// choice sees a live stream. The rows check below covers all three refusals.
		this.host.service(AudioService.class).getPlaylist().items.get(1).type = AudioItem.MediaType.LIVE_STREAM;
		this.select(ContextMenu.FIRST + 1, 1);
		assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(this.mediaStore.rows.isEmpty());
	}
}
