/*
 * Captures photos and videos through the system camera app into a hidden folder or an album
 * folder, then clears out the gallery copy the camera app may add and records the result in the
 * database. startCamera or startRecord names the output by timestamp, sets CurrentFile and
 * CurrentUri, and snapshots the gallery's display names into GalleryList. After the capture,
 * resultCamera uses that snapshot to find and remove the new gallery entry, renames the file with
 * a type suffix, and inserts the album and media rows. The singleton instance and the static
 * namePhoto and GalleryList mean only one capture is tracked at a time.
 */
package com.jalvoto.gallery.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvoto.gallery.ActivityAlbumView;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.preference.StringPref;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

public class Camera {
	private Activity activity;
	/**
	 * Holds the media-store display names taken just before a capture. The delete tasks read it to
	 * spot the new entry, and every constructor call resets it.
	 */
	private static ArrayList<String> GalleryList;
	private ContentResolver contentResolver;
	/**
	 * Created by the first getInstance call and then reused, keeping the Activity it was first
	 * built with.
	 */
	public static Camera mCamera;
	/**
	 * Static, so every instance shares it. resultCamera reads it to name the stored media.
	 */
	public static String namePhoto = null;
	/**
	 * Hidden-capture folder under the storage root chosen by the "storage" preference. The
	 * constructor creates it if it is missing.
	 */
	private String pathHiddenCam;
	public File CurrentFile = null;
	public Uri CurrentUri = null;

	public Camera(Activity activity) {

		this.activity = activity;
		GalleryList = new ArrayList<String>();
		contentResolver = activity.getContentResolver();
		// The preference must hold an integer string, defaulting to "1"; any other text makes
		// parseInt throw.
		int storage = Integer.parseInt(StringPref.getPreference(activity, "storage", "1"));
		pathHiddenCam = Config.getPathFinal(storage) + activity.getString(R.string.hidden_camera);
		File dirHiddenCame = new File(pathHiddenCam);
		if (!dirHiddenCame.exists()) {
			dirHiddenCame.mkdirs();
		}
	}

	/**
	 * Only the first call's activity is used, and later calls return the existing instance
	 * unchanged.
	 */
	public static Camera getInstance(Activity activity) {
		if (mCamera == null) {
			synchronized (Camera.class) {
				mCamera = new Camera(activity);
			}
		}
		return mCamera;
	}

