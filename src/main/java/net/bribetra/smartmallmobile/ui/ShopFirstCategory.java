/*
 * Builds the list on a fresh inflate: initView gives a ShopCategoryAdapter the shared mHandler and
 * the replace controller, then requests the mall's categories. The network listener parses the
 * JSON into ShopCategory objects and posts them to mHandler. All list and dialog changes therefore
 * run on the thread that created the fragment, not on the thread Net calls back on. The adapter
 * asks for row images by sending R.id.getcat_picture to the same handler, and each finished
 * download posts REFRESH_PICTURE to redraw the rows. Errors arrive as codes that initViewData
 * turns into a back dialog or a tip.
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
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.ui.adapter.ShopCategoryAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

/**
 * Lists the mall's top shop categories (the root, level "0"). A category with children opens
 * "shop_second_category", one without opens "shop_list".
 */
public class ShopFirstCategory extends FragmentBase {

	public static final String TAG = "ShopFirstCategory";
	/**
	 * These codes share one switch with the adapter's R.id.getcat_picture, so they must stay
	 * distinct from it.
	 */
	private static final int GET_CATEGORY_SUCC = 1;
	private static final int GET_CATEGORY_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**
	 * Both dialogs are created on first use and reused afterwards; onPause closes whichever one is
	 * showing.
	 */
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private ListView mCategoryLv;
	private ImageView mNoDataView;
	private ShopCategoryAdapter mAdapter;

	/**
	 * Copies every map entry into the arguments as a string. A null map gives an empty Bundle.
	 */
	public static ShopFirstCategory newInstance(Map<String, String> data) {
		ShopFirstCategory frag = new ShopFirstCategory();
		Bundle b = new Bundle();
		if (data != null) {
			Iterator<String> it = data.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				b.putString(key, data.get(key));
			}
		}
		frag.setArguments(b);
		return frag;
	}

	public ShopFirstCategory() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("shop_first_category");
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
				mFragmentBackController.replaceBack("shop_first_category");
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitle(getResources().getString(R.string.shop_category_title));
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
		mCategoryLv = (ListView) v.findViewById(R.id.category_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);
		// The adapter starts without data and receives the replace controller at this moment, so
		// setFragmentReplaceController must already have run; a later call would not reach the
		// adapter.
		mAdapter = new ShopCategoryAdapter(v.getContext(), null, "shop_first_category", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mCategoryLv.setAdapter(mAdapter);
		getShopCategory();
	}

	/**
	 * 获取店铺一级分类
	 */
	private void getShopCategory() {
		// When offline, no progress dialog is opened, but the fetch still runs and its result
		// still passes through initViewData.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		// The request carries the mall id, level "0" and the key from the unique config.
		RequestParameter params = new RequestParameter();
		params.addParam("id", Config.getInstance().getMallId());
		params.addParam("level", "0");
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage msg = new RequestMessage(Config.getInstance().getShopCategoryUrl(),
				"GET", "data", params);
		msg.setBelong("shop_first_category");
		msg.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				// Stays false if reading any element throws, so one bad entry discards the whole
				// list and the page reports code 1 instead of showing part of it.
				boolean succ = false;
				JsonData jsonData = result.data;
				ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
				try {
					List<JsonElement> objs = jsonData.getArray("ShopCategories");
					Iterator<JsonElement> it = objs.iterator();
					while (it.hasNext()) {
						JsonElement obj = it.next();
						ShopCategory sc = new ShopCategory();
						sc.id = obj.get("ID").getValue();
						sc.name = obj.get("Name").getValue();
						// Boolean.parseBoolean gives true only for "true" in any letter case;
						// anything else, null included, counts as having no children.
						sc.hasChildCategory = Boolean.parseBoolean(obj.get("HasChildCategory").getValue());
						sc.picUrlBase = obj.get("PicUrlBase").getValue();
						sc.picture.setPicture(sc.picUrlBase, obj.get("ImageUrl").getValue());
						lists.add(sc);
					}
					succ = true;
				} catch (Exception ex) {
					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					mHandler.obtainMessage(GET_CATEGORY_SUCC, lists).sendToTarget();
				} else {
					// Code 1 marks a parse failure; because it is positive and not 501, it leads
					// to the data-exception tip.
					mHandler.obtainMessage(GET_CATEGORY_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				// The request's own error code is passed on, and 501 leads to the back dialog.
				mHandler.obtainMessage(GET_CATEGORY_FAIL, result.ex.getCode()).sendToTarget();
			}
		};
		Net.getInstance().get(msg, listener);
	}

	/**
	 * Besides its own constants, this handler receives R.id.getcat_picture from the adapter.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CATEGORY_SUCC:
				initViewData((ArrayList<ShopCategory>) msg.obj, 0);
				break;
			case GET_CATEGORY_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only a successful download (null obj) refreshes the rows.
				if (msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getcat_picture:
				// The adapter puts the row's Picture in obj; the download starts here so that its
				// result comes back to this handler.
				getShopCategoryImage((Picture) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When a list is given, even an empty one, it replaces the adapter data and errCode is
	 * ignored; zero rows hide the list and show the no-data image. With no list, a positive code
	 * shows a dialog: 501 gives the back dialog and 1 gives the tip. A zero or negative code only
	 * closes the progress dialog.
	 */
	private void initViewData(ArrayList<ShopCategory> lists, int errCode) {
		if (lists != null) {
			mAdapter.setData(lists);
			if (mAdapter.getCount() > 0) {
				mCategoryLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mCategoryLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		} else if (errCode > 0) {
			// The progress dialog is closed before an error dialog opens.
			cancelProgressDialog();
			// 501: 网络未连接
			if (errCode == 501) {
				showBackDialog(getResources().getString(R.string.no_network_tips), "shop_first_category");
			} else {
				showTipsDialog(getResources().getString(R.string.access_data_exception));
			}
		}
		// Reached on every path, so the progress dialog opened in getShopCategory is closed once a
		// result is handled.
		cancelProgressDialog();
	}

	private void getShopCategoryImage(final Picture picture) {
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong("shop_first_category");
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing, and other failures post the picture, which the handler
				// ignores; either way the row keeps its current image.
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(msg, listener);
	}

	private void showTipsDialog(String msg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		// A result that arrives while the page is not resumed shows no tip, and the message is not
		// kept for later.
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
			// The back dialog receives the back controller and this page's name along with its
			// text.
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
