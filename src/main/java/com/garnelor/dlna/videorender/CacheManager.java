package com.garnelor.dlna.videorender;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by URL, so that a pushed image shown again is not fetched again. It keeps at most
 * an eighth of the heap.
 */
public class CacheManager {
	public static CacheManager sImage = new CacheManager();

	private final LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public Bitmap get(String url) {
		return mBitmaps.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		mBitmaps.put(url, bitmap);
	}
}
