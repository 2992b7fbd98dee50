package com.jalvoto.gallery.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Toast;

import com.jalvoto.gallery.preference.StringPref;

import java.io.File;
import java.util.Locale;

public class Config {

	/** Root of the removable card. Not final, so a run can point it at a folder it makes. */
	public static String PATH_EXTERNAL = System.getenv("SECONDARY_STORAGE") != null ? System.getenv("SECONDARY_STORAGE") : "/storage/sdcard1";

	private static final String FOLDER_HIDDEN = ".GalleryPlus";

	/**
	 * The folder that holds the hidden albums: 1 on the internal storage, 2 on the card. It ends
	 * with a separator, so callers append an album name directly.
	 */
	public static String getPathFinal(int typeStorage) {
		String root;
		if (typeStorage == 2) {
			root = PATH_EXTERNAL;
		} else {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return root + File.separator + FOLDER_HIDDEN + File.separator;
	}

	/** Applies the "language" preference: "1" English, any other value Vietnamese. */
	@SuppressWarnings("deprecation")
	public static void setLanguage(Context context) {
		String language = StringPref.getPreference(context, "language", "1");
		Locale locale = new Locale("1".equals(language) ? "en" : "vi");
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
