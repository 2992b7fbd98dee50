/*
 * Builds a static list of storage locations once, when the class loads. It reads /proc/mounts for
 * vold block devices and classifies the default external directory as internal or external by API
 * level and removability. Other mounts are marked external, and the root "/" is appended last. If
 * building the list throws, it falls back to the external directory plus root. Static helpers
 * report memory and file-system usage as arrays of total, available and used bytes.
 */
package com.jalvoto.gallery.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import ir.jalvoto.gallery.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;

public class StorageInfo {
	public static ArrayList<StorageInfo> STORAGES = new ArrayList<StorageInfo>();

	public String path;
	public STORAGETYPE type;

	private StorageInfo(String path, STORAGETYPE type) {
		this.path = path;
		this.type = type;
	}

	/**
	 * The root entry is skipped because every absolute path starts with "/". With "/mnt/sdcard"
	 * listed, "/mnt/sdcard/DCIM" and "/mnt/sdcard2" both give false, and "/data" gives true.
	 */
	public static boolean isMountable(String path) {
		boolean result = true;
		for (StorageInfo storage : STORAGES) {
			if (!storage.path.equals("/")) {
				if (path.startsWith(storage.path)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public boolean isValid() {
		File root = new File(path);
		return root.exists() && root.isDirectory() && root.canRead();
	}

	public enum STORAGETYPE {

		INTERNAL, EXTERNAL, ROOT, SYSTEM;

		/**
		 * ROOT has no case and returns an empty label.
		 */
		public String getName(Context context) {
			String path = "";
			switch (this) {
			case INTERNAL:
				path = context.getString(R.string.internal);
				break;
			case EXTERNAL:
				path = context.getString(R.string.sdcard);
				break;
			case SYSTEM:
				path = context.getString(R.string.system_storage);
				break;
			default:
				break;
			}
			return path;
		}
	}

	static {
		getStorageInformation();
	}

	private static void getStorageInformation() {
		try {
			readMountsFile();
		} catch (Throwable e) {
			// The list is cleared because readMountsFile may have added entries before it threw.
			STORAGES.clear();
			STORAGES.add(new StorageInfo(Environment
					.getExternalStorageDirectory().getPath(),
					STORAGETYPE.EXTERNAL));
		}
		// Root is added on both paths, so it is always the last entry.
		STORAGES.add(new StorageInfo("/", STORAGETYPE.ROOT));
	}

	@SuppressLint("NewApi")
	private static void readMountsFile() {
		/**
		 * Scan the /proc/mounts file for lines starting with /dev/block/vold/, e.g.
		 * "/dev/block/vold/179:1 /mnt/sdcard vfat rw,... 0 0", and collect the mount
		 * point of each one. The default external storage path is always the first entry.
		 */

		ArrayList<String> mountPaths = new ArrayList<String>();
		String defaultSdcard = Environment.getExternalStorageDirectory()
				.getPath();
		mountPaths.add(defaultSdcard);

		try (Scanner scanner = new Scanner(new File("/proc/mounts"))) {
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[1];
					// don't add the default mount path
					// it's already in the arraylist
					if (!element.equals(defaultSdcard)) {
						mountPaths.add(element);
					}
				}
			}
		} catch (Exception e) {
		}

		if (mountPaths.size() > 0) {
			String defaultStorage = mountPaths.get(0);
			// Before Gingerbread the default path is always external. Before Honeycomb it is
			// external only if removable. From Honeycomb on, it must also not be emulated;
			// otherwise it is internal.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				STORAGES.add(new StorageInfo(defaultStorage,
						STORAGETYPE.EXTERNAL));
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (Environment.isExternalStorageRemovable()) {
					STORAGES.add(new StorageInfo(defaultStorage,
							STORAGETYPE.EXTERNAL));
				} else {
					STORAGES.add(new StorageInfo(defaultStorage,
							STORAGETYPE.INTERNAL));
				}
			} else {
				if (Environment.isExternalStorageRemovable()
						&& !Environment.isExternalStorageEmulated()) {
					STORAGES.add(new StorageInfo(defaultStorage,
							STORAGETYPE.EXTERNAL));
				} else {
					STORAGES.add(new StorageInfo(defaultStorage,
							STORAGETYPE.INTERNAL));
				}
			}
			if (mountPaths.size() > 1) {
				for (int i = 1; i < mountPaths.size(); i++) {
					STORAGES.add(new StorageInfo(mountPaths.get(i),
							STORAGETYPE.EXTERNAL));
				}
			}
		}
	}

	/**
	 * The first line of /proc/meminfo, e.g. "MemTotal: 1024000 kB", splits to 1024000, and times
	 * 1024 gives 1048576000 bytes. Available memory comes from ActivityManager, and used is total
	 * minus available. An IOException leaves the remaining slots at zero.
	 */
	public static long[] getMemoryStat(Context context) {
		long[] stat = new long[3];
		try {
			// total
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/meminfo")), 1000);
			String total = reader.readLine();
			reader.close();
			stat[0] = Long.parseLong(total.split("\\s+")[1]) * 1024;
			// available & used
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			stat[1] = mi.availMem;
			stat[2] = stat[0] - stat[1];
		} catch (IOException ignored) {
		}
		return stat;
	}

	public static long[] getSystemSpaceStat() {
		return getUsageStat(Environment.getDataDirectory().getPath());
	}

	public static long[] getSDCardStat() {
		return getUsageStat(Environment.getExternalStorageDirectory().getPath());
	}

	public static long[] getUsageStat(String path) {
		long[] stat = new long[3];
		StatFs fs = new StatFs(path);
		// The cast widens before multiplying, since 4096 × 1,000,000 blocks = 4,096,000,000 would
		// overflow an int.
		stat[0] = (long) fs.getBlockSize() * fs.getBlockCount(); // total
		stat[1] = (long) fs.getBlockSize() * fs.getAvailableBlocks(); // available
		stat[2] = stat[0] - stat[1]; // used
		return stat;
	}
}
