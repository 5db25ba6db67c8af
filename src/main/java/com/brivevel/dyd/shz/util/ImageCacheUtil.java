/*
 * Keeps one process-wide in-memory LRU cache of RecyclingBitmapDrawable objects, reached through
 * INSTANCE. The cache is bounded by bitmap bytes rather than entry count. It calls
 * setIsCached(true) when a drawable is put and setIsCached(false) when one leaves, whether by
 * eviction, replacement or clearing.
 */
package com.brivevel.dyd.shz.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.util.LruCache;

public class ImageCacheUtil {
	// 图片缓存技术的核心类，用于缓存图片，在程序内存达到设定值时会
	// 将最少最近使用的图片移除掉
	public static final ImageCacheUtil INSTANCE = new ImageCacheUtil();
	private LruCache<String, RecyclingBitmapDrawable> mMemoryCache;
	private ImageCacheUtil() {
		// 获取我们应用的最大可用内存
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// maxMemory is in bytes, so a 256 MB heap gives a budget of 33554432 bytes, which is 32
		// MB.
		int cacheSize = maxMemory / 8;
		// 给LruCache分配1/8
		mMemoryCache = new LruCache<String, RecyclingBitmapDrawable>(cacheSize) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable value) {
				// 重写此方法来衡量每张图片的大小，默认返回图片数量。
				if (value != null) {
					// Sizes are counted in bytes to match the byte budget. Before API 12
					// getByteCount is unavailable, so row bytes times height gives the same
					// figure.
					return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? value
							.getBitmap().getByteCount()
							: value.getBitmap().getRowBytes()
									* value.getBitmap().getHeight();
				} else {
					return 0;
				}
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					RecyclingBitmapDrawable oldValue,
					RecyclingBitmapDrawable newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Runs on eviction, on replacement by put and on evictAll alike, so a drawable
				// leaving the cache is always marked uncached.
				oldValue.setIsCached(false);
			}
		};
	}

	/**
	 * 将一张图片存储到LruCache中。
	 * 
	 * @param key
	 *            LruCache的键。
	 * @param value
	 *            LruCache的值，要缓存的RecyclingBitmapDrawable对象。
	 */
	public void putCache(String key, RecyclingBitmapDrawable value) {
		// The flag is set before insertion; if the key already held a different drawable,
		// entryRemoved then unmarks the old one.
		value.setIsCached(true);
		mMemoryCache.put(key, value);
	}

	/**
	 * 从LruCache中获取一张图片，如果不存在就返回null。
	 * 
	 * @param key
	 *            LruCache的键。
	 * @return 对应传入键的RecyclingBitmapDrawable对象，如果没有找到则返回null。
	 */
	public RecyclingBitmapDrawable getCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * evictAll removes entries through entryRemoved, so every drawable is unmarked as well.
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
	}
}
