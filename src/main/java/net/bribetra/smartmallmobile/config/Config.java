/*
 * Keeps one shared set of app settings, created by newInstance from a Context and read everywhere
 * through getInstance, which stays null until newInstance has run. Calling newInstance again
 * replaces the instance, which drops any MallInfo already set. Service URLs are built by appending
 * an operation name to a fixed base. UniqueConfig values live in a private SharedPreferences file
 * and survive restarts, while the MallInfo lives only in memory.
 */
package net.bribetra.smartmallmobile.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.bribetra.smartmallmobile.entity.MallInfo;

/**
 * App-wide settings: server URLs, the mall id, the mall info loaded at start, the device
 * description and the persisted per-device/per-user values (UniqueConfig).
 */
public class Config {
	public static final String TAG = "Config";

	private static final String SERVICE_URL = "http://203.0.113.10:6665/MallInfoService/";
	private static final String CMS_URL = "http://203.0.113.10/index.php";
	private static final String MALL_ID = "1";
	private static final String PREFS_NAME = "unique_config";

	private static Config mInstance = null;

	private Context mContext;
	private UniqueConfig mUniqueConfig;
	/**
	 * Volatile because MallInfoUtility sets it from the request worker thread while other threads
	 * read it through getMallInfo.
	 */
	private volatile MallInfo mMallInfo = null;

	private Config(Context context) {
		mContext = context;
		mUniqueConfig = new UniqueConfig(context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE));
	}

	public static void newInstance(Context context) {
		mInstance = new Config(context);
	}

	public static Config getInstance() {
		return mInstance;
	}

	public String getMallId() {
		return MALL_ID;
	}

	/**
	 * SERVICE_URL ends with a slash, so each service URL is the base plus the operation name.
	 * DataRequest still passes it through Net.resolveUrl, which can swap scheme and host.
	 */
	public String getShopInfoUrl() {
		return SERVICE_URL + "GetShopInfo";
	}

	public String getShopListUrl() {
		return SERVICE_URL + "GetShopList";
	}

	public String getShopCategoryUrl() {
		return SERVICE_URL + "GetShopCategory";
	}

	public String getSearchListUrl() {
		return SERVICE_URL + "GetSearchList";
	}

	public String getDeviceRegistrationUrl() {
		return SERVICE_URL + "DeviceRegistration";
	}

	public String getMallInfoUrl() {
		return SERVICE_URL + "GetMallInfo";
	}

	/**
	 * This URL already has a query string, so params appended by DataRequest.appendQuery follow
	 * with '&'.
	 */
	public String getYunGouUrl() {
		return CMS_URL + "?c=api&a=yungou";
	}

	/**
	 * Null until MallInfoUtility has loaded the mall info.
	 */
	public MallInfo getMallInfo() {
		return mMallInfo;
	}

	public void setMallInfo(MallInfo mallInfo) {
		mMallInfo = mallInfo;
	}

	public UniqueConfig getUniqueConfig() {
		return mUniqueConfig;
	}

	public Phone getPhone() {
		// Builds a fresh Phone on every call. MAC becomes an empty string when the Wi-Fi service,
		// the connection info or the address is null, so it is never null.
		Phone phone = new Phone();
		String mac = null;
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo info = wm.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		phone.MAC = (mac == null) ? "" : mac;
		return phone;
	}

	/**
	 * Device description; sent as RemoteDevice.remoteDevice in the device registration.
	 */
	public static class Phone {
		public String MAC = "";
	}

	/**
	 * Persisted values. Getters never return null.
	 */
	public class UniqueConfig {
		private static final String KEY = "key";
		private static final String USER_NAME = "user_name";
		private static final String PASSWORD = "password";
		private static final String LOAD_SESSION = "load_session";
		private static final String LOGIN_STATUS = "loagin_status";

		private SharedPreferences mPrefs;

		private UniqueConfig(SharedPreferences prefs) {
			mPrefs = prefs;
		}

		/**
		 * A missing key gives the default passed in: an empty string for key, user name and
		 * password, and "0" for load session and login status.
		 */
		private String read(String name, String def) {
			return mPrefs.getString(name, def);
		}

		private void save(String name, String value) {
			// commit() writes synchronously, so the value is on disk when save returns; its
			// boolean result is not checked.
			mPrefs.edit().putString(name, value).commit();
		}

		/**
		 * MallInfoUtility sends this as the uid param of GetMallInfo; it is empty until saveKey
		 * has run.
		 */
		public String getKey() {
			return read(KEY, "");
		}

		public void saveKey(String key) {
			save(KEY, key);
		}

		public String getUserName() {
			return read(USER_NAME, "");
		}

		public void saveUserName(String userName) {
			save(USER_NAME, userName);
		}

		public String getPassword() {
			return read(PASSWORD, "");
		}

		public void savePassword(String password) {
			save(PASSWORD, password);
		}

		public String getLoadSession() {
			return read(LOAD_SESSION, "0");
		}

		public void saveLoadSession(String session) {
			save(LOAD_SESSION, session);
		}

		public String getLoginStatus() {
			return read(LOGIN_STATUS, "0");
		}

		public void saveLoginStatus(String status) {
			save(LOGIN_STATUS, status);
		}
	}
}
