/*
 * Shows the device's albums in a grid, filtered by a navigation index: 0 for photos and videos
 * together, 1 for photos only, and any other value for videos. onCreate reads the saved index and
 * view style, then starts one of three loader tasks; each clears arrAlbums and streams albums into
 * it through publishProgress, and the animated adapter wraps that same list. A long click starts
 * an action mode whose selection lives both in each album's isChecked flag and in
 * arrAlbumsSelected; delete, share and hide run Util tasks on that selection. A broadcast receiver
 * refreshes or appends albums when other screens report changes, and camera results are renamed,
 * stored in the database and opened in the album view.
 */
package com.jalvoto.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jalvoto.gallery.adapter.AlbumAdapter;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.preference.IntPref;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Camera;
import com.jalvoto.gallery.util.StorageHelper;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * The fragment is its own click, long-click and scroll listener; onCreateView attaches all three
 * to the grid, but only when storage was available in onCreate.
 */
public class GalleryFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener {


	/**
	 * Set as the grid's empty view only in a loader's onPostExecute, so the empty message cannot
	 * appear while albums are still loading.
	 */
	private TextView textEmpty;
	/**
	 * Both database objects are created only when external storage is writable, so every method
	 * that uses them depends on that check in onCreate having passed.
	 */
	public DbHelper mDbHelper;
	public DbProvider mDbProvider;
	/**
	 * Backing list shared by reference with mAlbumAdapter; loaders clear and refill it, the
	 * receiver appends to it, and selection code toggles flags on its items.
	 */
	private ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
	/**
	 * Holds the same objects as arrAlbums, in the order they were selected; onDestroyActionMode
	 * clears it, so any consumer must read it before the action mode finishes.
	 */
	private ArrayList<ModelAlbum> arrAlbumsSelected = new ArrayList<ModelAlbum>();
	public GridView mGridView;
	private AlbumAdapter mAlbumAdapter;
	private SwingBottomInAnimationAdapter mBottomInAnimationAdapter;
	private StorageHelper mStorageHelper;
	private Receiver receiver;
	/**
	 * The loader tasks are static, so a setupGalleryFragment call cancels a task started by any
	 * instance of this fragment, not just this one.
	 */
	private static LoadAllAlbum mLoadAllAlbum;
	private static LoadAllAlbumPhotos mLoadAllAlbumPhotos;
	private static LoadAllAlbumVideos mLoadAllAlbumVideos;
	public ActionMode mActionMode;
	/**
	 * Set true in onCreateActionMode and false in onDestroyActionMode; onItemClick uses it to
	 * choose between opening an album and toggling its selection.
	 */
	public boolean isStartActionMode = false;
	/**
	 * Index of the last opened album; request 1 in onActivityResult refreshes only that tile.
	 */
	private int position = 0;
	public Camera camera;
	private String[] listNavigation;
	/**
	 * Stays -1 until setupGalleryFragment runs; it is passed to the album view and the Util tasks
	 * and picks which counts the refresh helpers query.
	 */
	private int navigationSelected = -1;
	/**
	 * Makes the check-all action a toggle; onDestroyActionMode resets it so the next action mode
	 * starts by selecting everything.
	 */
	private boolean isCheckAll = false;
	public ProgressBar progressBar;
	private View view = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A retained instance keeps arrAlbums, the selection and the camera reference across
		// activity recreation, which is why onConfigurationChanged only resizes and reloads.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mStorageHelper = new StorageHelper();
		// Without writable storage nothing is loaded and the no-card screen is started with
		// request 9, which has no case in onActivityResult, so its result is ignored.
		if (mStorageHelper.isExternalStorageAvailableAndWriteable()) {

			mDbHelper = DbHelper.getInstance(getActivity());
			mDbProvider = DbProvider.getinstance(getActivity());



			// The receiver is registered on the host activity; onDestroy unregisters it.
			registerBroadcast();


			position = 0;
			listNavigation = getResources().getStringArray(
					R.array.listNavigation);
			// The loader starts before the adapter exists; onPreExecute runs now and only clears
			// the list, while onProgressUpdate is posted to the main thread and so runs after
			// onCreate has returned and mAlbumAdapter is set.
			setupGalleryFragment(IntPref.getPreference(
					getSherlockActivity(), "key_position_list_navigation", 0));
			// View style 1, the default, is the square grid; any other stored value gives the list
			// style 2.
			if (IntPref
					.getPreference(getActivity(), "key_view_style",
							1) == 1) {
				mAlbumAdapter = new AlbumAdapter(getActivity(), arrAlbums,
						true, 1);
				mBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
						mAlbumAdapter);
			} else {
				mAlbumAdapter = new AlbumAdapter(getActivity(), arrAlbums,
						true, 2);
				mBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
						mAlbumAdapter);
			}
		} else {
			Intent intentNoSdCardFirst = new Intent(getActivity(),
					ActivityNoSdCard.class);
			startActivityForResult(intentNoSdCardFirst, 9);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.gallery_fragment, null);
		mGridView = (GridView) view
				.findViewById(R.id.gridAlbum);
		// Style 2 is a single-column list; style 1 keeps the column count from the layout.
		if (IntPref
				.getPreference(getActivity(), "key_view_style", 1) == 2) {
			mGridView.setNumColumns(1);
		}
		textEmpty = (TextView) view.findViewById(R.id.textEmpty);
		textEmpty.setText(getString(R.string.empty_album));
		// Without storage onCreate made no adapters, and the grid stays empty.
		if (mBottomInAnimationAdapter != null) {
			mGridView.setOnItemClickListener(this);
			mGridView.setOnItemLongClickListener(this);
			mGridView.setOnScrollListener(this);
			// The animation adapter is given the grid before it becomes the grid's adapter, with a
			// 300 ms delay before the first items swing in.
			mBottomInAnimationAdapter.setAbsListView(mGridView);
			mBottomInAnimationAdapter.setInitialDelayMillis(300);
			mGridView.setAdapter(mBottomInAnimationAdapter);
		}



		

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_stock_gallery, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_camera:
			onClickMenuCamera();
			break;
		case R.id.menu_record:
			onClickMenuRecord();
			break;

		default:
			break;
		}
		// The super result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The Camera singleton is handed this fragment so the capture result returns to
	 * onActivityResult, where request 4 leads to resultCamera(1) and request 11 to
	 * resultCamera(2).
	 */
	private void onClickMenuCamera() {
		camera = Camera.getInstance(getActivity());
		camera.startCamera(this, camera.getPathHiddenCam());
	}

	private void onClickMenuRecord() {
		camera = Camera.getInstance(getActivity());
		camera.startRecord(this, camera.getPathHiddenCam());
	}

	/**
	 * Type 1 stores a photo and any other value a video. The captured file is renamed with a type
	 * suffix, its album is found by name or created, the media row is inserted, a broadcast
	 * announces the album, and the album view opens with request 2. camera must have been set by
	 * one of the menu handlers first.
	 */
	public void resultCamera(int type) {

		String pathStock = camera.pathCamera() + camera.getNamePhoto();
		String pathHidden = camera.getCurrentFile().getAbsolutePath();
		File oldFile = new File(pathHidden);
		String nameMedia = camera.getNamePhoto();
		String pathAlbum = camera.getPathHiddenCam();
		String nameAlbum = getString(R.string.hidden_camera);

		// Media ids and new album ids are random longs drawn here, not checked for uniqueness in
		// this method.
		long idMedia = new Random().nextLong();

		ModelMedia mModelMedia = new ModelMedia();
		mModelMedia.setPathMediaStock(pathStock);
		mModelMedia.setIdMedia(idMedia);
		mModelMedia.setDate(String.valueOf(System.currentTimeMillis()));
		if (type == 1) {// Photo
			mModelMedia.setTypeMedia(1);
			mModelMedia.setVideo(false);
			camera.deleteLastPhoto();
			// Append .Glus
			nameMedia = nameMedia + ".Glus";
			pathHidden = pathHidden + ".Glus";
		} else {
			mModelMedia.setTypeMedia(2);
			mModelMedia.setVideo(true);
			camera.deleteLastVideo();
			// Append .GlusV
			nameMedia = nameMedia + ".GlusV";
			pathHidden = pathHidden + ".GlusV";
		}
		File newFile = new File(pathHidden);
		// Rename the file.
		oldFile.renameTo(newFile);
		mModelMedia.setPathMediaHidden(pathHidden);
		mModelMedia.setNameMedia(nameMedia);

		ModelAlbum mModelAlbum = new ModelAlbum();
		mModelAlbum.setPathAlbum(pathAlbum);
		mModelAlbum.setNameAlbum(nameAlbum);

		long idAlbum;
		// The album is matched by the fixed resource name, so every capture goes into one album
		// whose id is reused once it exists.
		if (mDbHelper.checkExistsAlbum(nameAlbum)) {
			idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
			mModelAlbum.setIdAlbum(idAlbum);
		} else {
			idAlbum = new Random().nextLong();
			mModelAlbum.setIdAlbum(idAlbum);
			// Get type storage to set to database.
			int typeStorage = Integer.parseInt(StringPref.getPreference(
					getActivity(), "storage", "1"));
			// Set type storage.
			mModelAlbum.setTypeStorage(typeStorage);
			mDbHelper.insertAlbum(mModelAlbum);
		}
		mModelMedia.setIdAlbum(idAlbum);
		mDbHelper.insertMedia(mModelMedia);
		// The Hidden tab adds or refreshes the camera album's tile; this grid lists device albums.
		camera.sendBroadcastAlbumHiddenCam(mModelAlbum);

		// arrAlbums is not changed here; this only redraws the current tiles.
		mAlbumAdapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ActivityAlbumView.class);
		intent.putExtra("key_navigation_selected", navigationSelected);
		intent.putExtra("key_album_hidden", mModelAlbum);
		// 2 : Come from onResult Camera
		startActivityForResult(intent, 2);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list can be stored directly because putParcelableArrayList requires ModelAlbum to be
		// Parcelable.
		outState.putParcelableArrayList("arrAlbums", arrAlbums);
	}

	/**
	 * Reloads the albums for the saved navigation index and recomputes tile sizes for the current
	 * display width and view style.
	 */
	public void changeView(Activity activity) {
		arrAlbums.clear();
		setupGalleryFragment(IntPref.getPreference(activity,
				"key_position_list_navigation", 0));

		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (IntPref.getPreference(activity, "key_view_style",
				1) == 1) {
			// Integer division gives square tiles; for example a 720-pixel width with 3 columns
			// gives 240 by 240 tiles.
			int widthItemAlbum = display.getWidth()
					/ activity.getResources().getInteger(
							R.integer.number_columns_album);
			mAlbumAdapter.setWidthAlbum(widthItemAlbum);
			mAlbumAdapter.setHeigthAlbum(widthItemAlbum);
			mGridView.setNumColumns(activity.getResources().getInteger(
					R.integer.number_columns_album));
			mAlbumAdapter.setViewStyle(1);
		} else {
			mGridView.setNumColumns(1);
			mAlbumAdapter.setWidthAlbum(display.getWidth());
			mAlbumAdapter
					.setHeigthAlbum((int) activity.getResources()
							.getDimension(R.dimen.width_height_item_album));
			mAlbumAdapter.setViewStyle(2);
		}
		// Re-selecting the first visible position keeps the scroll position after the column count
		// changes.
		int savepos = mGridView.getFirstVisiblePosition();
		mGridView.setSelection(savepos);
		mAlbumAdapter.notifyDataSetChanged();
	}

	/**
	 * Every branch cancels all three loaders before starting a new one, so at most one of them
	 * keeps publishing into arrAlbums. Since API 11 execute() runs tasks one after another, so the
	 * new loader starts only once a cancelled one's doInBackground returns. For example, an index
	 * of 5 falls into the last branch and sets navigationSelected to 2.
	 */
	public void setupGalleryFragment(int type_media) {
		if (type_media == 0) {
			navigationSelected = 0;
			if (mLoadAllAlbum != null)
				mLoadAllAlbum.cancel(true);
			if (mLoadAllAlbumPhotos != null)
				mLoadAllAlbumPhotos.cancel(true);
			if (mLoadAllAlbumVideos != null)
				mLoadAllAlbumVideos.cancel(true);
			mLoadAllAlbum = new LoadAllAlbum();
			mLoadAllAlbum.execute();
		} else if (type_media == 1) {
			navigationSelected = 1;
			if (mLoadAllAlbum != null)
				mLoadAllAlbum.cancel(true);
			if (mLoadAllAlbumPhotos != null)
				mLoadAllAlbumPhotos.cancel(true);
			if (mLoadAllAlbumVideos != null)
				mLoadAllAlbumVideos.cancel(true);
			mLoadAllAlbumPhotos = new LoadAllAlbumPhotos();
			mLoadAllAlbumPhotos.execute();
		} else {
			navigationSelected = 2;
			if (mLoadAllAlbum != null)
				mLoadAllAlbum.cancel(true);
			if (mLoadAllAlbumPhotos != null)
				mLoadAllAlbumPhotos.cancel(true);
			if (mLoadAllAlbumVideos != null)
				mLoadAllAlbumVideos.cancel(true);
			mLoadAllAlbumVideos = new LoadAllAlbumVideos();
			mLoadAllAlbumVideos.execute();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Outside action mode the album opens with request 1 and its index is remembered so its
		// tile can be refreshed on return; inside action mode the click only toggles selection.
		if (isStartActionMode == false) {
			this.position = position;
			Intent intent = new Intent(getActivity(), ActivityAlbumView.class);
			intent.putExtra("key_album_stock", mAlbumAdapter.getItem(position));
			intent.putExtra("key_navigation_selected", navigationSelected);
			// 1 : Come from Onclick Item
			startActivityForResult(intent, 1);
		} else {
			setSelectedUnSelected(position, arrAlbums, arrAlbumsSelected,
					mAlbumAdapter, mActionMode);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// startActionMode calls onCreateActionMode, which sets isStartActionMode, and the
		// following toggle selects the pressed album, so the first long click leaves one album
		// selected. Returning true stops a normal click from also firing.
		if (isStartActionMode == false) {
			mActionMode = getSherlockActivity()
					.startActionMode(new AnActionMode());
		}
		setSelectedUnSelected(position, arrAlbums, arrAlbumsSelected,
				mAlbumAdapter, mActionMode);
		return true;
	}

	private void registerBroadcast() {
		// Any failure while registering is swallowed, which leaves the fragment without broadcast
		// updates.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_send_type_media");
			filter.addAction("action_send_arr_album_hidden_to_stock");
			filter.addAction("action_send_id_album_to_stock");
			filter.addAction("action_navigation");
			receiver = new Receiver();
			getActivity().registerReceiver(receiver, filter);
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Swallowing the exception covers the case where the receiver was never registered, for
		// which unregisterReceiver throws IllegalArgumentException.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (view.getId() == R.id.gridAlbum) {
			// During a fling the adapter is told that scrolling is fast; any other state clears
			// that flag and redraws the grid.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mAlbumAdapter.setScroolState(true);
			} else {
				mAlbumAdapter.setScroolState(false);
				mAlbumAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The instance is retained, so a configuration change only resizes tiles and reloads
		// albums for the new width and column resource.
		changeView(getActivity());
	}

	/**
	 * Action-mode callback for multi-selection; its items act on arrAlbumsSelected, and
	 * onDestroyActionMode resets every selection flag.
	 */
	public class AnActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.actionmode_fragment_stock,
					menu);
			isStartActionMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode the menu was not changed.
			return false;
		}

		/**
		 * NewApi is suppressed for executeOnExecutor, which is only reached after the SDK check
		 * below.
		 */
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_check_all:
				if (isCheckAll == false) {
					setCheckUncheckAll(true, arrAlbums, arrAlbumsSelected,
							mActionMode, mAlbumAdapter);
					isCheckAll = true;
				} else {
					setCheckUncheckAll(false, arrAlbums, arrAlbumsSelected,
							mActionMode, mAlbumAdapter);
					isCheckAll = false;
				}
				break;
			case R.id.menu_delete:
				// Deletion runs only after the user confirms. The completion callback shows the
				// count, broadcasts the removed albums and removes them from the grid before
				// finishing the action mode, because finishing runs onDestroyActionMode, which
				// empties arrAlbumsSelected.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getString(R.string.do_you_want_delete));
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Util.DeleteMediaStock taskDeleteStock = new Util.DeleteMediaStock(
										getActivity(), null, arrAlbumsSelected,
										navigationSelected, true,
										new MInterface.onTask() {

											@Override
											public void onTaskComplete(
													Object object) {
												Toast.makeText(
														getActivity(),
														String.format(
																getString(R.string.toast_delete_album),
																arrAlbumsSelected
																		.size()),
														Toast.LENGTH_SHORT)
														.show();
												sendBroadcastAlbumStock(arrAlbumsSelected);
												// Delete From adapter.
												arrAlbums
														.removeAll(arrAlbumsSelected);
												mAlbumAdapter
														.notifyDataSetChanged();
												mActionMode.finish();
											}
										});

								// On Honeycomb and later execute() would queue this task behind
								// any running loader on the serial executor, so it is sent to the
								// thread pool instead.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									taskDeleteStock.execute();
								} else {
									taskDeleteStock
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}

							}
						});
				builder.setNegativeButton(getString(R.string.cancel),
						null);
				builder.show();
				break;
			// Sharing has no completion callback, so the action mode and its selection stay open.
			case R.id.menu_share:
				Util.ShareFileStock taskShareStock = new Util.ShareFileStock(
						getSherlockActivity(), arrAlbumsSelected, null,
						navigationSelected);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					taskShareStock.execute();
				} else {
					taskShareStock
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			// Hiding runs without a confirmation dialog, but its completion callback follows the
			// same order as delete: count, broadcast, remove, then finish.
			case R.id.menu_hide:
				Util.HiddenMedia taskHiddenMedia = new Util.HiddenMedia(getActivity(),
						null, arrAlbumsSelected, navigationSelected, true,
						new MInterface.onTask() {

							@Override
							public void onTaskComplete(Object object) {
								Toast.makeText(
										getActivity(),
										String.format(
												getString(R.string.toast_hide_album),
												arrAlbumsSelected.size()),
										Toast.LENGTH_SHORT).show();
								sendBroadcastAlbumStock(arrAlbumsSelected);
								// Delete From adapter.
								arrAlbums.removeAll(arrAlbumsSelected);
								mAlbumAdapter.notifyDataSetChanged();
								mActionMode.finish();
							}
						});
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					taskHiddenMedia.execute();
				} else {
					taskHiddenMedia
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
				}

			// Every item, including an unknown id, is reported as handled.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets both flags and unchecks every album so the next action mode starts with no
			// selection.
			isStartActionMode = false;
			isCheckAll = false;
			setCheckUncheckAll(false, arrAlbums, arrAlbumsSelected, mActionMode,
					mAlbumAdapter);
			arrAlbumsSelected.clear();
		}
	}

	/**
	 * Flips the album's checked flag and adds or removes that same object in the selection list,
	 * then shows the count in the action mode title; selecting a second album gives a title of "2
	 * " followed by the selected string. position must be inside arrAlbums and mActionMode must be
	 * non-null.
	 */
	public void setSelectedUnSelected(int position,
			ArrayList<ModelAlbum> arrAlbums,
			ArrayList<ModelAlbum> arrAlbumsSelected, AlbumAdapter madapter,
			ActionMode mActionMode) {
		arrAlbums.get(position).isChecked = !arrAlbums.get(position).isChecked;
		madapter.notifyDataSetChanged();

		if (arrAlbums.get(position).isChecked == true) {
			arrAlbumsSelected.add(arrAlbums.get(position));
		} else {
			arrAlbumsSelected.remove(arrAlbums.get(position));
		}
		mActionMode.setTitle(arrAlbumsSelected.size() + " " + getString(R.string.selected));
		madapter.notifyDataSetChanged();
	}

	/**
	 * Empties the selection, then either checks every album and adds each one, or unchecks every
	 * album and leaves the selection empty; for example, with 5 albums and true the title shows 5.
	 */
	public void setCheckUncheckAll(boolean isChecked,
			ArrayList<ModelAlbum> arrAlbums,
			ArrayList<ModelAlbum> arrAlbumsSelected, ActionMode mActionMode,
			AlbumAdapter madapter) {
		if (arrAlbumsSelected.size() > 0) {
			arrAlbumsSelected.clear();
		}
		for (ModelAlbum item : arrAlbums) {
			if (isChecked == true) {
				item.setChecked(true);
			} else {
				arrAlbumsSelected.clear();
				item.setChecked(false);
				continue;
			}
			arrAlbumsSelected.add(item);
		}
		mActionMode.setTitle(arrAlbumsSelected.size() + " " + getString(R.string.selected));
		madapter.notifyDataSetChanged();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// When the options menu is prepared while an action mode is open, the action mode is
		// closed.
		if (isStartActionMode) {
			mActionMode.finish();
		}
	}

	/**
	 * Loads albums for navigation index 0: photo albums first, then video albums not already
	 * found, each counted as photos plus videos.
	 */
	private class LoadAllAlbum extends
	AsyncTask<Void, ModelAlbum, ModelAlbum> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread, so the list is empty before the first
			// background row is published.
			arrAlbums.clear();
		}

		@Override
		protected ModelAlbum doInBackground(Void... params) {
			// Load All Album Stock
			loadAllAlbumPhotos(true);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ModelAlbum... values) {
			super.onProgressUpdate(values);
			// onProgressUpdate runs on the main thread, so arrAlbums is only changed there, where
			// the adapter reads it.
			arrAlbums.add(values[0]);
			mAlbumAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(ModelAlbum result) {
			super.onPostExecute(result);
			mGridView.setEmptyView(textEmpty);
		}

		/**
		 * Cursor column 0 holds the album name and column 1 its id; the photo albums are also
		 * collected into arrAlbumsTmp so the video pass can skip them.
		 */
		private void loadAllAlbumPhotos(boolean isAllAlbum) {
			Cursor mCursorAlbumPhotos =  mDbProvider.getCursorAlbumPhotos();
			ArrayList<ModelAlbum> arrAlbumsTmp = new ArrayList<ModelAlbum>();
			if (mCursorAlbumPhotos != null
					&& mCursorAlbumPhotos.getCount() > 0) {
				while (mCursorAlbumPhotos.moveToNext()) {
					// A cancelled task skips the remaining rows but still walks the cursor to its
					// end and still runs the video pass.
					if (isCancelled() == false) {
						ModelAlbum item = new ModelAlbum();
						item.setNameAlbum(mCursorAlbumPhotos.getString(0));
						item.setIdAlbum(mCursorAlbumPhotos.getLong(1));
						item.setMediaOfAlbum(mDbProvider.getMediaOfAlbum(item.getIdAlbum()));
						if (isAllAlbum) {
							item.setNumberMedia(
									mDbProvider.numberPhoto(
											item.getIdAlbum()) + mDbProvider.numberVideo(
													item.getIdAlbum()));
						} else {
							item.setNumberMedia(mDbProvider.numberPhoto(
											item.getIdAlbum()));
						}
						arrAlbumsTmp.add(item);
						publishProgress(item);
					}
				}
			}
			// tryClose is called even when the cursor is null or empty.
			mDbProvider.tryClose(mCursorAlbumPhotos);
			// Video albums are loaded even when there are no photo albums.
			loadAllAlbumVideos(true, arrAlbumsTmp);
		}
		/**
		 * An album that has both photos and videos appears once, from the photo pass, with its
		 * combined count; for example, album id 7 found in both cursors is published only once.
		 * Each video row scans the whole photo list, so the work grows with photo albums times
		 * video rows.
		 */
		private void loadAllAlbumVideos(boolean isAllAlbum,
				ArrayList<ModelAlbum> arrAlbumsPhotos) {
			Cursor mCursorAlbumVideos = mDbProvider.getCursorAlbumVideos(true);
			if (mCursorAlbumVideos != null
					&& mCursorAlbumVideos.getCount() > 0) {
				while (mCursorAlbumVideos.moveToNext()) {
					if (isCancelled() == false) {
						ModelAlbum item = new ModelAlbum();
						boolean check_exists = false;
						if (arrAlbumsPhotos != null) {
							for (ModelAlbum mItem : arrAlbumsPhotos) {
								if (mItem.getIdAlbum() == mCursorAlbumVideos
										.getLong(1)) {
									check_exists = true;
								}				
							}

						}
						if (check_exists == false) {
							item.setNameAlbum(mCursorAlbumVideos.getString(0));
							item.setIdAlbum(mCursorAlbumVideos.getLong(1));
							item.setMediaOfAlbum(mDbProvider
									.getMediaOfAlbumVideo(item.getIdAlbum()));
							if (isAllAlbum) {
								item.setNumberMedia(mDbProvider
										.numberPhoto(item.getIdAlbum())
										+ mDbProvider.numberVideo(item
												.getIdAlbum()));
							} else {
								item.setNumberMedia(mDbProvider
										.numberVideo(item.getIdAlbum()));
							}
							publishProgress(item);
						}
					}
				}
			}
			mDbProvider.tryClose(mCursorAlbumVideos);
		}
	}
	/**
	 * Loads albums for navigation index 1, using photo-only media and photo counts.
	 */
	private class LoadAllAlbumPhotos extends
			AsyncTask<Void, ModelAlbum, ModelAlbum> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			arrAlbums.clear();
		}

		@Override
		protected ModelAlbum doInBackground(Void... params) {
			loadAllAlbumPhotos();
			return null;
		}

		@Override
		protected void onProgressUpdate(ModelAlbum... values) {
			super.onProgressUpdate(values);
			arrAlbums.add(values[0]);
			mAlbumAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(ModelAlbum result) {
			super.onPostExecute(result);
			mGridView.setEmptyView(textEmpty);
		}

		private void loadAllAlbumPhotos() {
			Cursor mCursorAlbumPhotos = mDbProvider.getCursorAlbumPhotos();
			if (mCursorAlbumPhotos != null
					&& mCursorAlbumPhotos.getCount() > 0) {
				while (mCursorAlbumPhotos.moveToNext()) {
					if (isCancelled() == false) {
						ModelAlbum item = new ModelAlbum();
						item.setNameAlbum(mCursorAlbumPhotos.getString(0));
						item.setIdAlbum(mCursorAlbumPhotos.getLong(1));
						item.setMediaOfAlbum(mDbProvider
								.getMediaOfAlbumPhoto(mCursorAlbumPhotos
										.getLong(1)));
						item.setNumberMedia(mDbProvider
								.numberPhoto(mCursorAlbumPhotos.getLong(1)));
						publishProgress(item);
					}
				}

			}
			mDbProvider.tryClose(mCursorAlbumPhotos);
		}

	}
	/**
	 * Loads albums for the videos branch, using video-only media and video counts.
	 */
	private class LoadAllAlbumVideos extends
			AsyncTask<Void, ModelAlbum, ModelAlbum> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			arrAlbums.clear();
		}

		@Override
		protected ModelAlbum doInBackground(Void... params) {
			loadAllAlbumVideos();
			return null;
		}

		@Override
		protected void onProgressUpdate(ModelAlbum... values) {
			super.onProgressUpdate(values);
			arrAlbums.add(values[0]);
			mAlbumAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(ModelAlbum result) {
			super.onPostExecute(result);

			mGridView.setEmptyView(textEmpty);
		}

		private void loadAllAlbumVideos() {
			Cursor mCursorAlbumVideos = mDbProvider.getCursorAlbumVideos(true);
			if (mCursorAlbumVideos != null
					&& mCursorAlbumVideos.getCount() > 0) {
				while (mCursorAlbumVideos.moveToNext()) {
					if (isCancelled() == false) {
						ModelAlbum item = new ModelAlbum();

						item.setNameAlbum(mCursorAlbumVideos.getString(0));
						item.setIdAlbum(mCursorAlbumVideos.getLong(1));
						item.setMediaOfAlbum(mDbProvider
								.getMediaOfAlbumVideo(item.getIdAlbum()));
						item.setNumberMedia(mDbProvider.numberVideo(item
								.getIdAlbum()));
						publishProgress(item);
					}
				}
			}
			mDbProvider.tryClose(mCursorAlbumVideos);
		}
	}

	/**
	 * setPackage limits delivery to this app's own package; the fragment must be attached, since
	 * getActivity() is dereferenced.
	 */
	public void sendBroadcastAlbumStock(ArrayList<ModelAlbum> arrAlbum) {
		Intent intent = new Intent();
		intent.setAction("action_send_arr_album_stock");
		intent.putExtra("key_arr_album_stock", arrAlbum);
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every handled request code clears FragmentActivityMain.IS_START_PASSWORD; unhandled
		// codes such as 9 leave it unchanged.
		switch (requestCode) {
		case 1:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// The bounds check matters because the list may have been reloaded while the album
			// view was open; the tile is refreshed with the counts for the current navigation
			// index.
			if (position >= 0 && position < arrAlbums.size()) {
				if (navigationSelected == 0) {
					arrAlbums.get(position).setMediaOfAlbum(
							mDbProvider.getMediaOfAlbum(arrAlbums.get(position)
									.getIdAlbum()));
					arrAlbums.get(position).setNumberMedia(
							mDbProvider.numberPhoto(arrAlbums.get(position)
									.getIdAlbum())
									+ mDbProvider.numberVideo(arrAlbums
											.get(position).getIdAlbum()));
				} else if (navigationSelected == 1) {
					arrAlbums.get(position).setMediaOfAlbum(
							mDbProvider.getMediaOfAlbumPhoto(arrAlbums.get(
									position).getIdAlbum()));
					arrAlbums.get(position).setNumberMedia(
							mDbProvider.numberPhoto(arrAlbums.get(position)
									.getIdAlbum()));
				} else {
					arrAlbums.get(position).setMediaOfAlbum(
							mDbProvider.getMediaOfAlbumVideo(arrAlbums.get(
									position).getIdAlbum()));
					arrAlbums.get(position).setNumberMedia(
							mDbProvider.numberVideo(arrAlbums.get(position)
									.getIdAlbum()));
				}
				mAlbumAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			FragmentActivityMain.IS_START_PASSWORD = false;
			if (arrAlbumsSelected != null && arrAlbumsSelected.size() > 0) {
				arrAlbumsSelected.clear();
			}
			break;
		case 10:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// Request 10 closes the action mode, so an action mode must be open when that result
			// arrives.
			mActionMode.finish();
			break;
		case 4:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// A cancelled capture returns a result other than RESULT_OK and stores nothing.
			if (resultCode == Activity.RESULT_OK) {
				resultCamera(1);
			}
			break;
		case 11:
			FragmentActivityMain.IS_START_PASSWORD = false;
			if (resultCode == Activity.RESULT_OK) {
				resultCamera(2);
			}
			break;

		}
	}

	/**
	 * Handles three actions: a list of albums, a single album id, and a navigation change.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"action_send_arr_album_hidden_to_stock")) {
				if (intent.getExtras() != null) {
					ArrayList<ModelAlbum> arrAlbumsHidden = intent
							.getParcelableArrayListExtra("key_arr_album_hidden");
					// Each reported album either refreshes every matching tile or, if none
					// matches, is looked up and appended using the current navigation index; a
					// null lookup appends nothing.
					for (ModelAlbum album : arrAlbumsHidden) {
						boolean existsAlbum = false;
						// The loop does not stop at the first match, so duplicate ids in arrAlbums
						// are all refreshed.
						for (ModelAlbum albumStock : arrAlbums) {
							if (album.getIdAlbum() == albumStock.getIdAlbum()) {
								existsAlbum = true;
								setMediaOfAlbum(albumStock);
							}
						}
						if (existsAlbum == false) {
							ArrayList<ModelAlbum> arrAlbumsStock = getNewAlbum(album);
							if (arrAlbumsStock == null) {
								arrAlbumsStock = new ArrayList<ModelAlbum>();
							}
							arrAlbums.addAll(arrAlbumsStock);
						}
					}
					if (mAlbumAdapter != null) {
						mAlbumAdapter.notifyDataSetChanged();

					}
				}
			} else if (intent.getAction().equals(
					"action_send_id_album_to_stock")) {
				if (intent.getExtras() != null) {
					long idAlbum = intent.getExtras()
							.getLong("key_id_album_stock");
					boolean existsAlbum = false;
					for (ModelAlbum albumStock : arrAlbums) {
						if (idAlbum == albumStock.getIdAlbum()) {
							existsAlbum = true;
							setMediaOfAlbum(albumStock);
						}
					}
					if (existsAlbum == false) {
						ArrayList<ModelAlbum> arrAlbumsStock = getNewAlbumByName(idAlbum);
						arrAlbums.addAll(arrAlbumsStock);
					}
					if (mAlbumAdapter != null) {
						mAlbumAdapter.notifyDataSetChanged();
					}

				}
			} else if ("action_navigation".equals(intent.getAction())) {
				if (intent.getExtras() != null) {
					int position = intent.getExtras().getInt(
							"key_navigation_selected");
					setupGalleryFragment(position);
				}

			}
		}
	}

	/**
	 * Refreshes one album's media and count following the same per-index rules as the loaders, so
	 * refreshed tiles match freshly loaded ones.
	 */
	private void setMediaOfAlbum(ModelAlbum albumStock) {
		if (navigationSelected == 0) {
			albumStock.setMediaOfAlbum(mDbProvider.getMediaOfAlbum(albumStock.getIdAlbum()));
			albumStock.setNumberMedia(mDbProvider.numberPhoto(albumStock.getIdAlbum()) +
					mDbProvider.numberVideo(albumStock.getIdAlbum()));
		} else if (navigationSelected == 1) {
			albumStock.setMediaOfAlbum(mDbProvider.getMediaOfAlbumPhoto(albumStock
					.getIdAlbum()));
			albumStock.setNumberMedia(mDbProvider.numberPhoto(albumStock.getIdAlbum()));
		} else {
			albumStock.setMediaOfAlbum(mDbProvider.getMediaOfAlbumVideo(albumStock
					.getIdAlbum()));
			albumStock.setNumberMedia(mDbProvider.numberVideo(albumStock.getIdAlbum()));
		}
	}

	/**
	 * Both this helper and getNewAlbumByName look albums up by id; they differ only in taking a
	 * ModelAlbum or a raw id, and the query is chosen by navigationSelected.
	 */
	private ArrayList<ModelAlbum> getNewAlbum(ModelAlbum album) {
		// Get new Album Stock
		ArrayList<ModelAlbum> arrAlbumsStock = new ArrayList<ModelAlbum>();
		if (navigationSelected == 0) {
			arrAlbumsStock = mDbProvider.getAllAlbumByNameAlbum(album
					.getIdAlbum());
		} else if (navigationSelected == 1) {
			arrAlbumsStock = mDbProvider.getAllAlbumPhotosByNameAlbum(false,
					album.getIdAlbum());
		} else {
			arrAlbumsStock = mDbProvider.getAllAlbumVideosByNameAlbum(false,
					album.getIdAlbum(), null);
		}
		return arrAlbumsStock;
	}

	private ArrayList<ModelAlbum> getNewAlbumByName(long idAlbum) {
		// Get new Album Stock
		ArrayList<ModelAlbum> arrAlbumsStock = new ArrayList<ModelAlbum>();
		if (navigationSelected == 0) {
			arrAlbumsStock = mDbProvider.getAllAlbumByNameAlbum(idAlbum);
		} else if (navigationSelected == 1) {
			arrAlbumsStock = mDbProvider.getAllAlbumPhotosByNameAlbum(false,
					idAlbum);
		} else {
			arrAlbumsStock = mDbProvider.getAllAlbumVideosByNameAlbum(false,
					idAlbum, null);
		}
		return arrAlbumsStock;
	}

}
