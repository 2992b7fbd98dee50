/*
 * Robolectric tests of the Hidden tab: its album tiles and filters, new albums, adding device
 * media through the picker chain, and the actions of one hidden album's view and of the tab's
 * album action mode. start() builds the screen, optionally hides named device albums from the
 * Gallery tab, reopens the app and turns to the Hidden tab, filling ctx, main, gallery and hidden.
 * Activities the app starts for a result are built by hand from the started intents, and their
 * results are handed back with back() so each screen refreshes. Tiles are compared as sorted "name
 * | count" strings read from views the adapters render.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ir.jalvoto.gallery.R;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Hidden tab: album tiles, add media, one hidden album's actions, album actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenAlbumTest {
	/**
	 * ctx is the application; main, gallery and hidden are replaced each time open() runs, and
	 * opened keeps the last hidden album view request so back() can answer it.
	 */
	private Context ctx;
	private FragmentActivityMain main;
	private GalleryFragment gallery;
	private HiddenGalleryFragment hidden;
	private IntentForResult opened;

	/** A returning user (protection off) on the Hidden tab, the named device albums hidden from the Gallery tab. */
	private void start(String... hide) throws Exception {
		Host.mountWithMedia();
		ctx = RuntimeEnvironment.getApplication();
		BooleanPref.setPreference(ctx, "key_wellcome", false);
		DbHelper.getInstance(ctx).insertValue("key_enable_protect", "9c645dd939d6a34ab3594d43ffaabf9b");
		open();
		if (hide.length > 0) {
			// The first long press starts the Gallery tab's action mode and each further one adds
			// its album, so a single menu_hide hides every named album.
			for (String name : hide)
				longPress(gallery.mGridView, indexOf(gallery.mGridView, name));
			action(gallery, R.id.menu_hide);
			// Robolectric hands the broadcast to the Hidden tab the very list the action mode empties
			// right after sending (a device parcels it at the send): the app is opened again.
			main.finish();
			open();
		}
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
	}

	private void open() {
		main = Host.start();
		Host.idle();
		// Fragments are found by type in the fragment manager rather than by reflection; if a type
		// occurred twice the later one would win.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof GalleryFragment) gallery = (GalleryFragment) f;
			if (f instanceof HiddenGalleryFragment) hidden = (HiddenGalleryFragment) f;
		}
	}

	/** Picks All (0), Photos (1) or Videos (2) in the action bar's list. */
	private void filter(int i) {
		// The position is passed as the item id too.
		main.onNavigationItemSelected(i, i);
		Host.idle();
	}

	/** Picks an item of the main screen's options menu. */
	private void menu(int id) {
		RoboMenu m = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		Host.idle();
	}

	/** Taps an item of the action mode the owner holds in its mActionMode field. */
	private static void action(Object owner, int id) throws Exception {
		// getDeclaredField looks only at the owner's own class, so the owner must declare
		// mActionMode itself: the two fragments, an album view, or the context of a media grid.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField("mActionMode");
		f.setAccessible(true);
		((ActionMode) f.get(owner)).getMenu().performIdentifierAction(id, 0);
		Host.idle();
	}

	private ActivityAlbumView openHidden(String name) {
		tap(hidden.mGridView, indexOf(hidden.mGridView, name));
		// The tap starts the album view for a result; Robolectric does not run it, so it is built
		// from the recorded intent and set up here.
		opened = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ActivityAlbumView.class, opened.intent).setup().get();
	}

	/** Moves the media from the hidden album Trip to the first other album offered. */
	private void moveFromTrip(String name) throws Exception {
		GridView medias = (GridView) openHidden("Trip").findViewById(R.id.gridMedia);
		longPress(medias, at(medias, name));
		move(medias);
		// A cancelled result to main closes the detour so the Hidden tab reloads its tiles.
		back(main, opened, Activity.RESULT_CANCELED, null);
	}

	private static void move(GridView medias) throws Exception {
		// The media grid's context is the album view activity, which holds the action mode.
		action(medias.getContext(), R.id.menu_move);
		// Picks the first album the move dialog lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
	}

	private void back(Activity from, IntentForResult to, int code, Intent data) {
		// receiveResult matches the result to the given request intent and calls from's
		// onActivityResult.
		shadowOf(from).receiveResult(to.intent, code, data);
		Host.idle();
	}

	/** A grid's album tile: "name | count". */
	private static String tile(GridView grid, int i) {
		// getView with a null convertView renders a fresh tile each call, so this is the text the
		// tile shows, not a model field.
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textNameAlbum)).getText().toString();
	}

	/** The tiles' texts in name order. */
	private static List<String> tiles(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			out.add(tile(grid, i));
		// Sorting removes adapter order: ["Trip | 3", "Secret | 0"] becomes ["Secret | 0", "Trip |
		// 3"].
		Collections.sort(out);
		return out;
	}

	private static int indexOf(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (tile(grid, i).startsWith(name + " |")) return i;
		throw new AssertionError(name + " not in " + tiles(grid));
	}

	private static int at(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(((ModelMedia) grid.getAdapter().getItem(i)).getNameMedia())) return i;
		throw new AssertionError(name);
	}

	private static void longPress(AdapterView<?> grid, int i) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
	}

	private static void tap(AdapterView<?> grid, int i) {
		grid.performItemClick(null, i, i);
	}

	private static void ok() {
		// Presses the positive button of the most recently shown dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private void newAlbum(String name) {
		// The options menu of the current tab opens a dialog whose view is the name field.
		menu(R.id.menu_new_album);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		ok();
	}

	private static File vault(String path) {
		// The argument is appended to Config.getPathFinal(1) as is, so
		// vault("Trip/clip.mp4.GlusV") names a hidden copy.
		return new File(Config.getPathFinal(1) + path);
	}

	private static File stock(String path) {
		return new File(Host.root, path);
	}

	/** The device file is back and listed in MediaStore. */
	private boolean restored(String path) {
		// Both the file and a MediaStore entry are needed; a copied-back file that is not listed
		// does not count.
		return stock(path).exists() && DbProvider.getinstance(ctx).getMediaByUri(Uri.fromFile(stock(path))) != null;
	}

	private String toast(int id, int n) {
		// Fills the count into the string resource, e.g. toast_hide with 1.
		return String.format(ctx.getString(id), n);
	}

	@Test
	public void hiddenTabShowsTilesFiltersAndMakesNewAlbums() throws Exception {
		start("Trip");
		assertEquals(asList("Trip | 3"), tiles(hidden.mGridView));
		ModelAlbum trip = (ModelAlbum) hidden.mGridView.getAdapter().getItem(0);
		assertEquals(vault("Trip/clip.mp4.GlusV").getPath(), trip.getMediaOfAlbum().getPathMediaHidden());
		assertEquals("NONE", trip.getMediaOfAlbum().getPathMediaHidden4());
		filter(1);
		assertEquals(asList("Trip | 2"), tiles(hidden.mGridView));
		filter(2);
		assertEquals(asList("Trip | 1"), tiles(hidden.mGridView));
		filter(0);

		newAlbum("");
		assertEquals(ctx.getString(R.string.please_enter_name_album), ShadowToast.getTextOfLatestToast());
		newAlbum("Trip");
		assertEquals(ctx.getString(R.string.album_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DbHelper.getInstance(ctx).getAllAlbum().size());
		newAlbum("Secret");
		assertTrue(vault("Secret").isDirectory());
		assertTrue(DbHelper.getInstance(ctx).checkExistsAlbum("Secret"));
		assertEquals(asList("Secret | 0", "Trip | 3"), tiles(hidden.mGridView));
	}

	@Test
	public void addMediaHidesChosenDeviceMediaIntoDefaultAlbum() throws Exception {
		start();
		menu(R.id.menu_add_media);
		IntentForResult toPick = shadowOf(main).getNextStartedActivityForResult();
		ActivityGalleryForResult pick = Robolectric.buildActivity(ActivityGalleryForResult.class, toPick.intent).setup().get();
		GridView albums = (GridView) pick.findViewById(R.id.gridAlbum);
		tap(albums, indexOf(albums, "Party"));
		IntentForResult toView = shadowOf(pick).getNextStartedActivityForResult();
		ActivityAlbumViewForResult view = Robolectric.buildActivity(ActivityAlbumViewForResult.class, toView.intent).setup().get();
		GridView medias = (GridView) view.findViewById(R.id.gridMedia);
		tap(medias, at(medias, "cake.jpg"));
		action(view, R.id.menu_check_all); // the tapped photo is not taken twice
		action(view, R.id.menu_hide);
		assertEquals(toast(R.string.toast_hide, 1), ShadowToast.getTextOfLatestToast());
		// The action mode's done button hands the hidden media back.
		view.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
		assertTrue(view.isFinishing());
		back(pick, toView, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertTrue(pick.isFinishing());
		back(main, toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

		String name = ctx.getString(R.string.default_album);
		assertEquals(asList(name + " | 1"), tiles(hidden.mGridView));
		assertFalse(stock("Pictures/Party/cake.jpg").exists());
		assertNull(DbProvider.getinstance(ctx).getMediaByUri(Uri.fromFile(stock("Pictures/Party/cake.jpg"))));
		assertTrue(vault(name + "/cake.jpg.Glus").exists());
	}

	@Test
	public void hiddenAlbumViewSharesUnhidesDeletesAndMovesMedia() throws Exception {
		start("Trip");
		newAlbum("Secret");
		ActivityAlbumView view = openHidden("Trip");
		GridView medias = (GridView) view.findViewById(R.id.gridMedia);
		assertEquals(3, medias.getAdapter().getCount());

		longPress(medias, at(medias, "beach.jpg"));
		tap(medias, at(medias, "hill.jpg"));
		action(view, R.id.menu_share);
		IntentForResult chooser = shadowOf(view).getNextStartedActivityForResult();
		ArrayList<Uri> uris = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris)
			assertTrue(uri.getScheme().equals("file") && new File(uri.getPath()).length() > 0);
		back(view, chooser, Activity.RESULT_OK, null);

		longPress(medias, at(medias, "hill.jpg"));
		action(view, R.id.menu_unhide);
		assertEquals(toast(R.string.album_view_toast_unhide, 1), ShadowToast.getTextOfLatestToast());
		assertTrue(restored("DCIM/Trip/hill.jpg"));
		assertFalse(vault("Trip/hill.jpg.Glus").exists());

		longPress(medias, at(medias, "beach.jpg"));
		action(view, R.id.menu_delete);
		ok();
		assertFalse(vault("Trip/beach.jpg.Glus").exists() || stock("DCIM/Trip/beach.jpg").exists());

		longPress(medias, at(medias, "clip.mp4"));
		move(medias);
		assertEquals(0, medias.getAdapter().getCount());
		DbHelper db = DbHelper.getInstance(ctx);
		assertEquals(0, db.getAllMedia(db.getIdAlbumByNameAlbum("Trip")).size());
		assertEquals("clip.mp4", db.getAllMedia(db.getIdAlbumByNameAlbum("Secret")).get(0).getNameMedia());

		back(main, opened, Activity.RESULT_CANCELED, null);
		assertEquals(asList("Secret | 1", "Trip | 0"), tiles(hidden.mGridView));
	}

	@Test
	public void hiddenAlbumsActionModeSharesUnhidesAndDeletes() throws Exception {
		start("Trip", "Party");
		assertEquals(asList("Party | 1", "Trip | 3"), tiles(hidden.mGridView));
		// Under Photos the photos are shared and go back; the album keeps its video, listed under All.
		filter(1);
		longPress(hidden.mGridView, indexOf(hidden.mGridView, "Trip"));
		action(hidden, R.id.menu_share);
		Intent send = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		action(hidden, R.id.menu_unhide);
		assertEquals(toast(R.string.toast_unhide_album, 1), ShadowToast.getTextOfLatestToast());
		assertTrue(restored("DCIM/Trip/beach.jpg") && restored("DCIM/Trip/hill.jpg"));
		// The unhidden albums' names reach this app alone.
		List<Intent> told = new ArrayList<Intent>();
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("action_send_arr_album_hidden_to_stock".equals(b.getAction())) told.add(b);
		assertEquals(1, told.size());
		assertEquals(ctx.getPackageName(), told.get(0).getPackage());
		assertFalse(restored("DCIM/Trip/clip.mp4"));
		filter(0);
		assertEquals(asList("Party | 1", "Trip | 1"), tiles(hidden.mGridView));

		// Delete under Videos empties Trip: its row and folder go.
		filter(2);
		longPress(hidden.mGridView, indexOf(hidden.mGridView, "Trip"));
		action(hidden, R.id.menu_delete);
		ok();
		assertFalse(vault("Trip").exists());
		filter(0);
		assertEquals(asList("Party | 1"), tiles(hidden.mGridView));
		longPress(hidden.mGridView, 0);
		action(hidden, R.id.menu_delete);
		ok();
		assertEquals(toast(R.string.toast_delete_album, 1), ShadowToast.getTextOfLatestToast());
		assertFalse(vault("Party").exists());
		assertEquals(0, DbHelper.getInstance(ctx).getAllAlbum().size());
		assertEquals(0, hidden.mGridView.getAdapter().getCount());
	}

	/** Unhiding brings each media back to its own stock folder, made again when it was removed. */
	@Test
	public void unhideRemakesEveryStockFolder() throws Exception {
		start("Trip", "Party");
		moveFromTrip("clip.mp4");
		// The person clears the emptied folders.
		assertTrue(stock("DCIM/Trip").delete() && stock("Pictures/Party").delete());

		longPress(hidden.mGridView, indexOf(hidden.mGridView, "Party"));
		action(hidden, R.id.menu_unhide);
		// Party now holds media from two stock folders, and each is restored to its own.
		assertTrue(restored("DCIM/Trip/clip.mp4") && restored("Pictures/Party/cake.jpg"));
	}

	/** A capture from the Hidden tab counts in the camera album's tile once its album view closes. */
	@Test
	public void captureFromHiddenTabCountsInItsTile() throws Exception {
		// Opening and closing Trip first lets the capture run after an album view has come and
		// gone.
		start("Trip", "Party");
		openHidden("Trip");
		back(main, opened, Activity.RESULT_CANCELED, null);

		// The capture result starts the camera album's view, which is answered with a cancel so
		// the tiles are reloaded before they are read.
		menu(R.id.menu_camera);
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		// The camera writes the picture where the capture intent asks.
		OutputStream out = ctx.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		Host.idle();
		back(main, shadowOf(main).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
		assertEquals(asList(ctx.getString(R.string.hidden_camera) + " | 1", "Party | 1", "Trip | 3"), tiles(hidden.mGridView));
	}
}
