/*
 * Startup screen. It creates the app-wide singletons, records the screen metrics and restarts the
 * network-state service. Next, if the device has no unique key and is online, it registers the
 * device and saves the returned key. It then fetches mall information, and whether that succeeds
 * or fails, it opens MainFragmentActivity and finishes.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.RemoteDevice;
import net.bribetra.smartmallmobile.entity.nitices;
import net.bribetra.smartmallmobile.entity.utility.MallInfoUtility;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.base.ActivityBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class LoadingActivity extends ActivityBase {
	public static final String TAG = "LoadingActivity";

	private final String mPageName = "MainActivity";

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	private Handler mHandler = new Handler();;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setSelfName(LoadingActivity.class.getSimpleName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loadingactivity_layout);
		// These singletons must exist before any getInstance call, and Config and ConnectionUtil
		// are used just below.
		Cache.newInstance(getApplicationContext());
		DiskStorage.newInstance(getApplicationContext());
		ImageCache.newInstance(getApplicationContext());
		Config.newInstance(getApplicationContext());
		ConnectionUtil.newInstance(getApplicationContext());
		nitices.newInstance(getApplicationContext());
		DefaultThreadPool.newInstance();

		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		ScreenUtil.init(this, dm);
		
		Intent serviceIntent = new Intent(getApplicationContext(), ListenNetStateService.class);
		// A running instance is asked to stop before the start request, so the receiver setup in
		// onCreate runs again.
		stopService(serviceIntent);
		startService(serviceIntent);
		
		mContext = this;
	
		MobclickAgent.setDebugMode( true );
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig( this );
		
		// Registration happens only when the stored key is blank and the device is online. For
		// example, a blank key while offline goes straight to getMallInfo, and the key stays blank
		// until a later launch.
		if(StringUtils.isBlank(Config.getInstance().getUniqueConfig().getKey()) && ConnectionUtil.getInstance().isConnected()){
			postDeviceRegistration();
		}else{
			getMallInfo();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd( mPageName );
		MobclickAgent.onPause(mContext);
	}

	/**
	 * Opens the main activity and finishes this one, so pressing back does not return to the
	 * loading screen.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent();  
			intent.setClass(LoadingActivity.this, MainFragmentActivity.class);  
			startActivity(intent); 
			LoadingActivity.this.finish();
			
		}
	};
	
	private void getMallInfo() {
		MallInfoUtility utility = new MallInfoUtility();
		// Both outcomes continue to the main screen, so a failed mall-info request never blocks
		// startup.
		utility.getMallInformation(new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.post(mRunnable);
			}

			@Override
			public void onFail(RequestFailResult result) {
				mHandler.post(mRunnable);
			}

		});
	}
	
	
	private void postDeviceRegistration(){
		RequestParameter params = new RequestParameter();
		// The body is the RemoteDevice serialized to JSON holding the phone value, sent as the
		// "json" parameter with a JSON content type.
		params.addHeader("Content-Type", "application/json");
		RemoteDevice device = new RemoteDevice();
		device.remoteDevice = Config.getInstance().getPhone();
		String postJson = JsonGenerator.getInstance().generateEntityJson(device);
		params.addParam("json",postJson);
		RequestMessage reqMsg = new RequestMessage(Config.getInstance().getDeviceRegistrationUrl(),
				"POST", "data", params);
		reqMsg.setBelong(LoadingActivity.class.getSimpleName());
		reqMsg.setPriority(2);
		RequestDataListener listener = new RequestDataListener(){
            public void onSuccess(RequestSuccessResult result) {
            	final JsonData data = result.data;
            	try {
            		// If "UniqueKey" is missing or cannot be parsed, nothing is saved, so the
            		// registration condition in onCreate is met again on the next online launch.
            		String key = data.get("UniqueKey").getValue();
            	    Config.getInstance().getUniqueConfig().saveKey(key);
                } catch (Exception e) {
                    Log.e(TAG, "Parse UniqueKey failed");
                }
                // Mall info is fetched after both success and failure, so the startup chain always
                // reaches mRunnable.
                getMallInfo();
            }

            public void onFail(RequestFailResult result) {
                getMallInfo();
            }

        };
        Net.getInstance().get(reqMsg, listener);
	}
}
