/*
 * Reads and writes one int in the app's default SharedPreferences.
 */
package com.jalvoto.gallery.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class IntPref {

	/**
	 * commit blocks until the write finishes, and a failed write is not reported.
	 */
	public static void setPreference(Context context, String key, int value) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * An absent key yields defaultValue.
	 */
	public static int getPreference(Context context, String key, int defaultValue) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mPreferences.getInt(key, defaultValue);
	}

}
