/*
 * Launches the app's lock screens: a pattern screen for password type 1 and a classic password
 * screen for type 2. The check methods read the stored ModelPassword from DbHelper. With no record
 * they open pattern creation; otherwise they open unlock for the stored type. Results return by
 * request code: 6 for pattern creation, 5 for classic creation, 8 for pattern unlock, 7 for
 * classic unlock, and 17 or 18 for the change flow. They reach either the Activity or, in the
 * fragment variants, the fragment. AcceptBack variants add the "extra_accept_back" extra to the
 * same screens.
 */
package com.jalvoto.gallery.util;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalvoto.gallery.ActivityClassicPassword;
import com.jalvoto.gallery.ActivityLockPattern;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.model.ModelPassword;
import com.jalvoto.gallery.preference.BooleanPref;

public class PasswordManager {
	private DbHelper mDbHelper;
	private Activity activity;
	public static PasswordManager passwordManager = null;

	/**
	 * DbHelper is taken from the first Activity and kept; getInstances only swaps the activity
	 * field afterwards.
	 */
	public PasswordManager(Activity mActivity) {

		activity = mActivity;
		mDbHelper = DbHelper.getInstance(mActivity);
	}

	/**
	 * One instance is kept for the life of the process; each call points it at the calling
	 * Activity, which then launches the screens and receives their results.
	 */
	public static PasswordManager getInstances(Activity mActivity) {
		if (passwordManager == null) {
			synchronized (PasswordManager.class) {
				passwordManager = new PasswordManager(mActivity);
			}
		}
		passwordManager.activity = mActivity;
		return passwordManager;
	}

	/**
	 * Reopens creation for the stored type; any type other than 1 or 2 does nothing.
	 */
	public void resetPassword() {
		ModelPassword password = mDbHelper.getPassword();
		if (password.getType() == 1) {
			setUpPassWord(1);
		} else if (password.getType() == 2) {
			setUpPassWord(2);
		}
	}

	/**
	 * A stored record with a null password, or a type other than 1 or 2, launches nothing.
	 */
	public void checkSetupOrUnlockPass() {
		ModelPassword password = mDbHelper.getPassword();
		if (password == null) {
			setUpPassWord(1);
		} else if (password.getmPassword() != null
				&& password.getType() == 1) {
			startUnlockPattern();
		} else if (password.getmPassword() != null
				&& password.getType() == 2) {
			startUnlockClassic();
		}
	}

	/**
	 * Makes the same choice as checkSetupOrUnlockPass, but the screens start through the host
	 * activity on behalf of the fragment. Their results therefore reach the fragment's
	 * onActivityResult with the same request codes.
	 */
	public void checkSetupOrUnlockPassFragment(SherlockFragment fragment) {
		ModelPassword password = mDbHelper.getPassword();
		if (password == null) {
			setUpPassWordFragment(fragment, 1);
		} else if (password.getmPassword() != null
				&& password.getType() == 1) {
			startUnlockPatternFragment(fragment);
		} else if (password.getmPassword() != null
				&& password.getType() == 2) {
			startUnlockClassicFragment(fragment);
		}
	}

