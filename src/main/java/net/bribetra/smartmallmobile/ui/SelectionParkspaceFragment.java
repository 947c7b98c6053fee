/*
 * Fetches the list with id 2 from the shop list URL, parses each entry into ShopListData and hands
 * the list to the adapter. Network callbacks never touch views directly. Instead they post
 * messages to mHandler, which updates the adapter or shows error dialogs on the handler's thread.
 * The adapter receives the same handler and asks for picture downloads by sending an
 * R.id.getshop_picture message, and only a successful download redraws the list. Dialogs are
 * dismissed on pause, and the controllers must be injected before the view is created.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.SelectionParkSpaceAdaper;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

/**
 * 选车位
 */
public class SelectionParkspaceFragment extends FragmentBase {

	public static final String TAG = "SelectionParkspaceFragment";
	private ListView mShopLv;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private ArrayList<ShopListData> mLists;
	private SelectionParkSpaceAdaper mAdapter;
	private Bundle mBundle;
	private String mTitle;
	private String mID;
	private ImageView mNoDataView;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	/**
	 * Message codes for mHandler; a fourth code, R.id.getshop_picture, carries a Picture to
	 * download.
	 */
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment; all UI work from request callbacks goes through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				initViewData((ArrayList<ShopListData>) msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				// msg.obj is the error code: 1 for a response that failed to parse, otherwise the
				// request exception's code.
				initViewData(null, (Integer) msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only a successful download (null obj) redraws the list; failure messages carry
				// the Picture and are ignored here.
				if (msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getshop_picture:
				getShopListImage((Picture) msg.obj);
				break;
			}
		};
	};

	public static SelectionParkspaceFragment newInstance(Map<String, String> params) {
		SelectionParkspaceFragment f = new SelectionParkspaceFragment();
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
		setSelfName("selection_park_space");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("选车位");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		View v;
		// getShopList runs only on a fresh inflation, so a reused view keeps its data without
		// refetching.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.selectoin_park_space_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {

		super.onPause();

		// Each cancel method does nothing if its dialog was never created or is not currently
		// added.
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {

		super.onResume();

		mTitleController.setLeftButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mFragmentBackController.replaceBack("selection_park_space");

			}

		});
	}

	private void initView(View v) {

		mShopLv = (ListView) v.findViewById(R.id.shop_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);

		// The adapter starts with no data and gets the handler so it can request picture
		// downloads. The replace controller is copied here, so it must already be set.
		mAdapter = new SelectionParkSpaceAdaper(v.getContext(), null, "selection_park_space", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mShopLv.setAdapter(mAdapter);

		mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);

		getShopList();
	}

	private void getShopList() {

		// The progress dialog is shown only when connected, but initViewData calls
		// cancelProgressDialog on every result path.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}

		RequestParameter params = new RequestParameter();
		params.addParam("id", "2");
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());

		RequestMessage message = new RequestMessage(
				Config.getInstance().getShopListUrl(), "GET",
				"data", params);
		message.setBelong("shop_list");
		message.setPriority(2);

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {

				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();

				try {
					// If any lookup in the loop throws, the partly built list is dropped: succ
					// stays false and GET_LIST_FAIL with code 1 is posted. An empty CategoryShops
					// array still counts as success.
					List<JsonElement> data = jsonData.getArray("CategoryShops");
					for (Iterator<JsonElement> iterator = data.iterator(); iterator.hasNext();) {

						JsonElement element = iterator.next();
						ShopListData shop = new ShopListData();
						shop.id = element.get("ID").getValue();
						shop.name = element.get("Name").getValue();
						// parseBoolean yields true only for "true" in any letter case; any other
						// text, including null, yields false.
						shop.hasOffers = Boolean.parseBoolean(element.get("HasOffers").getValue());
						shop.comment = element.get("Comment").getValue();
						shop.picUrlBase = element.get("PicUrlBase").getValue();
						shop.picture.setPicture(shop.picUrlBase, element.get("ImageUrl").getValue());
						lists.add(shop);

					}
					succ = true;
				} catch (Exception e) {

					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					mHandler.obtainMessage(GET_LIST_SUCC, lists).sendToTarget();
				} else {
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {

				// The exception's code becomes the error code; 501 later selects the no-network
				// back dialog.
				mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
			}

		};

		Net.getInstance().get(message, listener);
	}

	private void initViewData(ArrayList<ShopListData> lists, int errCode) {

		// A non-null list replaces mLists and goes to the adapter. A null list with a positive
		// code shows a dialog: 501 shows the back dialog, and any other code, such as 1 or 404,
		// shows the access-error tips. Code 0 shows nothing. The getActivity check skips dialogs
		// when the fragment is detached, since getResources would then throw.
		if (lists != null) {

			mLists = lists;
			mAdapter.addData(mLists);
		} else {
			if (errCode > 0 && getActivity() != null) {
				cancelProgressDialog();
				// 501: no network access
				if (errCode == 501) {
			
					String alertMsg = getResources().getString(R.string.no_network_tips);
					showBackDialog(alertMsg, "selection_park_space");

				} else {
					String alertMsg = getResources().getString(R.string.access_data_exception);
					showTipsDialog(alertMsg);

				}
			}
		}
		cancelProgressDialog();
	}

	private void getShopListImage(final Picture picture) {

		RequestMessage message = new RequestMessage(picture.pictureUrl,
				"GET", "image",
				new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_list");

		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {

				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();

			}

			@Override
			public void onFail(RequestFailResult result) {

				// A 404 posts nothing. Other failures post REFRESH_PICTURE with the Picture, which
				// the handler ignores, so no failure ever redraws the list.
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}

		};

		Net.getInstance().get(message, listener);
	}

	private void showTipsDialog(String msg) {

		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}

		// The single dialog instance is reused. The isAdded check stops a second show of an
		// already added fragment, so a new message is not applied while a tip is visible.
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {

		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			// dismissAllowingStateLoss does not throw when the fragment state has already been
			// saved, where a plain dismiss would.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String msg, String name) {

		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}

		if (!mBackDlg.isAdded()) {
			mBackDlg.setTips(msg);
			// Gives the dialog the back controller and the page name to navigate back from.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	
	}

	private void cancelBackDialog() {

		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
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
