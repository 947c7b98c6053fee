/*
 * Login screen that sends the entered user name and password as JSON to a login service. On
 * success it saves the credentials, session id and login status "1" in the unique config, then
 * posts a runnable that replaces this page with the personal info page. The title, replace and
 * back controllers are used without null checks in onCreateView and onResume, so their setters
 * must be called first. The view is inflated once and reused on reattach; a stored status "1" then
 * triggers the same navigation without a new request.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.User;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class LoadingFragment extends FragmentBase {

	public static final int GET_CATEGORY_FAIL = 2;
	public static final int GET_CATEGORY_SUCC = 1;
	private final String mPageName = "LoadingFragment";
	private TitleFragment.TitleController mTitleController = null;	
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private SharedPreferences mySharedPreferences;
	private Context mContext;
	private EditText mUserName;
	private EditText mPwd;
	private String mUserNameStr;
	private String mPwdStr;
	public static final String TAG="LoadingFragment";
	/**
	 * Set true only by a successful login or a reattach with status "1"; mRunnable reads it to
	 * decide whether to navigate.
	 */
	private boolean mSuccess=false;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**
	 * Each map entry becomes a string argument; a null map yields an empty argument bundle.
	 */
	public static LoadingFragment newInstance(Map<String, String> params) {
		LoadingFragment fragment = new LoadingFragment();
		Bundle args = new Bundle();
		if (params != null)
			for (String k : params.keySet())
				args.putString(k, params.get(k));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("loading_page");
		mySharedPreferences = getActivity().getSharedPreferences("isload",
				Context.MODE_PRIVATE);
		// Kept for the analytics pause and resume calls, which run after the fragment is attached.
		mContext = getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		// Refills the fields whenever both stored values are non-blank, so a return to this page
		// shows the last saved login. Unlike initView, it sends no request here.
		if (!StringUtils
				.isBlank(Config.getInstance().getUniqueConfig().getUserName())
				&& !StringUtils.isBlank(Config.getInstance().getUniqueConfig()
						.getPassword())) {
			mUserName.setText(Config.getInstance().getUniqueConfig()
					.getUserName());
			mPwd.setText(Config.getInstance().getUniqueConfig().getPassword());
		}
		// The back controller is keyed by this page's name, "loading_page".
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("loading_page");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("登陆");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v = null;
		// The first creation inflates and caches the layout. A reattach reuses the cached view and
		// removes it from its old parent, because a view can have only one parent at a time.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.loading_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);

			// A login saved in an earlier visit skips the form and navigates straight away.
			if (Config.getInstance().getUniqueConfig().getLoginStatus()
					.equals("1")) {
				mSuccess = true;
				mHandler.post(mRunnable);
			}

		}

		return v;
	}

	private void initView(View v) {
		mUserName = (EditText) v.findViewById(R.id.username);
		mPwd = (EditText) v.findViewById(R.id.password);
		// Saved credentials: fill them in and log in right away
		if (!StringUtils
				.isBlank(Config.getInstance().getUniqueConfig().getUserName())
				&& !StringUtils.isBlank(Config.getInstance().getUniqueConfig()
						.getPassword())) {
			mUserName.setText(Config.getInstance().getUniqueConfig()
					.getUserName());
			mPwd.setText(Config.getInstance().getUniqueConfig().getPassword());
			// The strings are copied into fields because postLoading takes no arguments and reads
			// them there.
			mUserNameStr = mUserName.getText().toString();
			mPwdStr = mPwd.getText().toString();
			postLoading();
		}
		TextView denglu = (TextView) v.findViewById(R.id.navigate);
		denglu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserNameStr = mUserName.getText().toString();
				mPwdStr = mPwd.getText().toString();
				// Both fields must be non-blank before a request is sent; otherwise only a toast
				// is shown.
				if (!StringUtils.isBlank(mUserNameStr)
						&& !StringUtils.isBlank(mPwdStr)) {
					postLoading();
				} else {
					showToast("用户名和密码不可为空!");
				}
			}
		});
		TextView registration = (TextView) v.findViewById(R.id.registration);
		registration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentController.replace("loading_page",
						"registration_page");
			}
		});
	}

	/**
	 * Builds a User with fixed session context "SMMEMBER" and the config key as device id. It
	 * serialises the User into the "json" parameter and sends a POST with priority 2, tagged with
	 * LoadingActivity's simple name. The result arrives in the listener below.
	 */
	private void postLoading() {
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		User user = new User();
		user.userName = mUserNameStr;
		user.password = mPwdStr;
		user.sessionContext = "SMMEMBER";
		user.deviceId = Config.getInstance().getUniqueConfig().getKey();;
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		params.addParam("json", json);
		RequestMessage message = new RequestMessage(
				"http://203.0.113.10:7777/UserService/UserLogin", "POST", "data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData data = result.data;
				try {
					// If the reply has no usable SessionId, the exception is caught before
					// anything is saved, so the config keeps its previous values.
					String sessionid = data.get("SessionId").getValue();
					Config.getInstance().getUniqueConfig()
							.saveUserName(mUserNameStr);
					Config.getInstance().getUniqueConfig()
							.savePassword(mPwdStr);
					Config.getInstance().getUniqueConfig()
							.saveLoadSession(sessionid);
					// onCreateView reads this "1" on reattach to skip the form.
					Config.getInstance().getUniqueConfig().saveLoginStatus("1");
					showToast("登陆成功");
					mSuccess=true;
					// Navigation is posted through mHandler rather than run directly inside this
					// callback.
					mHandler.post(mRunnable);
				} catch (Exception e) {
					Log.e(TAG, "catchsuccess!");
					showToast("登陆失败!");
					mSuccess=false;
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				Log.e(TAG, "fail");
				// Writing "0" stops a later reattach from navigating automatically.
				Config.getInstance().getUniqueConfig().saveLoginStatus("0");
				showToast("登陆失败，账号或密码错误!");
				mSuccess=false;
			}
		};
		Net.getInstance().get(message, listener);
	}
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment; here it serves to
	 * queue mRunnable.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;

		}
	};
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable navigates only after a success flag is set and the back controller is
			// present. The replace itself goes through mFragmentController.
			if (mFragmentBackController != null&&mSuccess) {
				mFragmentController.replace("loading_page",
						"personal_info_page");
			}

		}
	};
}
