/*
 * Keeps the hidden albums, their media and key/value settings in one SQLite file through a single
 * shared helper. Callers supply the ids of albums and media. Reads build ModelAlbum and ModelMedia
 * lists sorted by album name and by newest date. The per-name album queries add previews and
 * photo/video counts on top of those lists. The key/value table also carries a type column, used
 * for the password kind. Album and media rows are linked only by id_album, and deleting one does
 * not touch the other.
 */
package com.jalvoto.gallery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;
import com.jalvoto.gallery.model.ModelPassword;

import java.util.ArrayList;

/**
 * The hidden store: hidden albums (ids given by the caller), hidden media (type 1 photo, 2 video)
 * and key/value rows (protection flag, dial code, password with its type).
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "gallery_hidden.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_ALBUM = "album";
	private static final String TABLE_MEDIA = "media";
	private static final String TABLE_VALUE = "key_value";

	/**
	 * What getValueProtect reports while key_enable_protect has never been stored.
	 */
	private static final String PROTECT_ON = "f632fa6f8c3d5f551c5df867588381ab";

	/**
	 * Order matters: getAlbums reads these columns by index.
	 */
	private static final String[] COLUMNS_ALBUM = { "id", "name", "path", "type_storage" };
	/**
	 * getMedias reads these by index, so reordering shifts every field.
	 */
	private static final String[] COLUMNS_MEDIA = { "id", "id_album", "name", "path_stock", "path_hidden", "date", "type" };
	/**
	 * Dates are text, so they are cast for a numeric sort: as text "9" would come before "10", but
	 * as integers 10 comes first. Text with no leading digits casts to 0 and NULL sorts lowest, so
	 * such rows come last.
	 */
	private static final String ORDER_NEWEST = "CAST(date AS INTEGER) DESC";

	private static DbHelper mDbHelper;
	private final Context mContext;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/** One helper per application context (a new one only when the application changes, as between tests). */
	public static synchronized DbHelper getInstance(Context context) {
		// Compares against the application context, so Activities of the same app share one
		// helper.
		if (mDbHelper == null || mDbHelper.mContext != context.getApplicationContext()) {
			mDbHelper = new DbHelper(context.getApplicationContext());
		}
		return mDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes id the rowid, so explicit ids from callers are stored as given
		// and a repeated id is rejected.
		db.execSQL("CREATE TABLE album (id INTEGER PRIMARY KEY, name TEXT, path TEXT, type_storage INTEGER)");
		db.execSQL("CREATE TABLE media (id INTEGER PRIMARY KEY, id_album INTEGER, name TEXT, path_stock TEXT, path_hidden TEXT, date TEXT, type INTEGER)");
		// type is 0 for plain values, 1 for a lock pattern and 2 for a classic password.
		db.execSQL("CREATE TABLE key_value (key TEXT PRIMARY KEY, value TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * For callers of the cursor getters; a null or already closed cursor is ignored.
	 */
	public void tryClose(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	// ---- key / value ----

	public boolean checkExistsValues(String key) {
		// Counts the matching rows; any count above 0 means the key exists.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_VALUE, "key=?", new String[] { key }) > 0;
	}

	/** The stored value, or null when the key is absent. */
	public String getValue(String key) {
		Cursor cursor = getReadableDatabase().query(TABLE_VALUE, new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
		try {
			// A missing key and a stored NULL both come back as null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Stores the value; an existing row of the key is replaced. */
	public void insertValue(String key, String value) {
		// The row is replaced whole, so an existing type is reset to 0.
		insertValuePassword(key, value, 0);
	}

	public void updateValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		// With no row for the key nothing is written and type is kept;
		// ActivitySecurityQuestion.saveValue checks first and inserts instead.
		getWritableDatabase().update(TABLE_VALUE, values, "key=?", new String[] { key });
	}

	/** key_enable_protect's value; protection is on until something is stored. */
	public String getValueProtect() {
		String value = getValue("key_enable_protect");
		return value != null ? value : PROTECT_ON;
	}

	/** The password row (key_pass), or null while none is stored. */
	public ModelPassword getPassword() {
		Cursor cursor = getReadableDatabase().query(TABLE_VALUE, new String[] { "value", "type" }, "key=?", new String[] { "key_pass" }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			ModelPassword password = new ModelPassword();
			password.setmPassword(cursor.getString(0));
			// type is 1 for a pattern or 2 for a classic password, as written by
			// insertValuePassword or updateValuePassword; insertValue would leave 0 here.
			password.setType(cursor.getInt(1));
			return password;
		} finally {
			cursor.close();
		}
	}

	/** type 1 lock pattern, 2 classic password. */
	public void insertValuePassword(String key, String value, int type) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		values.put("type", type);
		// CONFLICT_REPLACE drops any existing row of the key first, so the same call serves both
		// first setup and change.
		getWritableDatabase().insertWithOnConflict(TABLE_VALUE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateValuePassword(String key, String value, int type) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		values.put("type", type);
		// Changes the value and type of an existing row only; with no row for the key it writes
		// nothing.
		getWritableDatabase().update(TABLE_VALUE, values, "key=?", new String[] { key });
	}

	// ---- albums ----

	public boolean checkExistsAlbum(String nameAlbum) {
		// Names are not unique in the schema, so this is true for one or more albums of the name.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ALBUM, "name=?", new String[] { nameAlbum }) > 0;
	}

	/** The id of the album with this name, -1 when there is none. */
	public long getIdAlbumByNameAlbum(String nameAlbum) {
		Cursor cursor = getReadableDatabase().query(TABLE_ALBUM, new String[] { "id" }, "name=?", new String[] { nameAlbum }, null, null, null);
		try {
			// With several albums of the name, the id is whichever matching row the query returns
			// first.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public void insertAlbum(ModelAlbum album) {
		ContentValues values = new ContentValues();
		values.put("id", album.getIdAlbum());
		values.put("name", album.getNameAlbum());
		values.put("path", album.getPathAlbum());
		values.put("type_storage", album.getTypeStorage());
		// SQLiteDatabase.insert returns -1 instead of throwing on a conflict, so a repeated id
		// leaves the existing album unchanged.
		getWritableDatabase().insert(TABLE_ALBUM, null, values);
	}

	/** Stores the album's new path and storage type. */
	public void updateAlbum(ModelAlbum album) {
		ContentValues values = new ContentValues();
		values.put("path", album.getPathAlbum());
		values.put("type_storage", album.getTypeStorage());
		// Name and id stay as stored; only the location fields change.
		getWritableDatabase().update(TABLE_ALBUM, values, "id=?", new String[] { String.valueOf(album.getIdAlbum()) });
	}

	public void deleteAlbumById(long idAlbum) {
		// Only the album row goes; its media rows keep their id_album and are removed only through
		// deleteMediaById.
		getWritableDatabase().delete(TABLE_ALBUM, "id=?", new String[] { String.valueOf(idAlbum) });
	}

	public ArrayList<ModelAlbum> getAllAlbum() {
		// A null selection returns every album, sorted by name.
		return getAlbums(null, null);
	}

	/** The albums on storage 1 (internal) or 2 (card). */
	public ArrayList<ModelAlbum> getAllAlbum(int typeStorage) {
		return getAlbums("type_storage=?", new String[] { String.valueOf(typeStorage) });
	}

	/** Every album; columns 0 id, 1 name, 2 path. */
	public Cursor getCursorAlbumPhotos() {
		// Every album, including empty ones, sorted by name; the caller closes the cursor, for
		// example with tryClose.
		return getReadableDatabase().query(TABLE_ALBUM, new String[] { "id", "name", "path" }, null, null, null, null, "name");
	}

	/** Every album; columns 0 id, 1 name, 2 path. */
	public Cursor getCursorAlbumVideos() {
		return getCursorAlbumPhotos();
	}

	/** The albums of this name with previews of all their media and their photo + video count. */
	public ArrayList<ModelAlbum> getAllAlbumByNameAlbum(String nameAlbum) {
		// Each album costs one media query and two count queries.
		ArrayList<ModelAlbum> arrAlbums = getAlbums("name=?", new String[] { nameAlbum });
		for (ModelAlbum album : arrAlbums) {
			album.setMediaOfAlbum(getMediaOfAlbum(album.getIdAlbum()));
			album.setNumberMedia(getNumberPhoto(album.getIdAlbum()) + getNumberVideo(album.getIdAlbum()));
		}
		return arrAlbums;
	}

	/**
	 * The albums of this name that hold photos, with photo previews; the count is photos + videos
	 * when isAllAlbum, else photos.
	 */
	public ArrayList<ModelAlbum> getAllAlbumPhotosByNameAlbum(boolean isAllAlbum, String nameAlbum) {
		ArrayList<ModelAlbum> arrResult = new ArrayList<ModelAlbum>();
		for (ModelAlbum album : getAlbums("name=?", new String[] { nameAlbum })) {
			int numberPhoto = getNumberPhoto(album.getIdAlbum());
			// Example: 3 photos and 2 videos give 5 when isAllAlbum is true, else 3; an album with
			// no photos is left out.
			if (numberPhoto > 0) {
				album.setMediaOfAlbum(getMediaOfAlbumPhoto(album.getIdAlbum()));
				album.setNumberMedia(isAllAlbum ? numberPhoto + getNumberVideo(album.getIdAlbum()) : numberPhoto);
				arrResult.add(album);
			}
		}
		return arrResult;
	}

	/**
	 * The albums of this name that hold videos and are not in arrAlbumsPhotos (may be null), with
	 * video previews; the count is photos + videos when isAllAlbum, else videos.
	 */
	public ArrayList<ModelAlbum> getAllAlbumVideosNameAlbum(boolean isAllAlbum, String nameAlbum, ArrayList<ModelAlbum> arrAlbumsPhotos) {
		ArrayList<ModelAlbum> arrResult = new ArrayList<ModelAlbum>();
		for (ModelAlbum album : getAlbums("name=?", new String[] { nameAlbum })) {
			int numberVideo = getNumberVideo(album.getIdAlbum());
			// An album with both kinds is already in the photo list, so it is skipped here and
			// shown once. For example, album 4 with photos and videos appears only in
			// arrAlbumsPhotos.
			if (numberVideo > 0 && !containsAlbum(arrAlbumsPhotos, album.getIdAlbum())) {
				album.setMediaOfAlbum(getMediaOfAlbumVideo(album.getIdAlbum()));
				album.setNumberMedia(isAllAlbum ? numberVideo + getNumberPhoto(album.getIdAlbum()) : numberVideo);
				arrResult.add(album);
			}
		}
		return arrResult;
	}

	/**
	 * Package-private so DbProvider can share it; albums match by id only, and a null list matches
	 * nothing.
	 */
	static boolean containsAlbum(ArrayList<ModelAlbum> arrAlbums, long idAlbum) {
		if (arrAlbums != null) {
			for (ModelAlbum album : arrAlbums) {
				if (album.getIdAlbum() == idAlbum)
					return true;
			}
		}
		return false;
	}

	private ArrayList<ModelAlbum> getAlbums(String selection, String[] selectionArgs) {
		ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
		// An empty result gives an empty list, never null.
		Cursor cursor = getReadableDatabase().query(TABLE_ALBUM, COLUMNS_ALBUM, selection, selectionArgs, null, null, "name");
		try {
			while (cursor.moveToNext()) {
				ModelAlbum album = new ModelAlbum();
				album.setIdAlbum(cursor.getLong(0));
				album.setNameAlbum(cursor.getString(1));
				album.setPathAlbum(cursor.getString(2));
				album.setTypeStorage(cursor.getInt(3));
				arrAlbums.add(album);
			}
		} finally {
			cursor.close();
		}
		return arrAlbums;
	}

	// ---- media ----

	public void insertMedia(ModelMedia media) {
		ContentValues values = mediaValues(media);
		// mediaValues leaves id out so updateMedia can reuse it; the insert adds it back.
		values.put("id", media.getIdMedia());
		getWritableDatabase().insert(TABLE_MEDIA, null, values);
	}

	/** Rewrites the media row of media.getIdMedia(). */
	public void updateMedia(ModelMedia media) {
		// id is the key and is not rewritten.
		getWritableDatabase().update(TABLE_MEDIA, mediaValues(media), "id=?", new String[] { String.valueOf(media.getIdMedia()) });
	}

	public void deleteMediaById(long idMedia) {
		// Only the row is deleted; the hidden file on disk is not touched here.
		getWritableDatabase().delete(TABLE_MEDIA, "id=?", new String[] { String.valueOf(idMedia) });
	}

	/** Photos and videos of the album, newest first. */
	public ArrayList<ModelMedia> getAllMedia(long idAlbum) {
		// Returns every type of the album, including any type other than 1 or 2, ordered by
		// ORDER_NEWEST.
		return getMedias("id_album=?", new String[] { String.valueOf(idAlbum) });
	}

	public ArrayList<ModelMedia> getAllPhotos(long idAlbum) {
		// Type 1 is photo and type 2 is video.
		return getMedias("id_album=? AND type=1", new String[] { String.valueOf(idAlbum) });
	}

	public ArrayList<ModelMedia> getAllVideos(long idAlbum) {
		return getMedias("id_album=? AND type=2", new String[] { String.valueOf(idAlbum) });
	}

	/** The four newest media of the album; the slots left over have the path "NONE". */
	public ModelMediaOfAlbum getMediaOfAlbum(long idAlbum) {
		// Loads the whole list to fill the four slots.
		return new ModelMediaOfAlbum(getAllMedia(idAlbum));
	}

	public ModelMediaOfAlbum getMediaOfAlbumPhoto(long idAlbum) {
		return new ModelMediaOfAlbum(getAllPhotos(idAlbum));
	}

	public ModelMediaOfAlbum getMediaOfAlbumVideo(long idAlbum) {
		return new ModelMediaOfAlbum(getAllVideos(idAlbum));
	}

	public int getNumberPhoto(long idAlbum) {
		// queryNumEntries returns a long, which is narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MEDIA, "id_album=? AND type=1", new String[] { String.valueOf(idAlbum) });
	}

	public int getNumberVideo(long idAlbum) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MEDIA, "id_album=? AND type=2", new String[] { String.valueOf(idAlbum) });
	}

	/** Empties the albums and media; the key/value rows (passwords) stay. */
	public void wipeDataBase() {
		// key_value is not touched, so password and protection settings survive a wipe; files on
		// disk are not deleted here either.
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_MEDIA, null, null);
		db.delete(TABLE_ALBUM, null, null);
	}

	private ContentValues mediaValues(ModelMedia media) {
		ContentValues values = new ContentValues();
		values.put("id_album", media.getIdAlbum());
		values.put("name", media.getNameMedia());
		values.put("path_stock", media.getPathMediaStock());
		values.put("path_hidden", media.getPathMediaHidden());
		values.put("date", media.getDate());
		values.put("type", media.getTypeMedia());
		return values;
	}

	private ArrayList<ModelMedia> getMedias(String selection, String[] selectionArgs) {
		ArrayList<ModelMedia> arrMedias = new ArrayList<ModelMedia>();
		Cursor cursor = getReadableDatabase().query(TABLE_MEDIA, COLUMNS_MEDIA, selection, selectionArgs, null, null, ORDER_NEWEST);
		try {
			while (cursor.moveToNext()) {
				ModelMedia media = new ModelMedia();
				media.setIdMedia(cursor.getLong(0));
				media.setIdAlbum(cursor.getLong(1));
				media.setNameMedia(cursor.getString(2));
				media.setPathMediaStock(cursor.getString(3));
				media.setPathMediaHidden(cursor.getString(4));
				media.setDate(cursor.getString(5));
				media.setTypeMedia(cursor.getInt(6));
				arrMedias.add(media);
			}
		} finally {
			cursor.close();
		}
		return arrMedias;
	}
}
