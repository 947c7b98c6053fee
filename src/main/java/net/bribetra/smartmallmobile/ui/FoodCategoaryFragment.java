/*
 * Shows the food shop categories of the current mall as a list. On first view creation it binds a
 * FoodAdapter to the ListView and, if the mall info has a top-level food category id, sends a GET
 * request whose JSON reply is parsed into ShopCategory objects inside the request listener. Every
 * result, failure and picture event is posted as a message to mHandler, which fills the adapter,
 * shows a dialog, downloads a picture or refreshes the list. The adapter asks for pictures through
 * the same handler with the get_picture id. The title, replace and back controllers must be set
 * through the setters before onCreateView and onResume, which call them without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.adapter.FoodAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class FoodCategoaryFragment extends FragmentBase{

	public static final String TAG = "FoodFirstFragment";
	/**
	 * Message codes handled by mHandler; the adapter also sends R.id.get_picture as a code.
	 */
	private static final int GET_CATEGORY_SUCC = 1;
	private static final int GET_CATEGORY_FAIL = 2;
	private static final int REFRESH_PICTURE = 3;
	private  Context mContext;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private ListView mCategoryLv;
	private FoodAdapter mAdapter;
	private ArrayList<ShopCategory> mLists;
	/**
	 * Passed to both onPageStart and onPageEnd so the analytics start and end calls pair up for
	 * this page.
	 */
	private final String mPageName = "FoodCategoaryFragment";
	
	/**
	 * Each map entry becomes a string argument; a null map gives an empty argument bundle.
	 */
	public static FoodCategoaryFragment newInstance(Map<String, String> data) {
		FoodCategoaryFragment frag = new FoodCategoaryFragment();
		Bundle b = new Bundle();
		if (data != null) {
			Iterator<String> it = data.keySet().iterator();
			String key;
			while (it.hasNext()) {
				key = it.next();
				b.putString(key, data.get(key));
			}
		}
		frag.setArguments(b);
		return frag;
	}
	
	public FoodCategoaryFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same name is used to tag requests and to navigate back with replaceBack.
		this.setSelfName("food_category");
		mContext = getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
		StatisticsAgent.onPause(StatisticsEnum.Page.Food_Category.getValue());
		// Dialogs are dismissed on pause so none stays up after the fragment leaves the screen.
		cancelTipsDialog();
		cancelBackDialog();
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		StatisticsAgent.onResume(StatisticsEnum.Page.Food_Category.getValue());
		// The listener is set on every resume, so the title's left button always navigates back
		// from this fragment.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("food_category");
			}
		});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitle((String)(getResources().getText(R.string.foodCategory)));
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// This sets the left button's look with no listener; onResume attaches the click listener.
		mTitleController.setLeftButton("",R.drawable.title_left_btn_bg,null);
		View v = null;
		// When isDetach is true a view from an earlier creation is reused and must first be
		// removed from its old parent, since a view can have only one parent. No new request is
		// sent; isMallDataAvail is called only so its dialog shows again when mall data is still
		// missing.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.food_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
			isMallDataAvail();
		}
			
	
		return v;
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(View v) 
	{
		mCategoryLv = (ListView) v.findViewById(R.id.category_list);
		// The adapter starts with no data and gets mHandler so it can post picture requests back
		// to this fragment.
		mAdapter = new FoodAdapter(v.getContext(), null, mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mCategoryLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mCategoryLv.setAdapter(mAdapter);
		if(isMallDataAvail()){
			getShopCategory();
		}
	}
	
	/**
	 * Returns true only when mall info exists and its topLevelFoodCategoryId is not blank.
	 * Otherwise it shows the back dialog, with the no-network text when offline or the
	 * data-exception text when online, and returns false.
	 */
	private boolean isMallDataAvail(){
		MallInfo mallInfo = Config.getInstance().getMallInfo();
		if (mallInfo == null || StringUtils.isBlank(mallInfo.topLevelFoodCategoryId)) {
			if (!ConnectionUtil.getInstance().isConnected()) {
				String alertMsg = getResources().getString(
						R.string.no_network_tips);
				showBackDialog(alertMsg,"food_category");
				return false;
			} else {
				String alertMsg = getResources().getString(
						R.string.access_data_exception);
				showBackDialog(alertMsg,"food_category");
				return false;
			}
		}
		return true;
	}

	 /**
     * 获取店铺分类信息的接口
     */
    private void getShopCategory() 
    {
        //网络正常时启动加载动画
		if(ConnectionUtil.getInstance().isConnected())
		{
			//启动加载动画
			showProgressDialog();
		}    

        RequestParameter params = new RequestParameter();
        
		params.addParam("id", Config.getInstance().getMallId());
		// getMallInfo() is not null here, because getShopCategory runs only after isMallDataAvail
		// returned true.
		params.addParam("level", Config.getInstance().getMallInfo().topLevelFoodCategoryId);
		params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage msg = new RequestMessage(Config.getInstance().getShopCategoryUrl(),
                "GET", "data", params);
        // Tags the request with this fragment's name, the same name used for navigation.
        msg.setBelong("food_category");
        msg.setPriority(2);
        RequestDataListener listener = new RequestDataListener() {
			
        	@Override
			public void onSuccess(RequestSuccessResult result) {
				
				// If getArray or any element's ID, Name, HasChildCategory, PicUrlBase or ImageUrl
				// lookup throws, the whole list is dropped and failure code 1 is posted.
				// initViewData treats that code as a data error and shows the tips dialog.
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
						sc.hasChildCategory = Boolean.parseBoolean(obj.get("HasChildCategory").getValue());
						String picUrlBase = obj.get("PicUrlBase").getValue();
						sc.picUrlBase = picUrlBase;
						sc.picture.setPicture(picUrlBase, obj.get("ImageUrl").getValue());
						lists.add(sc);
					}
					succ = true;
				} catch (Exception ex) {
					Log.e(TAG, "parse jsonData failed");
				}
				
				if (succ) {
					// Results go through the handler so the adapter is updated from the handler's
					// thread, not from the listener.
					mHandler.obtainMessage(GET_CATEGORY_SUCC, lists).sendToTarget();
				}else{
					mHandler.obtainMessage(GET_CATEGORY_FAIL, 1).sendToTarget();
				}
				
			}

			@Override
			public void onFail(RequestFailResult result) {
				// The request's failure code is passed on; 501 makes initViewData show the
				// no-network back dialog.
				mHandler.obtainMessage(GET_CATEGORY_FAIL, result.ex.getCode()).sendToTarget();
			}
        };
         
        Net.getInstance().get(msg, listener);
    }

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case GET_CATEGORY_SUCC:
				ArrayList<ShopCategory> gl = (ArrayList<ShopCategory>) msg.obj;
                initViewData(gl, 0);
				break;
			case GET_CATEGORY_FAIL:
				// The 1 or the failure code was boxed to an Integer by obtainMessage, so it is
				// unboxed here.
				int exceptionCode = (Integer) msg.obj;
				initViewData(null, exceptionCode);
				break;
			case REFRESH_PICTURE:
				// A successful download posts no object, while a failure posts its Picture; only
				// successful downloads refresh the list.
				if(msg.obj==null)
					mAdapter.notifyDataSetChanged();
				break;
			// The adapter posts this message with the Picture it needs, and the picture is
			// downloaded.
			case R.id.get_picture:
				Picture p = (Picture) msg.obj;
				getShopCategoryImage(p);
				break;
			default:
				break;
			}
		}
	};
	
	/**
     * 填充页面的内容
     * @param gl
     */
    private void initViewData(ArrayList<ShopCategory> gl, int exceptionCode) 
    {
		// A null list with code 0 changes nothing but the progress dialog.
		if(gl != null)
    	{
    		//更新UI
        	this.mLists = gl;
        	mAdapter.addData(mLists);
    	}
    	else
    	{
	    	if(exceptionCode > 0)
	    	{
    			//取消加载动画
                cancelProgressDialog();
	    		if(exceptionCode == 501)
	    		{
	    			String alertMsg = getResources().getString(R.string.no_network_tips);
		            showBackDialog(alertMsg,"food_category");
	    		}
	    		else
	    		{
	    			String alertMsg = getResources().getString(R.string.access_data_exception);
	    			showTipsDialog(alertMsg);
	    		}
	    	}
	    }
		
		// The progress dialog is cancelled on every path, success included.
		cancelProgressDialog();
    }
    
	private void getShopCategoryImage(final Picture picture) {
		// The image is saved to picture.pictureLocal through a temporary file.
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong("food_category");
		RequestDataListener listener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {
				mHandler.obtainMessage(REFRESH_PICTURE ).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A 404 posts nothing; other failures post the picture, which the handler ignores.
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		Net.getInstance().get(msg, listener);
	}
	
	/**
     * 显示信息提示对话框
     */
    private void showTipsDialog(String tips) 
    {
    	// The dialog is created once and reused; the isAdded check stops it from being shown
    	// twice.
    	if(mTipsDlg == null) 
    	{
    		mTipsDlg = MyTipsDialog.newInstance();
        }
    	
    	if(mTipsDlg.isAdded()) 
    	{
    		return;
        }
    	
    	mTipsDlg.setTips(tips);

    	mTipsDlg.show(getFragmentManager(), "MyTipsDialog");
    }
    
    protected void cancelTipsDialog() 
    {
    	if(mTipsDlg != null) 
    	{
    		if(mTipsDlg.isAdded()) 
        	{
        		mTipsDlg.dismissAllowingStateLoss();
            }
        }
    }
    
    /**
     * 弹出动画提示对话框*/
    private void showBackDialog(String tips,String name)
    {
    	if(mBackDlg == null) {
    		mBackDlg = MyBackDialog.newInstance();
        }
    	
    	if(mBackDlg.isAdded()) {
    		return;
        }
    	
    	mBackDlg.setTips(tips);
    	// The dialog gets the back controller and the fragment name, so it has what it needs to
    	// navigate back.
    	mBackDlg.setFragmentBackController(mFragmentBackController,name);
	    	mBackDlg.show(getFragmentManager(), "MyBackDialog");
    }
    
    /**
     * 引用结束，取消对话框
     */
    private void cancelBackDialog() 
    {
    	if(mBackDlg != null) {
    		if(mBackDlg.isAdded()) {
    			mBackDlg.cancel();
            }
        }
    }
	/**
	 * The title controller must be set before onCreateView, which uses it at once.
	 */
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
