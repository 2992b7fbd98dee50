package com.jalvoto.gallery.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key (a file path or a default image name), at most an eighth of the heap in bytes;
 * the least recently used go first. LruCache is synchronized, so loaders may put from any thread.
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return mCache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}
}
