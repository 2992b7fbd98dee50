package com.jalvoto.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.jalvoto.gallery.mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for runs and tests: mounted storage, the MediaStore stand-in with sample
 * media, background tasks run in place, and the launcher start.
 */
public class Host {
	public static File root;

	/** Mounts storage and puts photos in DCIM/Trip and Pictures/Party and a video in DCIM/Trip. */
	public static void mountWithMedia() throws Exception {
		reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		root = Environment.getExternalStorageDirectory();
		photo("DCIM/Trip", "beach.jpg", 1000);
		photo("DCIM/Trip", "hill.jpg", 2000);
		photo("Pictures/Party", "cake.jpg", 3000);
		media("DCIM/Trip", "clip.mp4", 4000, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new byte[] { 0, 0, 0, 24 });
	}

	/** Robolectric keeps the app's classes between tests: the process-wide singletons start anew. */
	public static void reset() throws Exception {
		FragmentActivityMain.IS_START_PASSWORD = true;
		com.jalvoto.gallery.util.Camera.mCamera = null;
		com.jalvoto.gallery.util.Camera.namePhoto = null;
		com.jalvoto.gallery.util.MLoadMedia.mLoadMedia = null;
		com.jalvoto.gallery.util.PasswordManager.passwordManager = null;
		java.lang.reflect.Field core = com.jalvoto.gallery.backup.DropboxAPICore.class.getDeclaredField("mInstance");
		core.setAccessible(true);
		core.set(null, null);
	}

	public static File photo(String folder, String name, long date) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return media(folder, name, date, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, out.toByteArray());
	}

	private static File media(String folder, String name, long date, android.net.Uri table, byte[] data) throws Exception {
		File f = new File(root, folder + "/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
		return f;
	}

	/** Launches ActivityMain by the launcher intent and follows it to the screen it opens. */
	public static FragmentActivityMain start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
		return (FragmentActivityMain) follow(main, FragmentActivityMain.class);
	}

	/** Opens the activity that {@code from} last started, as the platform would. */
	public static Activity follow(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** Saves a PNG of the activity's window under target/screens/. */
	public static void shot(Activity a, String name) throws Exception {
		idle();
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
