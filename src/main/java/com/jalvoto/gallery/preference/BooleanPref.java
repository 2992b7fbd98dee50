/*
 * Reads and writes one boolean in the app's default SharedPreferences.
 */
package com.jalvoto.gallery.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BooleanPref {

	/**
	 * commit writes synchronously, so the value is stored when this returns. Its success result is
	 * ignored.
	 */
	public static void setPreference(Context context, String key, boolean value) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * Returns defaultValue when the key is absent.
	 */
	public static boolean getPreference(Context context, String key, boolean defaultValue) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mPreferences.getBoolean(key, defaultValue);
	}

}
