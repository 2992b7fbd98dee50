/*
 * Runs the app's first launch end to end, saving a shot at each step. The main screen leads to the
 * welcome screen, the test taps its start button and hands the result back, then checks the album
 * grid, tabs and navigation list.
 */
package com.jalvoto.gallery;

import android.widget.GridView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ir.jalvoto.gallery.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launches the app as a person would and saves a PNG of each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherOpensMainScreenWithTabsAndAlbums() throws Exception {
		Host.mountWithMedia();
		FragmentActivityMain main = Host.start();
		Host.shot(main, "1-main-first-run");
		ActivityWellcome wellcome = (ActivityWellcome) Host.follow(main, ActivityWellcome.class);
		Host.shot(wellcome, "2-wellcome");
		wellcome.findViewById(R.id.buttonStart).performClick();
		// Robolectric does not deliver activity results itself, so the test takes the intent the
		// main screen started for a result and returns RESULT_OK to it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, wellcome.RESULT_OK, null);
		// Closes the drawer so the third shot and the view lookups see the main content.
		FragmentActivityMain.mDrawerLayout.closeDrawers();
		Host.idle();
		Host.shot(main, "3-main");

		GridView grid = (GridView) main.findViewById(R.id.gridAlbum);
		assertEquals(2, grid.getAdapter().getCount());
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(R.id.tabs);
		assertTrue(tabs.getChildCount() > 0);
		assertTrue(main.getSupportActionBar().getNavigationItemCount() == 3);
	}
}