	@SuppressLint("NewApi")
	public void deleteLastPhoto() {
		// From API 11 on, the thread pool executor is used so the task runs in parallel rather
		// than queueing behind other tasks. The caller renames CurrentFile right after, so the
		// task is waited for.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Any exception from the task or from the wait is ignored.
				new DeleteLastPhoto().execute().get();
			} else {
				new DeleteLastPhoto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Follows the same executor choice and blocking wait as deleteLastPhoto, but on the video
	 * store.
	 */
	@SuppressLint("NewApi")
	public void deleteLastVideo() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new DeleteLastVideo().execute().get();
			} else {
				new DeleteLastVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			}
		} catch (Exception e) {
		}
	}

	// Finds the copy the camera app added to the gallery, moves its content into the hidden file and removes it from the media store
	private class DeleteLastPhoto extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String[] projection = { MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			Cursor c = null;
			Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Nothing is queried when no capture file is set or it is empty, so no media-store row
			// is deleted in that case.
			if (CurrentFile != null) {
				if (u != null && CurrentFile.length() > 0)
					c = contentResolver.query(u, projection, null, null, null);
				if (c != null && c.moveToFirst()) {
					do {
						boolean bFound = false;
						// Names are compared case-insensitively. A row already in the pre-capture
						// snapshot is older and is skipped, so the first unmatched row is taken as
						// the new capture.
						for (String sGallery : GalleryList)
							if (sGallery.equalsIgnoreCase(c.getString(1))) {
								bFound = true;
								break;
							}

						if (!bFound) {
							File f = new File(c.getString(2));
							if (f.exists()) {
								// Copies only when the gallery file is larger. For example, a 100
								// KB hidden file and a 2 MB gallery file lead to the hidden file
								// being refilled with the gallery bytes.
								if (CurrentFile.length() < c.getLong(0))
									if (CurrentFile.delete()) {
										try {
											// The hidden file is deleted and recreated empty so
											// the channel copy writes into a fresh file.
											CurrentFile.createNewFile();

											FileChannel source = null;
											FileChannel destination = null;
											try {
												source = new FileInputStream(f).getChannel();
												destination = new FileOutputStream(CurrentFile).getChannel();
												// Copies all source.size() bytes starting at
												// position 0 of the new file.
												destination.transferFrom(source, 0, source.size());
											} finally {
												if (source != null) {
													source.close();
												}
												if (destination != null) {
													destination.close();
												}
											}
										} catch (IOException e) {
											// The gallery copy is then the only whole one: it stays.
											break;
										}
									}
							}
							// The row is removed from the media store whether or not the copy was
							// needed.
							contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + c.getString(3), null);
							// Only one new entry is handled per capture, so the loop ends here.
							break;
						}
					} while (c.moveToNext());
				}
				// The cursor is closed whether or not a new row was found.
				if (c != null)
					c.close();
			}

			return null;
		}
	}

	// Same as DeleteLastPhoto for the video the camera app added to the gallery
	private class DeleteLastVideo extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String[] projection = { MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
			Cursor c = null;
			Uri u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			// Works like the photo task, matching the video store against the snapshot from
			// FillVideosList.
			if (CurrentFile != null) {
				if (u != null && CurrentFile.length() > 0)
					c = contentResolver.query(u, projection, null, null, null);
				if (c != null && c.moveToFirst()) {
					do {
						boolean bFound = false;
						for (String sGallery : GalleryList)
							if (sGallery.equalsIgnoreCase(c.getString(1))) {
								bFound = true;
								break;
							}

						if (!bFound) {
							File f = new File(c.getString(2));
							if (f.exists()) {
								if (CurrentFile.length() < c.getLong(0))
									if (CurrentFile.delete()) {
										try {
											CurrentFile.createNewFile();

											FileChannel source = null;
											FileChannel destination = null;
											try {
												source = new FileInputStream(f).getChannel();
												destination = new FileOutputStream(CurrentFile).getChannel();
												destination.transferFrom(source, 0, source.size());
											} finally {
												if (source != null) {
													source.close();
												}
												if (destination != null) {
													destination.close();
												}
											}
										} catch (IOException e) {
											// The gallery copy is then the only whole one: it stays.
											break;
										}
									}
							}
							// As in the photo task, the row is deleted whether or not its bytes
							// were copied.
							contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=" + c.getString(3), null);
							break;
						}
					} while (c.moveToNext());
				}
				if (c != null)
					c.close();
			}

			return null;
		}
	}

	/**
	 * Replaces the snapshot with the names of all external images. It must run before the camera
	 * app starts so the capture is the one name missing from it.
	 */
	public void FillPhotoList() {
		GalleryList.clear();
		String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
		Cursor c = null;
		Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (u != null)
			c = contentResolver.query(u, projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				do {
					GalleryList.add(c.getString(0));
				} while (c.moveToNext());
			c.close();
		}
	}

	/**
	 * Photo and video share this one list, so whichever fill ran last defines the snapshot.
	 */
	public void FillVideosList() {
		GalleryList.clear();
		String[] projection = { MediaStore.Video.Media.DISPLAY_NAME };
		Cursor c = null;
		Uri u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		if (u != null)
			c = contentResolver.query(u, projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				do {
					GalleryList.add(c.getString(0));
				} while (c.moveToNext());
			c.close();
		}
	}

	public void setsFilePath(String path) {
		if (path != null && !TextUtils.isEmpty(path)) {
			CurrentFile = new File(path);
			CurrentUri = Uri.parse("file://" + path);
		}
	}

	/**
	 * Writes into the given album folder and launches through the fragment's activity with request
	 * code 4, so the result reaches that fragment.
	 */
	public void startCamera(SherlockFragment fragment, String pathAlbum) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		namePhoto = "IMG_" + System.currentTimeMillis() + ".jpg";
		String outPath = pathAlbum + File.separator + namePhoto;
		if (outPath != null) {
			setsFilePath(outPath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CurrentUri);
			FillPhotoList();
			fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 4);
		}
	}

	/**
	 * The output goes into pathHiddenCam, and the stored activity starts the camera with request
	 * code 4.
	 */
	public void startCamera(String pathAlbum) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		namePhoto = "IMG_" + System.currentTimeMillis() + ".jpg";
		String outPath = pathHiddenCam + File.separator + namePhoto;
		if (outPath != null) {
			setsFilePath(outPath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CurrentUri);
			FillPhotoList();
			activity.startActivityForResult(intent, 4);
		}
	}

	/**
	 * Video capture named VID_<millis>.mp4 into the album folder, launched with request code 11.
	 */
	public void startRecord(SherlockFragment fragment, String pathAlbum) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		namePhoto = "VID_" + System.currentTimeMillis() + ".mp4";
		String outPath = pathAlbum + File.separator + namePhoto;
		if (outPath != null) {
			setsFilePath(outPath);
			Log.e("outPath", CurrentUri.toString() + "");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CurrentUri);
			FillVideosList();
			fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 11);
		}
	}

	/**
	 * Video capture into pathHiddenCam from the stored activity, with request code 11.
	 */
	public void startRecord(String pathAlbum) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		namePhoto = "VID_" + System.currentTimeMillis() + ".mp4";
		String outPath = pathHiddenCam + File.separator + namePhoto;
		if (outPath != null) {
			setsFilePath(outPath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CurrentUri);
			FillVideosList();
			activity.startActivityForResult(intent, 11);
		}
	}

	/**
	 * Returns a fixed subfolder of the public DCIM directory with a trailing separator, creating
	 * the folder when absent. resultCamera appends the file name to it.
	 */
	public String pathCamera() {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String mPath = path + File.separator + "Gallery Plus" + File.separator;
		File filePath = new File(mPath);
		if (!filePath.exists())
			filePath.mkdirs();

		return mPath;

	}

	public Uri getCurrentUri() {
		return CurrentUri;
	}

	public void setCurrentUri(Uri currentUri) {
		CurrentUri = currentUri;
	}

	public String getNamePhoto() {
		return namePhoto;
	}

	public void setNamePhoto(String namePhoto) {
		Camera.namePhoto = namePhoto;
	}

	public File getCurrentFile() {
		return CurrentFile;
	}

	public void setCurrentFile(File currentFile) {
		CurrentFile = currentFile;
	}

	public String getPathHiddenCam() {
		return pathHiddenCam;
	}

	public void setPathHiddenCam(String pathHiddenCam) {
		this.pathHiddenCam = pathHiddenCam;
	}

	/**
	 * Must follow a capture started by startCamera or startRecord, since it reads CurrentFile and
	 * namePhoto. A type of 1 means a photo; any other value is treated as a video.
	 */
	public void resultCamera(DbHelper mDbHelper, int navigationSelected, int type) {
		// This is the path the media would have in the public camera folder, and it is kept on the
		// media row.
		String stockPath = pathCamera() + getNamePhoto();
		String hiddenPath = getCurrentFile().getAbsolutePath();
		File fileOld = new File(hiddenPath);
		String namePhoto = getNamePhoto();
		String pathAlbum = getPathHiddenCam();
		String nameAlbum = activity.getString(R.string.hidden_camera);
		// Media ids are random longs, not assigned by the database.
		long idMedia = new Random().nextLong();
		ModelMedia media = new ModelMedia();
		media.setPathMediaStock(stockPath);		
		media.setIdMedia(idMedia);
		media.setDate(String.valueOf(System.currentTimeMillis()));
		if (type == 1) {			
			media.setTypeMedia(1);
			media.setVideo(false);
			// The gallery copy is merged and removed before the rename below, while CurrentFile
			// still names the unsuffixed path.
			deleteLastPhoto();
			namePhoto += ".Glus";
			hiddenPath += ".Glus";
		} else {
			media.setTypeMedia(2);
			media.setVideo(true);
			deleteLastVideo();
			namePhoto = namePhoto + ".GlusV";
			hiddenPath += ".GlusV";
		}

		File fileNew = new File(hiddenPath);
		fileOld.renameTo(fileNew);
		// The stored path and name carry the same suffix as the renamed file.
		media.setPathMediaHidden(hiddenPath);
		media.setNameMedia(namePhoto);
		ModelAlbum album = new ModelAlbum();
		album.setPathAlbum(pathAlbum);
		album.setNameAlbum(nameAlbum);
		long idAlbum;
		// Reuses the hidden-camera album when one with that name exists. Otherwise it creates the
		// album with a random id and the current storage preference.
		if (mDbHelper.checkExistsAlbum(nameAlbum)) {
			idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
			album.setIdAlbum(idAlbum);
		} else {
			idAlbum = new Random().nextLong();
			album.setIdAlbum(idAlbum);
			int typeStore = Integer.parseInt(StringPref.getPreference(activity, "storage", "1"));
			album.setTypeStorage(typeStore);
			mDbHelper.insertAlbum(album);
		}
		sendBroadcastAlbumHiddenCam(album);
		media.setIdAlbum(idAlbum);
		mDbHelper.insertMedia(media);
		Intent intent = new Intent(activity, ActivityAlbumView.class);
		intent.putExtra("key_navigation_selected", navigationSelected);
		intent.putExtra("key_album_hidden", album);
		// Opens the album with request code 9, passing the album and the navigation index.
		activity.startActivityForResult(intent, 9);
	}

	/**
	 * setPackage limits delivery to receivers inside this app.
	 */
	public void sendBroadcastAlbumHiddenCam(ModelAlbum album) {
		Intent intent = new Intent();
		intent.setAction("action_add_album_hidden_camera");
		intent.putExtra("key_album_hidden", album);
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}
}
