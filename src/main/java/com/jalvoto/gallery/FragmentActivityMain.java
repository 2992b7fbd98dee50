/*
 * Main gallery screen. On create it applies the saved theme, fills an action-bar list navigation,
 * and, when external storage is writable, seeds two database values and builds a two-page pager
 * holding a gallery fragment and a hidden-gallery fragment; then it either handles an incoming
 * share intent or wires up the side drawer. Without writable storage it opens a no-storage screen
 * instead, and onResume rebuilds the activity once storage is back. Theme and view-style choices
 * are saved to preferences and applied by reloadApp, which restarts the activity and makes the
 * next onResume skip the password check once. The static IS_START_PASSWORD is set true by every
 * onPause and cleared by onActivityResult, so coming back from a child screen started for a result
 * does not prompt for unlock (for codes 6 to 8 only on RESULT_OK).
 */
package com.jalvoto.gallery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvoto.gallery.adapter.DrawerAdapter;
import com.jalvoto.gallery.adapter.ThemesAdapter;
import com.jalvoto.gallery.adapter.ViewPagerAdapter;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelDrawer;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.model.ModelThemes;
import com.jalvoto.gallery.preference.BooleanPref;
import com.jalvoto.gallery.preference.IntPref;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.Md5;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.StorageHelper;
import com.jalvoto.gallery.util.Util;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

/**
 * Serves as its own listener for the exit and home drawer rows, the grid/list radio buttons, the
 * action-bar list navigation and the pager's page events.
 */
public class FragmentActivityMain extends SherlockFragmentActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener {
	private ActionBar mActionBar;
	private ListView mDrawerList;
	/**
	 * Static and public so it can be reached through the class; it is assigned only on onCreate's
	 * non-share path, and each new instance overwrites it.
	 */
	public static DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout mLinearExit, mLinearHome;
	private DrawerAdapter mDrawerAdapter;
	/**
	 * When true, the next onResume that is not a welcome or reload pass runs the password check.
	 */
	public static boolean IS_START_PASSWORD = true;
	// Set when onCreate opens the no-storage screen, so the onResume right after it opens no second one.
	private boolean isStartNoSdCard;
	public PasswordManager mPasswordManager;
	private StorageHelper mStorageHelper;
	private String[] listNavigation;
	private DbHelper mDbHelper;
	private ArrayList<ModelDrawer> arrDrawers;
	private ViewPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;
	private HiddenGalleryFragment hiddenGalleryFragment;
	private GalleryFragment galleryFragment;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private String[] listViewPager;
	private ArrayList<Fragment> mArrFragments;
	private DbProvider mDbProvider;
	private RadioButton mRadioButtonGrid, mRadioButtonList;
	private RelativeLayout mRelativeMain;
	private TextView textViewStyle, textGrid, textList, textExists,
			textSettings;

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views take it.
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Config.setLanguage(getApplicationContext());

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mStorageHelper = new StorageHelper();