	public void setUpPassWordFragment(SherlockFragment fragment,
			int type_password) {
		if (type_password == 1) {

			// The action selects creation mode, and the explicit class names the target, so the
			// data URI is left null.
			Intent intent = new Intent(ActivityLockPattern.ACTION_CREATE_PATTERN,
					null, activity, ActivityLockPattern.class);
			
			fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 6);
		} else {
			Intent intent = new Intent(activity, ActivityClassicPassword.class);
			
			intent.putExtra("create_password", true);
			
			fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 5);
		}
	}

	public void startUnlockPatternFragment(SherlockFragment fragment) {
		
		Intent intent = new Intent(ActivityLockPattern.ACTION_COMPARE_PATTERN,
				null, activity, ActivityLockPattern.class);
		
		// The value stored under "key_pass" goes to the compare screen as a char array. The
		// invisible-drawing flag comes from the "invisibleMode" preference and defaults to false.
		String valuePassword = mDbHelper.getValue("key_pass");
		char[] value = valuePassword.toCharArray();
		
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN, value );
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN_INVISIBLE,
				BooleanPref.getPreference( activity, "invisibleMode" ,false ));
		
		fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 8);
	}

	public void startUnlockClassicFragment(SherlockFragment fragment) {
		
		Intent intent = new Intent(activity, ActivityClassicPassword.class);
		
		intent.putExtra("extra_password", true);
		
		fragment.getSherlockActivity().startActivityFromFragment(fragment, intent, 7);
	}

	/**
	 * Type 1 opens pattern creation with code 6; every other value opens classic creation with
	 * code 5.
	 */
	public void setUpPassWord(int type_password) {
		if (type_password == 1) {
			Intent intent = new Intent(ActivityLockPattern.ACTION_CREATE_PATTERN,
					null, activity, ActivityLockPattern.class);
			activity.startActivityForResult(intent, 6);
		} else {
			Intent intent = new Intent(activity, ActivityClassicPassword.class);
			intent.putExtra("create_password", true);
			activity.startActivityForResult(intent, 5);
		}
	}

	/**
	 * Uses the same codes as setUpPassWord, so a result handler can tell these apart only by what
	 * it expects, not by the code.
	 */
	public void setUpPassWordAcceptBack(int type_password) {
		if (type_password == 1) {
			Intent intent = new Intent(ActivityLockPattern.ACTION_CREATE_PATTERN,
					null, activity, ActivityLockPattern.class);
			intent.putExtra("extra_accept_back", true);
			activity.startActivityForResult(intent, 6);
		} else {
			Intent intent = new Intent(activity, ActivityClassicPassword.class);
			intent.putExtra("create_password", true);
			intent.putExtra("extra_accept_back", true);
			activity.startActivityForResult(intent, 5);
		}
	}

	/**
	 * Distinct codes 17 and 18 let the result handler treat a password change apart from
	 * first-time setup.
	 */
	public void setUpChangePassWordAcceptBack(int type_password) {
		if (type_password == 1) {
			Intent intent = new Intent(ActivityLockPattern.ACTION_CREATE_PATTERN,
					null, activity, ActivityLockPattern.class);
			intent.putExtra("extra_accept_back", true);
			activity.startActivityForResult(intent, 17);
		} else {
			Intent intent = new Intent(activity, ActivityClassicPassword.class);
			intent.putExtra("create_password", true);
			intent.putExtra("extra_accept_back", true);
			activity.startActivityForResult(intent, 18);
		}
	}

	public void startUnlockPattern() {
		Intent intent = new Intent(ActivityLockPattern.ACTION_COMPARE_PATTERN,
				null, activity, ActivityLockPattern.class);
		String valuePassword = mDbHelper.getValue("key_pass");
		char[] value = valuePassword.toCharArray();
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN, value );
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN_INVISIBLE,
				BooleanPref.getPreference( activity, "invisibleMode" ,false ));
		activity.startActivityForResult(intent, 8);
	}

	public void startUnlockClassic() {
		Intent intent = new Intent(activity, ActivityClassicPassword.class);
		intent.putExtra("extra_password", true);
		activity.startActivityForResult(intent, 7);
	}

	/**
	 * Makes the same choice as checkSetupOrUnlockPass, but each launched screen carries the
	 * accept-back extra.
	 */
	public void checkSetupOrUnlockPassAcceptBack() {
		ModelPassword password = mDbHelper.getPassword();
		if (password == null) {
			setUpPassWordAcceptBack(1);
		} else if (password.getmPassword() != null
				&& password.getType() == 1) {
			startUnlockPatternAcceptBack();
		} else if (password.getmPassword() != null
				&& password.getType() == 2) {
			startUnlockClassicAcceptBack();
		}
	}

	/**
	 * Returns under code 8 like startUnlockPattern; only the extra differs.
	 */
	public void startUnlockPatternAcceptBack() {
		Intent intent = new Intent(ActivityLockPattern.ACTION_COMPARE_PATTERN,
				null, activity, ActivityLockPattern.class);
		String valuePassword = mDbHelper.getValue("key_pass");
		char[] value = valuePassword.toCharArray();
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN, value);
		intent.putExtra("extra_accept_back", true);
		intent.putExtra(ActivityLockPattern.EXTRA_PATTERN_INVISIBLE,
				BooleanPref.getPreference( activity, "invisibleMode" ,false ));
		activity.startActivityForResult(intent, 8);
	}

	public void startUnlockClassicAcceptBack() {
		Intent intent = new Intent(activity, ActivityClassicPassword.class);
		intent.putExtra("extra_password", true);
		intent.putExtra("extra_accept_back", true);
		activity.startActivityForResult(intent, 7);
	}
}
