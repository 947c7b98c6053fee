/*
 * Keeps decoded bitmaps by key and evicts the least recently used once the total size in KB passes
 * the limit set in newInstance.
 */
package net.bribetra.smartmallmobile.data.Storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache, sized in KB to an eighth of the heap.
 */
public class ImageCache extends LruCache<String, Bitmap> {
	public static final String TAG = "ImageCache";

	private static ImageCache mInstance = null;

	private ImageCache(int maxKb) {
		super(maxKb);
	}

	public static void newInstance(Context context) {
		// Example: a 256 MB heap limit gives 262144 KB / 8 = 32768 KB. The min keeps the int cast
		// from going negative.
		long maxKb = Runtime.getRuntime().maxMemory() / 1024 / 8;
		mInstance = new ImageCache((int) Math.min(maxKb, Integer.MAX_VALUE));
	}

	public static ImageCache getInstance() {
		return mInstance;
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// A bitmap under 1 KB counts as 1, so every entry adds to the total.
		return Math.max(1, value.getByteCount() / 1024);
	}

	/**
	 * Drops every entry. Bitmaps are not recycled, as views may still show them.
	 */
	public void release() {
		evictAll();
	}
}
