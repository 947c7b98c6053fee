/*
 * Process-wide holder, created by newInstance and read through getInstance. It serves bitmaps
 * through the shared ImageCache and keeps the user's favorite shops as one serialized ArrayList in
 * the app's file directory. getBitmap tries a local file first and falls back to a resource,
 * caching each decoded bitmap. Favorites are always read and rewritten as a whole. Both favorite
 * methods lock the Cache instance, and saveShopFavorite reads the current list inside that same
 * lock before appending.
 */
package net.bribetra.smartmallmobile.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.utils.FileUtil;

/**
 * Bitmaps for list rows and the favorite shops. It is created before DiskStorage and ImageCache,
 * so both are looked up only when used.
 */
public class Cache {
	public static final String TAG = "Cache";

	private static final String FAVORITE_FILE = "shop_favorite";

	private static Cache mInstance = null;

	private Context mContext;

	private Cache(Context context) {
		mContext = context;
	}

	public static void newInstance(Context context) {
		// Each call replaces the instance; getInstance returns null until the first call.
		mInstance = new Cache(context);
	}

	public static Cache getInstance() {
		return mInstance;
	}

	/**
	 * The picture at localPath if that file exists and decodes, otherwise the default resource,
	 * cached under tag. Null only if neither decodes.
	 */
	public Bitmap getBitmap(String localPath, String tag, int defaultResId) {
		ImageCache imageCache = ImageCache.getInstance();
		Bitmap bm = null;
		if (FileUtil.isFileExists(localPath)) {
			bm = imageCache.get(localPath);
			if (bm == null) {
				bm = BitmapFactory.decodeFile(localPath);
				if (bm != null) {
					imageCache.put(localPath, bm);
				}
			}
		}
		// Reached when the path is null, blank, missing or undecodable; e.g. an absent "/x/a.png"
		// with tag "shop_row" decodes defaultResId and stores it under "shop_row", so later rows
		// with that tag reuse it.
		if (bm == null) {
			bm = imageCache.get(tag);
			if (bm == null) {
				bm = BitmapFactory.decodeResource(mContext.getResources(), defaultResId);
				if (bm != null) {
					imageCache.put(tag, bm);
				}
			}
		}
		return bm;
	}

	/**
	 * Never null; empty when nothing is stored or the file cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<ShopInfo> readShopFavorite() {
		ArrayList<ShopInfo> shops = null;
		String path = getFavoritePath();
		if (FileUtil.isFileExists(path)) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(path));
				shops = (ArrayList<ShopInfo>) in.readObject();
			} catch (Exception e) {
				Log.e(TAG, "read shop favorite failed");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		if (shops == null) {
			shops = new ArrayList<ShopInfo>();
		}
		return shops;
	}

	/**
	 * Appends the shop and rewrites the file. The caller checks for duplicates.
	 */
	public synchronized boolean saveShopFavorite(ShopInfo shop) {
		// Calling the synchronized reader from here re-enters the same monitor, so no other save
		// can run between this read and the write below.
		ArrayList<ShopInfo> shops = readShopFavorite();
		shops.add(shop);
		boolean ret = false;
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(getFavoritePath()));
			out.writeObject(shops);
			out.flush();
			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "save shop favorite failed");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// A failed close is reported as a failed save even after writeObject and flush
					// succeeded.
					ret = false;
				}
			}
		}
		return ret;
	}

	private String getFavoritePath() {
		return String.format("%s/%s", DiskStorage.getInstance().getFileDir(), FAVORITE_FILE);
	}
}
