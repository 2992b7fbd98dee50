/*
 * Robolectric tests for the storage layer. They cover DbHelper's key-value, password, album and
 * media tables, and DbProvider's MediaStore queries over the files Host.mountWithMedia provides.
 * They also cover Config's paths and language, Md5, and Util.WipeData. Most tests call the stores
 * directly. The last one hides two albums through the Gallery tab first, then checks that the
 * listed hidden files and rows are gone after WipeData.
 */
package com.jalvoto.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.Md5;
import com.jalvoto.gallery.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import ir.jalvoto.gallery.R;

import static org.junit.Assert.*;

/** The hidden store, the device store and the utilities the screens rest on, and the wipe of hidden data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataLayerTest {
	/**
	 * Two protect values for the key key_enable_protect. A fresh store reports ON.
	 */
	private static final String ON = "f632fa6f8c3d5f551c5df867588381ab";
	private static final String OFF = "9c645dd939d6a34ab3594d43ffaabf9b";

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a media row whose name and paths derive from its id: id 3 gives m3, /s/m3 and /h/m3.
	 */
	private static ModelMedia media(long id, long idAlbum, int type, String date) {
		ModelMedia m = new ModelMedia();
		m.setIdMedia(id);
		m.setIdAlbum(idAlbum);
		m.setNameMedia("m" + id);
		m.setPathMediaStock("/s/m" + id);
		m.setPathMediaHidden("/h/m" + id);
		m.setDate(date);
		m.setTypeMedia(type);
		return m;
	}

	@Test
	public void keyValuesProtectAndPassword() {
		DbHelper db = DbHelper.getInstance(ctx);
		assertEquals(ON, db.getValueProtect());
		assertNull(db.getPassword());
		// Writing the same key twice keeps the last value.
		db.insertValue("key_enable_protect", ON);
		db.insertValue("key_enable_protect", OFF);
		assertEquals(OFF, db.getValueProtect());
		// as the pattern lock and then the classic password store it
		db.insertValuePassword("key_pass", "0123", 1);
		assertEquals(1, db.getPassword().getType());
		assertEquals("0123", db.getPassword().getmPassword());
		// Updating the password replaces both text and type in place and leaves the protect value
		// untouched.
		db.updateValuePassword("key_pass", "abc", 2);
		assertEquals(2, db.getPassword().getType());
		assertEquals("abc", db.getPassword().getmPassword());
		assertEquals(OFF, db.getValueProtect());
	}

	@Test
	public void hiddenAlbumsCountsPreviewsAndLists() {
		DbHelper db = DbHelper.getInstance(ctx);
		// list getters on an empty store
		assertEquals(0, db.getAllAlbum().size());
		assertEquals(0, db.getAllAlbum(1).size());
		assertEquals(0, db.getAllMedia(5).size());
		assertEquals(0, db.getAllAlbumByNameAlbum("Trip").size());
		assertEquals(0, db.getAllAlbumVideosNameAlbum(true, "Trip", null).size());
		// Missing names give -1 and false, and an unknown album's preview keeps its NONE slots.
		assertEquals(-1, db.getIdAlbumByNameAlbum("Trip"));
		assertFalse(db.checkExistsAlbum("Trip"));
		assertEquals("NONE", db.getMediaOfAlbum(5).getPathMediaHidden());

		ModelAlbum a = new ModelAlbum();
		// The store keeps the caller's id, even a negative one, and later lookups return it.
		a.setIdAlbum(-77L);
		a.setNameAlbum("Trip");
		a.setPathAlbum("/h/Trip");
		a.setTypeStorage(2);
		db.insertAlbum(a);
		assertTrue(db.checkExistsAlbum("Trip"));
		assertEquals(-77L, db.getIdAlbumByNameAlbum("Trip"));
		assertEquals(1, db.getAllAlbum(2).size());
		assertEquals(0, db.getAllAlbum(1).size());
		// The album cursor's columns are id, name and path, in that order.
		Cursor c = db.getCursorAlbumPhotos();
		assertTrue(c.moveToFirst());
		assertEquals(-77L, c.getLong(0));
		assertEquals("Trip", c.getString(1));
		assertEquals("/h/Trip", c.getString(2));
		c.close();

		// dates compare as numbers: 900 is older than 1000
		String[] dates = { "900", "1000", "3000", "2000", "5000" };
		// Ids 1 to 5 get dates 900, 1000, 3000, 2000 and 5000, and only id 5 is a video. Sorted
		// newest first by number, the order is 5, 3, 4, 2, 1. Text order would instead put 900
		// ahead of 5000.
		for (int i = 1; i <= 5; i++)
			db.insertMedia(media(i, -77L, i == 5 ? 2 : 1, dates[i - 1]));
		db.insertMedia(media(9, 8L, 1, "9999")); // another album
		// Counts are per album, so media 9 in album 8 is not included.
		assertEquals(4, db.getNumberPhoto(-77L));
		assertEquals(1, db.getNumberVideo(-77L));
		assertEquals(5, db.getAllAlbumByNameAlbum("Trip").get(0).getNumberMedia());
		assertEquals(4, db.getAllAlbumPhotosByNameAlbum(false, "Trip").get(0).getNumberMedia());
		// With false the count covers only the four photos, and with true it covers all five
		// media.
		assertEquals(5, db.getAllAlbumPhotosByNameAlbum(true, "Trip").get(0).getNumberMedia());
		assertEquals(1, db.getAllAlbumVideosNameAlbum(false, "Trip", null).get(0).getNumberMedia());
		// Passing a list that already holds Trip makes this call return no album.
		assertEquals(0, db.getAllAlbumVideosNameAlbum(false, "Trip", db.getAllAlbum()).size());

		// Preview slots follow the date order: 5 (the video), 3, 4, 2. Media 1 is fifth and left
		// out.
		ModelMediaOfAlbum p = db.getMediaOfAlbum(-77L);
		assertEquals(5, p.getIdMedia());
		assertTrue(p.isVideo());
		assertEquals(3, p.getIdMedia2());
		assertEquals(4, p.getIdMedia3());
		assertEquals(2, p.getIdMedia4());
		// The video preview holds only media 5, and the other slots stay NONE.
		ModelMediaOfAlbum v = db.getMediaOfAlbumVideo(-77L);
		assertEquals("/h/m5", v.getPathMediaHidden());
		assertEquals("NONE", v.getPathMediaHidden2());
		assertEquals("NONE", v.getPathMediaHidden4());
		// Photo previews skip the video, so the slots run 3, 4, 2, 1.
		ModelMediaOfAlbum ph = db.getMediaOfAlbumPhoto(-77L);
		assertEquals("/h/m3", ph.getPathMediaHidden());
		assertEquals("/h/m1", ph.getPathMediaHidden4());

		// The wipe also clears the media of album 8, though no album row exists for it.
		db.wipeDataBase();
		assertEquals(0, db.getAllAlbum().size());
		assertEquals(0, db.getAllMedia(-77L).size());
		assertEquals(0, db.getAllMedia(8L).size());
	}

	@Test
	public void deviceAlbumsByBucketAndMediaByUri() throws Exception {
		Host.mountWithMedia();
		DbProvider dp = DbProvider.getinstance(ctx);
		long trip = -1, party = -1;
		// Column 0 is the bucket name and column 1 the bucket id. The mounted files form two
		// buckets, Trip and Party.
		Cursor c = dp.getCursorAlbumPhotos();
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			if ("Trip".equals(c.getString(0)))
				trip = c.getLong(1);
			else if ("Party".equals(c.getString(0)))
				party = c.getLong(1);
		}
		c.close();
		assertTrue(trip != -1 && party != -1 && trip != party);
		// Only Trip has a video, so the video-album cursor has one row.
		c = dp.getCursorAlbumVideos(true);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(trip, c.getLong(1));
		c.close();
		assertEquals(2, dp.numberPhoto(trip));
		assertEquals(1, dp.numberVideo(trip));
		assertEquals(1, dp.numberPhoto(party));
		assertEquals(0, dp.numberVideo(party));
		ModelAlbum tripAlbum = dp.getAllAlbumByNameAlbum(trip).get(0);
		assertEquals("Trip", tripAlbum.getNameAlbum());
		assertEquals(3, tripAlbum.getNumberMedia());
		// An unknown bucket id yields an empty list, and Party has no videos.
		assertEquals(0, dp.getAllAlbumByNameAlbum(12345L).size());
		assertEquals(0, dp.getAllVideos(party).size());
		ModelMediaOfAlbum prev = tripAlbum.getMediaOfAlbum();
		// Slot 1 is the newest, clip.mp4. With only three media in Trip, slot 4 stays NONE.
		assertTrue(prev.getPathMediaStock().endsWith("clip.mp4"));
		assertTrue(prev.isVideo());
		assertTrue(prev.getPathMediaStock3().endsWith("beach.jpg"));
		assertEquals("NONE", prev.getPathMediaStock4());

		File clip = new File(Host.root, "DCIM/Trip/clip.mp4");
		ModelMedia byFile = dp.getMediaByUri(Uri.fromFile(clip));
		assertEquals("clip.mp4", byFile.getNameMedia());
		assertTrue(byFile.isVideo && byFile.isVideo());
		assertEquals(trip, byFile.getIdAlbum());
		long cakeId = dp.getAllPhotos(party).get(0).getIdMedia();
		ModelMedia byContent = dp.getMediaByUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cakeId));
		assertEquals(new File(Host.root, "Pictures/Party/cake.jpg").getAbsolutePath(), byContent.getPathMediaStock());
		assertFalse(byContent.isVideo);
		assertEquals("Party", byContent.getNameAlbum());
		assertNull(dp.getMediaByUri(Uri.fromFile(new File(Host.root, "DCIM/none.jpg"))));
		assertNull(dp.getMediaByUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999)));
	}

	@Test
	public void configPathsLanguageAndMd5() {
		String internal = Config.getPathFinal(1);
		assertTrue(internal.endsWith(File.separator));
		assertTrue(internal.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator));
		// PATH_EXTERNAL is static and shared, so it is restored in finally and later tests see the
		// original root.
		String saved = Config.PATH_EXTERNAL;
		try {
			Config.PATH_EXTERNAL = new File(ctx.getCacheDir(), "card").getAbsolutePath();
			String card = Config.getPathFinal(2);
			assertTrue(card.endsWith(File.separator));
			assertTrue(card.startsWith(Config.PATH_EXTERNAL + File.separator));
			assertFalse(card.equals(internal));
		} finally {
			Config.PATH_EXTERNAL = saved;
		}

		// Any value other than "1" selects a non-English locale, while "1" selects English.
		StringPref.setPreference(ctx, "language", "2");
		Config.setLanguage(ctx);
		assertNotEquals("en", ctx.getResources().getConfiguration().locale.getLanguage());
		StringPref.setPreference(ctx, "language", "1");
		Config.setLanguage(ctx);
		assertEquals("en", ctx.getResources().getConfiguration().locale.getLanguage());

		// Digests of "hello" and of empty input, checked as fixed 32-digit values.
		assertEquals("5d41402abc4b2a76b9719d911017c592", Md5.md5("hello"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.md5(""));
	}

	/** Hidden through the Gallery tab, then Util.WipeData removes every hidden file and row. */
	@Test
	public void wideDataWipesHiddenFilesAndRows() throws Exception {
		Host.mountWithMedia();
		BooleanPref.setPreference(ctx, "key_wellcome", false);
		DbHelper db = DbHelper.getInstance(ctx);
		db.insertValue("key_enable_protect", OFF);
		FragmentActivityMain main = Host.start();
		Host.idle();
		GalleryFragment gallery = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof GalleryFragment)
				gallery = (GalleryFragment) f;
		GridView grid = (GridView) gallery.getView().findViewById(R.id.gridAlbum);
		assertEquals(2, grid.getAdapter().getCount());
		// Long-pressing tile 0 starts selection, clicking tile 1 adds it, and Hide then acts on
		// both albums.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		grid.getOnItemClickListener().onItemClick(grid, grid.getChildAt(1), 1, 1);
		gallery.new AnActionMode().onActionItemClicked(gallery.mActionMode, gallery.mActionMode.getMenu().findItem(R.id.menu_hide));
		Host.idle();

		ArrayList<File> hidden = new ArrayList<File>();
		ArrayList<ModelAlbum> albums = db.getAllAlbum();
		for (ModelAlbum album : albums) {
			hidden.add(new File(album.getPathAlbum()));
			for (ModelMedia m : db.getAllMedia(album.getIdAlbum())) {
				hidden.add(new File(m.getPathMediaHidden()));
				if (!m.isVideo())
					hidden.add(new File(m.getPathMediaHidden() + ".Glus_Thumb"));
			}
		}
		// Two album folders, four media files, and one .Glus_Thumb file for each of the three
		// photos. The video has no thumbnail file.
		assertEquals(2 + 4 + 3, hidden.size());
		for (File f : hidden)
			assertTrue(f + " missing", f.exists());

		final boolean[] done = { false };
		// The callback sets done, which shows WipeData reached its completion.
		new Util.WipeData(main, o -> done[0] = true).execute();
		Host.idle();
		assertTrue(done[0]);
		for (File f : hidden)
			assertFalse(f + " left", f.exists());
		assertEquals(0, db.getAllAlbum().size());
		for (ModelAlbum album : albums)
			assertEquals(0, db.getAllMedia(album.getIdAlbum()).size());
		// The key-value row survives the wipe.
		assertEquals(OFF, db.getValueProtect());
	}
}
