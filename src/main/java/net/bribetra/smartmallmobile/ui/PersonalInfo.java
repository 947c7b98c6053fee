/*
 * Shows the member information screen, whose three rows open a password-change page, open a
 * coupons page, or log the user out and go back. The host must inject the title, replace and back
 * controllers through the three setters before onCreateView and onResume run, because both use
 * them without a null check. The inflated view is stored with setCustomView and reused after a
 * detach instead of being inflated again. Each navigation call names this page as
 * "personal_info_page" so the controllers know which fragment is being left.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

public class PersonalInfo extends FragmentBase {
	public static final String TAG = "PersonalInfo";
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	/**
	 * Copies each map entry into the arguments Bundle as a string; a null map still gives an empty
	 * Bundle, so arguments are always set on fragments built here.
	 */
	public static PersonalInfo newInstance(Map<String, String> params) {
		PersonalInfo fragment = new PersonalInfo();
				
		Bundle bundle = new Bundle();
		if(null != params) {
			Iterator<String> it = params.keySet().iterator();
			String key;
			while(it.hasNext()) {
				key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSelfName("shop_first_category");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Registered on each resume so the shared title bar's left button leads back from this
		// page while it is shown.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("personal_info_page");
				return;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("会员信息");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v;
		
		// After a detach, the stored view is returned, and it is first removed from its old parent
		// because a view can have only one parent and the returned view will be attached again.
		if(!isDetach()) {
			v = inflater.inflate(R.layout.personalinfo_layout, container, false);
			
			initView(v);

			setCustomView(v);
		}
		else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup)v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	private void initView(View v){
		LinearLayout g7=(LinearLayout) v.findViewById(R.id.g7);
		LinearLayout g8=(LinearLayout) v.findViewById(R.id.g8);
		LinearLayout g9=(LinearLayout) v.findViewById(R.id.g9);

		g7.setOnClickListener(new ClickListenr(7));
		g8.setOnClickListener(new ClickListenr(8));
		g9.setOnClickListener(new ClickListenr(9));
	}
	
	/**
	 * Each instance keeps the row number it was built with; 7 and 8 also send that number as "num"
	 * to the target page, and any other value falls to the default branch and does nothing.
	 */
	public class ClickListenr implements View.OnClickListener{
		int tag = 0;
        ClickListenr(int n){
        	tag = n;
        }
        
		@Override
		public void onClick(View v) {
			switch (tag) {
			
			case 7:
				Map<String, String> params7 = new HashMap<String, String>();
				params7.put("num", "7");
				mFragmentController.replace("personal_info_page", "change_pwd_page", params7);
				break;
			case 8:
				Map<String, String> params8 = new HashMap<String, String>();
				params8.put("num", "8");
				mFragmentController.replace("personal_info_page", "coupons_page", params8);
				break;
			case 9:
				// Logout clears the stored name and password, resets the session and login status to
				// "0" before going back.
				Config.getInstance().getUniqueConfig().saveUserName("");
				Config.getInstance().getUniqueConfig().savePassword("");
				Config.getInstance().getUniqueConfig().saveLoadSession("0");
				Config.getInstance().getUniqueConfig().saveLoginStatus("0");
				showToast("退出成功!");
				mFragmentBackController.replaceBack("personal_info_page");
				break;
			default:
				break;
			}
		}
	}

	public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
}
