/*
 * Shows the list of food shops for one category, whose "id" and "name" come from the arguments
 * built by newInstance. When the view is first created it requests the list from the server,
 * parses the "CategoryShops" array into FoodListData items and passes the result through mHandler
 * to initViewData. initViewData fills the adapter and starts a download for each picture that is
 * not yet on disk, and each download refreshes the list. Failures open either a dialog that goes
 * back or a tips dialog. The three controllers must be set before the view is created, because
 * onCreateView, onResume and initView use them.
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
import net.bribetra.smartmallmobile.entity.FoodListData;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.FoodListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class FoodListFragment extends FragmentBase {

	public static final String TAG = "FoodListFragment";

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private ListView mCategoryLv;
	private ImageView mNoDataView;
	private FoodListAdapter mAdapter;
	private ArrayList<FoodListData> mLists;
	private Bundle mBundle;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;

	private static final int GET_LIST_SUCC = 1;
	private static final int GET_LIST_FAIL = 2;
	private static final int GET_PICTURE = 3;

	/**
	 * Copies each map entry into the arguments as a string. A null map gives an empty bundle, and
	 * then the "name" and "id" lookups later return null.
	 */
	public static FoodListFragment newInstance(final Map<String, String> map) {
		final FoodListFragment fragment = new FoodListFragment();
		final Bundle bundle = new Bundle();
		if (map != null) {
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				final String key = it.next();
				bundle.putString(key, map.get(key));
			}
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName(FragmentList.FOOD_LIST);
	}

	public void onPause() {
		super.onPause();
		StatisticsAgent.onPause(StatisticsEnum.Page.Food_List.getValue());
		// Dismisses both dialogs on pause so neither stays on screen after the page leaves the
		// foreground.
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatisticsAgent.onResume(StatisticsEnum.Page.Food_List.getValue());
		// Sets the left title button to go back from FOOD_LIST each time the page resumes.
		mTitleController.setLeftButton(new View.OnClickListener() {
			public void onClick(View v) {
				mFragmentBackController.replaceBack(FragmentList.FOOD_LIST);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// Arguments are read only once and cached, so a rebuilt view keeps using the same name and
		// id.
		if (mBundle == null) {
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		if (!isDetach()) {
			v = inflater.inflate(R.layout.food_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			ViewGroup parent = (ViewGroup) v.getParent();
			// The reused view is removed from its old parent first, because Android throws when a
			// view that already has a parent is added to another.
			parent.removeView(v);
		}
		return v;
	}
	private void initView(View v) {
		mCategoryLv = (ListView) v.findViewById(R.id.category_list);
		mNoDataView = (ImageView) v.findViewById(R.id.nodata_view);
		mAdapter = new FoodListAdapter(v.getContext(), null);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mCategoryLv.setAdapter(mAdapter);
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		getShopList();
	}

	private void getShopList() {
		// The progress dialog is shown only when online, but the request is sent either way, and a
		// failure reaches initViewData through onFail.
		if (ConnectionUtil.getInstance().isConnected()) {
			showProgressDialog();
		}
		RequestParameter params = new RequestParameter();
		params.addParam("id", mBundle.getString("id"));
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
		RequestMessage msg = new RequestMessage(Config.getInstance()
				.getShopListUrl(), "GET",
				"data", params);
		msg.setBelong(FragmentList.FOOD_LIST);
		msg.setPriority(2);

		RequestDataListener listener = new RequestDataListener() {
			public void onSuccess(RequestSuccessResult result) {
				boolean succ = false;
				final JsonData data = result.data;
				final ArrayList<FoodListData> lists = new ArrayList<FoodListData>();
				try {
					List<JsonElement> elems = data.getArray("CategoryShops");
					Iterator<JsonElement> it = elems.iterator();
					// A missing field in any element throws, so the whole list is dropped and
					// GET_LIST_FAIL is sent with code 1 instead of a partial list.
					while (it.hasNext()) {
						JsonElement elem = it.next();
						FoodListData store = new FoodListData();
						store.id = elem.get("ID").getValue();
						store.name = elem.get("Name").getValue();
						store.picUrlBase = elem.get("PicUrlBase").getValue();
						store.picture.setPicture(store.picUrlBase, elem.get("ImageUrl").getValue());
						lists.add(store);
					}
					succ = true;
				} catch (Exception e) {
					Log.e(TAG, "parse jsonData failed");
				}
				if (succ) {
					// The result goes through mHandler, so the views are touched only on the
					// handler's thread and never inside the network callback.
					mHandler.obtainMessage(GET_LIST_SUCC, lists).sendToTarget();
				} else {
					mHandler.obtainMessage(GET_LIST_FAIL, Integer.valueOf(1))
							.sendToTarget();
				}
			}

			public void onFail(RequestFailResult result) {
				mHandler.obtainMessage(GET_LIST_FAIL,
						Integer.valueOf(result.ex.getCode())).sendToTarget();
			}
		};
		Net.getInstance().get(msg, listener);
	}

	/**
	 * Dispatches results to initViewData. A successful list uses error code 0, and a failure
	 * passes a null list with the error code in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case GET_LIST_SUCC:
				initViewData((ArrayList<FoodListData>) msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				initViewData(null, (Integer) msg.obj);
				break;
			case GET_PICTURE:
				// A finished picture download only redraws the rows and changes no data.
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * With a list, fills the adapter and shows either the ListView or the no-data image depending
	 * on the adapter count. With a null list and a positive code, picks a dialog. With a null list
	 * and a code of 0 or less, it only closes the progress dialog.
	 */
	private void initViewData(ArrayList<FoodListData> lists, int errCode) {
		if (lists != null) {
			mLists = lists;
			mAdapter.addData(mLists);
			if (mAdapter.getCount() > 0) {
				mCategoryLv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mCategoryLv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}

			// A picture is fetched only while online, when its local path is not blank and no file
			// exists there yet. A cached picture is not downloaded again.
			for (int i = 0; i < mLists.size(); i++) {
				if (ConnectionUtil.getInstance().isConnected()) {
					FoodListData store = mLists.get(i);
					String filepath = store.picture.pictureLocal;
					if(!StringUtils.isBlank(filepath) && !FileUtil.isFileExists(filepath)) {
						getShopListImage(store.picture);
					}
				}
			}
		} else if (errCode > 0) {
			cancelProgressDialog();
			String alertMsg = null;
			// Code 501 shows a dialog that navigates back from FOOD_LIST. Any other positive code,
			// such as 1 from a parse failure, shows the data-exception tips dialog.
			if(errCode == 501){
				alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, FragmentList.FOOD_LIST);
			}else{
				alertMsg = getResources().getString(R.string.access_data_exception);
				showTipsDialog(alertMsg);
			}
		}
		cancelProgressDialog();
	}

	private void getShopListImage(final Picture picture) {
		RequestParameter params = new RequestParameter();
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET",
				"image", params);
		// Downloads to the picture's local path using a temporary file, so the existence check in
		// initViewData sees a file only when it is there.
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong(FragmentList.FOOD_LIST);
		RequestDataListener listener = new RequestDataListener() {
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			public void onFail(RequestFailResult result) {
				// A 404 ends without a redraw. Other failures still send GET_PICTURE, which only
				// calls notifyDataSetChanged.
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(msg, listener);
	}
	private void showTipsDialog(String msg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		// Shown only when not already added and while the fragment is resumed. Otherwise the
		// message is dropped, which avoids showing the dialog after state is saved.
		if (!mTipsDlg.isAdded() && isResumed()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			// Allows state loss so the dismiss still works while called from onPause.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}
	private void showBackDialog(String msg, String name) {
		if (mBackDlg == null) {
			mBackDlg = MyBackDialog.newInstance();
		}
		if (!mBackDlg.isAdded() && isResumed()) {
			mBackDlg.setTips(msg);
			// Gives the dialog the back controller and the page name, so it can navigate back from
			// this page.
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}

	/**
	 * Must be called before onCreateView, which sets the title through this controller.
	 */
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	/**
	 * Passed to the adapter in initView, so it must be set before the view is first created.
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}
}
