/*
 * Builds five directory paths under the app's files directory when newInstance runs and hands them
 * out by getter. getInstance is null until then, and another newInstance call rebuilds the paths
 * from the given context.
 */
package net.bribetra.smartmallmobile.data.Storage;

import android.content.Context;

import net.bribetra.smartmallmobile.utils.FileUtil;

/**
 * The app's storage directories, under the app files dir. Paths have no trailing slash.
 */
public class DiskStorage {
	public static final String TAG = "DiskStorage";

	private static DiskStorage mInstance = null;

	private String mDataDir;
	private String mImageDir;
	private String mFileDir;
	private String mOFileDir;
	private String mTempDir;

	private DiskStorage(Context context) {
		// getFilesDir is the app's internal files directory, so every path below is in internal
		// storage.
		String root = context.getFilesDir().getAbsolutePath();
		mDataDir = root + "/data";
		mImageDir = root + "/image";
		mFileDir = root + "/file";
		mOFileDir = root + "/ofile";
		mTempDir = root + "/temp";
		// This runs on every newInstance, including when the directories already exist from an
		// earlier run.
		FileUtil.createDir(mDataDir);
		FileUtil.createDir(mImageDir);
		FileUtil.createDir(mFileDir);
		FileUtil.createDir(mOFileDir);
		FileUtil.createDir(mTempDir);
	}

	public static void newInstance(Context context) {
		mInstance = new DiskStorage(context);
	}

	public static DiskStorage getInstance() {
		return mInstance;
	}

	public String getDataDir() {
		return mDataDir;
	}

	public String getImageDir() {
		return mImageDir;
	}

	public String getFileDir() {
		return mFileDir;
	}

	public String getOFileDir() {
		return mOFileDir;
	}

	public String getTempDir() {
		return mTempDir;
	}

	/**
	 * Nothing is held open; the paths stay valid until the next newInstance.
	 */
	public void release() {
	}
}
