package com.garnelor.dlna.videorender;

/** SKELETON: completed by the image issue. */
public class CacheManager {
	public static CacheManager sImage = new CacheManager();
}
