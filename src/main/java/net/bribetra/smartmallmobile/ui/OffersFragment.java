/*
 * Shows a list of offers fetched from a remote JSON endpoint, with an image shown in place of the
 * list when it is empty. Network callbacks never touch views directly. Instead they post messages
 * to mHandler, which calls initViewData for list results and, for picture messages, either
 * refreshes the adapter or starts an image download. Failures show a back dialog whose text
 * depends on the error code. The title, replace and back controllers must be set before
 * onCreateView; a detached fragment reuses its cached view without fetching again.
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
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.entity.PictureOffers;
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
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.statistics.StatisticsAgent;

public class OffersFragment extends FragmentBase {

	public static final String TAG = "OffersFragment";
	
	//加载数据完成默认消息
	private static final int GET_LIST_SUCC = 1;
	//加载数据失败默认消息
	private static final int GET_LIST_FAIL = 2;
	//图片消息
	private static final int GET_PICTURE = 3;
	
	private ListView mOffersFirstlv;
	private ImageView mNoDataView;
	private OffersAdapter mAdapter;
	
	private MyBackDialog mBackDlg = null; 
	
	/**
	 * Last list handed to the adapter, replaced on each successful load.
	 */
	private List<Offers> mListOffers;
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	
	/**
	 * Copies every URI parameter into the argument bundle as a string; a null map yields an empty
	 * bundle.
	 */
	public static OffersFragment newInstance( Map<String, String> uriParams ) {
		
		OffersFragment fragment = new OffersFragment();
		
		Bundle myargs = new Bundle();
		
		if( uriParams != null ){
			
			Iterator<String> it = uriParams.keySet().iterator();
			String key = null;
			while( it.hasNext() ){
				
				key = it.next();
				
				myargs.putString(key, uriParams.get(key));
				
			}
			
		}
		
		fragment.setArguments(myargs);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("offers");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mTitleController.setTitleVisible(View.VISIBLE);
		
		mTitleController.setTitle((String) (getResources().getText(R.string.offers_title)));
		
		// This page shows a title but no left or right buttons.
		mTitleController.setLeftButton(false);
		mTitleController.setRightButton(false);
		
		View v = null;
		
		// Only the first creation builds the view and fetches offers. The detached path removes
		// the cached view from its old parent, because a view can have only one parent.
		if( !isDetach() ){

			v = inflater.inflate(R.layout.offers_layout, container, false);
			
			initView(v);

			setCustomView(v);
			
		}else{

			setDetach(false);
			
			v = getCustomView();
			
			ViewGroup p = (ViewGroup)v.getParent();
			p.removeView(v);
		}
		
		return v;
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		StatisticsAgent.onResume(StatisticsEnum.Page.Sales_Promotion_List.getValue());
		
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		StatisticsAgent.onPause(StatisticsEnum.Page.Sales_Promotion_List.getValue());
		
		// Closes any open back dialog so it is not left showing while the fragment is paused.
		cancelBackDialog();
		
	}
	
	private void initView( View v ){
		
		mOffersFirstlv = (ListView)v.findViewById(R.id.offers_list);
		mNoDataView = (ImageView)v.findViewById(R.id.nodata_view);
		// The adapter starts without data and receives mHandler, through which R.id.getoff_picture
		// requests can reach this fragment. The replace controller must already be set here,
		// because it is handed to the adapter at this point.
		mAdapter = new OffersAdapter(v.getContext(), null , "offers",
				mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mOffersFirstlv.setAdapter(mAdapter);
		
		mOffersFirstlv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		getOffers();
		
	}
	
	private void getOffers(){
		
		// The progress dialog appears only when connected, but the request is sent either way.
		// initViewData closes the dialog on both success and failure.
		if( ConnectionUtil.getInstance().isConnected() ){
			
			showProgressDialog();
			
		}
		
		RequestParameter params = new RequestParameter();
		
		// Tags the request with this fragment's name and priority 2 before it is handed to Net.
		RequestMessage msg = new RequestMessage("http://203.0.113.10/index.php?c=api&a=index", "GET",
				"data", params);
		
		msg.setBelong("offers");
		msg.setPriority(2);
		
		RequestDataListener mListener = new RequestDataListener() {
			
			@Override
			public void onSuccess(RequestSuccessResult result) {
				
				// Any exception while reading the special array or its fields, such as a missing
				// key, discards the partial list and reports error code 1 instead.
				boolean succ = false;
				
				JsonData data = result.data;
				ArrayList<Offers> listOffers = new ArrayList<Offers>();
	
				try{
					
					List<JsonElement> list = data.getArray("special");
					
					for( JsonElement e : list ){
						
						Offers offers = new Offers();
						offers.picUrlBase = "http://203.0.113.10" ;
						offers.picture.setPicture(offers.picUrlBase,
								e.get("cover_path").getValue() );
						offers.id = e.get("id").getValue();
						offers.main_title = e.get("main_title").getValue();
						offers.vice_title = e.get("vice_title").getValue();
	
						// When the login status is "1", every offer is kept; otherwise offers
						// whose vice_title is "2" are dropped. For example, with status "0",
						// entries with vice titles "1", "2" and "3" give a list of two.
						if( Config.getInstance().getUniqueConfig().getLoginStatus().equals("1") ){
							
							listOffers.add(offers);
							
						}else{
							
							if( !offers.vice_title.equals("2") ){
								
								listOffers.add(offers);
								
							}
							
						}
					}
					
					succ = true;
					
				}catch( Exception ex){
					
					Log.e(TAG, "parse jsonData failed");
					
				}
				
				// Results go through mHandler so views are updated on the handler's thread rather
				// than in the request callback.
				if( succ ){
					
					mHandler.obtainMessage( GET_LIST_SUCC , listOffers).sendToTarget();
					
				}else{
					
					mHandler.obtainMessage(GET_LIST_FAIL, 1).sendToTarget();
					
				}
				
				
				
			}
			
			@Override
			public void onFail(RequestFailResult result) {
				
				// Forwards the request's own error code; initViewData treats 501 as no network and
				// any other positive code as a data error.
				mHandler.obtainMessage( GET_LIST_FAIL, result.ex.getCode() ).sendToTarget();
				
			}
		};
		
		Net.getInstance().get(msg, mListener);
		
	}
	
	/**
	 * A non-null list replaces the adapter data and toggles between the list and the no-data
	 * image; an empty list shows only the image. A null list with errCode above 0 shows the back
	 * dialog. The progress dialog is cancelled in every case.
	 */
	private void initViewData(ArrayList<Offers> listOffers, int errCode) {
		
		if( listOffers != null ){
		
			mListOffers = listOffers;
			mAdapter.setData((ArrayList<Offers>) mListOffers);
			
			if( mAdapter.getCount() > 0 ){
				mOffersFirstlv.setVisibility(ListView.VISIBLE);
				mNoDataView.setVisibility(ImageView.INVISIBLE);
			}else{
				mOffersFirstlv.setVisibility(ListView.INVISIBLE);
				mNoDataView.setVisibility(ImageView.VISIBLE);
			}
			
		}else if( errCode > 0 ){
			
			cancelProgressDialog();
			
			// 501: 网络未连接
			if( errCode == 501 ){
				
				String alertMsg = getResources().getString(
						R.string.no_network_tips);
				showBackDialog(alertMsg, "offers" );
				
			}else{
				
				String alertMsg = getResources().getString(
						R.string.access_data_exception);
				showBackDialog(alertMsg, "offers" );
				
			}
			
		}
		
		cancelProgressDialog();
		
	}
	
	/**
	 * Handler created with the fragment, so its messages run on that thread. GET_PICTURE with no
	 * object refreshes the list after a download; with an object it changes nothing.
	 * R.id.getoff_picture messages, which this fragment never posts itself, must carry a
	 * PictureOffers.
	 */
	private Handler mHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch( msg.what ){
			
			case GET_LIST_SUCC:
				
				initViewData((ArrayList<Offers>)msg.obj, 0);
				
				break;
				
			case GET_LIST_FAIL:
				
				initViewData(null, (Integer)msg.obj);
				
				break;
				
			case GET_PICTURE:
				
				if (msg.obj == null) {
					mAdapter.notifyDataSetChanged();
				}
				
				break;
				
			case R.id.getoff_picture:
				
				getOffersImage((PictureOffers)msg.obj);
				
				break;
			}
			
		}
		
	};
	
	/**
	 * Downloads pic.pictureUrl to pic.pictureLocal through a temporary file. Success posts
	 * GET_PICTURE with no object, so the list is redrawn; a failure other than 404 posts it with
	 * the picture attached.
	 */
	private void getOffersImage(final PictureOffers pic) {
		RequestMessage msg = new RequestMessage(pic.pictureUrl, "GET",
				"image", new RequestParameter());
		msg.setLocalFileWithTmp(pic.pictureLocal);
		msg.setBelong("offers");

		RequestDataListener mListener = new RequestDataListener() {

			@Override
			public void onSuccess(RequestSuccessResult result) {

				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// 获取图片失败处理，404表示图片不存在
				if (result.ex.getCode() != 404) {
					mHandler.obtainMessage(GET_PICTURE, pic).sendToTarget();
				}
			}
		};

		Net.getInstance().get(msg, mListener);
	}
	
	/**
	 * Reuses one dialog and shows it only when it is not already added, so repeated failures never
	 * stack dialogs.
	 */
	private void showBackDialog( String msg, String fragmentName ){
		 
		if( mBackDlg == null ){
			
			mBackDlg = MyBackDialog.newInstance();
		
		}
		
		if( !mBackDlg.isAdded() ){
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController,
					fragmentName);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
		
	}
	
	private void cancelBackDialog(){
		
		if( mBackDlg != null && mBackDlg.isAdded() ){
			
			mBackDlg.cancel();
			
		}
		
	}
	
	/**
	 * Must be called before onCreateView, which uses the controller without a null check.
	 */
	public void setTitleController( TitleFragment.TitleController controller ){
		
		mTitleController = controller;
		
	}
	
	/**
	 * Must be set before onCreateView, because initView hands it to the adapter.
	 */
	public void setFragmentReplaceController( MainFragmentActivity.FragmentReplaceController controller ){
		
		mFragmentController = controller;
		
	}

	public void setFragmentBackController( MainFragmentActivity.FragmentBackController controller ) {
		
		mFragmentBackController = controller;
		
	}
	
}
