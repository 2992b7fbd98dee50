/*
 * Reports external storage state, re-reading Environment.getExternalStorageState on every query so
 * the answers follow mount changes. The fields only carry that reading from checkStorage to the
 * return.
 */
package com.jalvoto.gallery.util;

import android.os.Environment;

public class StorageHelper {
	private boolean externalStorageAvailable;
	private boolean externalStorageWriteable;

	private void checkStorage() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			externalStorageWriteable = true;
			externalStorageAvailable = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			// A read-only mount counts as available but not writeable. Any other state, such as
			// unmounted or removed, clears both.
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		} else
			externalStorageWriteable = externalStorageAvailable = false;
	}

	public boolean isExternalStorageAvailable() {
		checkStorage();
		return externalStorageAvailable;
	}

	public boolean isExternalStorageWriteable() {
		checkStorage();
		return externalStorageWriteable;
	}

	public boolean isExternalStorageAvailableAndWriteable() {
		checkStorage();
		return externalStorageAvailable && externalStorageWriteable;
	}

}
