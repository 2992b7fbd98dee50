/*
 * Shows a fixed notice layout, in the user's theme, while external storage is unavailable.
 */
package com.jalvoto.gallery;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalvoto.gallery.util.Util;

import ir.jalvoto.gallery.R;

/**
 * Shown while external storage is not mounted.
 */
public class ActivityNoSdCard extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the window and layout take this theme.
		setTheme(Util.getTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_sdcard);
	}
}
