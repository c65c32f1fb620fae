/*
 * Volley image cache that keeps decoded bitmaps in memory by URL and evicts the least recently
 * used ones once their total byte size passes 50 MiB.
 */
package com.talsafen.sfly.net;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache implements ImageLoader.ImageCache {

	private LruCache<String, Bitmap> mBitmapCache;
	{
		mBitmapCache = new LruCache<String, Bitmap>(50 * 1024 * 1024) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return getBitmapSize(key, bitmap);
			}

			protected int getBitmapSize(String key, Bitmap bitmap) {
				// Row bytes times height is the size of the pixel buffer, so a 1000×1000 ARGB_8888
				// bitmap counts as 4,000,000 and about 13 fit in 52,428,800.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mBitmapCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mBitmapCache.put(url, bitmap);
	}

}
