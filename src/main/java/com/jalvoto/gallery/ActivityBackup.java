/*
 * Screen with a backup entry and a restore entry that both go through DropboxAPICore. Each
 * requires a network connection and, if the session is not authenticated, starts Dropbox
 * authentication instead of acting. On the next onResume, a successful authentication is completed
 * and its token pair is stored in preferences, together with a summary string for the backup
 * preference. Backup asks for confirmation before calling backupToDropbox, while restore loads the
 * backup list, offers it as a single-choice dialog and passes the chosen name as a path to
 * restoreMerge. IS_START_PASSWORD decides whether onResume asks PasswordManager for the password.
 */
package com.jalvoto.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.session.AccessTokenPair;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalvoto.gallery.backup.DropboxAPICore;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelBackup;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;
import com.jalvoto.gallery.util.PasswordManager;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class ActivityBackup extends SherlockActivity implements View.OnClickListener{
	public static final String ACTION_SEND_ALBUM_RESTORE = "action_send_album_restore";
	public static final String ACTION_SEND_MEDIA_RESTORE = "action_send_media_restore";
	public static final String KEY_SEND_ALBUM_RESTORE = "key_send_album_restore";
	public static final String KEY_SEND_MEDIA_RESTORE = "key_send_media_restore";

	private PasswordManager mPasswordManager;
	private DropboxAPICore mDropboxAPICore;
	private LinearLayout linearBackup,linearRestore;

	/**
	 * Starts false, so the resume that follows creation skips the password check; onPause sets it
	 * to true.
	 */
	private boolean IS_START_PASSWORD = false;
	private ActionBar mActionBar;
	private DbHelper mDbHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_backup);

		mDbHelper = DbHelper.getInstance(getApplicationContext());

		mActionBar = getSupportActionBar();
		mActionBar.setTitle(getString(R.string.backup_restore));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mDropboxAPICore = DropboxAPICore.getInstance(this);

		linearBackup = (LinearLayout)findViewById(R.id.linearBackup);
		linearBackup.setOnClickListener(this);

		linearRestore = (LinearLayout)findViewById(R.id.linearRestore);
		linearRestore.setOnClickListener(this);

		mPasswordManager = new PasswordManager(this);
		IS_START_PASSWORD = false;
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
	public void onPause() {
		super.onPause();
		IS_START_PASSWORD = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Config.setLanguage(getApplicationContext());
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
	protected void onResume() {
		super.onResume();
		String key = StringPref.getPreference(getApplicationContext(), "key_key_dropbox", null);
		String keySecret = StringPref.getPreference(getApplicationContext(), "key_secret_dropbox", null);

		// Token handling only runs while either stored token is missing; once both are saved,
		// later resumes skip it.
		if(key == null || keySecret == null){
			// Reports true when the Dropbox login flow started by startAuthentication has come
			// back successfully.
			if(mDropboxAPICore.getmDropboxAPI().getSession().authenticationSuccessful()){
				try {
					// An IllegalStateException here is logged, and the linked summary below is
					// still written.
					mDropboxAPICore.getmDropboxAPI().getSession().finishAuthentication();
					AccessTokenPair tokens = mDropboxAPICore.getmDropboxAPI().getSession().getAccessTokenPair();
					StringPref.setPreference(getApplicationContext(), "key_key_dropbox", tokens.key);
					StringPref.setPreference(getApplicationContext(), "key_secret_dropbox", tokens.secret);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Log.e("IllegalStateException", e.toString());
				}
				StringPref.setPreference(getApplicationContext(), 
						"key_sum_pref_backup", getString(R.string.had_link_to_dropbox));
			}else{
				// Without stored tokens and without a successful login, every resume writes the
				// failure summary, including the first visit.
				StringPref.setPreference(getApplicationContext(), 
						"key_sum_pref_backup", getString(R.string.link_with_dropbox_failed));
			}
		}
		// The check is skipped when the protect value read from the database equals this fixed
		// constant.
		if(IS_START_PASSWORD && !mDbHelper.getValueProtect().equals("9ccc544282c0bcb5e4cd1a341e36983b")){
			mPasswordManager.checkSetupOrUnlockPass();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearBackup:

			if(Util.isNetworkConnected(getApplicationContext())){
				// Without an authenticated session the tap only starts authentication, and the
				// user must tap again to back up.
				if(!mDropboxAPICore.checkIsAuthentication()){
					mDropboxAPICore.startAuthentication(this);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.backup_media));
					builder.setMessage(getString(R.string.backup_will_fail_if_disconnect_internet));

					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// backupToDropbox is called only after the user confirms with OK.
							mDropboxAPICore.backupToDropbox(ActivityBackup.this);
							Toast.makeText(getApplicationContext(), getString(R.string.backupping_media),
									Toast.LENGTH_LONG).show();
						}
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					builder.show();
				}
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.please_check_connect_internet),
						Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.linearRestore:

			if(Util.isNetworkConnected(getApplicationContext())){
				if(!mDropboxAPICore.checkIsAuthentication()){
					mDropboxAPICore.startAuthentication(this);
				}else{
					mDropboxAPICore.loadBackup(this, new MInterface.onTask() {

						@Override
						public void onTaskComplete(Object object) {
							// The result is cast to a list of backups; a null result gives an
							// empty choice list.
							ArrayList<ModelBackup> arrBackups = (ArrayList<ModelBackup>) object;
							ArrayList<String> list = new ArrayList<String>();
							if(arrBackups != null){
								for(ModelBackup item : arrBackups){
									list.add(item.getNameBackup());
								}
							}
							final String[] listBackup = list.toArray(new String[list.size()]);
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBackup.this);
							builder.setTitle(getString(R.string.select_backup_to_restore));
							// The chosen index is kept as the list view's tag
							builder.setSingleChoiceItems(listBackup, -1, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									ListView lv = ((AlertDialog) dialog).getListView();
									// The chosen index is stored as an Integer tag so the OK
									// handler can read it back.
									lv.setTag(new Integer(which));
								}
							});

							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									ListView lv = ((AlertDialog) dialog).getListView();
									Integer selectedBackup = (Integer) lv.getTag();
									// With no row chosen the tag is null, and OK closes the dialog
									// without restoring.
									if(selectedBackup == null){
										return;
									}
									// The backup name is wrapped in slashes to form the path; a
									// backup named b1 gives /b1/.
									String pathBackup = "/"+listBackup[selectedBackup] + "/";
									mDropboxAPICore.restoreMerge(ActivityBackup.this, pathBackup);
									Toast.makeText(getApplicationContext(), getString(R.string.restoring_media),
											Toast.LENGTH_LONG).show();
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

							builder.show();
						}
					});
				}
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.please_check_connect_internet),
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 7:
			// An OK result for request code 7 or 8 clears the flag, so the following onResume does
			// not ask for the password.
			if(resultCode ==  RESULT_OK){
				IS_START_PASSWORD = false;
			}
			break;
		case 8:
			if(resultCode ==  RESULT_OK){
				IS_START_PASSWORD = false;
			}
			break;
		case 13:
			// Any result for request code 13 clears the flag, and the toast reports whether the
			// login succeeded.
			IS_START_PASSWORD = false;
			if(resultCode ==  RESULT_OK){
				Toast.makeText(getApplicationContext(), getString(R.string.login_dropbox), Toast.LENGTH_SHORT).show();
			}else
				Toast.makeText(getApplicationContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}
}
