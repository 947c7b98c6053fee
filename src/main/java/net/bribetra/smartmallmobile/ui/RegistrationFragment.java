/*
 * Registration screen: it collects a user name, two password entries and a phone number, validates
 * them locally and, only when every check passes, posts the name, password and a device key as
 * JSON to the registration service. A successful response stores the credentials in the config and
 * navigates back through the back controller. Failures only show a toast. The host must inject the
 * title and back controllers through the setters before the view is created, because onCreateView
 * and onResume use them without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * 注册
 */
public class RegistrationFragment extends FragmentBase {

	public static final String TAG = "RegistrationFragment";
	
	private Context mContext;
	private Handler mHandler = new Handler();
	
	private final String mPageName="RegistrationFragment";
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	
	/**
	 * Copies every map entry into the argument bundle as a string; a null map yields an empty
	 * bundle, never null arguments.
	 */
	public static RegistrationFragment newInstance(Map<String, String> params) {
		RegistrationFragment f = new RegistrationFragment();
		Bundle b = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				b.putString(key, params.get(key));
			}
		}
		
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_first_category");
		mContext = this.getActivity();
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
		
		// Reinstalled on every resume, so while this page is shown the shared title bar's left
		// button navigates back from registration_page.
		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("registration_page");
			}

		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("注册");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v;
		// A fresh inflate happens only the first time. After a detach the cached view is reused,
		// including the text already typed, but it must first be removed from its old parent
		// because a View that still has a parent cannot be added to another container.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.registration_page_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}
	
	private EditText mUserName;
	private EditText mPwd1;
	private EditText mPwd2;
	private EditText mTel;
	
	/**
	 * Snapshots of the field text taken on confirm; postUserRegistration and its success callback
	 * read these, not the EditTexts.
	 */
	private String mUserNameStr;
	private String mPwd1Str;
	private String mPwd2Str;
	private String mTelStr;
	
	private void initView(View v) {
		
		mUserName = (EditText)v.findViewById(R.id.username);
		mPwd1 = (EditText)v.findViewById(R.id.pwd1); 
        mPwd2 = (EditText)v.findViewById(R.id.pwd2); 
        mTel=(EditText)v.findViewById(R.id.tel);
		
		TextView cancel = (TextView)v.findViewById(R.id.cancel);
		TextView confirmation = (TextView)v.findViewById(R.id.confirmation);
		
		cancel.setOnClickListener(new View.OnClickListener() 
        {  
            @Override 
            public void onClick(View v) { 
                
                mFragmentBackController.replaceBack("registration_page");
                
            } 
        });
		
		confirmation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mUserNameStr = mUserName.getText().toString();
				mPwd1Str = mPwd1.getText().toString();
				mPwd2Str = mPwd2.getText().toString();
				mTelStr=mTel.getText().toString();//手机号字符串
				// Checks run in order and stop at the first failure: phone, then user name, then
				// passwords. A phone shorter than 11 characters is rejected before the pattern
				// runs.
				if (mTelStr.length()<11) {
					showToast("请输入手机号!");
					return;
				}
				if (!isMobileNO(mTelStr)) {
					showToast("请输入手机号!");
					return;
				}
				
				// Accepts 3 to 30 characters: lengths 2 and 31 show the format error, while 3 and
				// 30 pass.
				if ((mUserNameStr.length()<=2)||(mUserNameStr.length()>=31)) {
					showToast("用户名格式错误!");
			    }else {
					// A password that StringUtils.isBlank reports as blank is rejected before the
					// equality test, so two empty fields never count as a match.
					if ((StringUtils.isBlank(mPwd1Str))||(StringUtils.isBlank(mPwd2Str))) {
						showToast("密码不可为空!");						
					}else {
						// Only an exact, case-sensitive match of the two entries, with no
						// trimming, sends the request.
						if (mPwd1Str.equals(mPwd2Str)) {
							postUserRegistration();
						}else {
							showToast("请输入相同密码!");
						}
					}
				}
					
			}
		});
	
}
	//验证手机号是否合法
		public  boolean isMobileNO(String mobiles) {
	        // The pattern is anchored at both ends, so the whole input must match: a
	        // three-character prefix starting 13, 15 or 18, then exactly eight digits. For
	        // example, 13812345678 matches, while 15412345678 does not.
	        String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
	        Pattern p = Pattern.compile(telRegex);
	        Matcher m = p.matcher(mobiles);
	        System.out.println(m.matches()+"---");
	        return m.matches();
	    }
	/**
	 * Posted to mHandler from the success callback, so navigation back runs on the handler's
	 * thread; the null check covers a controller that was never injected.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (mFragmentBackController != null) {
				mFragmentBackController.replaceBack("registration_page");
			}
		}
		
	};
private void postUserRegistration() {
		
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		
		User user = new User();
		user.userName = mUserNameStr;
		user.password = mPwd1Str;
		user.sessionContext = "SMMEMBER";
		// Sends the config's unique key as deviceId, alongside the name and password.
		user.deviceId = Config.getInstance().getUniqueConfig().getKey();
		
		String json = JsonGenerator.getInstance().generateEntityJson(user);

		params.addParam("json", json);
		
		RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/UserRegistration", "POST", 
				"data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				
				JsonData data = result.data;
				try {
					// If reading Message throws, the credential save and navigation below are
					// skipped and the catch shows the failure toast.
					String msg = data.get("Message").getValue();
					
					Config.getInstance().getUniqueConfig().saveUserName(mUserNameStr);
					Config.getInstance().getUniqueConfig().savePassword(mPwd1Str);
					
					showToast(msg);
					mHandler.post(mRunnable);
					
				} catch (Exception e) {
					
					Log.e(TAG, "catch注册失败!");
					
					showToast("注册失败!");
					
				}
				
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				
				Log.e(TAG, "注册失败!");
				
				// Every request failure, whatever its cause, shows this same user-name-taken
				// message.
				showToast("注册失败，当前用户名已存在!");
				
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
	
	
}
