/*
 * Loads thumbnails into ImageViews through an in-memory cache keyed by the media path. loadBitmap
 * shows a cached bitmap at once. Otherwise it shows a placeholder and, unless the list is
 * scrolling or a load for that key is already running, starts a BitmapLoaderTask. The task decodes
 * a video thumbnail, a MediaStore thumbnail, or a file decoded from disk, then rotates it per
 * EXIF, caches it and runs the caller's callback. A later loadBitmap for the same key then finds
 * the bitmap in the cache. mCurrentTasks is shared by calls and tasks so one key never has two
 * loads at once.
 */
package com.jalvoto.gallery.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MLoadMedia {

	private List<String> mCurrentTasks;
	private int mMaxWidth, mMaxHeight;
	private MemoryCache mMemoryCache = new MemoryCache();
	public Context mContext;
	public static MLoadMedia mLoadMedia = null;

	public MLoadMedia(Context mContext, int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		this.mContext = mContext;
		// Background tasks remove keys too, so the list is synchronized.
		mCurrentTasks = Collections.synchronizedList(new ArrayList<String>());
	}

	/**
	 * The first call fixes the context and size limits; later calls return that same instance and
	 * ignore their arguments.
	 */
	public static MLoadMedia getInstance(Context mContext, int maxWidth,
			int maxHeight) {

		if (MLoadMedia.mLoadMedia == null) {
			synchronized (MLoadMedia.class) {
				MLoadMedia.mLoadMedia = new MLoadMedia(mContext, maxWidth,
						maxHeight);
			}
		}
		return mLoadMedia;
	}

	@SuppressLint("NewApi")
	public void loadBitmap(boolean isVideo, long idMedia, String imageKey,
			ImageView imageView, boolean isScrolling, Runnable runnable,
			boolean isPublic, boolean isAlbum) {

		// The "NONE" key shows the default image, decoded once and then reused from the cache
		// under "default_image". Any error here is swallowed, leaving the view as it was.
		if (imageKey.equals("NONE")) {

			try {
				Bitmap bitmapDefault = mMemoryCache.get("default_image");
				if (bitmapDefault == null) {
					bitmapDefault = BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.ic_default);
					mMemoryCache.put("default_image", bitmapDefault);
				}
				imageView.setImageBitmap(bitmapDefault);
			} catch (Exception e) {
			}

		} else {
			Bitmap bitmap = mMemoryCache.get(imageKey);

			if (bitmap != null) {

				// Non-album items are wrapped in a StateListDrawable so a press shows the
				// selection colour. States are matched in the order added, so pressed must come
				// before enabled or the press would never show.
				if (!isAlbum) {
					Drawable drawable = new BitmapDrawable(
							mContext.getResources(), bitmap);

					Drawable drawableSelected = new ColorDrawable(
							mContext.getResources().getColor(

							(R.color.color_tran_item_selected)));

					StateListDrawable drawableState = new StateListDrawable();
					drawableState.addState(new int[] { android.R.attr.state_pressed, }, drawableSelected);
					drawableState.addState(new int[] { android.R.attr.state_enabled }, drawable);

					imageView.setImageDrawable(drawableState);

				} else {

					imageView.setImageBitmap(bitmap);

				}

			} else {

				try {
					Bitmap bitmapDefault = mMemoryCache
							.get("default_image_loading");

					if (bitmapDefault == null) {
						bitmapDefault = BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.ic_load);
						mMemoryCache.put("default_image_loading", bitmapDefault);
					}

					imageView.setImageBitmap(bitmapDefault);
				} catch (Exception e) {
				}

				// While scrolling, no task starts and the placeholder stays until a later call
				// with isScrolling false. The contains check stops a second task for a key whose
				// load is still in flight.
				if (!isScrolling && !mCurrentTasks.contains(imageKey)) {
					BitmapLoaderTask loadTask = new BitmapLoaderTask(isVideo,
							idMedia, imageKey, runnable, isPublic);

					// Before Honeycomb, execute already ran tasks on a pool. Later versions run
					// execute serially, so executeOnExecutor is used to load several thumbnails at
					// once.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						loadTask.execute();
					} else {
						loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}

	private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		private String mImageKey;
		private Runnable mCallback;
		private boolean isVideo;
		private boolean isPublic;
		private long mIdMedia;

		public BitmapLoaderTask(boolean isVideo, long idMedia, String imageKey,
				Runnable callback, boolean isPublic) {

			this.mImageKey = imageKey;
			this.mCallback = callback;
			this.isVideo = isVideo;
			this.isPublic = isPublic;
			this.mIdMedia = idMedia;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the calling thread before execute returns, so the key is listed
			// before the next loadBitmap checks for it.
			mCurrentTasks.add(mImageKey);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap bmp = null;

			try {

				if (isVideo) {

					bmp = BitmapUtils.createThumbnailVideos(mImageKey);

				} else {

					if (isPublic) {
						bmp = BitmapUtils.getThumbnailById(
								mContext.getContentResolver(), mIdMedia);
					} else {

						// Private images keep a decoded copy beside the original, at the key plus
						// ".Glus_Thumb". If it exists, it is decoded within 156x156. Otherwise the
						// original is decoded within mMaxWidth x mMaxHeight and saved as PNG, so
						// later loads read the smaller file.
						File file = new File(mImageKey + ".Glus_Thumb");

						if (file.exists()) {

							bmp = BitmapUtils.decodeFile(
									file.getAbsolutePath(), 156, 156);

						} else {

							bmp = BitmapUtils.decodeFile(mImageKey, mMaxWidth,
									mMaxHeight);

							if (bmp != null) {

								try (FileOutputStream mStream = new FileOutputStream(
										file)) {

									bmp.compress(Bitmap.CompressFormat.PNG,
											100, mStream);

									mStream.flush();
								} catch (FileNotFoundException e) {
									Log.e("FileNotFoundException MloadMedia",
											e.toString());
								} catch (IOException e) {
									Log.e("IOException", e.toString());
								}

							} else {

								// A failed decode frees the key here. onPostExecute removes it
								// again, which does nothing for an absent element.
								mCurrentTasks.remove(mImageKey);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Exception", e.toString());
			}

			if (bmp != null) {

				try {
					// Rotation is read from the original file's EXIF, so the cached bitmap comes
					// out upright. Any failure keeps the unrotated bitmap.
					int orientation = new ExifInterface(mImageKey)
							.getAttributeInt(
									ExifInterface.TAG_ORIENTATION,
									ExifInterface.ORIENTATION_NORMAL);

					Log.d("EXIF", "Exif: " + orientation);
					Matrix matrix = new Matrix();

					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						matrix.postRotate(90);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						matrix.postRotate(180);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						matrix.postRotate(270);
					}

					// For videos or files without orientation data, the EXIF read either throws or
					// returns NORMAL, and the bitmap keeps its orientation.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);

				} catch (Exception e) {

				}
				// The bitmap is cached before the task returns, so the callback's reload finds it.
				mMemoryCache.put(mImageKey, bmp);
			} else {
				bmp = null;
			}
			return bmp;

		}

		@Override
		protected void onPostExecute(Bitmap param) {
			// The callback runs on the UI thread and only on success. After a failure the key is
			// neither cached nor listed, so the next loadBitmap retries it.
			mCurrentTasks.remove(mImageKey);
			if (param != null) {
				mCallback.run();
			}
		}

	}

}
