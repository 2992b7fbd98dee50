package com.jalvoto.gallery.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device store: photos and videos of MediaStore's external volume. Albums are MediaStore
 * buckets (bucket id and bucket display name).
 */
public class DbProvider {

	private static final Uri URI_PHOTOS = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri URI_VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	private static final String[] COLUMNS_MEDIA = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
			MediaStore.MediaColumns.MIME_TYPE };
	private static final String ORDER_NEWEST = MediaStore.MediaColumns.DATE_TAKEN + " DESC";

	private static DbProvider mDbProvider;
	private final Context mContext;
	private final ContentResolver mContentResolver;

	private DbProvider(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	/** One instance per application context (a new one only when the application changes, as between tests). */
	public static synchronized DbProvider getinstance(Context context) {
		if (mDbProvider == null || mDbProvider.mContext != context.getApplicationContext()) {
			mDbProvider = new DbProvider(context.getApplicationContext());
		}
		return mDbProvider;
	}

	public void tryClose(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/** One row per bucket that holds photos: 0 bucket name, 1 bucket id. */
	public Cursor getCursorAlbumPhotos() {
		return getCursorAlbums(URI_PHOTOS);
	}

	/** One row per bucket that holds videos: 0 bucket name, 1 bucket id. Callers pass true. */
	public Cursor getCursorAlbumVideos(boolean isGroupByAlbum) {
		return getCursorAlbums(URI_VIDEOS);
	}

	// Grouped here rather than in the query, so any media provider can answer it.
	private Cursor getCursorAlbums(Uri uri) {
		Map<Long, String> albums = new LinkedHashMap<Long, String>();
		Cursor cursor = mContentResolver.query(uri, new String[] { MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.BUCKET_ID }, null,
				null, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (!albums.containsKey(cursor.getLong(1)))
					albums.put(cursor.getLong(1), cursor.getString(0));
			}
			cursor.close();
		}
		MatrixCursor result = new MatrixCursor(new String[] { MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.BUCKET_ID });
		for (Map.Entry<Long, String> album : albums.entrySet()) {
			result.addRow(new Object[] { album.getValue(), album.getKey() });
		}
		return result;
	}

	/** The four newest photos and videos of the bucket; the slots left over have the path "NONE". */
	public ModelMediaOfAlbum getMediaOfAlbum(long idAlbum) {
		return new ModelMediaOfAlbum(getAllMedias(idAlbum));
	}

	public ModelMediaOfAlbum getMediaOfAlbumPhoto(long idAlbum) {
		return new ModelMediaOfAlbum(getAllPhotos(idAlbum));
	}

	public ModelMediaOfAlbum getMediaOfAlbumVideo(long idAlbum) {
		return new ModelMediaOfAlbum(getAllVideos(idAlbum));
	}

	public int numberPhoto(long idAlbum) {
		return count(URI_PHOTOS, idAlbum);
	}

	public int numberVideo(long idAlbum) {
		return count(URI_VIDEOS, idAlbum);
	}

	private int count(Uri uri, long idAlbum) {
		Cursor cursor = mContentResolver.query(uri, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.BUCKET_ID + "=?",
				new String[] { String.valueOf(idAlbum) }, null);
		if (cursor == null)
			return 0;
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The bucket with this id (0 or 1 album), with previews of all its media and its photo + video count. */
	public ArrayList<ModelAlbum> getAllAlbumByNameAlbum(long idAlbum) {
		ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
		ArrayList<ModelMedia> arrMedias = getAllMedias(idAlbum);
		if (arrMedias.size() > 0) {
			arrAlbums.add(newAlbum(arrMedias, numberPhoto(idAlbum) + numberVideo(idAlbum)));
		}
		return arrAlbums;
	}

	/** The bucket if it holds photos, with photo previews; counted photos + videos when isAllAlbum, else photos. */
	public ArrayList<ModelAlbum> getAllAlbumPhotosByNameAlbum(boolean isAllAlbum, long idAlbum) {
		ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
		ArrayList<ModelMedia> arrMedias = getAllPhotos(idAlbum);
		if (arrMedias.size() > 0) {
			arrAlbums.add(newAlbum(arrMedias, isAllAlbum ? arrMedias.size() + numberVideo(idAlbum) : arrMedias.size()));
		}
		return arrAlbums;
	}

	/**
	 * The bucket if it holds videos and is not in arrAlbumsPhotos (may be null), with video
	 * previews; counted photos + videos when isAllAlbum, else videos.
	 */
	public ArrayList<ModelAlbum> getAllAlbumVideosByNameAlbum(boolean isAllAlbum, long idAlbum, ArrayList<ModelAlbum> arrAlbumsPhotos) {
		ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
		ArrayList<ModelMedia> arrMedias = getAllVideos(idAlbum);
		if (arrMedias.size() > 0 && !DbHelper.containsAlbum(arrAlbumsPhotos, idAlbum)) {
			arrAlbums.add(newAlbum(arrMedias, isAllAlbum ? arrMedias.size() + numberPhoto(idAlbum) : arrMedias.size()));
		}
		return arrAlbums;
	}

	private ModelAlbum newAlbum(ArrayList<ModelMedia> arrMedias, int numberMedia) {
		ModelAlbum album = new ModelAlbum();
		album.setIdAlbum(arrMedias.get(0).getIdAlbum());
		album.setNameAlbum(arrMedias.get(0).getNameAlbum());
		album.setMediaOfAlbum(new ModelMediaOfAlbum(arrMedias));
		album.setNumberMedia(numberMedia);
		return album;
	}

	/** Photos and videos of the bucket, newest first. */
	public ArrayList<ModelMedia> getAllMedias(long idAlbum) {
		ArrayList<ModelMedia> arrMedias = getAllPhotos(idAlbum);
		arrMedias.addAll(getAllVideos(idAlbum));
		Collections.sort(arrMedias, new Comparator<ModelMedia>() {
			@Override
			public int compare(ModelMedia lhs, ModelMedia rhs) {
				return Long.compare(toLong(rhs.getDate()), toLong(lhs.getDate()));
			}
		});
		return arrMedias;
	}

	public ArrayList<ModelMedia> getAllPhotos(long idAlbum) {
		return getMedias(URI_PHOTOS, MediaStore.MediaColumns.BUCKET_ID + "=?", new String[] { String.valueOf(idAlbum) }, false);
	}

	public ArrayList<ModelMedia> getAllVideos(long idAlbum) {
		return getMedias(URI_VIDEOS, MediaStore.MediaColumns.BUCKET_ID + "=?", new String[] { String.valueOf(idAlbum) }, true);
	}

	/**
	 * The media a content:// Uri (queried directly) or a file:// Uri (looked up by its path) points
	 * at; null when MediaStore does not know it.
	 */
	public ModelMedia getMediaByUri(Uri uri) {
		ArrayList<ModelMedia> arrMedias = new ArrayList<ModelMedia>();
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			arrMedias = getMedias(uri, null, null, false);
		} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			String[] selectionArgs = { uri.getPath() };
			arrMedias = getMedias(URI_PHOTOS, MediaStore.MediaColumns.DATA + "=?", selectionArgs, false);
			if (arrMedias.isEmpty())
				arrMedias = getMedias(URI_VIDEOS, MediaStore.MediaColumns.DATA + "=?", selectionArgs, true);
		}
		return arrMedias.isEmpty() ? null : arrMedias.get(0);
	}

	/** Registers a file again (after unhiding); returns its new Uri. */
	public Uri insertMedia(String nameMedia, String pathMediaStock, String date, boolean isVideo) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, nameMedia);
		values.put(MediaStore.MediaColumns.DATA, pathMediaStock);
		if (date != null)
			values.put(MediaStore.MediaColumns.DATE_TAKEN, toLong(date));
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		return mContentResolver.insert(isVideo ? URI_VIDEOS : URI_PHOTOS, values);
	}

	public void deletePhotosProvider(long idMedia) {
		mContentResolver.delete(ContentUris.withAppendedId(URI_PHOTOS, idMedia), null, null);
	}

	public void deleteVideosProvider(long idMedia) {
		mContentResolver.delete(ContentUris.withAppendedId(URI_VIDEOS, idMedia), null, null);
	}

	// isVideo comes from the mime type when the row has one (a shared content:// Uri), else from the table.
	private ArrayList<ModelMedia> getMedias(Uri uri, String selection, String[] selectionArgs, boolean isVideo) {
		ArrayList<ModelMedia> arrMedias = new ArrayList<ModelMedia>();
		Cursor cursor = mContentResolver.query(uri, COLUMNS_MEDIA, selection, selectionArgs, ORDER_NEWEST);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ModelMedia media = new ModelMedia();
				media.setIdMedia(cursor.getLong(0));
				media.setNameMedia(cursor.getString(1));
				media.setPathMediaStock(cursor.getString(2));
				media.setDate(cursor.getString(3));
				media.setIdAlbum(cursor.getLong(4));
				media.setNameAlbum(cursor.getString(5));
				String mimeType = cursor.getString(6);
				media.setVideo(mimeType != null ? mimeType.startsWith("video/") : isVideo);
				arrMedias.add(media);
			}
			cursor.close();
		}
		return arrMedias;
	}

	private static long toLong(String date) {
		try {
			return Long.parseLong(date);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
