/*
 * Fetches one shop's details for the id passed in the starting intent and shows the shop's
 * pictures in a gallery. onCreate sets up the app-wide singletons and screen metrics, inflates the
 * layout and calls getShopInfo. The network callbacks parse or report the result and post it to
 * mHandler, which runs initViewData or refreshes the gallery. initViewData hands the gallery every
 * picture's local path and starts downloads for pictures not yet on disk; each finished download
 * posts a gallery refresh.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;

public class PushActivity extends FragmentActivity{
	public static final String TAG = "PushActivity";
	
	/**
	 * Message codes for mHandler: a parsed ShopInfo, a failure carrying an error code, and a
	 * finished picture download.
	 */
	public static final int GET_SHOP_INFO_SUCC = 1;
	public static final int GET_SHOP_INFO_FAIL = 2;
	public static final int GET_PICTURE = 3;
	
	private FragmentManager mFragmentMn = null;
	private TitleFragment mTitleFt = null;
	private TextView mTelTv = null;
	private TextView mOffersTv = null;
	private TextView mIntroductionTv = null;
	private ImageButton mShowPlace = null;
	private ImageButton mDoNavigate = null;
	private LinearLayout mAddressLayout = null;
	private LinearLayout mOfferLayout = null;
	private ScrollView mScrollView = null;
	private MyListDialog mListDlg = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	private Bundle mBundle;
	private ShopInfo mShopInfo;
	private GalleryWithIndicatorView mGalleryLayout;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Created before any getInstance call made later in this activity, such as those on Net
		// and ConnectionUtil.
		Cache.newInstance(getApplicationContext());
		DiskStorage.newInstance(getApplicationContext());
		ImageCache.newInstance(getApplicationContext());
		Config.newInstance(getApplicationContext());
		ConnectionUtil.newInstance(getApplicationContext());
		DefaultThreadPool.newInstance();
		
        //获取窗口管理器
        WindowManager wm = getWindowManager();
        //新建一个显示器
        DisplayMetrics dm = new DisplayMetrics();
        //获取当前显示的属性
        wm.getDefaultDisplay().getMetrics(dm);
        // Screen size is read from the default display's metrics before any layout is inflated.
        ScreenUtil.init(this, dm);
        
		// The extra is cast to String, so an extra of another type throws ClassCastException here;
		// the id is also used as the log tag.
		String shopId=(String) this.getIntent().getSerializableExtra("id");
		String tag = shopId;
		Log.e(tag, tag + ".................................................");
		setContentView(R.layout.push_layout);
		mGalleryLayout = (GalleryWithIndicatorView) findViewById(R.id.gallery_layout);
		
		getShopInfo(shopId);
    }
	/**
	 * The callbacks do no view work themselves; they only post results to mHandler, which updates
	 * views on the main thread.
	 */
	private void getShopInfo(final String id) {
		RequestParameter params = new RequestParameter();
		params.addParam("id", id);
		RequestMessage message = new RequestMessage("http://203.0.113.10:6665/MallInfoService/GetShopInfo", "GET", "data", params);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {	
				boolean succ = false;
				List<JsonElement> elements;
				Iterator<JsonElement> it;
				
				//get data
				JsonData jsonData = result.data;
				
				//parser data
				final ShopInfo shopInfo = new ShopInfo();
				JsonElement element;
				// Any exception while reading or converting a field, such as a
				// NumberFormatException from parseDouble on a non-numeric coordinate, is caught
				// below; the partly filled ShopInfo is then dropped and failure code 1 is posted.
				try {
					//ShopInfo
					shopInfo.id = id;
					shopInfo.name = jsonData.get("Name").getValue();
					shopInfo.shortName = jsonData.get("ShortName").getValue();
					shopInfo.introduction = jsonData.get("Introduction").getValue();
					// parseBoolean gives true only for "true" in any letter case; "1", "yes" or
					// null all give false.
					shopInfo.hasOffers = Boolean.parseBoolean(jsonData.get("HasOffers").getValue());
					shopInfo.inEvents = Boolean.parseBoolean(jsonData.get("InEvents").getValue());
					shopInfo.parkingLot = jsonData.get("ParkingLot").getValue();
					shopInfo.phone1 = jsonData.get("Phone1").getValue();
					shopInfo.phone2 = jsonData.get("Phone2").getValue();
					shopInfo.fax = jsonData.get("Fax").getValue();
					shopInfo.url = jsonData.get("Url").getValue();
					shopInfo.wechat = jsonData.get("Wechat").getValue();
					shopInfo.blog = jsonData.get("Blog").getValue();
					shopInfo.email = jsonData.get("Email").getValue();
					shopInfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
					// The logo, like each picture below, is built from the shared PicUrlBase and
					// its own URL value.
					shopInfo.logo.setPicture(shopInfo.picUrlBase, jsonData.get("LogoUrl").getValue());
					
					//Location
					elements = jsonData.getArray("Locations");
					it = elements.iterator();
					JsonElement nameElement;
					
					while(it.hasNext()) {
						element = it.next();
						
						Location location = new Location();
						location.locationX = Double.parseDouble(element.get("LocationX").getValue());
						location.locationY = Double.parseDouble(element.get("LocationY").getValue());
						location.locationZ = Double.parseDouble(element.get("LocationZ").getValue());
						location.address = element.get("Address").getValue();
						location.mobileNavigation = Boolean.parseBoolean(element.get("MobileNavigation").getValue());
						
						//U3dNames
						List<JsonElement> u3dNames = element.getArray("U3dNames");
						Iterator<JsonElement> u3dNameIt = u3dNames.iterator();
						while(u3dNameIt.hasNext()) {
							nameElement = u3dNameIt.next();
							location.u3dNames.add(nameElement.getValue());
						}
						
						shopInfo.locations.add(location);
					}
					
					//Offers
					if(shopInfo.hasOffers) {
						elements = jsonData.getArray("Offers");
						it = elements.iterator();
						
						while(it.hasNext()) {
							element = it.next();
							shopInfo.offers.id = element.get("ID").getValue();
							shopInfo.offers.eventType = element.get("EventType").getValue();
							shopInfo.offers.startDate = element.get("StartDate").getValue();
							shopInfo.offers.endDate = element.get("EndDate").getValue();
							shopInfo.offers.subject = element.get("Subject").getValue();
							shopInfo.offers.hosterId = element.get("HosterId").getValue();
						}
					}
					
					//Pictures
					elements = jsonData.getArray("Pictures");
					it = elements.iterator();
					while(it.hasNext()) {
						element = it.next();
						
						// Elements whose PictureUrl value is null are skipped, so the pictures
						// list can be shorter than the JSON array.
						if(null != element.get("PictureUrl").getValue()) {
							Picture picture = new Picture(Picture.PictureType.NORMAL);
							picture.setPicture(shopInfo.picUrlBase, element.get("PictureUrl").getValue());
							shopInfo.pictures.add(picture);
						}
					}
					
					succ = true;
				}catch(Exception e) {
					Log.e(TAG, "Parse ShopInfo failed");
				}

				if(succ) {	
					mHandler.obtainMessage(GET_SHOP_INFO_SUCC, shopInfo).sendToTarget();
				}
				else {
					// Code 1 marks a parse failure, which initViewData reports as a data error
					// rather than no network.
					mHandler.obtainMessage(GET_SHOP_INFO_FAIL, 1).sendToTarget();
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				// The request exception's code is posted; initViewData treats 501 as no network
				// and any other code as a data error.
				mHandler.obtainMessage(GET_SHOP_INFO_FAIL, result.ex.getCode()).sendToTarget();
			}		
		};
		
		Net.getInstance().get(message, listener);
	}

	/**
	 * A null shopInfo, which is the failure path, tells the failure (errCode 501: no network)
	 * and leaves the gallery empty.
	 */
	private void initViewData(ShopInfo shopInfo, int errCode) {
		if(null != shopInfo) {
			mShopInfo = shopInfo;
		}
		else {
			Toast.makeText(this, errCode == 501 ? R.string.no_network_tips : R.string.access_data_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		
		//顶部图片
		List<Picture> pictures = mShopInfo.pictures;
		int pictureSize = pictures.size();
		
		// With no pictures the gallery is left untouched.
		if(pictureSize > 0) {
			//请求图片资源
			if (ConnectionUtil.getInstance().isConnected()) {
				for(int i=0; i<pictures.size(); i++) {
					Picture picture = pictures.get(i);
					String localPath = picture.pictureLocal;
					
					if((!StringUtils.isBlank(localPath)) &&(!FileUtil.isFileExists(localPath))) {
						//未缓存，去后台下载
						getShopPicture(picture);
					}
				}
			}

			// The gallery gets every local path at once, downloaded or not, in list order; for
			// example three pictures give a three-element array, and GET_PICTURE later asks the
			// gallery to refresh.
			String[] images = new String[pictureSize];
			for(int i=0; i<pictureSize; i++) {
				images[i] = pictures.get(i).pictureLocal;
			}
			mGalleryLayout.setResource(images);
		}
	}
	/**
	 * Requests the picture's URL as an image, with its local path set through setLocalFileWithTmp
	 * and the request grouped under "shop_info" by setBelong.
	 */
	private void getShopPicture(final Picture picture) {
		RequestMessage message = new RequestMessage(picture.pictureUrl, 
				"GET", "image", new RequestParameter());
		message.setLocalFileWithTmp(picture.pictureLocal);
		message.setBelong("shop_info");
		
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {	
				mHandler.obtainMessage(GET_PICTURE).sendToTarget();
			}

			@Override
			public void onFail(RequestFailResult result) {
				// A failure other than 404 still posts GET_PICTURE, so the gallery refreshes; a
				// 404 posts nothing. The attached picture is not read by the handler.
				if(result.ex.getCode() != 404) {
					mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
				}
			}		
		};
		
		Net.getInstance().get(message, listener);
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views; unknown codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case GET_SHOP_INFO_SUCC:
				//更新信息
				initViewData((ShopInfo)msg.obj, 0);
				break;
				
			case GET_SHOP_INFO_FAIL:
				// Passing no shop makes initViewData show only the error toast.
				initViewData(null, (Integer)msg.obj);
				break;
				
			case GET_PICTURE:
				mGalleryLayout.refreshResource();
				break;
			}
		}
	};
}
