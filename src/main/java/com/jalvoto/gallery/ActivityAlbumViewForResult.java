/*
 * Shows the media of the album passed in the launching intent as a selectable grid, and returns
 * the media hidden during this visit to the caller as the activity result. onCreate loads the
 * album's media from DbProvider, wraps the adapter in a bottom-in animation adapter and starts an
 * action mode at once. Grid clicks and the action mode's check-all item keep each item's isChecked
 * flag and arrMediasSelected in step. The hide item runs Util.HiddenMediaInAlbumView on the
 * selection and, when it completes, moves those items from the grid into arrMediasSelectedTmp.
 * Closing the action mode puts that list in the result and finishes, while IS_START_PASSWORD
 * decides whether onResume asks PasswordManager for the password.
 */
package com.jalvoto.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jalvoto.gallery.adapter.AlbumViewMediaAdapter;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.StorageHelper;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class ActivityAlbumViewForResult extends SherlockActivity implements
		AbsListView.OnScrollListener,AdapterView.OnItemClickListener {

	private GridView mGridView;
	/**
	 * -1 means no album; onCreate only builds the adapter and action mode when a real id replaces
	 * it.
	 */
	private long idAlbum=-1;
	private long idAlbumHidden = -1;
	private String nameAlbum;
	private String nameAlbumHidden = null;
	private DbHelper mDbHelper;
	private DbProvider mDbProvider;
	private AlbumViewMediaAdapter mMediaAdapter;
	private ArrayList<ModelMedia> arrMedias;
	private ModelAlbum mAlbum;
	private TextView mTextViewEmpty;
	private StorageHelper mStorageHelper;
	private SwingBottomInAnimationAdapter mBottomInAnimationAdapter;
	private ActionMode mActionMode;

	private boolean isStartActionMode = false;
	private boolean isCheckAll = false;
	/**
	 * Items currently checked, kept equal to the set of arrMedias entries whose isChecked is true.
	 */
	private ArrayList<ModelMedia> arrMediasSelected = new ArrayList<ModelMedia>();
	/**
	 * Items hidden during this visit; closing the action mode sends this list back and then
	 * empties it.
	 */
	private ArrayList<ModelMedia> arrMediasSelectedTmp = new ArrayList<ModelMedia>();
	
	public PasswordManager mPasswordManager;
	/**
	 * True means the next onResume runs the password check; onPause sets it and some activity
	 * results clear it.
	 */
	private boolean IS_START_PASSWORD = true;
	// Set when onCreate opens the no-storage screen, so the onResume right after it opens no second one.
	private boolean isStartNoSdCard;
	private ActionBar mActionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_view);

		mTextViewEmpty = (TextView) findViewById(R.id.textEmpty);

		mGridView = (GridView) findViewById(R.id.gridMedia);
		mGridView.setOnScrollListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setEmptyView(mTextViewEmpty);

		mStorageHelper = new StorageHelper();

		IS_START_PASSWORD = true;
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		if(mStorageHelper.isExternalStorageAvailableAndWriteable()){
			mDbHelper = DbHelper.getInstance(getApplicationContext());
			mDbProvider = DbProvider.getinstance(getApplicationContext());
			mPasswordManager = new PasswordManager(this);
			Intent intent = getIntent();
			if(intent.getExtras() != null){
				// Extras mean the activity was opened from inside the app, so the first onResume
				// skips the password check; with no extras the flag stays true and the check runs.
				IS_START_PASSWORD = false;
				mAlbum = intent.getExtras().getParcelable("key_album_stock");
				if(mAlbum != null){
					idAlbum = mAlbum.getIdAlbum();
					nameAlbum = mAlbum.getNameAlbum();
					idAlbumHidden = intent.getExtras().getLong("key_id_album_hidden");
					nameAlbumHidden = intent.getExtras().getString("key_name_album_hidden");

					// With an id of -1 no adapter is set and no action mode starts, so the grid
					// shows only its empty view.
					if(idAlbum != -1){
						arrMedias = mDbProvider.getAllMedias(idAlbum);
						mMediaAdapter = new AlbumViewMediaAdapter(this, arrMedias, true);
						
						mBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mMediaAdapter);
						mBottomInAnimationAdapter.setAbsListView(mGridView);
						mBottomInAnimationAdapter.setInitialDelayMillis(300);
						mGridView.setAdapter(mBottomInAnimationAdapter);
						// The action mode is started immediately, so selection is active for the
						// whole life of the screen.
						mActionMode = startActionMode(new AnActionMode());
					}
					mActionBar.setTitle(nameAlbum);
				}
			}
		}else{
			// Without writable storage, none of the database, password or album setup runs.
			startActivityForResult(new Intent(ActivityAlbumViewForResult.this,ActivityNoSdCard.class), 9);
			isStartNoSdCard = true;
		}

		// The close button of the action mode returns the hidden media to the caller
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button",
		        "id", "android");
		View doneButton = findViewById(doneButtonId);
		// When the close button is not found, no listener is installed and the result is returned
		// only by onDestroyActionMode.
		if(doneButton != null){
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ActivityAlbumViewForResult.this, ActivityGalleryForResult.class);
					intent.putParcelableArrayListExtra("key_request_arr_media_to_hide", arrMediasSelectedTmp);

					// An empty hidden list yields RESULT_CANCELED, so the caller receives no media
					// list.
					if(arrMediasSelectedTmp != null && arrMediasSelectedTmp.size() > 0){
						setResult(RESULT_OK, intent);
					}else{
						setResult(RESULT_CANCELED);
					}
					finish();
					arrMediasSelectedTmp.clear();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Config.setLanguage(getApplicationContext());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Column width is the display width divided by the column count, less 10; e.g. 720 px over
		// 3 columns gives 720 / 3 - 10 = 230.
		int widthAlbum = display.getWidth() / getResources().getInteger(R.integer.number_columns_album_view) -10;
		mMediaAdapter.setWidthAlbum(widthAlbum);
		
		// The first visible position is saved before the column count changes and restored after,
		// so the grid keeps roughly the same place.
		int savepos = mGridView.getFirstVisiblePosition();
		mGridView.setNumColumns(getResources().getInteger(R.integer.number_columns_album_view));
		mGridView.setSelection(savepos);
		mMediaAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing re-arms the check, so coming back to this screen asks for the password unless a
		// result clears the flag first; onActivityResult runs before onResume.
		IS_START_PASSWORD = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mStorageHelper.isExternalStorageAvailableAndWriteable()){
			
			if(mPasswordManager == null )
				mPasswordManager = new PasswordManager(this);

			if(mDbHelper == null)
				mDbHelper = DbHelper.getInstance(getApplicationContext());
			
			// The check is skipped when the protect value read from the database equals this fixed
			// constant.
			if(IS_START_PASSWORD && !mDbHelper.getValueProtect().equals("9ccc544282c0bcb5e4cd1a341e36983b")){
				mPasswordManager.checkSetupOrUnlockPass();
			}
		}else if(!isStartNoSdCard){
			startActivityForResult(new Intent(ActivityAlbumViewForResult.this,ActivityNoSdCard.class), 9);
		}
		// Reset here, so only the resume straight after onCreate is skipped; later resumes without
		// storage open the no-storage screen again.
		isStartNoSdCard = false;
	}

	private void setTitleActionMode() {
		mActionMode.setTitle(arrMediasSelected.size() + " " + getString(R.string.selected));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (view.getId()) {
		case R.id.gridMedia:
			// Only a fling sets the adapter's scroll flag; any other state clears it and redraws
			// the grid so visible items are drawn with the flag off.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mMediaAdapter.setScroolState(true);
			} else {
				mMediaAdapter.setScroolState(false);
				mMediaAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The grid position indexes arrMedias, which backs the adapter; clicking the same item twice
	 * adds it and then removes it, so the title goes from 1 to 0 selected.
	 */
	public void setSelectedUnSelected(int position) {
		arrMedias.get(position).isChecked = !arrMedias.get(position).isChecked;
		mMediaAdapter.notifyDataSetChanged();
		if(arrMedias.get(position).isChecked)
			arrMediasSelected.add(arrMedias.get(position));
		else
			arrMediasSelected.remove(arrMedias.get(position));
		
		mActionMode.setTitle(arrMediasSelected.size() + " " + getString(R.string.selected));
		mMediaAdapter.notifyDataSetChanged();
	}

	/**
	 * Checking makes every item the selection, and unchecking empties the selection.
	 */
	private void setCheckUncheckAll(boolean isChecked) {
		arrMediasSelected.clear();
		for(ModelMedia item : arrMedias){
			if(isChecked){
				item.setChecked(true);
				arrMediasSelected.add(item);
			}else{
				arrMediasSelected.clear();
				item.setChecked(false);
			}
		}
		mActionMode.setTitle(arrMediasSelected.size() + " " + getString(R.string.selected));
		mMediaAdapter.notifyDataSetChanged();
	}

	private class AnActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSupportMenuInflater().inflate(R.menu.actionmode_album_view_stock, menu);
			isStartActionMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_check_all:
				// isCheckAll flips on each tap and ignores single clicks, so after checking
				// everything by hand the first tap still checks all, and the second clears all.
				if(!isCheckAll){
					setCheckUncheckAll(true);
					isCheckAll = true;
				}else{
					setCheckUncheckAll(false);
					isCheckAll = false;
				}
				break;

			case R.id.menu_hide:
				
				// Hides the current selection into idAlbumHidden and calls back when the task
				// completes.
				new Util.HiddenMediaInAlbumView(ActivityAlbumViewForResult.this, 
						idAlbumHidden, getString(R.string.default_album), arrMediasSelected, true, new MInterface.onTask() {

					@Override
					public void onTaskComplete(Object object) {
						// The toast reads the selection size before it is cleared; the selection
						// is copied into the hidden list and removed from the grid before the
						// clear, or those steps would see an empty list.
						Toast.makeText(getApplicationContext(), 
								String.format(getString(R.string.toast_hide),arrMediasSelected.size()), Toast.LENGTH_SHORT).show();
						arrMediasSelectedTmp.addAll(arrMediasSelected);
						arrMedias.removeAll(arrMediasSelected);
						mMediaAdapter.notifyDataSetChanged();
						arrMediasSelected.clear();
						setTitleActionMode();
					}

				}).execute();

				break;

			default:
				break;
			}
			// Returning true marks every action item click as handled.
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ends the screen with the same result as the close button, then resets the selection
			// state.
			Intent intent = new Intent(ActivityAlbumViewForResult.this, ActivityGalleryForResult.class);
			intent.putParcelableArrayListExtra("key_request_arr_media_to_hide", arrMediasSelectedTmp);

			if(arrMediasSelectedTmp != null && arrMediasSelectedTmp.size() > 0){
				setResult(RESULT_OK, intent);
			}else{
				setResult(RESULT_CANCELED);
			}
			finish();
			arrMediasSelectedTmp.clear();
			isStartActionMode = false;
			setCheckUncheckAll(false);
			arrMediasSelected.clear();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setSelectedUnSelected(position);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 7:
			if(resultCode ==  RESULT_OK){
				// An OK result for request code 7 or 8 clears the flag, so the onResume that
				// follows does not ask for the password again.
				IS_START_PASSWORD = false;
			}
			break;
		case 8:
			if(resultCode ==  RESULT_OK){
				IS_START_PASSWORD = false;
			}
			break;

		default:
			break;
		}
	}
}
