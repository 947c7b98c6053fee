// Small working replacement of the maker's statistics library net.bribetra.statistics (the
// library itself cannot be had here). It keeps page times, event counts and crashes in memory;
// nothing is sent anywhere.
package net.bribetra.statistics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bribetra.statistics.exception.ExceptionCallbackHandler;

public class StatisticsAgent {
	public static final String TAG = "StatisticsAgent";

	private static Context sContext = null;
	private static String sUid = null;
	private static final Map<String, Long> sPageStart = new HashMap<String, Long>();
	private static final Map<String, Long> sPageTime = new HashMap<String, Long>();
	private static final Map<String, Integer> sEventCount = new HashMap<String, Integer>();
	private static final List<String> sCrashes = new ArrayList<String>();

	public static void setContext(Context context) {
		sContext = context;
	}

	public static void setUID(String uid) {
		sUid = uid;
	}

	/**
	 * Starts timing a page.
	 */
	public static synchronized void onResume(String page) {
		sPageStart.put(page, System.currentTimeMillis());
	}

	/**
	 * Adds the time since the page's onResume to its total. Without a start it does nothing.
	 */
	public static synchronized void onPause(String page) {
		Long start = sPageStart.remove(page);
		if (start == null) {
			return;
		}
		Long total = sPageTime.get(page);
		sPageTime.put(page, (total == null ? 0L : total) + System.currentTimeMillis() - start);
	}

	public static synchronized void onEvent(String page, String event) {
		String key = page + "/" + event;
		Integer count = sEventCount.get(key);
		sEventCount.put(key, count == null ? 1 : count + 1);
	}

	/**
	 * Installs the default uncaught exception handler: it records the crash and tells the
	 * handler. The process is left running; the app decides what to show.
	 */
	public static void setExceptionCallbackHandler(final ExceptionCallbackHandler handler) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
				synchronized (StatisticsAgent.class) {
					sCrashes.add(thread.getName() + ": " + ex);
				}
				if (handler != null) {
					handler.exceptionCallback();
				}
			}
		});
	}
}
