/*
 * Reacts to outgoing-call broadcasts by comparing the dialed number with an open code, read from
 * the database when present and from preferences otherwise. On a match it drops the call and
 * brings up the main activity in a new task.
 */
package com.jalvoto.gallery.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvoto.gallery.FragmentActivityMain;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Md5;

import ir.jalvoto.gallery.R;

/**
 * Watches outgoing calls. A dialed number that matches the stored open code or its MD5 cancels the
 * call and opens the main screen.
 */
public class PhoneReceiver extends BroadcastReceiver {

	/**
	 * Both fields are overwritten on every broadcast, so nothing carries over between calls.
	 */
	private DbHelper mDbHelper;
	private String mNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		mDbHelper = DbHelper.getInstance(context);
		// Other actions are ignored, and a missing or empty number is skipped before any lookup.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
			mNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (!TextUtils.isEmpty(mNumber))
				try {
					// The database value wins when it exists; otherwise the "callToOpen"
					// preference is used, with a fixed default code when that is unset too.
					if (mDbHelper.checkExistsValues("key_call_to_open"))
						startApp(context, mNumber, mDbHelper.getValue("key_call_to_open"));
					else
						startApp(context, mNumber, StringPref.getPreference(context, "callToOpen", "*#*#123*#*#"));
				} catch (Exception e) {
					// Any exception from the lookup or the comparison only shows this toast, and
					// the call goes ahead.
					Toast.makeText(context, context.getString(R.string.please_check_insert_storage), Toast.LENGTH_SHORT).show();
				}
		}
	}

	private void startApp(Context context, String number, String code) {
		String md5 = Md5.md5(number);		
		// The stored code may be either the plain number or the value Md5.md5 returns for it, so
		// both forms are compared.
		if ((number != null && number.equals(code)) || md5.equals(code)) {
			// Clearing the result data of this ordered broadcast cancels the outgoing call.
			setResultData(null);
			try {
				Intent confirmIntent = new Intent(context, FragmentActivityMain.class);
				// NEW_TASK is needed because a receiver's context is not an activity.
				confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirmIntent);				
			} catch (Exception e) {}
		}
	}
}
