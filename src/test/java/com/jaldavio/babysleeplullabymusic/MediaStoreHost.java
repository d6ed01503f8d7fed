/*
 * Test ContentProvider standing in for the media store. insert appends the values and returns a
 * URI whose id is the row's 1-based place in the list. getType and openFile look the row up again
 * by that id and read its MIME_TYPE and DATA columns. query, update and delete do nothing.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as the app uses it: it keeps the rows the app inserts, tells
 * their MIME types and opens their files.
 */
public class MediaStoreHost extends ContentProvider {
	/**
	 * Row with id n sits at index n - 1.
	 */
	final List<ContentValues>	rows	= new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		this.rows.add(values);
		// The first insert gets id 1, so its URI ends in "/1".
		return ContentUris.withAppendedId(uri, this.rows.size());
	}

	ContentValues row(Uri uri) {
		// An id that insert never handed out falls outside the list and throws
		// IndexOutOfBoundsException.
		return this.rows.get((int) ContentUris.parseId(uri) - 1);
	}

	@Override
	public String getType(Uri uri) {
		return this.row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opens the file at the row's DATA path read-only, whatever mode is asked for.
		return ParcelFileDescriptor.open(new File(this.row(uri).getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returns no cursor, so queries see no rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
