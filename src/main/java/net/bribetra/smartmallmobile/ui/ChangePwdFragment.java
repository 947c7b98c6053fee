/*
 * Shows a form for user name, old password and a new password typed twice, checks it on confirm,
 * and posts a JSON password-reset request. On success the new user name and password are written
 * to the unique config, and the back navigation is posted to mHandler, which runs mRunnable. The
 * title and back controllers must be set through the setters before onCreateView and onResume run,
 * because both use them without a null check. The inflated view is cached with setCustomView and
 * handed back again when the fragment returns after a detach.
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

public class ChangePwdFragment extends FragmentBase {
	
	public static final String TAG = "ChangePwdFragment";
	
	/**编辑用户名*/
	private EditText mUserName;
	private String mUserNameStr;
	/**编辑旧密码*/
	private EditText mOldPwd;
	private String mOldPwdStr;
	/**编辑密码1*/
	private EditText mPwd1;
	private String mPwd1Str;
	/**编辑密码2*/
	private EditText mPwd2;
	private String mPwd2Str;
	/**Fragment环境*/
	private Context mContext;
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the fragment. The success callback posts mRunnable through it, so the page change
	 * runs on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/** 标题控制器 */
	private TitleFragment.TitleController mTitleController = null;
	/** 页面跳转控制器 */
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**程序停留时间统计用*/
	private final String mPageName = "ChangePwdFragment";
	
	/**
	 * 获取实例
	 * @param params 参数map
	 * @return  ChangePwdFragment
	 */
	public static ChangePwdFragment newInstance(Map<String,String> params){
		ChangePwdFragment f = new ChangePwdFragment();
		Bundle args = new Bundle();
		// Each map entry becomes a string argument; a null map still leads to setArguments with an
		// empty Bundle.
		if( params != null ){
			for(String key : params.keySet()){
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("change_pwd_page");
		mContext = getActivity();
	}

	/**
	 * onpause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
	}
	
	/**
	 * onresume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		// The left button listener is set again on every resume so that the back action passes
		// "change_pwd_page" to replaceBack; mFragmentBackController must be set by then or the
		// click throws a NullPointerException.
		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("change_pwd_page");
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("修改密码");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// A fresh layout is inflated and cached only when not detached. On return after a detach,
		// the cached view is reused and first removed from its old parent, since a View can have
		// only one parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.change_password_layout, container,
					false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
			return v;
	}
	
	/**
	 * 初始化界面
	 * @param v view
	 */
	private void initView(View v){
		mUserName = (EditText) v.findViewById(R.id.username);
		mOldPwd = (EditText) v.findViewById(R.id.oldpwd);
		mPwd1 = (EditText) v.findViewById(R.id.pwd1);
		mPwd2 = (EditText) v.findViewById(R.id.pwd2);
		TextView cancel = (TextView) v.findViewById(R.id.cancel);
		TextView confirmation = (TextView) v.findViewById(R.id.confirmation);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("change_pwd_page");
			}
		});
		confirmation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserNameStr = mUserName.getText().toString();
				mPwd1Str = mPwd1.getText().toString();
				mPwd2Str = mPwd2.getText().toString();
				mOldPwdStr = mOldPwd.getText().toString();
				// Checks run in order and stop at the first failure. The user name must be 3 to 30
				// characters, so "ab" (2) or a 31-character name gets the format toast. Then all
				// three passwords must be non-blank, and then the two new entries must match
				// exactly.
				if ((mUserNameStr.length()>2)&&(mUserNameStr.length()<31)) {
					if (StringUtils.isBlank(mPwd1Str)||StringUtils.isBlank(mPwd2Str)||StringUtils.isBlank(mOldPwdStr)) {
						showToast("密码不可为空!");
					}else {
						if (mPwd1Str.equals(mPwd2Str)) {
							postChangePassword();
						}else {
							showToast("请输入相同密码!");
						}
					}
				}else {
					showToast("用户名格式错误!");
				}
			}
		});
	}
	
	/**
	 * 执行修改密码接口
	 */
	private void postChangePassword(){
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		
		User user = new User();
		user.userName = mUserNameStr;
		user.oldPassword = mOldPwdStr;
		user.newPassword = mPwd1Str;
		user.sessionContext = "SMMEMBER";
		// The request carries the unique config key as deviceId together with the entered user
		// name, old password and first new password, serialized to JSON under the "json"
		// parameter.
		user.deviceId = Config.getInstance().getUniqueConfig().getKey();
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		params.addParam("json", json);
		RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/ResetPassword",
				"POST", "data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData data = result.data;
				try {
					String msg;
					// Success depends on reading the Message field. Any exception here skips the
					// credential saves and the navigation and shows the failure toast instead.
					msg = data.get("Message").getValue();
					// Saving happens before navigating and stores the first new-password field,
					// which equals the second by the earlier check.
					Config.getInstance().getUniqueConfig().saveUserName(mUserNameStr);
					Config.getInstance().getUniqueConfig().savePassword(mPwd1Str);
					showToast(msg);
					mHandler.post( mRunnable );
				} catch (Exception e) {
					Log.e("ChangePwdFragment", "catch修改失败!");
					showToast("修改失败!");
				}
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				Log.e("ChangePwdFragment", "修改失败!");
				showToast("修改失败!");
			}
		};
		Net.getInstance().get(message, listener);
	}
	/**
	 * 控制界面跳转的线程
	 */
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() { 
			// Guarded because the runnable runs later through mHandler; with no back controller
			// set it does nothing.
			if( mFragmentBackController != null )
				mFragmentBackController.replaceBack("change_pwd_page");
		}
	};
	
	
	
	
	/**
	 * 设置标题控制器
	 *
	 * @param c TitleController
	 */
	public void setTitleController(TitleFragment.TitleController c){
		mTitleController = c;
	}
	
	/**
	 * 设置页面替换控制器
	 *
	 * @param c   FragmentReplaceController
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c){
		mFragmentController = c;
	}
	
	/**
	 * 设置返回页面替换控制器
	 *
	 * @param c   FragmentBackController
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c){
		// Used by the cancel button, the title back button and mRunnable, all of which pass
		// "change_pwd_page" to replaceBack.
		mFragmentBackController = c;
	}
}
