/*
 * Robolectric tests that drive the backup screen through the app's own UI. Files are hidden by
 * sharing them to the main activity, and the backup screen is reached from the drawer. Dropbox
 * sign-in is completed by feeding a result back to ActivityBackup, and backups land in a local
 * folder. Helpers share the main activity, the backup controller and the cloud folder set up
 * before each test. Each click is followed by Host.idle so background work finishes before the
 * next assertion.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.dropbox.client2.DropboxAPI;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.model.ModelDrawer;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.preference.StringPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ir.jalvoto.gallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer -> Backup and restore; Dropbox sign-in, backup of the hidden media, restore into the Hidden tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
	private Context app;
	private File cloud;
	private FragmentActivityMain main;
	private ActivityController<ActivityBackup> backup;

	@Before
	public void setUp() throws Exception {
		Host.mountWithMedia();
		app = RuntimeEnvironment.getApplication();
		BooleanPref.setPreference(app, "key_wellcome", false);
		// Stores the same protect value that DataLayerTest calls OFF, before the main activity
		// starts.
		DbHelper.getInstance(app).insertValue("key_enable_protect", "9c645dd939d6a34ab3594d43ffaabf9b");
		cloud = new File(app.getCacheDir(), "cloud");
		cloud.mkdirs();
		// Points the Dropbox client at a local folder, so cloud.list() counts the backups written.
		DropboxAPI.ROOT = cloud.getAbsolutePath();
		main = Host.start();
	}

	@Test
	public void signInBackupDeleteAndRestoreTwice() throws Exception {
		shareToHide("DCIM/Trip/beach.jpg");
		shareToHide("DCIM/Trip/hill.jpg");
		shareToHide("DCIM/Trip/clip.mp4");
		assertEquals("Trip | 3", tiles());

		openBackupScreen();
		click(R.id.linearBackup);
		ShadowActivity.IntentForResult auth = shadowOf(backup.get()).getNextStartedActivityForResult();
		// The sign-in is started for result with request code 13. pause, receiveResult and resume
		// replay the return from it, after which the key and secret pair is saved.
		assertEquals(13, auth.requestCode);
		assertEquals(com.dropbox.client2.android.AuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		backup.pause();
		shadowOf(backup.get()).receiveResult(auth.intent, Activity.RESULT_OK, null);
		backup.resume();
		assertEquals(app.getString(R.string.login_dropbox), ShadowToast.getTextOfLatestToast());
		assertNotNull(StringPref.getPreference(app, "key_key_dropbox", null));
		assertNotNull(StringPref.getPreference(app, "key_secret_dropbox", null));

		// Now that sign-in is done, the backup button asks for confirmation first, and one backup
		// folder appears after it.
		click(R.id.linearBackup);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		assertEquals(1, cloud.list().length);

		deleteHiddenAlbum();
		DbHelper db = DbHelper.getInstance(app);
		assertEquals("", tiles());
		assertTrue(db.getAllAlbum().isEmpty());

		// Restoring recreates the album with its two photos and one video, and each restored row
		// points at a file that exists.
		restoreFirstBackup();
		assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		assertEquals("Trip | 3", tiles());
		assertEquals(1, db.getNumberVideo(tripId()));
		for (ModelMedia m : db.getAllMedia(tripId()))
			assertTrue(m.getPathMediaHidden(), new File(m.getPathMediaHidden()).isFile());

		restoreFirstBackup(); // a second restore adds nothing
		assertEquals("Trip | 3", tiles());
		// The repeated restore finds the album and its media already present, so the counts stay
		// at one album and three rows.
		assertEquals(1, db.getAllAlbum().size());
		assertEquals(3, db.getAllMedia(tripId()).size());
	}

	@Test
	public void restoreIntoAlbumStillShownAndOfflineRefusal() throws Exception {
		shareToHide("DCIM/Trip/beach.jpg");
		openBackupScreen();
		click(R.id.linearRestore); // not signed in yet: restore signs in first
		Intent auth = shadowOf(backup.get()).getNextStartedActivityForResult().intent;
		backup.pause();
		shadowOf(backup.get()).receiveResult(auth, Activity.RESULT_OK, null);
		backup.resume();
		click(R.id.linearBackup);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		deleteHiddenAlbum();
		shareToHide("DCIM/Trip/hill.jpg");
		assertEquals("Trip | 1", tiles());
		// Trip now holds only hill.jpg while the backup holds beach.jpg. The restore adds into the
		// album already shown, giving a count of 2.
		restoreFirstBackup();
		assertEquals("Trip | 2", tiles());

		// With both networks removed, each button must show only the connectivity toast, with no
		// new dialog and no started activity. The empty while loop first drains earlier
		// started-for-result intents, so the assertNull below sees only what each click starts.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		while (shadowOf(backup.get()).getNextStartedActivityForResult() != null) ;
		for (int id : new int[] { R.id.linearBackup, R.id.linearRestore }) {
			ShadowToast.reset();
			android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
			click(id);
			assertEquals(app.getString(R.string.please_check_connect_internet), ShadowToast.getTextOfLatestToast());
			assertSame(before, ShadowAlertDialog.getLatestDialog());
			assertNull(shadowOf(backup.get()).getNextStartedActivityForResult());
		}
	}

	/** Shares a file to the app (ACTION_SEND to FragmentActivityMain), which hides it. */
	private void shareToHide(String path) {
		// The MIME type follows the extension: ".mp4" gives video/mp4 and anything else gives
		// image/jpeg.
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, FragmentActivityMain.class)
				.setType(path.endsWith(".mp4") ? "video/mp4" : "image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Host.root, path)));
		// setup runs the whole lifecycle, but the hide work finishes only after Host.idle.
		Robolectric.buildActivity(FragmentActivityMain.class, send).setup();
		Host.idle();
		assertEquals(app.getString(R.string.media_was_hidden), ShadowToast.getTextOfLatestToast());
	}

	private void openBackupScreen() {
		ListView drawer = (ListView) main.findViewById(R.id.listViewDrawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Clicks the drawer row whose label equals the backup_restore string. Main must then
			// have started ActivityBackup for result, and the controller is built with that very
			// intent.
			if (app.getString(R.string.backup_restore).equals(
					((ModelDrawer) drawer.getAdapter().getItem(i)).getName()))
				shadowOf(drawer).performItemClick(i);
		}
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityBackup.class.getName(), next.getComponent().getClassName());
		backup = Robolectric.buildActivity(ActivityBackup.class, next).setup();
	}

	private void click(int id) {
		backup.get().findViewById(id).performClick();
		Host.idle();
	}

	/**
	 * Expects exactly one listed backup, selects it, confirms, then waits for the restore to
	 * finish.
	 */
	private void restoreFirstBackup() {
		click(R.id.linearRestore);
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, choose.getListView().getAdapter().getCount());
		shadowOf(choose.getListView()).performItemClick(0);
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private HiddenGalleryFragment hidden() {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HiddenGalleryFragment) return (HiddenGalleryFragment) f;
		// Fails the test if no HiddenGalleryFragment is attached.
		throw new AssertionError("no Hidden tab");
	}

	/** Hidden tab: long press the first album, Delete, OK. */
	private void deleteHiddenAlbum() {
		HiddenGalleryFragment h = hidden();
		GridView grid = h.mGridView;
		// Calls the long-press listener with a null view to start selection mode. It then
		// dispatches Delete through a new AnActionMode bound to the fragment's current mode.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		h.new AnActionMode().onActionItemClicked(h.mActionMode, h.mActionMode.getMenu().findItem(R.id.menu_delete));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** The Hidden tab's tiles as shown ("name | count"), joined by ", ". */
	private String tiles() {
		GridView grid = hidden().mGridView;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Builds each tile through the adapter and reads its name label. One album of three
			// gives "Trip | 3", and no albums gives an empty string.
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textNameAlbum);
			s.append(i > 0 ? ", " : "").append(name.getText());
		}
		return s.toString();
	}

	private long tripId() {
		// Returns -1 when no hidden album named Trip exists.
		return DbHelper.getInstance(app).getIdAlbumByNameAlbum("Trip");
	}
}
