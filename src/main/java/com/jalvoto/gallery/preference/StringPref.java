/*
 * Stores and reads string values in the app's default shared preferences. Each call looks the
 * preferences up again from the given context, so no state is kept in this class.
 */
package com.jalvoto.gallery.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StringPref {

	/**
	 * commit() writes synchronously before returning; a null value removes the key.
	 */
	public static void setPreference(Context context, String key, String value) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString(key, value);
		edit.commit();

	}

	/**
	 * Returns defaultValue when the key has never been stored.
	 */
	public static String getPreference(Context context, String key, String defaultValue) {

		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mPreferences.getString(key, defaultValue);
	}

}
