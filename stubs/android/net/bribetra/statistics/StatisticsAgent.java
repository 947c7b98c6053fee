// Plain stand-in for the maker's statistics library net.bribetra.statistics, an analytics service
// (the library itself cannot be had here). Its calls do nothing, except the uncaught-exception
// hook that the crash prompt rests on.
package net.bribetra.statistics;

import android.content.Context;
import android.util.Log;

import net.bribetra.statistics.exception.ExceptionCallbackHandler;

public class StatisticsAgent {
	public static final String TAG = "StatisticsAgent";

	public static void setContext(Context context) {
	}

	public static void setUID(String uid) {
	}

	public static void onResume(String page) {
	}

	public static void onPause(String page) {
	}

	public static void onEvent(String page, String event) {
	}

	/**
	 * Installs the default uncaught exception handler: it tells the handler. The process is left
	 * running; the app decides what to show.
	 */
	public static void setExceptionCallbackHandler(final ExceptionCallbackHandler handler) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
				if (handler != null) {
					handler.exceptionCallback();
				}
			}
		});
	}
}
