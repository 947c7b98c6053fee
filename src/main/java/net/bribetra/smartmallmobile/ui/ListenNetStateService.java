/*
 * Runs as a started, unbound service that listens for connectivity changes while it is alive. Each
 * change builds a notice and stores it in the nitices singleton. When a network is available it
 * also posts a status-bar notification, and when there is none it only stores the notice.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.entity.nitices;
import net.bribetra.smartmallmobile.entity.nitificationdate;

public class ListenNetStateService extends Service {
	private NetworkInfo info;
	private ConnectivityManager connectivityManager;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Creates the singleton if it does not exist, because the setData calls below
			// dereference getInstance().
			if (nitices.getInstance() == null) {
				nitices.newInstance(context);
			}
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("mark", "网络状态已经改变");
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				// A null active network or one that is not available counts as offline. In that
				// case no notification is posted.
				if (info != null && info.isAvailable()) {
					
					String name = info.getTypeName();
					Log.d("mark", "当前网络名称：" + name);
					nitificationdate nit=new nitificationdate();
					nit.title="网络状态";
					// The description ends with the network type name taken from NetworkInfo.
					nit.desc="网络状态"+name;
					nit.type="1";
					nitices.getInstance().setData(nit);
					showNotification(context,nit);
				} else {
					Log.d("mark", "没有可用网络");
					nitificationdate nit=new nitificationdate();
					nit.title="网络状态";
					nit.desc="网络状态,无可用网络";
					nit.type="1";
					nitices.getInstance().setData(nit);
				}
			}
		}
	};
	
	/**
	 * Stores the notice again so that callers outside the receiver also record it. It then builds
	 * a notification that plays the default sound and clears when tapped.
	 */
	public void showNotification(Context context,nitificationdate notice){
		
		nitices.getInstance().setData(notice);
		int icon=R.drawable.appicon;
		String tickerText=notice.desc;
		CharSequence contentTitle;
		CharSequence contentText;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		contentTitle = notice.title;
		contentText = notice.desc;
		// Tapping opens NotificationActivity, and the bundle carries the extra "id" with the value
		// "PendingIntent".
		Intent notificationIntent=new Intent(context,NotificationActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("id", "PendingIntent");
		notificationIntent.putExtras(mBundle);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// The fixed id 3 means each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(3, notification);
	
	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is used only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service instance.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
