/*
 * Shows the albums of hidden media in a grid and keeps that list in step with the database and
 * with broadcasts from other screens of the app. One of three background loaders fills the shared
 * arrAlbums list, chosen by navigationSelected: 0 for albums with photos followed by video-only
 * albums, 1 for photo albums, 2 for video albums. Each loader clears the list first and adds
 * albums one at a time on the UI thread. A tap opens an album, and a long tap starts a selection
 * mode whose menu unhides, deletes or shares the selected albums through background tasks. Results
 * from the album, picker and camera screens come back through onActivityResult, keyed by request
 * code, and refresh or add album tiles.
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
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvoto.gallery.adapter.AlbumAdapter;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;
import com.jalvoto.gallery.preference.IntPref;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Camera;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.StorageHelper;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class HiddenGalleryFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

	public GridView mGridView;
	public ActionMode mActionMode;
	/**
	 * Albums shown by the grid. The adapter is constructed with this list, and edits here are
	 * followed by notifyDataSetChanged so the grid redraws.
	 */
	private ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
	/**
	 * Albums checked in selection mode. Entries are taken from arrAlbums itself, which lets
	 * removeAll drop them from the grid after an unhide or delete.
	 */
	private ArrayList<ModelAlbum> arrAlbumsSelected = new ArrayList<ModelAlbum>();
	private AlbumAdapter mAlbumAdapter;
	/**
	 * Index of the last tapped tile, or of the camera album after resultCamera. Request code 2
	 * uses it to refresh just that tile.
	 */
	private int position = 0;
	public DbHelper mDbHelper;
	private StorageHelper mStorageHelper;
	public Camera camera;
	private LinearLayout viewEmpty;

	private String[] listNavigation;
	/**
	 * Media filter in effect: 0 for photos and videos, 1 for photos, 2 for videos. It stays -1
	 * until setupHiddenGalleryFragment first runs.
	 */
	public int navigationSelected = -1;

	private Receiver receiver;

	/**
	 * Toggled by the check-all menu item, so a second tap unchecks everything. It is reset when
	 * selection mode ends.
	 */
	private boolean isCheckAll = false;

	/**
	 * The loaders are static, so they are shared by every instance of this fragment, and a new
	 * load cancels whichever task is stored here.
	 */
	private static LoadAllAlbum mLoadAllAlbum;
	private static LoadAllAlbumPhotos mLoadAllAlbumPhotos;
	private static LoadAllAlbumVideos mLoadAllAlbumVideos;

	/**
	 * True from onCreateActionMode to onDestroyActionMode. While it is true, a tap toggles an
	 * album's selection instead of opening it.
	 */
	public boolean isStartActionMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment is retained so it and its album list survive configuration changes.
		// onConfigurationChanged then recomputes the layout through changeView.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

		// The receiver is registered on the activity and removed in onDestroy, so broadcasts patch
		// arrAlbums for the fragment's whole life.
		registerBroadcast();

		setHasOptionsMenu(true);
		position = 0;
		mDbHelper = DbHelper.getInstance(getActivity());

		mStorageHelper = new StorageHelper();
		if (mStorageHelper.isExternalStorageAvailableAndWriteable()) {
			listNavigation = getResources().getStringArray(R.array.listNavigation);
			// Starts the loader for the saved filter, defaulting to 0, before the adapter exists.
			// AsyncTask runs onPreExecute right away, and it only clears the list. Progress
			// updates are posted to the UI thread afterwards, by which point the adapter below has
			// been set.
			setupHiddenGalleryFragment(IntPref.getPreference(getSherlockActivity(), "key_position_list_navigation", 0));

			// View style 1 is the multi-column grid and 2 the single-column list. The same
			// preference sets the column count in onCreateView and changeView.
			if (IntPref.getPreference(getActivity(), "key_view_style", 1) == 1) {
				mAlbumAdapter = new AlbumAdapter(getActivity(), arrAlbums, false, 1);
			} else {
				mAlbumAdapter = new AlbumAdapter(getActivity(), arrAlbums, false, 2);
			}
		} else {
			// Without writable external storage, no albums are loaded and no adapter is created.
			// The no-storage screen opens with request code 9, which onActivityResult has no case
			// for.
			startActivityForResult(new Intent(getActivity(), ActivityNoSdCard.class), 9);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_fragment, null);
		mGridView = (GridView) view.findViewById(R.id.gridAlbum);
		// Only the list style is set here. The grid style keeps the column count from the layout.
		if (IntPref.getPreference(getActivity(), "key_view_style", 1) == 2) {
			mGridView.setNumColumns(1);
		}
		viewEmpty = (LinearLayout) view.findViewById(R.id.viewEmpty);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mGridView.setOnScrollListener(this);
		mGridView.setAdapter(mAlbumAdapter);

		return view;
	}

	/**
	 * Cancels all three loaders and starts the one for type_media; any value other than 0 or 1 is
	 * treated as 2. Every loader clears arrAlbums in onPreExecute, so the list is rebuilt from
	 * scratch. Cancelling first keeps an older task from adding albums to the rebuilt list,
	 * because a cancelled AsyncTask no longer delivers publishProgress calls.
	 */
	public void setupHiddenGalleryFragment(int type_media){
		// setup list for gallery
		if (type_media == 0) {
			navigationSelected = 0;					
			if (mLoadAllAlbum != null) {
				mLoadAllAlbum.cancel(true);
			}
			if (mLoadAllAlbumPhotos != null) {
				mLoadAllAlbumPhotos.cancel(true);
			}
			if (mLoadAllAlbumVideos != null) {
				mLoadAllAlbumVideos.cancel(true);
			}
			mLoadAllAlbum = new LoadAllAlbum();
			mLoadAllAlbum.execute();
		} else if (type_media == 1) {
			navigationSelected = 1;
			if (mLoadAllAlbum != null) {
				mLoadAllAlbum.cancel(true);
			}
			if (mLoadAllAlbumPhotos != null) {
				mLoadAllAlbumPhotos.cancel(true);
			}
			if (mLoadAllAlbumVideos != null) {
				mLoadAllAlbumVideos.cancel(true);
			}
			mLoadAllAlbumPhotos = new LoadAllAlbumPhotos();
			mLoadAllAlbumPhotos.execute();
		} else {
			navigationSelected = 2;
			if (mLoadAllAlbum != null) {
				mLoadAllAlbum.cancel(true);
			}
			if (mLoadAllAlbumPhotos != null) {
				mLoadAllAlbumPhotos.cancel(true);
			}
			if (mLoadAllAlbumVideos != null) {
				mLoadAllAlbumVideos.cancel(true);
			}
			mLoadAllAlbumVideos = new LoadAllAlbumVideos();
			mLoadAllAlbumVideos.execute();
		}

	}
	
	/**
	 * Reloads the current filter and reapplies the view style to the grid and the adapter. In grid
	 * style each tile is square, with a side equal to the display width divided by
	 * number_columns_album: a 1080 pixel display with 3 columns gives 360 by 360 tiles. In list
	 * style a tile spans the full width, with a fixed height from width_height_item_album.
	 */
	public void changeView(Activity activity){
		// Cleared here as well, although the loader started next also clears the list in
		// onPreExecute.
		arrAlbums.clear();
		setupHiddenGalleryFragment(IntPref.getPreference(activity, "key_position_list_navigation", 0));
		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (IntPref.getPreference(activity, "key_view_style", 1)==1) {
			int widthAlbum = display.getWidth() / activity.getResources().getInteger(R.integer.number_columns_album);
			mAlbumAdapter.setWidthAlbum(widthAlbum);
			mAlbumAdapter.setHeigthAlbum(widthAlbum);
			mGridView.setNumColumns(activity.getResources().getInteger(R.integer.number_columns_album));
			mAlbumAdapter.setViewStyle(1);
		} else {
			mGridView.setNumColumns(1);
			mAlbumAdapter.setWidthAlbum(display.getWidth());
			mAlbumAdapter.setHeigthAlbum((int) activity.getResources().getDimension(R.dimen.width_height_item_album));
			mAlbumAdapter.setViewStyle(2);
		}
		// Selecting the first visible tile again keeps the scroll position when the column count
		// changes.
		int savepos = mGridView.getFirstVisiblePosition();
		mGridView.setSelection(savepos);
		mAlbumAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void registerBroadcast() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_send_type_media");
			filter.addAction("action_send_arr_album_stock");
			filter.addAction("action_send_name_album_to_hidden");
			filter.addAction("action_send_album_restore");
			filter.addAction("action_move_media");
			filter.addAction("action_add_album_hidden_camera");
			filter.addAction("action_navigation");
			receiver = new Receiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if registration failed; the exception is ignored.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored so that the request 2 result refreshes this tile when the album screen closes.
		this.position = position;
		if (!isStartActionMode) {
			Intent intent = new Intent(getActivity(), ActivityAlbumView.class);
			intent.putExtra("key_album_hidden", mAlbumAdapter.getItem(position));
			intent.putExtra("key_navigation_selected", navigationSelected);
			// The album opens with the current filter, and its result comes back as request code
			// 2.
			getSherlockActivity().startActivityFromFragment(this, intent, 2);
		} else {
			setSelectedUnSelected(position, arrAlbums, arrAlbumsSelected, mAlbumAdapter, mActionMode);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isStartActionMode) {
			// Selection mode starts only once, because its callback sets isStartActionMode; later
			// long taps just toggle a tile.
			mActionMode = getSherlockActivity().startActionMode(new AnActionMode());
		}
		setSelectedUnSelected(position, arrAlbums, arrAlbumsSelected, mAlbumAdapter, mActionMode);
		// Returning true consumes the long tap, so onItemClick does not also fire for it.
		return true;
	}

	/**
	 * Flips the check flag of the tile at position and adds the tile to or removes it from the
	 * selected list. The action mode title then shows the count followed by the selected string,
	 * e.g. 3 after the third tile is checked. mActionMode must already exist.
	 */
	public void setSelectedUnSelected(int position, ArrayList<ModelAlbum> arrAlbums, ArrayList<ModelAlbum> arrAlbumsSelected, AlbumAdapter mAlbumAdapter, ActionMode mActionMode) {
		arrAlbums.get(position).isChecked = !arrAlbums.get(position).isChecked;
		mAlbumAdapter.notifyDataSetChanged();
		if (arrAlbums.get(position).isChecked) {
			arrAlbumsSelected.add(arrAlbums.get(position));
		} else {
			arrAlbumsSelected.remove(arrAlbums.get(position));
		}
		mActionMode.setTitle(arrAlbumsSelected.size() + " " + getString(R.string.selected));
		mAlbumAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (view.getId() == R.id.gridAlbum) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mAlbumAdapter.setScroolState(true);
			} else {
				mAlbumAdapter.setScroolState(false);
				mAlbumAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the column count and tile sizes for the new display width.
		changeView(getActivity());
	}

	/**
	 * Callback for selection mode. It owns isStartActionMode and isCheckAll and clears every
	 * selection when the mode ends.
	 */
	public class AnActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater mi = mode.getMenuInflater();
			mi.inflate(R.menu.actionmode_fragment_hidden, menu);
			isStartActionMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.id.menu_check_all:
				// isCheckAll alternates, so one tap checks every album and the next unchecks them
				// all.
				if (!isCheckAll) {
					setCheckUncheckAll(true, arrAlbums, arrAlbumsSelected, mActionMode, mAlbumAdapter);
					isCheckAll = true;
				} else {
					setCheckUncheckAll(false, arrAlbums, arrAlbumsSelected, mActionMode, mAlbumAdapter);
					isCheckAll = false;
				}
				break;
			case R.id.menu_unhide:
				// Unhides the files of every selected album in the background. When the task
				// completes, the callback tells other screens which albums left the hidden list,
				// removes them here and ends selection mode.
				Util.UnHideMedia taskUnhide = new Util.UnHideMedia(getActivity(), null, arrAlbumsSelected, navigationSelected, true, new MInterface.onTask() {

					@Override
					public void onTaskComplete(Object object) {
						Config.showToastShort(getActivity(), String.format(getString(R.string.toast_unhide_album), arrAlbumsSelected.size()));
						sendBroadcastAlbumHiden(arrAlbumsSelected);
						arrAlbums.removeAll(arrAlbumsSelected);
						mAlbumAdapter.notifyDataSetChanged();
						// This call must come last: onDestroyActionMode clears arrAlbumsSelected,
						// which the toast count, the broadcast and removeAll above still read.
						mActionMode.finish();
					}
				});
				// Before Honeycomb, execute already ran tasks in parallel. From Honeycomb on,
				// execute is serial by default, so the thread pool is named to keep this task from
				// queueing behind a running loader.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					taskUnhide.execute();
				} else {
					taskUnhide.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			case R.id.menu_delete:
				// Deletion runs only after the user confirms; cancel just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.do_you_want_delete));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Util.DeleteMediaHidden taskDelete = new Util.DeleteMediaHidden(getActivity(), null, arrAlbumsSelected, navigationSelected, true, new MInterface.onTask() {

							@Override
							public void onTaskComplete(Object object) {
								Config.showToastShort(getActivity(), String.format(getString(R.string.toast_delete_album), arrAlbumsSelected.size()));
								sendBroadcastAlbumHiden(arrAlbumsSelected);
								arrAlbums.removeAll(arrAlbumsSelected);
								mAlbumAdapter.notifyDataSetChanged();
								mActionMode.finish();
							}
						});
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							taskDelete.execute();
						} else {
							taskDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
				break;
			case R.id.menu_share:
				// Shares the files of the selected albums. Selection mode stays open afterwards.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					new Util.ShareFileHidden(getSherlockActivity(), arrAlbumsSelected, null, navigationSelected).execute();
				} else {
					new Util.ShareFileHidden(getSherlockActivity(), arrAlbumsSelected, null, navigationSelected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isStartActionMode = false;
			isCheckAll = false;
			setCheckUncheckAll(false, arrAlbums, arrAlbumsSelected, mActionMode, mAlbumAdapter);
			arrAlbumsSelected.clear();

		}
	}

	/**
	 * Sets every album's check flag and rebuilds the selected list to match. With isChecked true
	 * the list holds all of arrAlbumHidden: 5 albums give a title of 5 followed by the selected
	 * string. With false the list ends empty and the title shows 0.
	 */
	public void setCheckUncheckAll(boolean isChecked, ArrayList<ModelAlbum> arrAlbumHidden, ArrayList<ModelAlbum> arrAlbumHiddenChecked, ActionMode mActionMode, AlbumAdapter mAlbumAdapter) {
		if (arrAlbumHiddenChecked.size() > 0) {
			arrAlbumHiddenChecked.clear();
		}
		for (ModelAlbum item : arrAlbumHidden) {
			if (isChecked) {
				item.setChecked(true);
				arrAlbumHiddenChecked.add(item);
			} else {
				arrAlbumHiddenChecked.clear();
				item.setChecked(false);
			}
		}
		mActionMode.setTitle(arrAlbumHiddenChecked.size() + " " + getString(R.string.selected));
		mAlbumAdapter.notifyDataSetChanged();
	}

	/**
	 * Tells the rest of the app which albums left the hidden gallery. setPackage limits delivery
	 * to receivers inside this app.
	 */
	public void sendBroadcastAlbumHiden(ArrayList<ModelAlbum> arrAlbumHiddenChecked) {
		Intent intent = new Intent();
		intent.setAction("action_send_arr_album_hidden_to_stock");
		intent.putExtra("key_arr_album_hidden", arrAlbumHiddenChecked);
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Handles the app's broadcasts on the UI thread and patches arrAlbums in place instead of
	 * reloading. An album already shown gets its media and count refreshed for the current filter.
	 * A missing album is read from the database and added.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Albums sent from the normal gallery are matched by name. A listed album of the same
			// name is refreshed; otherwise every hidden album with that name under the current
			// filter is appended.
			if (intent.getAction().equals("action_send_arr_album_stock")) {
				if (intent.getExtras() != null) {
					ArrayList<ModelAlbum> arrAlbumsStock = intent.getParcelableArrayListExtra("key_arr_album_stock");
					for (ModelAlbum album : arrAlbumsStock) {
						boolean isExists = false;
						for (ModelAlbum albumHidden : arrAlbums) {
							if (album.getNameAlbum().equals(albumHidden.getNameAlbum())) {
								isExists = true;
								setMediaOfAlbum(albumHidden);
							}
						}
						if (!isExists) {
							ArrayList<ModelAlbum> arrAlbumsHidden = getNewAlbum(album);
							// A null result from the query is treated as no albums.
							if (arrAlbumsHidden == null) {
								arrAlbumsHidden = new ArrayList<ModelAlbum>();
							}
							arrAlbums.addAll(arrAlbumsHidden);
						}
					}
					mAlbumAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals("action_send_name_album_to_hidden")) {
				if (intent.getExtras() != null) {
					// A single album name, handled like each entry of the list above.
					String nameAlbum = intent.getExtras().getString("key_name_album_hidden");

					boolean isExists = false;
					for (ModelAlbum albumHidden : arrAlbums) {
						if (nameAlbum.equals(albumHidden.getNameAlbum())) {
							isExists = true;
							setMediaOfAlbum(albumHidden);
						}
					}
					if (!isExists) {
						ArrayList<ModelAlbum> arrAlbumsHidden = getNewAlbumByName(nameAlbum);
						if (arrAlbumsHidden == null) {
							arrAlbumsHidden = new ArrayList<ModelAlbum>();
						}
						arrAlbums.addAll(arrAlbumsHidden);
					}

					mAlbumAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals("action_send_album_restore")) {
				if (intent.getExtras() != null) {
					// Restored albums are matched by id, not name. A new one goes to the top, with
					// preview media loaded for both types whatever the filter.
					ModelAlbum album = intent.getExtras().getParcelable("key_send_album_restore");
					if (album != null) {
						boolean isExists = false;
						for (ModelAlbum albumCurrent : arrAlbums) {
							if (albumCurrent.getIdAlbum() == album.getIdAlbum()) {
								isExists = true;
								setMediaOfAlbum(albumCurrent);
								break;
							}
						}
						if (!isExists) {
							album.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(album.getIdAlbum()));
							arrAlbums.add(0, album);
						}
					}

					mAlbumAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals("action_move_media")) {
				if (intent.getExtras() != null) {
					// After media is moved, only an album already in the list is refreshed. The
					// redraw is skipped when no id matches.
					ModelAlbum album = intent.getExtras().getParcelable("key_move_media");
					boolean isFound = false;
					for (ModelAlbum albumCurrent : arrAlbums) {
						if (album.getIdAlbum() == albumCurrent.getIdAlbum()) {
							if (navigationSelected == 0) {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberPhoto(albumCurrent.getIdAlbum()) + mDbHelper.getNumberVideo(albumCurrent.getIdAlbum()));
							} else if (navigationSelected == 1) {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberPhoto(albumCurrent.getIdAlbum()));
							} else {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberVideo(albumCurrent.getIdAlbum()));
							}
							isFound = true;
							break;
						}
					}
					if (isFound) {
						mAlbumAdapter.notifyDataSetChanged();
					}
				}
			} else if (intent.getAction().equals("action_add_album_hidden_camera")) {
				if (intent != null && intent.getExtras() != null) {
					// A camera capture is matched by id. A known album is refreshed; an unknown
					// one gets media and a count for the current filter and goes to the top.
					ModelAlbum album = intent.getExtras().getParcelable("key_album_hidden");

					boolean isExists = false;
					for (ModelAlbum albumCurrent : arrAlbums) {
						if (album.getIdAlbum() == albumCurrent.getIdAlbum()) {
							if (navigationSelected == 0) {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberPhoto(albumCurrent.getIdAlbum()) + mDbHelper.getNumberVideo(albumCurrent.getIdAlbum()));
							} else if (navigationSelected == 1) {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberPhoto(albumCurrent.getIdAlbum()));
							} else {
								albumCurrent.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(albumCurrent.getIdAlbum()));
								albumCurrent.setNumberMedia(mDbHelper.getNumberVideo(albumCurrent.getIdAlbum()));
							}

							isExists = true;
							break;
						}
					}
					if (!isExists) {
						if (navigationSelected == 0) {
							album.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(album.getIdAlbum()));
							album.setNumberMedia(mDbHelper.getNumberPhoto(album.getIdAlbum()) + mDbHelper.getNumberVideo(album.getIdAlbum()));
						} else if (navigationSelected == 1) {
							album.setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(album.getIdAlbum()));
							album.setNumberMedia(mDbHelper.getNumberPhoto(album.getIdAlbum()));
						} else {
							album.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(album.getIdAlbum()));
							album.setNumberMedia(mDbHelper.getNumberVideo(album.getIdAlbum()));
						}

						arrAlbums.add(0, album);
					}
					mAlbumAdapter.notifyDataSetChanged();
				}
			} else if ("action_navigation".equals(intent.getAction())) {
				if (intent.getExtras() != null) {
					// Another screen changed the filter, so loading restarts for that position.
					int position = intent.getExtras().getInt("key_navigation_selected");
					setupHiddenGalleryFragment(position);
				}
			}

			// Reattached after every broadcast, so the empty placeholder appears whenever the list
			// ends up empty.
			mGridView.setEmptyView(viewEmpty);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// The range check covers a list that was reloaded or shrank while the album screen was
			// open. The tile is then reread from the database under the current filter.
			if (position >= 0 && position < arrAlbums.size()) {
				long idAlbum = arrAlbums.get(position).getIdAlbum();
				if (navigationSelected == 0) {
					arrAlbums.get(position).setMediaOfAlbum(mDbHelper.getMediaOfAlbum(idAlbum));
					arrAlbums.get(position).setNumberMedia(mDbHelper.getNumberPhoto(idAlbum) + mDbHelper.getNumberVideo(idAlbum));
				} else if (navigationSelected == 1) {
					arrAlbums.get(position).setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(idAlbum));
					arrAlbums.get(position).setNumberMedia(mDbHelper.getNumberPhoto(idAlbum));
				} else {
					arrAlbums.get(position).setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(idAlbum));
					arrAlbums.get(position).setNumberMedia(mDbHelper.getNumberVideo(idAlbum));
				}
				mAlbumAdapter.notifyDataSetChanged();
			}

			break;
		case 3:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// The picker adds media to the default album. If that album is listed it is refreshed;
			// otherwise albums of that name under the current filter are appended.
			boolean isExists = false;
			for (ModelAlbum album : arrAlbums) {
				if (getString(R.string.default_album).equals(album.getNameAlbum())) {
					isExists = true;
					setMediaOfAlbum(album);
					break;
				}
			}

			ModelAlbum album = new ModelAlbum();
			album.setNameAlbum(getString(R.string.default_album));
			album.setIdAlbum(mDbHelper.getIdAlbumByNameAlbum(album.getNameAlbum()));

			if (!isExists) {
				ArrayList<ModelAlbum> arrAlbumsHidden = getNewAlbum(album);
				if (arrAlbumsHidden == null) {
					arrAlbumsHidden = new ArrayList<ModelAlbum>();
				}
				arrAlbums.addAll(arrAlbumsHidden);
			}
			mAlbumAdapter.notifyDataSetChanged();
			break;

		case 4:
			FragmentActivityMain.IS_START_PASSWORD = false;
			// A capture counts only when the result is RESULT_OK. Type 1 is a photo, 2 a video.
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

		case 10:
			FragmentActivityMain.IS_START_PASSWORD = false;
			mActionMode.finish();
			break;
		}
	}

	/**
	 * Reloads an album's preview media and item count for the current filter: both types for 0,
	 * photos for 1, videos otherwise. An album with 4 photos and 2 videos shows 6 under filter 0,
	 * 4 under 1 and 2 under 2.
	 */
	private void setMediaOfAlbum(ModelAlbum albumHidden) {
		if (navigationSelected == 0) {
			albumHidden.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(albumHidden.getIdAlbum()));
			albumHidden.setNumberMedia(mDbHelper.getNumberPhoto(albumHidden.getIdAlbum()) + mDbHelper.getNumberVideo(albumHidden.getIdAlbum()));
		} else if (navigationSelected == 1) {
			albumHidden.setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(albumHidden.getIdAlbum()));
			albumHidden.setNumberMedia(mDbHelper.getNumberPhoto(albumHidden.getIdAlbum()));
		} else {
			albumHidden.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(albumHidden.getIdAlbum()));
			albumHidden.setNumberMedia(mDbHelper.getNumberVideo(albumHidden.getIdAlbum()));
		}
	}

	/**
	 * Queries every hidden album with the given album's name under the current filter. The result
	 * can be null, which the callers treat as an empty list.
	 */
	private ArrayList<ModelAlbum> getNewAlbum(ModelAlbum album) {
		ArrayList<ModelAlbum> arrAlbumsHidden = new ArrayList<ModelAlbum>();
		if (navigationSelected == 0) {
			arrAlbumsHidden = mDbHelper.getAllAlbumByNameAlbum(album.getNameAlbum());
		} else if (navigationSelected == 1) {
			arrAlbumsHidden = mDbHelper.getAllAlbumPhotosByNameAlbum(false, album.getNameAlbum());
		} else {
			arrAlbumsHidden = mDbHelper.getAllAlbumVideosNameAlbum(false, album.getNameAlbum(), null);
		}
		return arrAlbumsHidden;
	}

	/**
	 * The same query as getNewAlbum, taking the name directly.
	 */
	private ArrayList<ModelAlbum> getNewAlbumByName(String nameAlbum) {
		ArrayList<ModelAlbum> arrAlbumsHidden = new ArrayList<ModelAlbum>();
		if (navigationSelected == 0) {
			arrAlbumsHidden = mDbHelper.getAllAlbumByNameAlbum(nameAlbum);
		} else if (navigationSelected == 1) {
			arrAlbumsHidden = mDbHelper.getAllAlbumPhotosByNameAlbum(false, nameAlbum);
		} else {
			arrAlbumsHidden = mDbHelper.getAllAlbumVideosNameAlbum(false, nameAlbum, null);
		}
		return arrAlbumsHidden;
	}

	/**
	 * Opens the media picker for the default album, passing -1 as the album id. The result comes
	 * back as request 3.
	 */
	public void onClickMenuAddMedia() {
		Intent intent = new Intent(getActivity(), ActivityGalleryForResult.class);
		intent.putExtra("key_name_album_hidden", getString(R.string.default_album));
		intent.putExtra("key_id_album_hidden", -1);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_hidden_gallery, menu);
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
		case R.id.menu_add_media:
			onClickMenuAddMedia();
			break;
		case R.id.menu_new_album:
			onClickMenuAddAlbum();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onClickMenuAddAlbum() {
		showDialogAddAlbum();
	}

	/**
	 * Asks for a name and creates an album. An empty name, or one already in the database, only
	 * shows a toast. A new album gets a folder under the storage root chosen by the storage
	 * preference, a random id and an empty media set. It appears at the top of the grid before it
	 * is written to the database.
	 */
	private void showDialogAddAlbum() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.add_new_album));
		final EditText editText = new EditText(getActivity());
		builder.setView(editText);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nameAlbum = editText.getText().toString();
				if (TextUtils.isEmpty(editText.getText().toString())) {
					Config.showToastShort(getActivity(), getString(R.string.please_enter_name_album));
				} else if (!mDbHelper.checkExistsAlbum(nameAlbum)) {
					// The storage type is stored as a string and parsed, with 1 as the default. A
					// non-numeric value throws NumberFormatException.
					int typeStore = Integer.parseInt(StringPref.getPreference(getActivity(), "storage", "1"));
					// The name is appended directly to the base path, so a base of root/ and the
					// name Trips give root/Trips.
					String pathAlbum = Config.getPathFinal(typeStore) + nameAlbum;
					// Album ids are random 64-bit values, not ids assigned by the database.
					long idAlbum = new Random().nextLong();
					File file = new File(pathAlbum);
					if (!file.exists()) {
						file.mkdirs();
					}
					ModelAlbum item = new ModelAlbum();
					item.setNameAlbum(nameAlbum);
					item.setPathAlbum(pathAlbum);
					item.setIdAlbum(idAlbum);
					item.setMediaOfAlbum(new ModelMediaOfAlbum());
					item.setTypeStorage(typeStore);
					arrAlbums.add(0, item);
					mAlbumAdapter.notifyDataSetChanged();
					mDbHelper.insertAlbum(item);
				} else {
					Config.showToastShort(getActivity(), getString(R.string.album_exists));
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	public void onClickMenuCamera() {
		// The camera object is kept in this field because resultCamera reads its current file and
		// photo name after the capture returns.
		camera = Camera.getInstance(getActivity());
		camera.startCamera(this, camera.getPathHiddenCam());
	}

	public void onClickMenuRecord() {
		camera = Camera.getInstance(getActivity());
		camera.startRecord(this, camera.getPathHiddenCam());
	}

	/**
	 * Moves a capture into the hidden gallery. The file is renamed with a suffix for its type, and
	 * a media row is written under the hidden-camera album. That album is created with a random id
	 * and added to the top of the list on first use. The album screen then opens on it as request
	 * 2. Type 1 is a photo; any other value is a video.
	 */
	public void resultCamera(int type) {
		// stockPath is built from the camera folder and the photo name. hiddenPath is the file the
		// camera object reports as current.
		String stockPath = camera.pathCamera() + camera.getNamePhoto();
		String hiddenPath = camera.getCurrentFile().getAbsolutePath();

		// fileOld is built before the suffix is added, so the rename goes from the written file to
		// the suffixed name, e.g. NAME becomes NAME.Glus.
		File fileOld = new File(hiddenPath);

		String namePhoto = camera.getNamePhoto();
		String pathAlbum = camera.getPathHiddenCam();
		String nameAlbum = getString(R.string.hidden_camera);
		long idMedia = new Random().nextLong();

		ModelMedia media = new ModelMedia();
		media.setPathMediaStock(stockPath);
		media.setIdMedia(idMedia);
		media.setDate(String.valueOf(System.currentTimeMillis()));

		if (type == 1) {
			media.setTypeMedia(1);
			media.setVideo(false);
			camera.deleteLastPhoto();
			namePhoto = namePhoto + ".Glus";
			hiddenPath = hiddenPath + ".Glus";
		} else {
			media.setTypeMedia(2);
			media.setVideo(true);
			camera.deleteLastVideo();
			namePhoto = namePhoto + ".GlusV";
			hiddenPath = hiddenPath + ".GlusV";
		}
		File fileNew = new File(hiddenPath);
		fileOld.renameTo(fileNew);

		media.setPathMediaHidden(hiddenPath);
		media.setNameMedia(namePhoto);
		long idAlbum;
		ModelAlbum album = new ModelAlbum();
		album.setPathAlbum(pathAlbum);
		album.setNameAlbum(nameAlbum);
		// The album is looked up by name, so repeated captures share one album.
		if (mDbHelper.checkExistsAlbum(nameAlbum)) {
			idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
			album.setIdAlbum(idAlbum);
		} else {
			idAlbum = new Random().nextLong();
			album.setIdAlbum(idAlbum);

			int typeStore = Integer.parseInt(StringPref.getPreference(getActivity(), "storage", "1"));
			album.setTypeStorage(typeStore);

			mDbHelper.insertAlbum(album);
			arrAlbums.add(0, album);
		}
		media.setIdAlbum(idAlbum);
		mDbHelper.insertMedia(media);

		mAlbumAdapter.notifyDataSetChanged();

		Intent intent = new Intent(getActivity(), ActivityAlbumView.class);
		intent.putExtra("key_navigation_selected", navigationSelected);
		intent.putExtra("key_album_hidden", album);
		// Request 2 refreshes the tile at position: the camera album's.
		for (int i = 0; i < arrAlbums.size(); i++) {
			if (arrAlbums.get(i).getIdAlbum() == idAlbum)
				position = i;
		}
		startActivityForResult(intent, 2);
	}

	/**
	 * Loader for filter 0. It first takes albums holding at least one photo, each counted as
	 * photos plus videos, then video albums whose names were not already listed. Albums reach
	 * arrAlbums only through onProgressUpdate on the UI thread; the background methods never touch
	 * that list.
	 */
	private class LoadAllAlbum extends AsyncTask<Void, ModelAlbum, ModelAlbum> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so the grid empties at once.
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
			// Attached when loading ends, so on the first load the placeholder is not shown while
			// albums are still arriving.
			mGridView.setEmptyView(viewEmpty);
		}

		private void loadAllAlbumPhotos() {
			Cursor cursor = mDbHelper.getCursorAlbumPhotos();
			ArrayList<ModelAlbum> arrAlbumsTmp = new ArrayList<ModelAlbum>();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// A cancelled task skips the remaining rows instead of breaking out, so the
					// loop still runs to the end of the cursor.
					if (!isCancelled()) {
						ModelAlbum item = new ModelAlbum();
						// An album row qualifies only if one of its media has type 1, the photo
						// type that resultCamera also writes.
						ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(cursor.getLong(0));
						boolean isExists = false;
						for (ModelMedia media : arrMedias) {
							if (media.getTypeMedia() == 1) {
								isExists = true;
								break;
							}
						}
						if (isExists) {
							item.setIdAlbum(cursor.getLong(0));
							item.setNameAlbum(cursor.getString(1));
							item.setPathAlbum(cursor.getString(2));
							item.setMediaOfAlbum(mDbHelper.getMediaOfAlbum(item.getIdAlbum()));
							item.setNumberMedia(mDbHelper.getNumberPhoto(item.getIdAlbum()) + mDbHelper.getNumberVideo(item.getIdAlbum()));

							publishProgress(item);
							// Kept locally so the video pass can skip names that were already
							// published.
							arrAlbumsTmp.add(item);
						}
					}
				}
			}
			mDbHelper.tryClose(cursor);
			loadAllAlbumVideos(true, arrAlbumsTmp);
		}

		/**
		 * Publishes albums from the video cursor whose names are not in arrAlbumsPhotos. With
		 * photo albums A and B and video albums B and C, only C is added. When isAllAlbum is true
		 * the count is photos plus videos; otherwise only videos are counted. The preview media is
		 * always the video set.
		 */
		private void loadAllAlbumVideos(boolean isAllAlbum, ArrayList<ModelAlbum> arrAlbumsPhotos) {
			Cursor cursorAlbumVideos = mDbHelper.getCursorAlbumVideos();
			if (cursorAlbumVideos != null && cursorAlbumVideos.getCount() > 0) {
				while (cursorAlbumVideos.moveToNext()) {
					ModelAlbum item = new ModelAlbum();
					boolean isExistsAlbum = false;

					if (arrAlbumsPhotos != null) {
						for (ModelAlbum mItem : arrAlbumsPhotos) {
							if (mItem.getNameAlbum().equals(cursorAlbumVideos.getString(1))) {
								isExistsAlbum = true;
							}
						}
					}

					if (!isExistsAlbum) {
						item.setIdAlbum(cursorAlbumVideos.getLong(0));
						item.setNameAlbum(cursorAlbumVideos.getString(1));
						item.setPathAlbum(cursorAlbumVideos.getString(2));
						item.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(item.getIdAlbum()));
						if (isAllAlbum) {
							item.setNumberMedia(mDbHelper.getNumberPhoto(item.getIdAlbum()) + mDbHelper.getNumberVideo(item.getIdAlbum()));
						} else {
							item.setNumberMedia(mDbHelper.getNumberVideo(item.getIdAlbum()));
						}
						publishProgress(item);
					}
				}
			}
			mDbHelper.tryClose(cursorAlbumVideos);
		}
	}

	/**
	 * Loader for filter 1: every album with at least one type-1 media, shown with its photo
	 * preview and photo count.
	 */
	private class LoadAllAlbumPhotos extends AsyncTask<Void, ModelAlbum, ModelAlbum> {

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
			mGridView.setEmptyView(viewEmpty);
		}

		private void loadAllAlbumPhotos() {
			Cursor cursor = mDbHelper.getCursorAlbumPhotos();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					if (!isCancelled()) {
						ModelAlbum item = new ModelAlbum();
						ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(cursor.getLong(0));
						boolean isExists = false;
						for (ModelMedia media : arrMedias) {
							if (media.getTypeMedia() == 1) {
								isExists = true;
								break;
							}
						}
						if (isExists) {
							item.setIdAlbum(cursor.getLong(0));
							item.setNameAlbum(cursor.getString(1));
							item.setPathAlbum(cursor.getString(2));
							item.setMediaOfAlbum(mDbHelper.getMediaOfAlbumPhoto(item.getIdAlbum()));
							item.setNumberMedia(mDbHelper.getNumberPhoto(item.getIdAlbum()));
							publishProgress(item);
						}
					}
				}
			}
			mDbHelper.tryClose(cursor);
		}
	}

	/**
	 * Loader for filter 2: every album with at least one type-2 media, shown with its video
	 * preview and video count.
	 */
	private class LoadAllAlbumVideos extends AsyncTask<Void, ModelAlbum, ModelAlbum> {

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
			mGridView.setEmptyView(viewEmpty);
		}

		private void loadAllAlbumVideos() {
			Cursor cursor = mDbHelper.getCursorAlbumVideos();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					if (!isCancelled()) {
						ModelAlbum item = new ModelAlbum();
						// The album's full media list is scanned only to decide whether it holds
						// any video.
						ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(cursor.getLong(0));
						boolean isExists = false;
						for (ModelMedia media : arrMedias) {
							if (media.getTypeMedia() == 2) {
								isExists = true;
								break;
							}
						}
						if (isExists) {
							item.setIdAlbum(cursor.getLong(0));
							item.setNameAlbum(cursor.getString(1));
							item.setPathAlbum(cursor.getString(2));
							item.setMediaOfAlbum(mDbHelper.getMediaOfAlbumVideo(item.getIdAlbum()));
							item.setNumberMedia(mDbHelper.getNumberVideo(item.getIdAlbum()));
							publishProgress(item);
						}
					}
				}
			}
			mDbHelper.tryClose(cursor);
		}
	}

}
