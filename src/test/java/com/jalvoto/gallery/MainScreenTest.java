/*
 * Checks the main screen and what it leads to, under Robolectric with native graphics: missing or
 * returning storage, album tiles and the filter across the device and hidden tabs, grid or list
 * layout, app settings (storage move, scroll effect, translation, language), themes, the drawer's
 * about, rate and exit rows, and the crash screen. Each test sets storage and the media provider
 * through Host, usually opens main as a returning user with protection off, and reads views and
 * adapters directly. Screens the app starts are built from the started intent, and settings
 * results go back through receiveResult.
 */
package com.jalvoto.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.jalvoto.gallery.adapter.AlbumViewMediaAdapter;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.mediastore.MediaStoreProvider;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelDrawer;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;
import com.jalvoto.gallery.model.ModelThemes;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.preference.IntPref;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.service.ReceiverSdCard;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.ExceptionHandler;
import com.jalvoto.gallery.util.Util;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * Gives the storage test a card directory that starts out missing and is removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when the test object is made, before a test changes them. restore() puts both back
	 * so a changed card path or locale does not reach the next test.
	 */
	private final String card = Config.PATH_EXTERNAL;
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Config.PATH_EXTERNAL = card;
		Locale.setDefault(locale);
	}

	@Test
	public void withoutStorageTheNoSdCardScreenOpens() throws Exception {
		// Only reset is called, with no provider or media. With storage unmounted, the launcher
		// screen leads to the no-card screen.
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Host.follow(Host.start(), ActivityNoSdCard.class);
		// Clears earlier starts so the next check only sees what the broadcast started.
		shadowOf(app()).clearNextStartedActivities();
		// Robolectric registers the manifest filter without its file scheme, so the broadcast goes without a Uri.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		Host.idle();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActivityNoSdCard.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A mounted event, delivered straight to a new receiver, starts nothing.
		new ReceiverSdCard().onReceive(app(), new Intent(Intent.ACTION_MEDIA_MOUNTED));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Storage back after a start without it builds the main screen anew; a restore without it asks for storage. */
	@Test
	public void storageBackAfterAStartWithoutItOrGoneAtARestore() throws Exception {
		Host.mountWithMedia();
		// Storage goes away after the media are set up, so the main screen built below asks for
		// storage with a result request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Intent toMain = shadowOf(Robolectric.buildActivity(ActivityMain.class, launcher).setup().get()).getNextStartedActivity();
		ActivityController<FragmentActivityMain> bare = Robolectric.buildActivity(FragmentActivityMain.class, toMain).setup();
		IntentForResult noCard = shadowOf(bare.get()).getNextStartedActivityForResult();
		assertEquals(ActivityNoSdCard.class.getName(), noCard.intent.getComponent().getClassName());
		// Storage returns before the no-card screen comes back cancelled. The queue is cleared so
		// only the restart shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bare.pause();
		shadowOf(bare.get()).receiveResult(noCard.intent, Activity.RESULT_CANCELED, null);
		shadowOf(bare.get()).clearNextStartedActivities();
		bare.resume();
		// The bare main screen finishes and starts a fresh copy of itself, whose pager then has an
		// adapter.
		assertTrue(bare.get().isFinishing());
		Intent again = shadowOf(bare.get()).getNextStartedActivity();
		assertEquals(FragmentActivityMain.class.getName(), again.getComponent().getClassName());
		ActivityController<FragmentActivityMain> built = Robolectric.buildActivity(FragmentActivityMain.class, again).setup();
		assertNotNull(((ViewPager) built.get().findViewById(R.id.pager)).getAdapter());

		Bundle state = new Bundle();
		// Saved state goes to a new instance while storage is unmounted again, and the restored
		// screen must ask for the card too.
		built.saveInstanceState(state).pause().stop().destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FragmentActivityMain restored = Robolectric.buildActivity(FragmentActivityMain.class, again).setup(state).get();
		assertEquals(ActivityNoSdCard.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryTilesAndTheFilterReloadBothTabs() throws Exception {
		Host.mountWithMedia();
		// Adds p1 to p4 dated 5001 to 5004, so Party holds cake plus four, five media in all.
		for (int i = 1; i <= 4; i++)
			Host.photo("Pictures/Party", "p" + i + ".jpg", 5000 + i);
		// An empty file inserted as a video with no date taken, which forms a new album, Film.
		File reel = new File(Host.root, "Movies/Film/reel.mp4");
		reel.getParentFile().mkdirs();
		reel.createNewFile();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, reel.getPath());
		app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		FragmentActivityMain main = returning();
		GridView gallery = (GridView) main.findViewById(R.id.gridAlbum);
		// Trip holds beach, hill and the clip, so its count is 3.
		assertEquals("[Film | 1, Party | 5, Trip | 3]", tiles(gallery).toString());
		// Up to four previews, newest first; the tile's last image shows the clip, under its play icon.
		assertEquals("[clip.mp4, hill.jpg, beach.jpg, NONE]", previews(album(gallery, "Trip")));
		// Party has five media but four preview slots: p4 (5004) down to p1 (5001) fill them, and
		// cake (3000) drops out.
		assertEquals("[p4.jpg, p3.jpg, p2.jpg, p1.jpg]", previews(album(gallery, "Party")));
		View tile = gallery.getAdapter().getView(at(gallery, "Trip"), null, gallery);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.imagePlay4).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.imagePlay).getVisibility());

		// Hide the whole Trip album, then walk the filter: each choice reloads both tabs.
		new Util.HiddenMedia(main, DbProvider.getinstance(main).getAllMedias(album(gallery, "Trip").getIdAlbum()), null, 0,
				false, r -> {
				}).execute();
		GridView hidden = hiddenGrid(main);
		// Navigation items, as the loop uses them: 1 photos, 2 videos, 0 all.
		int[] photosVideosAll = { 1, 2, 0 };
		// With Trip hidden: photos leave Party 5 on the device tab and Trip's two photos hidden;
		// videos leave Film 1 and the clip hidden; all shows Film and Party, with Trip's 3 hidden.
		String[][] expected = { { "[Party | 5]", "[Trip | 2]" }, { "[Film | 1]", "[Trip | 1]" }, { "[Film | 1, Party | 5]", "[Trip | 3]" } };
		for (int i = 0; i < 3; i++) {
			// Selecting a navigation item applies the filter, and idle lets both tabs reload
			// before they are read.
			main.getSupportActionBar().setSelectedNavigationItem(photosVideosAll[i]);
			Host.idle();
			assertEquals(expected[i][0], tiles(gallery).toString());
			assertEquals(expected[i][1], tiles(hidden).toString());
		}
	}

	@Test
	public void noDeviceMediaShowsTheEmptyText() throws Exception {
		Host.reset();
		// The same setup as mountWithMedia minus the sample media, so the provider has no rows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		FragmentActivityMain main = returning();
		assertEquals(0, ((GridView) main.findViewById(R.id.gridAlbum)).getAdapter().getCount());
		TextView empty = (TextView) main.findViewById(R.id.textEmpty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(main.getString(R.string.empty_album), text(empty));
	}

	@Test
	public void gridOrListIsKeptAfterRestart() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = returning();
		int columns = main.getResources().getInteger(R.integer.number_columns_album);
		assertEquals(columns, ((GridView) main.findViewById(R.id.gridAlbum)).getNumColumns());
		// Choosing list finishes main and starts it anew; both grids then have one column.
		main.findViewById(R.id.radList).performClick();
		assertTrue(main.isFinishing());
		FragmentActivityMain list = (FragmentActivityMain) Host.follow(main, FragmentActivityMain.class);
		assertEquals(1, ((GridView) list.findViewById(R.id.gridAlbum)).getNumColumns());
		assertEquals(1, hiddenGrid(list).getNumColumns());

		// A fresh launch keeps the list choice: one column, two albums (Trip and Party), and
		// radList checked.
		FragmentActivityMain again = Host.start();
		GridView grid = (GridView) again.findViewById(R.id.gridAlbum);
		assertEquals(1, grid.getNumColumns());
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(((RadioButton) again.findViewById(R.id.radList)).isChecked());
		again.findViewById(R.id.radGrid).performClick();
		FragmentActivityMain back = (FragmentActivityMain) Host.follow(again, FragmentActivityMain.class);
		assertEquals(columns, ((GridView) back.findViewById(R.id.gridAlbum)).getNumColumns());
	}

	@Test
	public void appSettingsStorageEffectTranslateAndLanguage() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = returning();
		ModelAlbum trip = album((GridView) main.findViewById(R.id.gridAlbum), "Trip");
		// Hides Trip's two photos, which land under storage 1 with the name shown on the next
		// line.
		new Util.HiddenMedia(main, DbProvider.getinstance(main).getAllPhotos(trip.getIdAlbum()), null, 0, false, r -> {
		}).execute();
		File internal = new File(Config.getPathFinal(1) + "Trip/beach.jpg.Glus");
		assertTrue(internal.exists());
		AppSettings settings = openSettings(main);

		// A missing card is refused; once it is there, the hidden media and their album move to it and back.
		File card = new File(tmp.getRoot(), "card");
		// Points the card path at a directory that does not exist yet.
		Config.PATH_EXTERNAL = card.getPath();
		// Row 0 is storage; entry 1 would pick the card.
		choose(settings, 0, 1);
		assertEquals(settings.getString(R.string.not_found_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals("1", StringPref.getPreference(main, "storage", "1"));
		assertEquals(settings.getString(R.string.internal), settings.findPreference("storage").getSummary());
		assertFalse(card.exists());
		card.mkdirs();
		DbHelper db = DbHelper.getInstance(main);
		// Moves to the card (2) and back (1); the entry is storage - 1, and each move asks for a
		// confirm. 3 - storage is the other storage, so the album is counted on exactly one side.
		for (int storage : new int[] { 2, 1 }) {
			choose(settings, 0, storage - 1);
			ok(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(String.valueOf(storage), StringPref.getPreference(main, "storage", "1"));
			assertTrue(new File(Config.getPathFinal(storage) + "Trip/beach.jpg.Glus").exists());
			assertEquals(storage == 1, internal.exists());
			assertEquals(1, db.getAllAlbum(storage).size());
			assertEquals(0, db.getAllAlbum(3 - storage).size());
		}

		// The scroll effect: None shows the media adapter as it is; Fade in stays understood in another language.
		choose(settings, 1, 0);
		assertTrue(mediaAdapter(main, "Trip") instanceof AlbumViewMediaAdapter);
		choose(settings, 1, 2);
		String fade = settings.getResources().getStringArray(R.array.listEffectScrollValues)[2];
		assertEquals(fade, PreferenceManager.getDefaultSharedPreferences(main).getString("effectScroll", null));
		assertEquals(fade, settings.findPreference("effectScroll").getSummary());

		// Row 3 has no list, so entry -1 only taps it. The tap opens the translation page as a
		// result request.
		choose(settings, 3, -1);
		Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW + " " + settings.getString(R.string.url_translate), page.getAction() + " " + page.getDataString());

		// Row 2, entry 1 changes the language and asks for a restart.
		choose(settings, 2, 1);
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.you_should_restart_app), shadowOf(restart).getMessage().toString());
		ok(restart);
		assertTrue(settings.isFinishing());
		// Handing the settings result to main finishes main and starts it again in the new
		// language.
		shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		assertTrue(main.isFinishing());
		FragmentActivityMain reloaded = (FragmentActivityMain) Host.follow(main, FragmentActivityMain.class);
		assertEquals("vi", reloaded.getResources().getConfiguration().locale.getLanguage());
		// The hidden tab's title now comes from the Vietnamese resources.
		assertEquals("Đã ẩn", ((ViewPager) reloaded.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		// Fade in, chosen before the language switch, still wraps the album adapter.
		assertTrue(mediaAdapter(reloaded, "Trip") instanceof AlphaInAnimationAdapter);
	}

	@Test
	public void eachThemeIsStoredAndTheAppReloadsInItsColours() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = returning();
		int shown = 0;
		for (String name : main.getResources().getStringArray(R.array.listThemes)) {
			shown = pickTheme(main, name);
			// Each pick is stored at once: the colour the row shows is what Util.getColorTheme
			// reads back.
			assertEquals(name, shown, Util.getColorTheme(main));
		}
		// The last row is cyan, code 8.
		assertEquals(8, IntPref.getPreference(main, "key_theme", 1));
		// The reloaded screen reads the stored theme: its tab indicator has the last colour and
		// its theme is Theme_Cyan.
		FragmentActivityMain reloaded = (FragmentActivityMain) Host.follow(main, FragmentActivityMain.class);
		assertEquals(shown, ((PagerSlidingTabStrip) reloaded.findViewById(R.id.tabs)).getIndicatorColor());
		assertEquals((long) R.style.Theme_Cyan, (long) shadowOf(reloaded).callGetThemeResId());
	}

	@Test
	public void aboutRateAndExitFromTheDrawer() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = returning();
		drawer(main, R.string.about);
		ActivityAbout about = (ActivityAbout) Host.follow(main, ActivityAbout.class);
		assertEquals(about.getString(R.string.app_name), text(about.findViewById(R.id.textAppName)));
		// The version text is the about_version format filled with "1.0".
		assertEquals(String.format(about.getString(R.string.about_version), "1.0"), text(about.findViewById(R.id.textVersion)));

		drawer(main, R.string.rate);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=" + main.getPackageName(), market.getAction() + " " + market.getDataString());

		// The exit row finishes main.
		main.findViewById(R.id.linearExit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUncaughtExceptionOpensTheCrashScreen() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = returning();
		// Opening main installs an ExceptionHandler as the default handler. A separate instance is
		// called directly with the test's own thread.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		new ExceptionHandler(main.getApplicationContext(), false).uncaughtException(Thread.currentThread(),
				new IllegalStateException("broken album"));
		Intent crash = shadowOf(main).getNextStartedActivity();
		assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityException screen = Robolectric.buildActivity(ActivityException.class, crash).setup().get();
		String trace = text(screen.findViewById(R.id.textTrace));
		// The trace opens with the exception line and includes this test class, where the
		// exception was created.
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: broken album"));
		assertTrue(trace, trace.contains("at " + getClass().getName()));
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A returning user with protection off: the main screen opens straight away. */
	private static FragmentActivityMain returning() {
		BooleanPref.setPreference(app(), "key_wellcome", false);
		DbHelper.getInstance(app()).insertValue("key_enable_protect", "9c645dd939d6a34ab3594d43ffaabf9b");
		FragmentActivityMain main = Host.start();
		// Lets the album load finish before callers read the grid.
		Host.idle();
		return main;
	}

	private static void drawer(FragmentActivityMain main, int name) {
		ListView list = (ListView) main.findViewById(R.id.listViewDrawer);
		// Matches rows by ModelDrawer name and clicks each match with that row's own view.
		for (int i = 0; i < list.getCount(); i++)
			if (((ModelDrawer) list.getItemAtPosition(i)).getName().equals(main.getString(name)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Picks a row of the drawer's theme dialog, confirms it, and returns the colour the row shows. */
	private static int pickTheme(FragmentActivityMain main, String name) {
		drawer(main, R.string.theme);
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
		int i = 0;
		// The name has to be a row of the list, or the loop runs past its end.
		while (!((ModelThemes) list.getItemAtPosition(i)).getText().equals(name))
			i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Returns the colour value the chosen row carries, for comparison with what the app
		// stores.
		return ((ModelThemes) list.getItemAtPosition(i)).getTheme();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static AppSettings openSettings(FragmentActivityMain main) {
		drawer(main, R.string.app_settings);
		// Settings is started for a result; building it from that intent lets a test hand its
		// result back to main later.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AppSettings.class, open).setup().get();
	}

	/** Taps a setting and, for a list (entry >= 0), picks one entry in its dialog. */
	private static void choose(AppSettings settings, int row, int entry) {
		ListView list = settings.getListView();
		// Clicks the row by index with its own view. An entry below zero only taps the row, with
		// no dialog pick.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Host.idle();
		if (entry >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Host.idle();
	}

	/** The adapter of the media grid that a tap on the device album's tile opens. */
	private static android.widget.ListAdapter mediaAdapter(FragmentActivityMain main, String name) {
		GridView grid = (GridView) main.findViewById(R.id.gridAlbum);
		// Clears queued starts so follow reads the album-view start made by this tap.
		shadowOf(main).clearNextStartedActivities();
		grid.performItemClick(null, at(grid, name), 0);
		return ((GridView) Host.follow(main, ActivityAlbumView.class).findViewById(R.id.gridMedia)).getAdapter();
	}

	private static GridView hiddenGrid(FragmentActivityMain main) {
		// Finds the hidden tab among the attached fragments and reads its grid field directly.
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof HiddenGalleryFragment)
				return ((HiddenGalleryFragment) f).mGridView;
		throw new AssertionError("no hidden tab");
	}

	private static List<String> tiles(GridView grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(text(grid.getAdapter().getView(i, null, grid).findViewById(R.id.textNameAlbum)));
		// Sorted so the check does not depend on the adapter's order.
		Collections.sort(names);
		return names;
	}

	private static int at(GridView grid, String name) {
		int i = 0;
		// Linear search by album name; the name has to be present.
		while (!((ModelAlbum) grid.getAdapter().getItem(i)).getNameAlbum().equals(name))
			i++;
		return i;
	}

	private static ModelAlbum album(GridView grid, String name) {
		return (ModelAlbum) grid.getAdapter().getItem(at(grid, name));
	}

	private static String previews(ModelAlbum album) {
		ModelMediaOfAlbum m = album.getMediaOfAlbum();
		List<String> names = new ArrayList<String>();
		// Collects the file names of the four preview paths in slot order.
		for (String path : new String[] { m.getPathMediaStock(), m.getPathMediaStock2(), m.getPathMediaStock3(), m.getPathMediaStock4() })
			names.add(new File(path).getName());
		return names.toString();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
