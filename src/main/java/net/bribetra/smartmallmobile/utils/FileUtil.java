/*
 * Static file checks used across the app.
 */
package net.bribetra.smartmallmobile.utils;

import java.io.File;

public class FileUtil {

	/**
	 * False for a null, blank or missing path.
	 */
	public static boolean isFileExists(String path) {
		if (StringUtils.isBlank(path)) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * Creates the directory and any missing parents. True if it exists afterwards.
	 */
	public static boolean createDir(String path) {
		File dir = new File(path);
		// mkdirs fails on an existing directory, so isDirectory makes that case true; a plain file
		// at the path gives false.
		return dir.mkdirs() || dir.isDirectory();
	}
}
