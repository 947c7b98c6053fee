/*
 * Shows a coupon page whose amount label is read from the "youhuiquan" SharedPreferences file, and
 * holds the request, parsing and display path for the user's coupon list. A network callback
 * parses the Coupons array into Offers and reports to mHandler with GET_LIST_SUCC or
 * GET_LIST_FAIL. The handler then calls initViewData, which either fills the adapter and swaps
 * between the list and the no-data image, or shows a MyBackDialog whose action goes back from
 * "coupons_page". Image downloads report through the same handler. The title and back controllers
 * must be set before onCreateView and onResume, which use them without null checks.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.User;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.statistics.StatisticsAgent;

public class CouponsFragment extends FragmentBase {
	/** 数据请求成功 */
	private static final int GET_LIST_SUCC = 1;

	/** 如果数据为空返回提示信息 */
	private static final int GET_LIST_FAIL = 2;
	
	/**下载图片*/
	private static final int GET_PICTURE = 3;

	/**
	 * Created lazily by showBackDialog and reused afterwards; onPause cancels it if it is showing.
	 */
	private MyBackDialog mBackDlg = null;

	public static final String TAG = "CouponsFragment";
	/** 用于显示开店优惠的LISTVIEW */
	private ListView mOffersFirstlv;
	/** 优惠券列表 */
	private List<Offers> mListOffers;
	/** 优惠券适配器 */
	private OffersAdapter mAdapter;
	private ImageView mNoDataView;
	/**程序停留时间统计用*/
	private final String mPageName = "CouponsFragment";
	/**Fragment环境*/
	private Context mContext;
	
	private SharedPreferences mySharedPreferences;
	/** 标题控制器 */
	private TitleFragment.TitleController mTitleController = null;
	/** 页面跳转控制器 */
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	/** 返回页面跳转控制器 */
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	/**
	 * Switches on msg.what. Besides the three constants above, the resource id R.id.getoff_picture
	 * serves as a code that starts a picture download for the Picture in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage( Message msg ) {

			switch (msg.what) {
			case GET_LIST_SUCC://获取列表成功
				// A success message carries the parsed list and error code 0, so initViewData
				// takes the list branch.
				initViewData((ArrayList<Offers>) msg.obj, 0);
				break;
			case GET_LIST_FAIL://获取列表失败
				// msg.obj must be an Integer; the parser sends 1, which leads to the
				// access-data-exception dialog.
				initViewData(null, (Integer) msg.obj);
				break;
			case GET_PICTURE:
				if (msg.obj != null) {
				} else {
					// A successful image download sends GET_PICTURE with no obj, which redraws the
					// list so the new image is picked up.
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getoff_picture:
				getOffersImage((Picture) msg.obj);
				break;
			}
		}
	};

	/**
	 * 获得实例
	 * 
	 * @param params
	 *            参数
	 * @return 实例
	 */
	public static CouponsFragment newInstance(Map<String, String> params) {
		CouponsFragment f = new CouponsFragment();
		Bundle args = new Bundle();
		if (params != null) {
			for (String key : params.keySet()) {
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}

	/**
	 * 建立
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("coupons_page");
		mContext = getActivity();
		// Private preferences file that initView reads for the "jine" value.
		mySharedPreferences = getActivity().getSharedPreferences("youhuiquan",
				Context.MODE_PRIVATE);  
	}

	/**
	 * 创建界面
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("优惠券");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// Inflates and caches a fresh layout only when not detached. Otherwise it reuses the
		// cached view after removing it from its previous parent, as a View may have only one
		// parent.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.coupons_layout, container, false);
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
	 * resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("coupons_page");
			}
		});
	}

	/**
	 * pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
		// Closes the custom statistics page and cancels any back dialog so it is not left showing
		// while the page is paused.
		StatisticsAgent.onPause(StatisticsEnum.Page.Sales_Promotion_List.getValue());
		cancelBackDialog();
	}
	
	

	
	/**
	 * 初始化VIEW
	 * 
	 * @param v
	 */
	private void initView(View v) {
		TextView name = (TextView) v.findViewById(R.id.name);
		// The stored value is a string parsed as an int. A missing value falls back to "0" and
		// shows 0, while a non-numeric value makes parseInt throw NumberFormatException during
		// view setup.
		int jine = Integer.parseInt(mySharedPreferences.getString("jine", "0"));
		name.setText(jine+"");
	}

	/**
	 * 发出请求获取优惠券列表
	 */
	private void GetShopCouponInfo() {
		// 构造请求参数
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		// 构建json
		User user = new User();
		// The request identifies the user by the stored user name and login session key, with
		// optionCode "0".
		user.userName = Config.getInstance().getUniqueConfig().getUserName();
		user.sessionKey = Config.getInstance().getUniqueConfig()
				.getLoadSession();
		user.sessionContext = "SMMEMBER";
		user.optionCode = "0";
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		// 构造请求数据
		params.addParam("json", json);
		RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/GetUserCouponInfo",
				"POST", "data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData jsonData = result.data;
				boolean succ = false;
				List<JsonElement> arrays;
				List<Offers> listOffers = new ArrayList<Offers>();
				// 解析优惠券列表
				try {
					// Any exception while walking the array, such as a missing field, drops the
					// whole list: succ stays false and the handler gets GET_LIST_FAIL with 1.
					arrays = jsonData.getArray("Coupons");
					Iterator<JsonElement> it = arrays.iterator();
					while (it.hasNext()) {
						JsonElement js = it.next();
						Offers offers = new Offers();
						offers.id = js.get("CouponId").getValue();
						offers.startDate = js.get("ValidFrom").getValue();
						offers.endDate = js.get("ValidTo").getValue();
						offers.eventType = js.get("ShopName").getValue();
						offers.subject = js.get("Description").getValue();
						// subject becomes the shop name followed directly by the description, so
						// "ShopA" and "10% off" give "ShopA10% off".
						offers.subject = offers.eventType + offers.subject;
						offers.hosterId = js.get("ShopId").getValue();
						String pic = js.get("ShopLogo").getValue();
						// The logo URL is split at the first "pics". For "a/b/pics/c.png", cut is
						// 4, logo is "pics/c.png" and picUrlBase is "a/b", with cut - 1 dropping
						// the slash. With no "pics", cut is -1 and substring throws, so the whole
						// list fails.
						int cut = pic.indexOf("pics");
						String logo = pic.substring(cut, pic.length());
						offers.picUrlBase = pic.substring(0, cut - 1);
						offers.picture.setPicture(offers.picUrlBase, logo);
						listOffers.add(offers);
					}
					succ = true;
				} catch (Exception e) {
					Log.e("CouponsFragment", "catchsuccess!");
					showToast("申请失败!");
				}
				if (succ) {
					mHandler.obtainMessage(GET_LIST_SUCC, listOffers)
							.sendToTarget();
				} else {
					// Code 1 is not 501, so initViewData shows the generic access-data-exception
					// tip.
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				Log.e("CouponsFragment", "fail");
				// 获取列表失败

			}
		};
		Net.getInstance().get(message, listener);
	}

	/**
	 * 初始化显示数据
	 * 
	 * @param listOffers
	 * @param errCode
	 */
	private void initViewData(ArrayList<Offers> listOffers, int errCode) {
		// A non-null list wins over errCode. An empty list hides the ListView and shows
		// mNoDataView instead.
		if (listOffers != null) {
			mListOffers = listOffers;
			mAdapter.setData((ArrayList<Offers>) mListOffers);
			if (mAdapter.getCount() > 0) {
				mOffersFirstlv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mOffersFirstlv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		} else if (errCode > 0) {
			cancelProgressDialog();

			String alertMsg;
			// Only 501 selects the no-network tip; every other positive code gets the
			// access-data-exception tip, and both dialogs go back from "coupons_page".
			if (errCode == 501) {
				alertMsg = this.getResources().getString(
						R.string.no_network_tips);
				showBackDialog(alertMsg, "coupons_page");
			} else {
				alertMsg = this.getResources().getString(
						R.string.access_data_exception);
				showBackDialog(alertMsg, "coupons_page");
			}
		}
		// Called on every path, including a null list with errCode 0.
		cancelProgressDialog();

	}

	/**
	 * 获取opp图片
	 * 
	 * @param picture
	 */
	private void getOffersImage(final Picture picture) {

		// The image is fetched with GET into a temporary file for picture.pictureLocal and tagged
		// with this page's name.
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET",
				"image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("coupons_page");
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 sends nothing; any other failure reports back with the Picture attached.
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(message, listener);
	}

	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		// The dialog is shown only when it is not already added, so repeated errors do not stack
		// dialogs. The message and back target are refreshed right before each show.
		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	/**
	 * Does nothing when the dialog was never created or is not added.
	 */
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/**
	 * 设置标题控制器
	 * 
	 * @param c
	 *            TitleController
	 */
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	/**
	 * 设置页面替换控制器
	 * 
	 * @param c
	 *            FragmentReplaceController
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	/**
	 * 设置返回页面替换控制器
	 * 
	 * @param c
	 *            FragmentBackController
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}

}
