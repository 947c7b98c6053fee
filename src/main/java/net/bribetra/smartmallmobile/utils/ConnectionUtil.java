/*
 * Process-wide helper, set up by newInstance, that holds the application context so it outlives
 * any activity. isConnected reports whether an active network exists and is connected. The
 * receiver registered for connectivity broadcasts logs that same result each time one arrives.
 */
package net.bribetra.smartmallmobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

/**
 * Network state. isConnected() asks ConnectivityManager on every call; the receiver only logs
 * the broadcast state.
 */
public class ConnectionUtil {
	public static final String TAG = "ConnectionUtil";

	private static ConnectionUtil mInstance = null;

	private Context mContext;
	private BroadcastReceiver mReceiver = null;

	private ConnectionUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void newInstance(Context context) {
		mInstance = new ConnectionUtil(context);
	}

	public static ConnectionUtil getInstance() {
		return mInstance;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	/**
	 * The receiver runs on the handler's thread.
	 */
	public void registerConnectionReceiver(Handler h) {
		// A second registration is ignored; unregisterConnectionReceiver resets the field so that
		// registering works again.
		if (mReceiver != null) {
			return;
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "connectivity changed, connected: " + isConnected());
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReceiver, filter, null, h);
	}

	public void unregisterConnectionReceiver() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