		// Add List in Spinner Action Bar
		listNavigation = getResources().getStringArray(R.array.listNavigation);
		// The themed context makes the spinner rows match the action bar; the same context later
		// reads the callToOpen preference.
		Context context = mActionBar.getThemedContext();
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				context, R.array.listNavigation,
				R.layout.item_list_navigation_white_text);
		list.setDropDownViewResource(R.layout.item_list_navigation_white_text);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		mActionBar.setListNavigationCallbacks(list, this);
		// If this selection reaches onNavigationItemSelected, the stored position equals the item,
		// so no broadcast goes out.
		mActionBar.setSelectedNavigationItem(IntPref.getPreference(this,
				"key_position_list_navigation", 0));

		listViewPager = getResources().getStringArray(R.array.listViewPager);

		// Everything that touches the database or the pager is gated on writable storage.
		if (mStorageHelper.isExternalStorageAvailableAndWriteable()) {
			mDbProvider = DbProvider.getinstance(getApplicationContext());
			mPasswordManager = new PasswordManager(this);
			mDbHelper = DbHelper.getInstance(this);
			try {
				// Each key is seeded only when missing, so later changes are not overwritten; any
				// exception is swallowed, which leaves the keys unseeded until a later launch.
				if (!mDbHelper.checkExistsValues("key_enable_protect"))
					mDbHelper.insertValue("key_enable_protect",
							"f632fa6f8c3d5f551c5df867588381ab");
				// The call code is stored as its Md5 hash, and the plain default is used when the
				// preference is unset.
				if (!mDbHelper.checkExistsValues("key_call_to_open"))
					mDbHelper.insertValue(
							"key_call_to_open",
							Md5.md5(StringPref.getPreference(context,
									"callToOpen", "*#*#123*#*#")));
			} catch (Exception ex) {
			}

			// ViewPager
			setupViewPager();

			Intent mIntent = getIntent();
			// Share intents are handed to resultActionSend, which finishes the activity, so the
			// drawer, its toggle and the radio buttons are never set up on this path.
			if (Intent.ACTION_SEND.equals(mIntent.getAction())
					|| Intent.ACTION_SEND_MULTIPLE.equals(mIntent.getAction())) {
				resultActionSend();
			} else {
				textViewStyle = (TextView) findViewById(R.id.textViewStyle);
				textViewStyle.setText(getString(R.string.view_style));
				textGrid = (TextView) findViewById(R.id.textGrid);
				textGrid.setText(getString(R.string.grid));
				textList = (TextView) findViewById(R.id.textList);
				textList.setText(getString(R.string.list));
				textExists = (TextView) findViewById(R.id.textExists);
				textExists.setText(getString(R.string.exit));
				textSettings = (TextView) findViewById(R.id.textSettings);
				textSettings.setText(getString(R.string.settings));

				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				mRelativeMain = (RelativeLayout) findViewById(R.id.relativeMain);
				mDrawerList = (ListView) findViewById(R.id.listViewDrawer);
				mLinearExit = (LinearLayout) findViewById(R.id.linearExit);
				mLinearExit.setOnClickListener(this);
				mLinearHome = (LinearLayout) findViewById(R.id.linearHome);
				mLinearHome.setOnClickListener(this);
				mRadioButtonGrid = (RadioButton) findViewById(R.id.radGrid);
				mRadioButtonList = (RadioButton) findViewById(R.id.radList);

				// key_view_style 1 (also the default) checks Grid; any other value checks List.
				if (IntPref.getPreference(getApplicationContext(),
						"key_view_style", 1) == 1) {
					mRadioButtonGrid.setChecked(true);
				} else {
					mRadioButtonList.setChecked(true);
				}

				arrDrawers = getDrawerItem();
				mDrawerAdapter = new DrawerAdapter(getApplicationContext(),
						arrDrawers);

				mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
						GravityCompat.START);
				mDrawerList.setAdapter(mDrawerAdapter);
				mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				mDrawerToggle = new ActionBarDrawerToggle(this,
						mDrawerLayout, R.drawable.ic_drawer_dark,
						R.string.drawer_open, R.string.drawer_close) {
					public void onDrawerClosed(View view) {
					}

					public void onDrawerOpened(View drawerView) {
					}
				};
				mDrawerLayout.setDrawerListener(mDrawerToggle);

				// Listeners are attached only after the initial setChecked above, so restoring the
				// saved style does not call onCheckedChanged and trigger a reload.
				mRadioButtonGrid.setOnCheckedChangeListener(this);
				mRadioButtonList.setOnCheckedChangeListener(this);
			}
		} else {
			// Request code 9 makes onActivityResult clear IS_START_PASSWORD, and a result of 101
			// from this screen reloads the app.
			startActivityForResult(new Intent(this, ActivityNoSdCard.class),
					9);
			isStartNoSdCard = true;
		}
	}

	/**
	 * Page 0 is the gallery fragment and page 1 the hidden one; the saved page is restored, and
	 * page events reach this activity through the tab strip, so onPageSelected can persist the
	 * position.
	 */
	private void setupViewPager() {
		hiddenGalleryFragment = new HiddenGalleryFragment();
		galleryFragment = new GalleryFragment();

		mArrFragments = new ArrayList<Fragment>();
		mArrFragments.add(galleryFragment);
		mArrFragments.add(hiddenGalleryFragment);

		mViewPagerAdapter = new ViewPagerAdapter(getApplicationContext(),
				getSupportFragmentManager(), mArrFragments);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setCurrentItem(IntPref.getPreference(this,
				"key_pref_position_viewpager", 0));
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		mPagerSlidingTabStrip.setIndicatorColor(Util
				.getColorTheme(FragmentActivityMain.this));
		mViewPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause arms the password check for the next resume unless onActivityResult clears it
		// first.
		IS_START_PASSWORD = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mStorageHelper.isExternalStorageAvailableAndWriteable()) {

			// Created while storage was missing: the screen is built anew now that it is back.
			if (mViewPager == null) {
				finish();
				startActivity(getIntent());
				return;
			}
			// Check Show WelCome
			if (BooleanPref.getPreference(this, "key_wellcome", true)) {
				mDrawerLayout.openDrawer(mRelativeMain);
				startActivityForResult(new Intent(this, ActivityWellcome.class),
						9);
			} else {
				// reloadApp sets key_reload_app false; that resume skips the check and resets the
				// flag to true, so only one resume is skipped.
				if (BooleanPref.getPreference(getApplicationContext(),
						"key_reload_app", true)) {
					if (mPasswordManager == null)
						mPasswordManager = new PasswordManager(this);
					if (mDbHelper == null)
						mDbHelper = DbHelper.getInstance(getApplicationContext());
					// The unlock or setup flow runs only while the flag is armed and the stored
					// protect value differs from this fixed hash.
					if (IS_START_PASSWORD
							&& !(mDbHelper.getValueProtect()
									.equals("9c645dd939d6a34ab3594d43ffaabf9b")))
						mPasswordManager.checkSetupOrUnlockPass();
				} else {
					BooleanPref.setPreference(getApplicationContext(),
							"key_reload_app", true);
				}
			}
		} else if (!isStartNoSdCard) {
			// Storage lost after creation: the no-storage screen is opened, except on the resume
			// that directly follows onCreate, which has already opened it.
			startActivityForResult(
					new Intent(this, ActivityNoSdCard.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					9);
		}
		// Resetting here means every later resume checks storage again.
		isStartNoSdCard = false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle is null on the share path and when storage was missing, so it is synced only
		// when the drawer was built.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
		Config.setLanguage(getApplicationContext());
	}

	/**
	 * Shows the theme list; tapping a row asks for confirmation, and OK maps the row's text to a
	 * theme number in key_theme and then reloads.
	 */
	private void dialogThemes() {
		final ThemesAdapter themesAdapter = new ThemesAdapter(
				getApplicationContext(), getArrThemes());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.theme));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_themes, null);
		ListView list = (ListView) layout.findViewById(R.id.list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, final int position,
					long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						FragmentActivityMain.this);
				builder.setMessage(String.format(
						getString(R.string.do_you_want_change_theme),
						((ModelThemes) themesAdapter.getItem(position))
								.getText()));
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Matching is done by display text against string resources, so
								// listThemes entries must equal those strings. Example: choosing
								// the text of theme_green stores 3 and choosing theme_cyan stores
								// 8; text that matches none leaves key_theme unchanged but still
								// reloads.
								if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_gray))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 2);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_red))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 1);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_organe))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 6);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_green))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 3);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_blue))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 4);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_slate_blue))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 5);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_black))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 7);
								} else if (((ModelThemes) themesAdapter
										.getItem(position)).getText().equals(
										getString(R.string.theme_cyan))) {
									IntPref.setPreference(
											getApplicationContext(),
											"key_theme", 8);
								}
								reloadApp();
							}
						});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			}
		});
		list.setAdapter(themesAdapter);
		builder.setView(layout);
		builder.create();
		builder.show();
	}

	/**
	 * Pairs each theme name with a colour by index, so listThemes must keep this colour order and
	 * have at most eight entries, or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	private ArrayList<ModelThemes> getArrThemes() {
		String[] listTextThemes = getResources().getStringArray(
				R.array.listThemes);
		Integer[] listColors = new Integer[] {
				getResources().getColor(R.color.color_bg_actionbar_gray),
				getResources().getColor(R.color.color_bg_actionbar_red),
				getResources().getColor(R.color.color_bg_actionbar_orange),
				getResources().getColor(R.color.color_bg_actionbar_green),
				getResources().getColor(R.color.color_bg_actionbar_blue),
				getResources().getColor(R.color.color_bg_actionbar_pink),
				getResources().getColor(R.color.color_bg_actionbar_black),
				getResources().getColor(R.color.color_bg_actionbar_cyan) };
		ArrayList<ModelThemes> arrModelThemes = new ArrayList<ModelThemes>();
		for (int i = 0; i < listTextThemes.length; i++) {
			ModelThemes item = new ModelThemes();
			item.setTheme(listColors[i]);
			item.setText(listTextThemes[i]);
			arrModelThemes.add(item);
		}
		return arrModelThemes;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button toggles the drawer that holds mRelativeMain.
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mRelativeMain))
				mDrawerLayout.closeDrawer(mRelativeMain);
			else
				mDrawerLayout.openDrawer(mRelativeMain);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Removes each fragment in its own committed transaction, then clears mArrFragments and
	 * notifies the adapter that was built from it; it does nothing when storage was missing and
	 * the pager was never built.
	 */
	public void removeAllfragments() {

		if (mArrFragments != null) {
			for (Fragment fragment : mArrFragments) {
				getSupportFragmentManager().beginTransaction().remove(fragment)
						.commit();
			}
			mArrFragments.clear();
			mViewPagerAdapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	private void resultActionSend() {
		Intent mIntent = getIntent();
		// finish() only marks the activity to close when this method returns, so the lookup and
		// hide task below still run.
		if (Intent.ACTION_SEND.equals(mIntent.getAction())) {

			if (mIntent.getExtras() != null) {
				FragmentActivityMain.this.finish();
				try {
					// Only a stream already known to DbProvider is hidden; an unknown one gets the
					// failure toast, and a bad extra that throws is caught with a longer failure
					// toast.
					Uri pathMedia = (Uri) mIntent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					final ModelMedia media = mDbProvider
							.getMediaByUri(pathMedia);

					if (media != null) {
						final ArrayList<ModelMedia> arrMedias = new ArrayList<ModelMedia>();
						arrMedias.add(media);

						new Util.HiddenMedia(this, arrMedias, null, -1, false,
								new MInterface.onTask() {

									@Override
									public void onTaskComplete(Object result) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.media_was_hidden),
												Toast.LENGTH_SHORT).show();
										// Broadcasts the hidden item's album name so listeners
										// inside the app can react.
										sendBoardcastNameAlbumHidden(
												media.getNameAlbum());
									}
								}).execute();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.hide_media_failed),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.hide_media_failed),
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(mIntent.getAction())) {
			FragmentActivityMain.this.finish();
			try {
				ArrayList<Uri> uris = mIntent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

				final ArrayList<ModelMedia> arrMedias = new ArrayList<ModelMedia>();
				// Unknown URIs are skipped. Example: three shared URIs with two found hides two
				// and toasts "2 " plus the plural message; none found gives the failure toast, and
				// a null or empty list shows nothing.
				if (uris != null && uris.size() > 0) {
					ModelMedia media;
					for (Uri uri : uris) {
						media = mDbProvider.getMediaByUri(uri);

						if (media != null) {
							arrMedias.add(media);
						}
					}

					if (arrMedias.size() > 0) {
						new Util.HiddenMedia(this, arrMedias, null, -1, false,
								new MInterface.onTask() {

									@Override
									public void onTaskComplete(Object result) {
										Toast.makeText(
												getApplicationContext(),
												arrMedias.size()
														+ " "
														+ getString(R.string.medias_were_hidden),
												Toast.LENGTH_SHORT).show();
										// Only the first item's album is broadcast, even when the
										// items come from several albums.
										sendBoardcastNameAlbumHidden(arrMedias
												.get(0).getNameAlbum());
									}
								}).execute();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.hide_media_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.hide_media_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void sendBoardcastNameAlbumHidden(String nameAlbum) {
		Intent intent = new Intent();
		intent.setAction("action_send_name_album_to_hidden");
		intent.putExtra("key_name_album_hidden", nameAlbum);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Builds the drawer rows by pairing names with six icons by index; more than six names would
	 * throw, and the click handler matches by name, so reordering names shifts icons but not
	 * actions.
	 */
	private ArrayList<ModelDrawer> getDrawerItem() {
		ArrayList<ModelDrawer> arrDrawers = new ArrayList<ModelDrawer>();
		String[] listDrawer = getResources().getStringArray(R.array.listDrawer);
		int[] resources = new int[] { R.drawable.ic_setting,
				R.drawable.ic_security, R.drawable.ic_backup_restore,
				R.drawable.ic_theme, R.drawable.ic_rate, R.drawable.ic_about };
		for (int i = 0; i < listDrawer.length; i++) {
			ModelDrawer item = new ModelDrawer();
			item.setName(listDrawer[i]);
			item.setResource(resources[i]);
			arrDrawers.add(item);
		}
		return arrDrawers;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 6:
			if (resultCode == RESULT_OK) {
				// Request code 6 carries the drawn pattern from LockPatternActivity; it is stored
				// under key_pass and key_enable_protect is reset to the value seeded in onCreate.
				char[] pattern = data
						.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				String valuePattern = new String(pattern);
				if (valuePattern != null) {
					mDbHelper.insertValuePassword("key_pass",
							valuePattern, 1);
					mDbHelper.insertValue("key_enable_protect",
							"f632fa6f8c3d5f551c5df867588381ab");
				}
				IS_START_PASSWORD = false;
			}
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				IS_START_PASSWORD = false;
			}
			break;
		case 8:
			if (resultCode == RESULT_OK) {
				IS_START_PASSWORD = false;
			}
			break;
		case 9:
			// Set False
			IS_START_PASSWORD = false;
			// Only a result of 101 from a code-9 screen restarts the activity; other results just
			// clear the flag.
			if (resultCode == 101)
				reloadApp();
			break;
		case 10:
			IS_START_PASSWORD = false;
			break;
		// Code 16 always restarts, whatever the result.
		case 16:
			IS_START_PASSWORD = false;
			reloadApp();
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearExit:
			finish();
			break;
		// The home row is registered for clicks but takes no action.
		case R.id.linearHome:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.radGrid:
			if (isChecked) {
				IntPref.setPreference(getApplicationContext(),
						"key_view_style", 1);
				mRadioButtonList.setChecked(!isChecked);
				reloadApp();
			}
			break;
		case R.id.radList:
			if (isChecked) {
				IntPref.setPreference(getApplicationContext(),
						"key_view_style", 2);
				mRadioButtonGrid.setChecked(!isChecked);
				reloadApp();
			}
			break;
		}
	}

	/**
	 * Restarts this activity in place: both overridePendingTransition calls and
	 * FLAG_ACTIVITY_NO_ANIMATION suppress the transition, and key_reload_app is set false before
	 * the new instance starts so its first onResume skips the password check.
	 */
	public void reloadApp() {
		Intent intent = new Intent(this, FragmentActivityMain.class);
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("key_no_pass", true);
		finish();
		overridePendingTransition(0, 0);
		BooleanPref.setPreference(getApplicationContext(),
				"key_reload_app", false);
		startActivityForResult(intent, 9);
	}

	/**
	 * Any change in scroll state ends an open action mode in either fragment, so a selection is
	 * not carried to the other page; the menu is then rebuilt, and failures there are swallowed.
	 */
	@Override
	public void onPageScrollStateChanged(int position) {
		if (galleryFragment.mActionMode != null)
			galleryFragment.mActionMode.finish();
		if (hiddenGalleryFragment.mActionMode != null)
			hiddenGalleryFragment.mActionMode.finish();
		try {
			supportInvalidateOptionsMenu();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// Persists the page so setupViewPager reopens it on the next creation.
		IntPref.setPreference(this, "key_pref_position_viewpager", position);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (IntPref.getPreference(this, "key_position_list_navigation", 0) != itemPosition) {
			Intent intent = new Intent();
			intent.setAction("action_navigation");
			intent.putExtra("key_navigation_selected", itemPosition);
			sendBroadcast(intent);
		}
		IntPref.setPreference(this, "key_position_list_navigation",
				itemPosition);
		return true;
	}

	/**
	 * Dispatches drawer rows by their text, not their position; child screens start with code 9,
	 * so their return clears the password flag and a 101 result reloads.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			if (arrDrawers.get(position).getName()
					.equals(getString(R.string.security_settings))) {
				startActivityForResult(new Intent(FragmentActivityMain.this,
						SecurityPreference.class), 9);
			} else if (arrDrawers.get(position).getName()
					.equals(getString(R.string.app_settings))) {
				startActivityForResult(new Intent(FragmentActivityMain.this,
						AppSettings.class), 9);

			} else if (arrDrawers.get(position).getName()
					.equals(getString(R.string.backup_restore))) {
				startActivityForResult(new Intent(FragmentActivityMain.this,
						ActivityBackup.class), 9);

			} else if (arrDrawers.get(position).getName()
					.equals(getString(R.string.theme))) {
				dialogThemes();

			} else if (arrDrawers.get(position).getName()
					.equals(getString(R.string.about))) {
				startActivityForResult(new Intent(FragmentActivityMain.this,
						ActivityAbout.class), 9);

			} else if (arrDrawers.get(position).getName()
					.equals(getString(R.string.rate))) {
				// Opens the store page for this package; if no app handles the market scheme, the
				// exception is swallowed and nothing happens.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
				}

			}
			// The drawer closes after every tap, including one that matches no row.
			mDrawerLayout.closeDrawers();
		}
	}
}
