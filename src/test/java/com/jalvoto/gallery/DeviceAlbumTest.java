/*
 * Robolectric tests that drive the main screen's Gallery tab and the device album view through
 * their real listeners, action-mode menus, options menu and dialogs, then check the files on disk,
 * the MediaStore rows and the tile labels of both grids. Every test calls start() first, which
 * fills the shared fields main, gallery, tiles, hiddenTiles, trip and hiddenTrip that the helpers
 * and assertions read. Helpers find a tile by album name, press action-mode or options-menu items
 * and confirm the latest dialog. Hidden copies are looked for under Config.getPathFinal(1) with
 * ".Glus" appended for photos and ".GlusV" for videos. Two tests replace the AsyncTask executor so
 * a background pass runs on its own thread with altered timing.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import ir.jalvoto.gallery.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One device album, device albums, sharing into the app, capture straight into hiding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceAlbumTest {
	/**
	 * Set by start() and null until it runs, so each test calls start() before touching any helper
	 * that reads these fields.
	 */
	private FragmentActivityMain main;
	private GalleryFragment gallery;
	private GridView tiles, hiddenTiles;
	/**
	 * trip is the device folder DCIM/Trip under Host.root; hiddenTrip is the folder of the same
	 * name under Config.getPathFinal(1), where hidden copies are expected.
	 */
	private File trip, hiddenTrip;

	/** A returning user with protection off, on the main screen. */
	private void start() throws Exception {
		Host.mountWithMedia();
		// Both preferences are written before Host.start() builds the activity, so the screen is
		// created with them already in place.
		BooleanPref.setPreference(RuntimeEnvironment.getApplication(), "key_wellcome", false);
		DbHelper.getInstance(RuntimeEnvironment.getApplication()).insertValue("key_enable_protect", "9c645dd939d6a34ab3594d43ffaabf9b");
		main = Host.start();
		Host.idle();
		// The fragments are read by reflection through field(), by their field names in
		// FragmentActivityMain.
		gallery = field(main, "galleryFragment");
		tiles = gallery.mGridView;
		hiddenTiles = ((HiddenGalleryFragment) field(main, "hiddenGalleryFragment")).mGridView;
		trip = new File(Host.root, "DCIM/Trip");
		// The album name is concatenated straight onto Config.getPathFinal(1), so that path must
		// already end with a separator for the folder to resolve.
		hiddenTrip = new File(Config.getPathFinal(1) + "Trip");
	}

	/**
	 * getDeclaredField searches only the runtime class of o, not its superclasses, so an inherited
	 * field throws NoSuchFieldException; the cast is unchecked and a wrong T only fails where the
	 * caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * Linear scan comparing each ModelAlbum's name; returns the first match or -1, and a -1 handed
	 * to longPress or performItemClick does not select any album.
	 */
	private static int tile(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(((ModelAlbum) grid.getAdapter().getItem(i)).getNameAlbum()))
				return i;
		return -1;
	}

	/** The tile's "name | count", null when there is none. */
	private static String label(GridView grid, String name) {
		int i = tile(grid, name);
		// For the Trip album holding 3 media this yields "Trip | 3"; it reads the model's count,
		// not the text drawn on the tile.
		return i < 0 ? null : name + " | " + ((ModelAlbum) grid.getAdapter().getItem(i)).getNumberMedia();
	}

	/** MediaStore rows (photos and videos) of the file. */
	private static int rows(File f) {
		int n = 0;
		// The file is looked up in both the images and the video tables by its absolute path in
		// the DATA column and the counts are summed, so 0 means MediaStore no longer lists the
		// file at all.
		for (Uri table : new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { "_id" },
					MediaStore.MediaColumns.DATA + "=?", new String[] { f.getAbsolutePath() }, null);
			// The cursor is used without a null check; a failed query would throw here rather than
			// report 0.
			n += c.getCount();
			c.close();
		}
		return n;
	}

	private static void longPress(GridView grid, int position) {
		// The listener is called directly with a null view and id 0, so the grid needs no layout;
		// it only works while the app's listener reads nothing but the position.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
	}

	/** Presses an item of the running action mode. */
	private static void action(ActionMode mode, int id) {
		// The item is fired through the action mode's own menu, which runs the app's action-mode
		// callback just as a tap on the bar would.
		mode.getMenu().performIdentifierAction(id, 0);
		Host.idle();
	}

	private void menu(int id) {
		RoboMenu menu = new RoboMenu(main);
		// A fresh RoboMenu is filled by the activity's own menu creation first, so findItem sees
		// exactly the items the current tab offers.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	private static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * The Hidden tab of the app opened anew: the open tab's refresh broadcast carries a list that
	 * ending the action mode empties before Robolectric delivers it (a device parcels it at once).
	 */
	private static GridView reopenedHiddenTab() throws Exception {
		// A new activity instance is built; the main and hiddenTiles fields still point at the old
		// screen.
		FragmentActivityMain again = Host.start();
		Host.idle();
		return ((HiddenGalleryFragment) field(again, "hiddenGalleryFragment")).mGridView;
	}

	private ActivityAlbumView openTrip() {
		// The click on the Trip tile starts ActivityAlbumView, and Host.follow takes that started
		// intent to build the album view.
		tiles.performItemClick(null, tile(tiles, "Trip"), 0);
		return (ActivityAlbumView) Host.follow(main, ActivityAlbumView.class);
	}

	/** The Uris of the share chooser the activity started. */
	private static ArrayList<Uri> shared(Activity a) {
		// The app starts a chooser whose EXTRA_INTENT holds the real send;
		// getNextStartedActivityForResult consumes that entry, so a second call reads the next
		// share. A single ACTION_SEND Uri is wrapped in a one-element list.
		Intent send = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (Intent.ACTION_SEND.equals(send.getAction()))
			return new ArrayList<Uri>(Arrays.asList((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void albumViewHidesCheckedMedia() throws Exception {
		start();
		ActivityAlbumView view = openTrip();
		GridView grid = (GridView) view.findViewById(R.id.gridMedia);
		assertEquals(3, grid.getAdapter().getCount());
		longPress(grid, 0);
		ActionMode mode = field(view, "mActionMode");
		assertEquals("1 selected", mode.getTitle().toString());
		action(mode, R.id.menu_check_all);
		assertEquals("3 selected", mode.getTitle().toString());
		action(mode, R.id.menu_check_all);
		assertEquals("0 selected", mode.getTitle().toString());
		action(mode, R.id.menu_hide); // nothing selected: nothing happens
		assertTrue(new File(trip, "beach.jpg").exists());

		action(mode, R.id.menu_check_all);
		action(mode, R.id.menu_hide);
		assertEquals("3 media hidden", ShadowToast.getTextOfLatestToast());
		for (String name : new String[] { "beach.jpg", "hill.jpg", "clip.mp4" }) {
			assertFalse(new File(trip, name).exists());
			assertEquals(0, rows(new File(trip, name)));
		}
		// Only beach.jpg and clip.mp4 are checked by name, one per suffix; the count of 3 on the
		// live hidden tile covers hill.jpg.
		assertTrue(new File(hiddenTrip, "beach.jpg.Glus").exists());
		assertTrue(new File(hiddenTrip, "clip.mp4.GlusV").exists());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("Trip | 3", label(hiddenTiles, "Trip"));
	}

	@Test
	public void albumViewDeletesAndSharesSelectedMedia() throws Exception {
		start();
		ActivityAlbumView view = openTrip();
		GridView grid = (GridView) view.findViewById(R.id.gridMedia);
		longPress(grid, 0);
		action((ActionMode) field(view, "mActionMode"), R.id.menu_delete);
		ok();
		assertEquals("1 media deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, trip.list().length);
		assertEquals(2, rows(new File(trip, "hill.jpg")) + rows(new File(trip, "clip.mp4")) + rows(new File(trip, "beach.jpg")));

		longPress(grid, 0);
		action((ActionMode) field(view, "mActionMode"), R.id.menu_share);
		ArrayList<Uri> one = shared(view);
		assertEquals("file", one.get(0).getScheme());
		assertTrue(new File(one.get(0).getPath()).exists());
		// While the action mode is on, a plain tap toggles a tile into the selection instead of
		// opening it.
		grid.performItemClick(null, 1, 0); // the selection is still on: a tap adds the other one
		action((ActionMode) field(view, "mActionMode"), R.id.menu_share);
		assertEquals(2, shared(view).size());
	}

	@Test
	public void longPressedAlbumsAreHidden() throws Exception {
		start();
		longPress(tiles, tile(tiles, "Trip"));
		action(gallery.mActionMode, R.id.menu_hide);
		assertEquals("1 albums hidden", ShadowToast.getTextOfLatestToast());
		assertEquals(0, trip.list().length);
		assertEquals(0, rows(new File(trip, "clip.mp4")));
		assertTrue(new File(hiddenTrip, "clip.mp4.GlusV").exists());
		assertEquals(null, label(tiles, "Trip"));
		assertEquals("Party | 1", label(tiles, "Party"));
		assertEquals("Trip | 3", label(reopenedHiddenTab(), "Trip"));
	}

	/** A photo that leaves the device between the count and the background hiding pass ends the pass all the same. */
	@Test
	public void hidingEndsWhenMediaLeaveMeanwhile() throws Exception {
		// The first task handed to the executor resets it to run inline for later tasks, removes
		// hill.jpg's MediaStore row after the album was counted, then starts the pass on a daemon
		// thread so a pass that never ends cannot keep the test JVM alive.
		start();
		Thread[] pass = new Thread[1];
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			main.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
					new String[] { new File(trip, "hill.jpg").getPath() });
			pass[0] = new Thread(r);
			pass[0].setDaemon(true);
			pass[0].start();
		});
		longPress(tiles, tile(tiles, "Trip"));
		// No Host.idle() here: the pass runs on its own thread and the bounded join below waits
		// for it for up to 10 seconds.
		gallery.mActionMode.getMenu().performIdentifierAction(R.id.menu_hide, 0);
		pass[0].join(10000);
		assertFalse("the hiding pass ended", pass[0].isAlive());
		// hill.jpg is left out because its row was removed before the pass ran.
		assertTrue(new File(hiddenTrip, "beach.jpg.Glus").exists() && new File(hiddenTrip, "clip.mp4.GlusV").exists());
	}

	@Test
	public void hiddenAlbumJoinsTheHiddenAlbumOfItsName() throws Exception {
		start();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		menu(R.id.menu_new_album);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Trip");
		ok();
		assertEquals("Trip | 0", label(hiddenTiles, "Trip"));
		longPress(tiles, tile(tiles, "Trip"));
		action(gallery.mActionMode, R.id.menu_hide);
		assertEquals("Trip | 3", label(reopenedHiddenTab(), "Trip"));
	}

	@Test
	public void photosFilterLimitsAlbumsAndWhatTheyHide() throws Exception {
		start();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idle();
		assertEquals("Trip | 2", label(tiles, "Trip"));
		assertEquals(2, ((GridView) openTrip().findViewById(R.id.gridMedia)).getAdapter().getCount());
		longPress(tiles, tile(tiles, "Trip"));
		action(gallery.mActionMode, R.id.menu_hide);
		assertTrue(new File(hiddenTrip, "hill.jpg.Glus").exists());
		assertTrue(new File(trip, "clip.mp4").exists());
		assertEquals(1, rows(new File(trip, "clip.mp4")));
	}

	@Test
	public void longPressedAlbumsAreDeletedAndShared() throws Exception {
		start();
		longPress(tiles, tile(tiles, "Party"));
		action(gallery.mActionMode, R.id.menu_delete);
		ok();
		assertEquals("1 albums deleted", ShadowToast.getTextOfLatestToast());
		File cake = new File(Host.root, "Pictures/Party/cake.jpg");
		assertFalse(cake.exists());
		assertEquals(0, rows(cake));
		assertEquals(null, label(tiles, "Party"));

		longPress(tiles, tile(tiles, "Trip"));
		action(gallery.mActionMode, R.id.menu_share);
		ArrayList<Uri> uris = shared(main);
		assertEquals(3, uris.size()); // the selected album's media only
		for (Uri uri : uris)
			assertEquals(trip, new File(uri.getPath()).getParentFile());
	}

	@Test
	public void mediaSharedIntoTheAppAreHidden() throws Exception {
		start();
		Uri beach = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"" + DbProvider.getinstance(main).getMediaByUri(Uri.fromFile(new File(trip, "beach.jpg"))).getIdMedia());
		share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, beach));
		assertEquals("The media was hidden", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(hiddenTrip, "beach.jpg.Glus").exists());
		assertEquals(0, rows(new File(trip, "beach.jpg")));
		assertEquals("Trip | 1", label(hiddenTiles, "Trip"));

		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(new File(trip, "hill.jpg")),
				Uri.fromFile(new File(trip, "clip.mp4")), Uri.fromFile(new File(trip, "gone.jpg"))));
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals("2 media were hidden", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(hiddenTrip, "clip.mp4.GlusV").exists());
		assertEquals(0, trip.list().length);
		assertEquals("Trip | 3", label(hiddenTiles, "Trip"));

		// Sharing just the missing gone.jpg hides nothing and shows the failure toast.
		share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uris.get(2)));
		assertEquals("Hiding the media failed", ShadowToast.getTextOfLatestToast());
	}

	/** Another app shares into the app while the main screen is open. */
	private void share(Intent intent) {
		// A separate FragmentActivityMain receives the share intent and must finish during create;
		// main stays the open screen whose hidden tiles are checked.
		intent.setClass(main, FragmentActivityMain.class);
		assertTrue(Robolectric.buildActivity(FragmentActivityMain.class, intent).create().get().isFinishing());
		Host.idle();
	}

	@Test
	public void captureFromGalleryTabLandsInHiddenCameraAlbum() throws Exception {
		start();
		String camera = main.getString(R.string.hidden_camera);
		File photo = capture(R.id.menu_camera, Activity.RESULT_OK);
		assertEquals(new File(Config.getPathFinal(1) + camera), photo.getParentFile());
		assertFalse(photo.exists());
		assertTrue(new File(photo.getPath() + ".Glus").exists());
		assertEquals(0, rows(photo)); // the row the capture added is gone
		ModelAlbum album = shadowOf(main).peekNextStartedActivity().getParcelableExtra("key_album_hidden");
		assertEquals(camera, album.getNameAlbum());
		ActivityAlbumView view = (ActivityAlbumView) Host.follow(main, ActivityAlbumView.class);
		assertEquals(1, ((GridView) view.findViewById(R.id.gridMedia)).getAdapter().getCount());
		// The device grid stays as it was; the Hidden tab shows the camera album at once.
		assertNull(label(tiles, camera));
		assertEquals(camera + " | 1", label(hiddenTiles, camera));

		// The video gets ".GlusV"; the database then holds two media for the camera album, and
		// Host.follow consumes the second album view so the cancelled capture below starts from an
		// empty queue.
		File video = capture(R.id.menu_record, Activity.RESULT_OK);
		assertTrue(new File(video.getPath() + ".GlusV").exists());
		assertEquals(0, rows(video));
		DbHelper db = DbHelper.getInstance(main);
		assertEquals(2, db.getAllMedia(db.getIdAlbumByNameAlbum(camera)).size());
		assertEquals(camera + " | 2", label(hiddenTiles, camera));
		Host.follow(main, ActivityAlbumView.class);

		// A cancelled capture keeps the written file, starts no album view and adds nothing to the
		// camera album.
		File cancelled = capture(R.id.menu_camera, Activity.RESULT_CANCELED);
		assertTrue(cancelled.exists());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(2, db.getAllMedia(db.getIdAlbumByNameAlbum(camera)).size());

		// The clean-up running late in the background still takes the capture's row out of the gallery.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Only the first background task is delayed: it waits 300 ms on its own thread before
			// running, while later tasks run inline.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			new Thread(() -> {
				android.os.SystemClock.sleep(300);
				r.run();
			}).start();
		});
		File late = capture(R.id.menu_camera, Activity.RESULT_OK);
		assertTrue(new File(late.getPath() + ".Glus").exists());
		assertEquals(0, rows(late));
	}

	/** Plays the camera app: writes the capture where its intent asks, then answers. */
	private File capture(int item, int result) throws Exception {
		menu(item);
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		// Clearing the started queue makes later checks see only what the app starts once the
		// result arrives.
		shadowOf(main).clearNextStartedActivities();
		// The bytes go through the content resolver to the EXTRA_OUTPUT Uri the app put in its
		// intent, so the file appears where the app expects it.
		OutputStream s = main.getContentResolver().openOutputStream((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		s.write(new byte[] { 1, 2, 3, 4 });
		s.close();
		// The result is matched to the camera intent and delivered to main's onActivityResult with
		// the given code and no data.
		shadowOf(main).receiveResult(asked.intent, result, null);
		Host.idle();
		return gallery.camera.getCurrentFile();
	}
}
