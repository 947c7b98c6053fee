/*
 * On a fresh inflate, initView wires a ShopListAdapter to mHandler and the replace controller. It
 * then fetches the shops of the category whose id is in the arguments, or shows the no-data image
 * when there is no id. The listener parses the JSON into ShopListData objects and posts them to
 * mHandler, so list and dialog changes run on the thread that created the fragment. The adapter
 * requests row images through R.id.getshop_picture, and finished downloads post REFRESH_PICTURE to
 * redraw. Errors become codes that initViewData maps to a back dialog or a tip.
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
import net.bribetra.smartmallmobile.ui.adapter.ShopListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

/**
 * Lists the shops of the category in the "id" argument, titled with "name". A tap opens
 * "shop_info". Also shown as "shop_list_search", but it always passes "shop_list". MFA may
 * recreate it with new (no arguments, no back controller) and calls onResume directly on a
 * search-tab restore, so onResume only installs the title listener.
 */
public class ShopListFragment extends FragmentBase {

	public static final String TAG = "ShopListFragment";
	/**
	 * The adapter's R.id.getshop_picture arrives in the same switch, so these codes must stay
	 * distinct from it.
	 */
	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private ListView mShopLv;
	private ImageView mNoDataView;
	private ShopListAdapter mAdapter;
	/**
	 * Filled once in onCreateView from the arguments, or an empty Bundle when there are none, and
	 * kept across reattaches.
	 */
	private Bundle mBundle;

	/**
	 * Copies every map entry into the arguments as a string. A null map gives an empty Bundle.
	 */
	public static ShopListFragment newInstance(Map<String, String> params) {
		ShopListFragment f = new ShopListFragment();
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

	public ShopListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_list");
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An instance made without a back controller leaves the back button without
				// effect.
				if (mFragmentBackController != null) {
					mFragmentBackController.replaceBack("shop_list");
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mBundle == null) {
			mBundle = getArguments();
			if (mBundle == null) {
				mBundle = new Bundle();
			}
		}
		// Set on every creation, reattach included; without a "name" argument the title gets null.
		mTitleController.setTitle(mBundle.getString("name"));
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v = null;
		// A reattach reuses the cached view without fetching again.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.food_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	private void initView(View v) {
		mShopLv = (ListView) v.findViewById(R.id.category_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);
		// The adapter starts without data and takes the replace controller at this moment, so
		// setFragmentReplaceController must run first; a later call would not reach the adapter.
		mAdapter = new ShopListAdapter(v.getContext(), null, "shop_list", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mShopLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mShopLv.setAdapter(mAdapter);
		// Without a category id (recreated with no arguments) there is nothing to request.
		if (mBundle.getString("id") != null) {
			getShopList();
		} else {
			// An empty list with code 0 shows the no-data image and opens no dialog.
			initViewData(new ArrayList<ShopListData>(), 0);
		}
	}

	private void getShopList() {
		// When offline, no progress dialog opens, yet the request is still sent and its result
		// still passes through initViewData.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		// Request parameters are the category id from the arguments and the key from the unique
		// config.
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage message = new RequestMessage(Config.getInstance().getShopListUrl(),
				"GET", "data", params);
		message.setBelong("shop_list");
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				// Stays false if reading any element throws, so one bad entry drops the whole list
				// and code 1 is reported instead.
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
				try {
					List<JsonElement> data = jsonData.getArray("CategoryShops");
					Iterator<JsonElement> it = data.iterator();
					while (it.hasNext()) {
						JsonElement element = it.next();
						ShopListData shop = new ShopListData();
						shop.id = element.get("ID").getValue();
						shop.name = element.get("Name").getValue();
						// parseBoolean is true only for "true", ignoring case; any other value,
						// null included, means no offers.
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
					// Code 1 is positive and not 501, so a parse failure ends in the
					// data-exception tip.
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				// The request's own code is forwarded, and 501 opens the back dialog for this
				// page.
				mHandler.obtainMessage(GET_LIST_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(message, listener);
	}

	/**
	 * Besides its own constants, this handler receives R.id.getshop_picture from the adapter.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				initViewData((ArrayList<ShopListData>) msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only a successful download (null obj) refreshes the rows.
				if (msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getshop_picture:
				// obj holds the row's Picture; starting the download here sends its result back to
				// this handler.
				getShopListImage((Picture) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When a list is given, errCode is ignored and the adapter data is replaced; an empty list
	 * hides the list view and shows the no-data image. Without a list, a positive code opens a
	 * dialog: 501 gives the back dialog and 1 gives the tip. Zero or less only closes the progress
	 * dialog.
	 */
	private void initViewData(ArrayList<ShopListData> lists, int errCode) {
		if (lists != null) {
			mAdapter.setData(lists);
			if (mAdapter.getCount() > 0) {
				mShopLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mShopLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		} else if (errCode > 0) {
			cancelProgressDialog();
			// 501: 网络未连接
			if (errCode == 501) {
				showBackDialog(getResources().getString(R.string.no_network_tips), "shop_list");
			} else {
				showTipsDialog(getResources().getString(R.string.access_data_exception));
			}
		}
		// Runs on every path, so the progress dialog from getShopList is closed once a result is
		// handled.
		cancelProgressDialog();
	}

	private void getShopListImage(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl, "GET", "image",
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
				// A 404 posts nothing, and other failures post the picture, which the handler
				// ignores, so the row keeps its current image either way.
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
		// While the page is paused, a result shows no tip and the message is dropped; onPause also
		// closes any tip already showing.
		if (!mTipsDlg.isAdded() && isResumed()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded() && isResumed()) {
			mBackDlg.setTips(msg);
			// The back dialog gets the back controller and this page's name along with its text;
			// if the fragment has no back controller, null is passed on.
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
