/*
 * A small working stand-in for the device's media provider (authority "media", the MediaStore
 * images and video tables of the external volume), which Robolectric does not have. Runs and tests
 * register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"); the app
 * never does, and the manifest does not declare it.
 */
package com.jalvoto.gallery.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Serves content://media/external/images/media and content://media/external/video/media and their
 * /id items from SQLite. Columns: _id, _data, _display_name, _size, mime_type, title, date_added,
 * date_modified, datetaken (DATE_TAKEN), bucket_id, bucket_display_name. What an insert leaves out is derived
 * from the _data file as the platform does. openFile answers with the media file itself, which is
 * how MediaStore.Images.Thumbnails.getThumbnail (ContentResolver.loadThumbnail) gets its picture.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final int IMAGES = 1;
	private static final int IMAGES_ID = 2;
	private static final int VIDEO = 3;
	private static final int VIDEO_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGES_ID);
		MATCHER.addURI("media", "external/video/media", VIDEO);
		MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "mediastore_standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : new String[] { "images", "video" }) {
					db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
							+ " _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
							+ " bucket_id INTEGER, bucket_display_name TEXT)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(int match) {
		switch (match) {
		case IMAGES:
		case IMAGES_ID:
			return "images";
		case VIDEO:
		case VIDEO_ID:
			return "video";
		default:
			return null;
		}
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	private static String where(int match, String selection) {
		return match == IMAGES_ID || match == VIDEO_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (match != IMAGES_ID && match != VIDEO_ID)
			return selectionArgs;
		String[] id = { uri.getLastPathSegment() };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return mHelper.getReadableDatabase().query(table(match), projection, where(match, selection), whereArgs(match, uri, selectionArgs), null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match != IMAGES && match != VIDEO)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		ContentValues row = new ContentValues(values);
		String path = row.getAsString(MediaStore.MediaColumns.DATA);
		File file = path != null ? new File(path) : null;
		if (file != null) {
			if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME))
				row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			if (!row.containsKey(MediaStore.MediaColumns.SIZE))
				row.put(MediaStore.MediaColumns.SIZE, file.length());
			if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED))
				row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
			putBucket(row, file);
		}
		String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		if (name != null) {
			if (!row.containsKey(MediaStore.MediaColumns.TITLE))
				row.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
			if (!row.containsKey(MediaStore.MediaColumns.MIME_TYPE))
				row.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		}
		if (row.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null)
			row.put(MediaStore.MediaColumns.MIME_TYPE, match == IMAGES ? "image/jpeg" : "video/mp4");
		if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED))
			row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// One id space for images and video, as in the platform's files table (the hidden store keys media by _id).
		if (!row.containsKey(MediaStore.MediaColumns._ID))
			row.put(MediaStore.MediaColumns._ID, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(seq), 0) + 1 FROM sqlite_sequence", null));
		long id = db.insertOrThrow(table(match), null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	// bucket_id is the lower-cased parent path's hashCode and bucket_display_name the parent's name, as on the platform.
	private static void putBucket(ContentValues row, File file) {
		File parent = file.getParentFile();
		if (parent == null)
			return;
		if (!row.containsKey(MediaStore.MediaColumns.BUCKET_ID))
			row.put(MediaStore.MediaColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		if (!row.containsKey(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
			row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		String path = row.getAsString(MediaStore.MediaColumns.DATA);
		if (path != null)
			putBucket(row, new File(path));
		return mHelper.getWritableDatabase().update(table(match), row, where(match, selection), whereArgs(match, uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		return mHelper.getWritableDatabase().delete(table(match), where(match, selection), whereArgs(match, uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		int match = match(uri);
		if (match == IMAGES)
			return "vnd.android.cursor.dir/image";
		if (match == VIDEO)
			return "vnd.android.cursor.dir/video";
		return column(uri, match, MediaStore.MediaColumns.MIME_TYPE);
	}

	/**
	 * MediaStore.scanFile ("scan_file" with the file's path), which the platform calls for the file://
	 * EXTRA_OUTPUT of a capture intent (apps targeting below R): registers the file, answers its Uri.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return super.call(method, arg, extras);
		String mime = URLConnection.guessContentTypeFromName(arg);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(mime != null && mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	/** The item's own file (read-only unless mode asks more). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = match(uri);
		String path = match == IMAGES_ID || match == VIDEO_ID ? column(uri, match, MediaStore.MediaColumns.DATA) : null;
		if (path == null)
			throw new FileNotFoundException("No file for " + uri);
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	private String column(Uri uri, int match, String column) {
		Cursor cursor = query(uri, new String[] { column }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
