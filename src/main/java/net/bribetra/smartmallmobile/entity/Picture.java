/*
 * Turns a remote image URL into a size-specific download URL and a local file path, choosing both
 * from the picture's type. setPicture(url, path) joins the two parts and hands the result to
 * setPicture(url). That method parses the file name, builds the sized URL from it, and creates the
 * per-type folder under the image directory if it is missing. toString returns the local path,
 * which stays null until a non-blank URL is set.
 */
package net.bribetra.smartmallmobile.entity;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.Serializable;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

@SuppressLint("DefaultLocale")
public class Picture implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum PictureType {

		NORMAL(1), UNITY(2);

		private int value;

		private PictureType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum ImageSizeType {
		/*原图*/
		ORIGINAL(0),
		/*低清图*/
		LOW(1),
		/*iPhone中清图*/
		IOSMEDIUM(2),
		/*iPhone高清图*/
		IOSHIGH(3),
		/*iPhone超高清图*/
		IOSXHIGH(4),
		/*Android中清图*/
		ANDROIDMEDIUM(5),
		/*Android高清图*/
		ANDROIDHIGH(6),
		/*Android超高清图*/
		ANDROIDXHIGH(7),
		/*京+图*/
		JCP(8),
		/*Unity图*/
		UNITY(9),
		/*iPhone HD图*/
		IOSHD(10),
		/*Android HD图*/
		ANDROIDHD(11);

		private int value;

		private ImageSizeType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public String pictureUrl;
	public String pictureName;
	public String pictureLocal;
	public PictureType pictureType;

	/**
	 * 是否是仅仅使用原始图片
	 **/
	private boolean isOnlyOriginal = false;

	/**
	 * pictureType must not be null: setPicture switches on it, and a switch on a null enum throws
	 * NullPointerException.
	 */
	public Picture(PictureType pictureType) {
		this.pictureType = pictureType;
	}

	public void setPicture(String url, String path) {
		if (!StringUtils.isBlank(url)) {
			setPicture(makeUrlWithPath(url, path));
		}
	}

	public void setPicture(String url) {
		if (!StringUtils.isBlank(url)) {
			// The name must be parsed before the URL is built, because makeUrlWithImageSizeType
			// appends pictureName.
			pictureName = parseNameByUrl(url);
			pictureUrl = makeUrlWithImageSizeType(url);

			// 存储路径
			String localPath = DiskStorage.getInstance().getImageDir();
			switch (pictureType) {
			case NORMAL:
				localPath = localPath + "/normal";
				break;
			case UNITY:
				localPath = localPath + "/unity";
				break;
			default:
				break;
			}
			File f = new File(localPath);
			if (!f.exists()) {
				FileUtil.createDir(localPath);
			}
			pictureLocal = String.format("%s/%s", localPath, pictureName);
		}
	}

	/**
	 * 构造图片地址(可指定图片大小)
	 */
	private String makeUrlWithImageSizeType(String url) {

		String urlPrefix = url;
		int pos = url.lastIndexOf("/");
		
		if (pos > 0) {
			// 去掉最后一级目录名的末位字符, 由图片大小类型的数值代替
			urlPrefix = url.substring(0, pos - 1);
		}
		int imageSizeType = ImageSizeType.ORIGINAL.getValue();
		if (!isOnlyOriginal) {
			switch (pictureType) {
			case NORMAL:
				imageSizeType = ImageSizeType.ANDROIDMEDIUM.getValue();
				break;
			case UNITY:
				imageSizeType = ImageSizeType.UNITY.getValue();
			default:
				break;
			}
		}
		return String.format("%s%d/%s", urlPrefix, imageSizeType, pictureName);
	}

	@SuppressLint("DefaultLocale")
	private String makeUrlWithPath(String url, String path) {
		String separator = "";
		// A slash is added only when neither side has one: "a" and "b" give "a/b", and "a/" and
		// "b" also give "a/b".
		if (!(url.endsWith("/") || path.startsWith("/"))) {
			separator = "/";
		}
		url = String.format("%s%s%s", url, separator, path);
		return url;
	}

	private String parseNameByUrl(String url) {
		String name = url;
		int pos = url.lastIndexOf("/");
		// Because of pos > 0, a string whose only slash is its first character stays whole, e.g.
		// "/x.jpg" stays "/x.jpg".
		if (pos > 0) {
			name = url.substring(pos + 1);
		}
		return name;
	}

	@Override
	public String toString() {
		return pictureLocal;
	}
}
