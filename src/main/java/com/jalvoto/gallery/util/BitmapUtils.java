/*
 * Loads reduced-size bitmaps for images and videos: media-store thumbnails found by id or path, a
 * scaled decode of an image file, and a frame grab from a video. Several thumbnail getters share
 * one static Options object set to half-size sampling. decodeFile instead works out its own
 * power-of-two sample size from the file's bounds. Several methods return null on failure rather
 * than throwing.
 */
package com.jalvoto.gallery.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * Shared by the thumbnail getters that pass it. inSampleSize 2 keeps every second pixel in
	 * each direction, which is a quarter of the pixels.
	 */
	private static final BitmapFactory.Options options = new BitmapFactory.Options();

	static {
		options.inSampleSize = 2;
	}

	/**
	 * Divides the shorter side by its requested size and rounds the result, returning 1 when the
	 * image already fits. For example, outWidth 3000 and outHeight 4000 with a 1000x1000 request:
	 * the width is not larger, so round(3000/1000) = 3. It reads options.outWidth and outHeight,
	 * so a bounds decode must have filled them first.
	 */
	public static int calculateInSampleSize(

	BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		return inSampleSize;
	}

	/**
	 * Any media-store exception is swallowed and null is returned, so callers must check for null.
	 */
	public static Bitmap getThumbnailById(ContentResolver cr, long idPhoto) throws Exception {
		Bitmap bitmap = null;

		try {

			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, idPhoto, MediaStore.Images.Thumbnails.MINI_KIND, options);
		} catch (Exception e) {

		}
		return bitmap;
	}

	/**
	 * Requests the smallest thumbnail kind, and exceptions reach the caller.
	 */
	public static Bitmap getThumbnailByIdMinThumbnail(ContentResolver cr, long idPhoto) throws Exception {
		return MediaStore.Images.Thumbnails.getThumbnail(cr, idPhoto, MediaStore.Images.Thumbnails.MICRO_KIND, options);
	}

	/**
	 * Passes no options, so the mini thumbnail is decoded without subsampling.
	 */
	public static Bitmap getThumbnailByIdOrgi(ContentResolver cr, long idPhoto) throws Exception {
		return MediaStore.Images.Thumbnails.getThumbnail(cr, idPhoto, MediaStore.Images.Thumbnails.MINI_KIND, null);
	}

	/**
	 * Resolves the video's media-store id from its file path, then fetches its mini thumbnail.
	 * Returns null when the query fails or no row matches.
	 */
	public static Bitmap getThumbnailVideosByPath(ContentResolver cr, String path) throws Exception {
		Bitmap bitmap = null;
		String[] projection = { MediaStore.Video.Media._ID};
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + "=?", new String[] { path }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int  id= cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					cursor.close();	
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, options);
				}
			} finally {
				// Closes the cursor whether or not a row was found.
				cursor.close();
			}
		}
		return bitmap;
	}

	/**
	 * Builds its own Options with the same half-size sampling instead of using the shared one.
	 */
	public static Bitmap getThumbnailVideosById(ContentResolver cr, long idVideo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		return MediaStore.Video.Thumbnails.getThumbnail(cr, idVideo, MediaStore.Video.Thumbnails.MINI_KIND, options);

	}

	/**
	 * Inserts the bitmap into the media store under the title "Title" and returns the new content
	 * URI as a string, or null if the insert fails.
	 */
	public static String getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return path;
	}

	/**
	 * The platform extracts a frame from the file at this path and returns null when it cannot.
	 */
	public static Bitmap createThumbnailVideos(String path) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		return bitmap;
	} 

	/**
	 * Returns a representative frame picked by the retriever, or null when the source cannot be
	 * opened or decoded. The retriever is released on every path.
	 */
	private static Bitmap getVideoFrame(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri);
			return retriever.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {}
		}
		return null;
	}

	/**
	 * Decodes once for bounds only, then decodes again with a power-of-two sample size taken from
	 * the ratio of desired to actual size. On OutOfMemoryError it retries with
	 * calculateInSampleSize, and any failure in that retry leaves null.
	 */
	public static Bitmap decodeFile(String path, int DESIREDWIDTH, int DESIREDHEIGHT) {
		Bitmap scaledBitmap = null;
		try {

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inSampleSize = BitmapUtils.calculateInSampleSize(o, DESIREDHEIGHT, DESIREDWIDTH);

			Bitmap bmp = BitmapFactory.decodeFile(path, o);

			if (o.outWidth > DESIREDWIDTH || o.outHeight > DESIREDHEIGHT) {

				double sampleSize = 0;

				// Taking the larger ratio lets the side that needs less shrinking decide the
				// scale.
				sampleSize = Math.max(DESIREDWIDTH / (double) o.outWidth, DESIREDHEIGHT / (double) o.outHeight);

				// The base-0.5 log counts the halvings that reach the ratio, and rounding and
				// raising 2 to it gives the sample size. For example, 4000x3000 into 1000x1000
				// gives max(0.25, 0.333) = 0.333 and a log of about 1.58, which rounds to 2. That
				// gives scale 4 and a 1000x750 decode.
				double log = Math.log(sampleSize) / Math.log(.5);

				int scaleFactor = (int) Math.pow(2, (int) Math.round(log));

				// An image only slightly too big rounds to zero halvings. For example, 1100x900
				// into 1000x1000 gives ratio 1.11, a log of about -0.15 and scale 1, which becomes
				// 2 here so the decode still shrinks. A negative count gives 0, which the decoder
				// treats as 1.
				if (scaleFactor == 1) {
					scaleFactor = 2;
				}

				o.inJustDecodeBounds = false;
				o.inSampleSize = scaleFactor;

				bmp = BitmapFactory.decodeFile(path, o);

			} else {
				// The image already fits within both limits, so it is decoded at full size.
				o.inJustDecodeBounds = false;
				o.inSampleSize = 1;
				bmp = BitmapFactory.decodeFile(path, o);

			}
			scaledBitmap = bmp;

		} catch (OutOfMemoryError e) {
			try {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);

				// In the fallback path, calculateInSampleSize applies the shorter-side rule to the
				// freshly decoded bounds.
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, DESIREDWIDTH, DESIREDHEIGHT);
				options.inJustDecodeBounds = false;
				scaledBitmap = BitmapFactory.decodeFile(path, options);

			} catch (Exception ex) {

			}
		}

		return scaledBitmap;
	}

	/**
	 * Returns the file path stored for the image's mini thumbnail, or null when the media store
	 * has none.
	 */
	public static String getUriThumbnail(Context context, long idMedia) {
		String uri = null;
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), idMedia, MediaStore.Images.Thumbnails.MINI_KIND, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
		}
		if (cursor != null)
			cursor.close();
		return uri;
	}
}
