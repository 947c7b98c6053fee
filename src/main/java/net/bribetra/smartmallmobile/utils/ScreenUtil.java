/*
 * Static store of the display width and height in pixels, filled by init and read anywhere
 * afterwards.
 */
package net.bribetra.smartmallmobile.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, stored once at start.
 */
public class ScreenUtil {

	/**
	 * Both stay 0 until init runs.
	 */
	private static int mWidth = 0;
	private static int mHeight = 0;

	public static void init(Context ctx, DisplayMetrics dm) {
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}

	public static int getWidth() {
		return mWidth;
	}

	public static int getHeight() {
		return mHeight;
	}
}
