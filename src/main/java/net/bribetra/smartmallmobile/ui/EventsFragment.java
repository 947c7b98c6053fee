/*
 * Shows a list of events fetched from the server in a ListView, with an image placeholder when the
 * list is empty and a back dialog when loading fails. getEvents runs when a new view is built and
 * sends a GET request. Its listener parses the "special" array and posts the result to mHandler,
 * which passes it to initViewData. The adapter posts R.id.getoff_picture messages to the same
 * handler to ask for image downloads, and a finished download posts REFRESH_PICTURE to redraw the
 * list. The title controller must be set before onCreateView and onResume, which use it directly.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class EventsFragment extends FragmentBase
{
	public static final String TAG = "EventsFragment";
	/**
	 * Message codes read by mHandler's switch; they share that switch with R.id.getoff_picture, so
	 * they must not take the same value.
	 */
	private final static int GET_LIST_SUCC = 1;
	private final static int GET_LIST_FAIL = 2;
	private final static int REFRESH_PICTURE = 3;
	
	private final String mPageName = "EventsFragment";
	private ListView mEventslv = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MyBackDialog mBackDlg = null;
	private List<Offers> mListEvents;
	private Context mContext;
	private ImageView mNoDataView;
	private OffersAdapter mAdapter;
	
	/**
	 * Every map entry is copied into the argument bundle as a string; a null map gives an empty
	 * bundle.
	 */
	public static EventsFragment newInstance(Map<String, String> params)
	{
		EventsFragment f = new EventsFragment();

		Bundle args = new Bundle();
		if (params != null)
		{
			Set<String> keys = params.keySet();
			for (String key : keys)
			{
				String value = params.get(key);
				args.putString(key, value);
			}
		}
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setSelfName("events_list");
		mContext = getActivity();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Analytics page end here pairs with the page start in onResume.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
		StatisticsAgent.onPause(StatisticsEnum.Page.Event_List.getValue());

		// An open back dialog is closed when the page leaves the foreground.
		cancelBackDialog();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		StatisticsAgent.onResume(StatisticsEnum.Page.Event_List.getValue());

		// The back listener is attached again on every resume; it asks the back controller to
		// leave "events_list".
		mTitleController.setLeftButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFragmentBackController.replaceBack("events_list");
			}
		});
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so request
	 * callbacks reach the views only through these messages.
	 */
	private Handler mHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GET_LIST_SUCC:
				initViewData((ArrayList<Offers>)msg.obj, 0);
				break;
			case GET_LIST_FAIL:
				// A failure carries its error code as an Integer in obj.
				initViewData(null, (Integer)msg.obj);
				break;
			case REFRESH_PICTURE:
				// Only a message with a null payload, sent after a successful download, triggers a
				// redraw; a payload carrying the picture is ignored.
				if (null == msg.obj)
				{
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.getoff_picture:
				// These requests come from the adapter, which was given this handler in initView.
				getEventsImage((PictureOffers) msg.obj);
				break;
			default:
				break;
			}

		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = null;

		// mTitleController is dereferenced here, so setTitleController must already have been
		// called.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle((String) getResources().getText(
				R.string.home_evenname));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		mTitleController.setLeftButton("",
				R.drawable.title_left_btn_bg, null);

		if (!isDetach())
		{
			v = inflater.inflate(R.layout.offers_layout, container, false);
			initView(v);
			setCustomView(v);
		}
		else
		{
			setDetach(false);
			// A reused view is still attached to its old parent; Android allows only one parent
			// per view, so it is removed before being returned.
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	private void initView(View v) {

		mEventslv = (ListView) v.findViewById(R.id.offers_list);
		mNoDataView = (ImageView)v.findViewById(R.id.nodata_view);
		// The adapter starts with no data; initViewData fills it once the request returns.
		mAdapter = new OffersAdapter(v.getContext(), null, "events_list", mHandler);
		mAdapter.setFragmentReplaceController(mFragmentController);
		mEventslv.setAdapter(mAdapter);
		mEventslv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// The load runs only when a new view is inflated, so a reused view keeps its earlier list.
		getEvents();
	}



	private void getEvents() {

		// The progress dialog is shown only when connected, but the request is sent either way;
		// initViewData cancels the dialog on every outcome.
		if (ConnectionUtil.getInstance().isConnected())
		{
			showProgressDialog();
		}
		
		RequestParameter params=new RequestParameter();
		
		RequestMessage msg=new RequestMessage("http://203.0.113.10/index.php?c=api&a=index", "GET", "data", params);
		msg.setBelong("events_list");
		msg.setPriority(2);
		
		RequestDataListener listener=new RequestDataListener()
		{
			@Override
			public void onSuccess(RequestSuccessResult r)
			{
				boolean isSucc = false;
				JsonData data = r.data;
				List<Offers> listEvents = new ArrayList<Offers>();
				
				try
				{
					// Any exception while reading the array or its fields lands in the catch
					// below, and the whole response is then reported as failure code 1.
					List<JsonElement> list = data.getArray("special");
					Iterator<JsonElement> iter = list.iterator();
					while (iter.hasNext())
					{
						JsonElement e =iter.next();
						Offers activityItem = new Offers();
						activityItem.picUrlBase= "http://203.0.113.10";
						activityItem.picture.setPicture(activityItem.picUrlBase, e.get("cover_path").getValue());
						activityItem.id = e.get("id").getValue();
						activityItem.main_title = e.get("main_title").getValue();
						activityItem.vice_title = e.get("vice_title").getValue();
						// When the login status is not "1", entries whose vice_title equals "2"
						// are dropped; for vice titles "1", "2", "3" a user without that status
						// keeps the first and third.
						if(Config.getInstance().getUniqueConfig().getLoginStatus().equals("1")){
							listEvents.add(activityItem);
						}else{
							if (!activityItem.vice_title.equals("2"))
							{
								listEvents.add(activityItem);
							}
						}
						
					}
					
					isSucc = true;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "parse EventsData failed");
				}
				
				if (isSucc)
				{
					// The list is posted even when it is empty; initViewData then shows the
					// no-data image.
					mHandler.obtainMessage(GET_LIST_SUCC, listEvents).sendToTarget();
				}
				else
				{
					mHandler.obtainMessage(GET_LIST_FAIL, Integer.valueOf(1)).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult r)
			{
				// Network failures pass on the request exception's code; 501 leads to the
				// no-network message.
				mHandler.obtainMessage(GET_LIST_FAIL, Integer.valueOf(r.ex.getCode())).sendToTarget();
				
			}
		};
		
		Net.getInstance().get(msg, listener);
	}

	@SuppressWarnings("unused")
	private void initViewData(List<Offers> listEvents, int errCode) {
		
		// A non-null list counts as success even when it is empty; an empty adapter hides the
		// ListView and shows the no-data image instead.
		if (listEvents != null)
		{
			mListEvents = listEvents;
			mAdapter.setData((ArrayList<Offers>)mListEvents);
			if(mAdapter.getCount()  > 0 ) {
				mEventslv.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.INVISIBLE);
			} else {
				mEventslv.setVisibility(View.INVISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		}
		else if (errCode > 0 && null != getActivity())
		{
			// Errors are shown only while the fragment has an activity, because getResources and
			// the dialog need one.
			cancelProgressDialog();
			
			String alertMsg;
			// Code 501 shows the no-network tip, and any other positive code, including 1 from a
			// parse failure, shows the data error tip; both dialogs lead back from "events_list".
			if (errCode == 501)
			{
				alertMsg = getResources().getString(R.string.no_network_tips);
				showBackDialog(alertMsg, "events_list");
			}
			else
			{
				alertMsg = getResources().getString(R.string.access_data_exception);
				showBackDialog(alertMsg, "events_list");
			}
		}
		
		// This runs on every path, so the dialog from getEvents closes even when no error dialog
		// is shown.
		cancelProgressDialog();
	}

	private void getEventsImage(final PictureOffers picture) {

		// The downloaded image is stored at picture.pictureLocal, and the request is tagged with
		// the same "events_list" owner as the list request.
		RequestMessage msg = new RequestMessage(picture.pictureUrl, "GET", "image", new RequestParameter());
		msg.setLocalFileWithTmp(picture.pictureLocal);
		msg.setBelong("events_list");
		
		RequestDataListener listener=new RequestDataListener()
		{

			@Override
			public void onSuccess(RequestSuccessResult r)
			{
				mHandler.obtainMessage(REFRESH_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult r)
			{
				// A 404 posts nothing; other failures post REFRESH_PICTURE with the picture
				// attached, which the handler does not redraw for.
				if(r.ex.getCode() != 404) {
					mHandler.obtainMessage(REFRESH_PICTURE, picture).sendToTarget();
				}
			}
		};
		
		Net.getInstance().get(msg, listener);
	}

	private void showBackDialog(String msg, String name)
	{
		// The dialog is created once and reused on later errors.
		if (null == mBackDlg)
		{
			mBackDlg = MyBackDialog.newInstance();
		}
		// The isAdded check stops the same dialog fragment from being shown twice.
		if (!mBackDlg.isAdded())
		{
			mBackDlg.setTips(msg);
			mBackDlg.setFragmentBackController(mFragmentBackController, name);
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
	}

	private void cancelBackDialog()
	{
		if (null != mBackDlg && mBackDlg.isAdded())
		{
			mBackDlg.cancel();
		}
	}

	public void setTitleController(TitleFragment.TitleController c)
	{
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c)
	{
		mFragmentController = c;
	}
	
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c)
	{
		mFragmentBackController = c;
	}
	
}
