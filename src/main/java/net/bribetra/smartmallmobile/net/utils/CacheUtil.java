/*
 * Turns URLs into local cache file paths and reads cache metadata (type, TTL, build id) from JSON.
 * It also checks and writes expiry times. isExpired and saveExpireTime share the format
 * "yyyy/MM/dd HH:mm:ss", so an expiry written by saveExpireTime can later be parsed by isExpired.
 * The two metadata readers differ: the file reader keeps TTL as text in expire, while the string
 * reader parses it as an integer into ttl.
 */
package net.bribetra.smartmallmobile.net.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonParser;
import net.bribetra.smartmallmobile.entity.CacheInfo;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class CacheUtil {

	public static final String TAG = "CacheUtil";
	
	public static final String TYPE_VERSION = "1";
	
	public static final String TYPE_TTL = "2";
	
	public static String parseUrlToFile(String srcUrl) {
		String local = "";
		
		if (!StringUtils.isBlank(srcUrl)) {
			int last = srcUrl.lastIndexOf("/");
			if (last >= 0) {
				String first = srcUrl.substring(0, last);
				int begin = first.lastIndexOf("/");
				if (begin >= 0) {
					local = srcUrl.substring(begin + 1);
				} else {
					local = srcUrl.substring(last + 1);
				}
			}
			
			local = local.replace("/", "_");
		}
		
		return local;
	}
	
	/**
	 * Any unrecognised dir name falls back to the temp directory, and a null dir throws. For
	 * example, "image" with the URL above gives "<image dir>/shop_list.json".
	 */
	public static String parseUrlToLocal(String dir, String srcUrl) {
		String local = "";
		String path = "";
		
		if (dir.equals("data")) {
			path = DiskStorage.getInstance().getDataDir();
		} else if (dir.equals("image")) {
			path = DiskStorage.getInstance().getImageDir();
		} else if (dir.equals("file")) {
			path = DiskStorage.getInstance().getFileDir();
		} else if (dir.equals("ofile")) {
			path = DiskStorage.getInstance().getOFileDir();
		} else {
			path = DiskStorage.getInstance().getTempDir();
		}
			
		local = String.format("%s/%s", path, parseUrlToFile(srcUrl));
		
		return local;
	}
	
	/**
	 * Returns null when there is no CacheInfo.Type. Once Type is present, TTL and VersionBuildId
	 * must also exist, or getValue on a missing element throws.
	 */
	public static CacheInfo getCacheInfoFromLocal(String local) {
		CacheInfo cacheInfo = null;
		
		JsonData jsonData = JsonParser.getInstance().readJson(local);
		if (jsonData != null) {
			JsonElement cacheElement = jsonData.get("CacheInfo");
			if (cacheElement != null) {
				JsonElement type = cacheElement.get("Type");
				if (type != null) {
					cacheInfo = new CacheInfo();
					cacheInfo.type = cacheElement.get("Type").getValue();
					cacheInfo.expire = cacheElement.get("TTL").getValue();
					cacheInfo.versionBuildId = cacheElement.get("VersionBuildId").getValue();
				}
			}
		}
		
		return cacheInfo;
	}
	
	public static CacheInfo getCacheInfoFromJson(String json) {
		CacheInfo cacheInfo = null;
		
		JsonData jsonData = JsonParser.getInstance().readJsonByString(json);
		if (jsonData != null) {
			JsonElement cacheElement = jsonData.get("CacheInfo");
			if (cacheElement != null) {
				JsonElement type = cacheElement.get("Type");
				if (type != null) {
					cacheInfo = new CacheInfo();
					cacheInfo.type = cacheElement.get("Type").getValue();
					// A non-integer TTL throws NumberFormatException out of this method.
					cacheInfo.ttl = Integer.parseInt(cacheElement.get("TTL").getValue());
					cacheInfo.versionBuildId = cacheElement.get("VersionBuildId").getValue();
				}
			}
		}
		
		return cacheInfo;
	}
	
	/**
	 * Any parse failure, including null input, is logged and reported as not expired. A current
	 * time exactly equal to the expiry also counts as not expired.
	 */
	public static boolean isExpired(String eDate) {
		boolean expired = false;
		
		try {
			SimpleDateFormat frmtDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			 
			//系统当前时间
			Calendar cal = Calendar.getInstance();		
			Date cDate = cal.getTime();
			
			//配置中的过期日期
			Date expireDate = frmtDate.parse(eDate);
			
			if (cDate.getTime() > expireDate.getTime()) {
				expired = true;
			}
		} catch (Exception e) {
			Log.e(TAG,	"get current time failed!");
		}
		
		return expired;
	}
	
	/**
	 * Performs a plain text replace of {"TTL":<n> with {"TTL":"<formatted date>". It matches only
	 * when TTL opens an object and is written without spaces; otherwise srcJson comes back
	 * unchanged.
	 */
	public static String saveExpireTime(String srcJson, int TTL, Date expireDate) {
		String destJson = "";
		
		String str = "{\"TTL\":";
		String srcStr = new StringBuilder(str).append(TTL).toString();
		
		String desStr = new StringBuilder(str).append("\"").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(expireDate)).append("\"").toString();
		
		destJson = srcJson.replace(srcStr, desStr);
		
		return destJson;
	}
	
}
