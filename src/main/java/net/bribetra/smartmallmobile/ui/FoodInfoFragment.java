/*
 * Shows one shop's detail page: it fetches the shop record by the "id" argument, parses the JSON
 * on the network callback and posts the result to mHandler, which fills the views on the UI thread
 * through initViewData. Shop pictures missing on disk are downloaded one by one, and each finished
 * download refreshes the gallery through the same handler. The favorite button reads and writes
 * the shop list kept by Cache, and the place and navigate buttons swap in other fragments through
 * the injected controllers. The title and fragment controllers must be set before onCreateView
 * runs, because it uses the title controller straight away.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.data.json.JsonGenerator;
import net.bribetra.smartmallmobile.entity.GetShopCouponInfoPost;
import net.bribetra.smartmallmobile.entity.Location;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.entity.User;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyListDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.view.GalleryWithIndicatorView;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.FileUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class FoodInfoFragment extends FragmentBase {
    public static final String TAG = "FoodInfoFragment";
    /**
     * Message codes that mHandler switches on; network callbacks send these rather than touching
     * views, so all view updates happen in handleMessage.
     */
    public static final int GET_FOOD_INFO_SUCC = 1;
    public static final int GET_FOOD_INFO_FAIL = 2;
    public static final int GET_PICTURE = 3;

    /**
     * Set from getArguments on the first onCreateView and kept afterwards; the "name" and "id"
     * keys read later all come from here.
     */
    private Bundle mBundle;
    /**
     * Stays null until a parse succeeds, so the favorite, place and navigation actions must check
     * it or run only after their buttons are enabled.
     */
    private ShopInfo mShopInfo;

    private TextView mTelTv = null;
    private TextView mOffersTv = null;
    private TextView mIntroductionTv = null;
    private ImageButton mShowPlace = null;
    private ImageButton mDoNavigate = null;
    private LinearLayout mAddressLayout = null;
    private LinearLayout mOfferLayout = null;
    private LinearLayout mOffers = null;
    /**
     * Private preference file whose "jine" key holds the running coupon amount as a decimal
     * string.
     */
    private SharedPreferences mySharedPreferences;
    private ScrollView mScrollView = null;
    private GalleryWithIndicatorView mGalleryLayout;
    private MyListDialog mListDlg = null;
    private MyTipsDialog mTipsDlg = null;
    private MyBackDialog mBackDlg = null;
    private TitleFragment.TitleController mTitleController = null;
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
    private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**
	 * Set to the requested id while the shop reply is parsed.
	 */
	private String mShopId = "";

    /**
     * Copies every map entry into the arguments Bundle as a string; a null map gives an empty
     * Bundle, so later getString("name") and getString("id") return null.
     */
    public static FoodInfoFragment newInstance(Map<String, String> param) {
        FoodInfoFragment fragment = new FoodInfoFragment();
        Bundle args = new Bundle();
        if (param != null) {
            for (String key: param.keySet()) {
                args.putString(key, param.get(key));
            }
        }
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("food_info");
		// getActivity is non-null here because onCreate runs only after the fragment is attached.
		mySharedPreferences =getActivity().getSharedPreferences("youhuiquan", FragmentActivity.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Dereferences mTitleController with no null check, so setTitleController must be called
        // before the fragment's view is created.
        mTitleController.setTitleVisible(View.VISIBLE);
        // Only the first call reads the arguments; later view recreations keep the Bundle captured
        // the first time.
        if (mBundle == null) {
            mBundle = getArguments();
        }
        mTitleController.setTitle(mBundle.getString("name"));
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(true);
        
        View v = null;
        // A fresh view is inflated, wired and cached with setCustomView; when the fragment comes
        // back from detach the cached view is reused, so initView and the shop request are not
        // repeated.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.food_info, container, false);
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
        // The tips and back dialogs are closed here so none stays on screen while the page is not
        // in the foreground.
        StatisticsAgent.onPause(StatisticsEnum.Page.Food_Detail.getValue());
        cancelTipsDialog();
        cancelBackDialog();
        cancelListDialog();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatisticsAgent.onResume(StatisticsEnum.Page.Food_Detail.getValue());
        // The left title button is re-bound on every resume because the title controller is shared
        // with other fragments that may have replaced the listener.
        mTitleController.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentBackController.replaceBack("food_info");
            }
        });
        // Runs again on resume so the star icon reflects favorites changed on other pages; before
        // the shop loads it always shows the not-added icon.
        setFavoriteBtn();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelListDialog();
    }
    
    private void initView(View v) {
        mOffers = (LinearLayout)v.findViewById(R.id.offers);
        mOffers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When getLoadSession returns "0" only a toast is shown and the stored amount is
				// left unchanged.
				if(Config.getInstance().getUniqueConfig().getLoadSession().equals("0"))
				{	
					showToast("请登陆");
				}else
				{
					 // The stored amount grows by 10 per tap while it is below 100: from 90 it
					 // becomes 100, and the next tap fails the check and shows the limit toast. A
					 // stored value that is not a number makes parseInt throw.
					 int jine = Integer.parseInt(mySharedPreferences.getString("jine", "0"));
					 if(jine<100)
					 {
						 showToast("领取10元优惠券成功,请到会员页面查收!");
						 SharedPreferences.Editor editors = mySharedPreferences.edit(); 
						 editors.putString("jine",(jine+10)+""); 
						 // commit writes synchronously, so the new amount is on disk before the
						 // click handler returns.
						 editors.commit(); 
					 }else
					 {	
						 showToast("领取失败,您的优惠券金额已达上限");
					 } 
			     }
			}
		});
        
        mOffersTv = (TextView)v.findViewById(R.id.show_offers);
        mOfferLayout = (LinearLayout)v.findViewById(R.id.content_show);
        mIntroductionTv = (TextView)v.findViewById(R.id.show_text);
        mTelTv = (TextView)v.findViewById(R.id.call_lv);
        mShowPlace = (ImageButton)v.findViewById(R.id.place);
        mDoNavigate = (ImageButton)v.findViewById(R.id.navigate);
        mAddressLayout = (LinearLayout)v.findViewById(R.id.address_layout);
        mGalleryLayout = (GalleryWithIndicatorView)v.findViewById(R.id.gallery_layout);
        mScrollView = (ScrollView)v.findViewById(R.id.scrollview);

        // Both action buttons start disabled; initViewData enables them only after the shop data
        // has arrived.
        mShowPlace.setEnabled(false);
        mShowPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<String, String>();
                // The target fragment receives the shop name from the arguments and the url from
                // the parsed ShopInfo; this relies on mShopInfo being loaded, which the disabled
                // state enforces.
                map.put("name", mBundle.getString("name"));
                map.put("url", mShopInfo.url);
                mFragmentController.replace("food_info", "food_electronic_commerce", map);
            }
        });
        mDoNavigate.setEnabled(false);
        mDoNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsAgent.onEvent(StatisticsEnum.Page.Food_Detail.getValue(), StatisticsEnum.Event.Start_Food_Navigation_Button_Clicked.getValue());
                // Passes command type "2" on to the map fragment through showListDialog.
                showListDialog("2");
            }
        });
        
        // The request goes out once per inflated view; a reused view keeps the data already shown.
        getShopInfo();
    }
    
    /**
     * Picks the star icon from the current favorite state and then sets the click listener; the
     * drawable and the listener are set by separate calls on the title controller.
     */
    private void setFavoriteBtn() {
        if (isAddedToFavorite()) {
            mTitleController.setRightButton(null, R.drawable.favorite_btn_s, null);
        } else {
            mTitleController.setRightButton(null, R.drawable.favorite_btn_bg, null);
        }
        mTitleController.setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsAgent.onEvent(StatisticsEnum.Page.Food_Detail.getValue(), StatisticsEnum.Event.Favorite_Food_Button_Clicked.getValue());
                addShopToFavorite();
            }
        });
    }
    
    private void getShopInfo() {
        // The progress dialog is shown only when a connection exists, but the request is sent
        // either way; with no connection the failure path reports the code and closes the dialog.
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        
        RequestParameter params = new RequestParameter();
        params.addParam("id", mBundle.getString("id"));
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        // A GET to the shop-info url with the shop id and the user key as parameters; the reply is
        // read as JSON data.
        RequestMessage message = new RequestMessage(Config.getInstance().getShopInfoUrl(),
                "GET", "data", params);
        message.setBelong("food_info");
        message.setPriority(2);
        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                // Stays false unless every field parses, so any exception below turns the whole
                // reply into a failure.
                boolean succ = false;
                JsonData jsonData = result.data;
                ShopInfo shopinfo = new ShopInfo();
                try {
                    // The id comes from the arguments rather than the reply, so favorites are
                    // keyed by the id the page was opened with.
                    shopinfo.id = mBundle.getString("id");
					mShopId = shopinfo.id;
                    shopinfo.name = jsonData.get("Name").getValue();
                    shopinfo.shortName = jsonData.get("ShortName").getValue();
                    shopinfo.introduction = jsonData.get("Introduction").getValue();
                    // parseBoolean yields true only for "true" in any case; any other text, or
                    // null, gives false.
                    shopinfo.hasOffers = Boolean.parseBoolean(jsonData.get("HasOffers").getValue());
                    shopinfo.inEvents = Boolean.parseBoolean(jsonData.get("InEvents").getValue());
                    shopinfo.parkingLot = jsonData.get("ParkingLot").getValue();
                    shopinfo.phone1 = jsonData.get("Phone1").getValue();
                    shopinfo.phone2 = jsonData.get("Phone2").getValue();
                    shopinfo.fax = jsonData.get("Fax").getValue();
                    shopinfo.url = jsonData.get("Url").getValue();
                    shopinfo.wechat = jsonData.get("Wechat").getValue();
                    shopinfo.blog = jsonData.get("Blog").getValue();
                    shopinfo.email = jsonData.get("Email").getValue();
                    shopinfo.picUrlBase = jsonData.get("PicUrlBase").getValue();
                    shopinfo.logo.setPicture(shopinfo.picUrlBase, jsonData.get("LogoUrl").getValue());
                    // Each location is built from its coordinates, address, navigation flag and
                    // list of U3d names, in the order the array gives them.
                    List<JsonElement> array = jsonData.getArray("Locations");
                    Iterator<JsonElement> iterator = array.iterator();
                    while (iterator.hasNext()) {
                        JsonElement element = iterator.next();
                        Location location = new Location();
                        // A coordinate that is not a number makes parseDouble throw, which aborts
                        // the whole parse through the catch below.
                        location.locationX = Double.parseDouble(element.get("LocationX").getValue());
                        location.locationY = Double.parseDouble(element.get("LocationY").getValue());
                        location.locationZ = Double.parseDouble(element.get("LocationZ").getValue());
                        location.address = element.get("Address").getValue();
                        location.mobileNavigation = Boolean.parseBoolean(element.get("MobileNavigation").getValue());
                        List<JsonElement> u3dNames = element.getArray("U3dNames");
                        Iterator<JsonElement> u3dNameIt = u3dNames.iterator();
                        while (u3dNameIt.hasNext()) {
                            JsonElement nameEle = u3dNameIt.next();
                            location.u3dNames.add(nameEle.getValue());
                        }
                        shopinfo.locations.add(location);
                    }
                    
                    // Every element of "Offers" writes into the same offers object, so after the
                    // loop only the last offer's fields remain.
                    if (shopinfo.hasOffers) {
                        array = jsonData.getArray("Offers");
                        iterator = array.iterator();
                        while (iterator.hasNext()) {
                            JsonElement element = iterator.next();
                            shopinfo.offers.id = element.get("ID").getValue();
                            shopinfo.offers.eventType = element.get("EventType").getValue();
                            shopinfo.offers.startDate = element.get("StartDate").getValue();
                            shopinfo.offers.endDate = element.get("EndDate").getValue();
                            shopinfo.offers.subject = element.get("Subject").getValue();
                            shopinfo.offers.hosterId = element.get("HosterId").getValue();
                        }
                    }
                    
                    // Pictures without a PictureUrl are skipped; the rest are resolved against
                    // picUrlBase.
                    array = jsonData.getArray("Pictures");
                    iterator = array.iterator();
                    while (iterator.hasNext()) {
                        JsonElement element = iterator.next();
                        if (element.get("PictureUrl").getValue() != null) {
                            Picture picture = new Picture(Picture.PictureType.NORMAL);
                            picture.setPicture(shopinfo.picUrlBase, element.get("PictureUrl").getValue());
                            shopinfo.pictures.add(picture);
                        }
                    }
                    succ = true;
                } catch (Exception e) {
                    Log.e(TAG, "Parse FoodInfo failed");
                }
                
                if (succ) {
                	
                    // The parsed object travels as the message's obj, so initViewData runs on the
                    // handler's thread, not on the network callback.
                    mHandler.obtainMessage(GET_FOOD_INFO_SUCC, shopinfo).sendToTarget();
                } else {
                    // Code 1 marks a parse failure: it is above 0 and not 501, so initViewData
                    // shows the data-exception tips dialog.
                    mHandler.obtainMessage(GET_FOOD_INFO_FAIL, 1).sendToTarget();
                }
            }

            @Override
            public void onFail(RequestFailResult result) {
                // A network failure passes its exception code, so a code of 501 leads to the
                // no-network back dialog.
                mHandler.obtainMessage(GET_FOOD_INFO_FAIL, result.ex.getCode()).sendToTarget();
            }
        };
        Net.getInstance().get(message, listener);
    }
    
	private void GetShopCouponInfo() {
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		GetShopCouponInfoPost user = new GetShopCouponInfoPost();
		if (!Config.getInstance().getUniqueConfig().getLoginStatus().equals("1")) {
			showToast("请先到会员页面登陆!");
		}else
		{
			user.userName = Config.getInstance().getUniqueConfig().getUserName();
			user.sessionKey = Config.getInstance().getUniqueConfig().getLoadSession();
			user.sessionContext = "SMMEMBER";
			user.shopId = mShopId;
			String json = JsonGenerator.getInstance().generateEntityJson(user);
			params.addParam("json", json);
			RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/GetShopCouponInfo", "POST",
					"data", params);
			message.setBelong(LoadingActivity.class.getSimpleName());
			message.setPriority(2);
			RequestDataListener listener = new RequestDataListener() {
				@Override
				public void onSuccess(RequestSuccessResult result) {
					JsonData jsonData = result.data;
					try {
						String couponId = "";
						List<JsonElement> elements = jsonData.getArray("Coupons");
						Iterator<JsonElement> iterator = elements.iterator();
						while (iterator.hasNext()) {
							JsonElement element = iterator.next();
							couponId = element.get("CouponId").getValue();
							mShopId = element.get("ShopId").getValue();
						}
						if(couponId.equals(""))
						{
							RequestShopCoupon(mShopId);
						}else
						{
							ApplyShopCoupon(couponId);
						}
					} catch (Exception e) {
						Log.e(TAG, "catchsuccess!");
						showToast("申请失败!");
					}
				}

				@Override
				public void onFail(RequestFailResult result) {
					Log.e(TAG, "fail");
					showToast("申请失败");
				}
			};
			Net.getInstance().get(message, listener);
			}
	}
	    
	private void ApplyShopCoupon(String couponId) {
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		User user = new User();
		user.userName = Config.getInstance().getUniqueConfig().getUserName();
		user.sessionKey = Config.getInstance().getUniqueConfig().getLoadSession();
		user.sessionContext = "SMMEMBER";
        user.couponId = couponId;
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		params.addParam("json", json);
		RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/ApplyShopCoupon", "POST",
				"data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData jsonData = result.data;
				try {
					showToast("领取成功,请到会员页面查收!");
				} catch (Exception e) {
					Log.e(TAG, "catchsuccess!");
					showToast("领取成功,请到会员页面查收!!");
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				Log.e(TAG, "fail");
				showToast("申请失败");
			}
		};
		Net.getInstance().get(message, listener);
	}
	
	private void RequestShopCoupon(String shopId) {
		RequestParameter params = new RequestParameter();
		params.addHeader("Content-Type", "application/json");
		User user = new User();
		user.userName = Config.getInstance().getUniqueConfig().getUserName();
		user.sessionKey = Config.getInstance().getUniqueConfig().getLoadSession();
		user.sessionContext = "SMMEMBER";
        user.shopId = shopId;
		String json = JsonGenerator.getInstance().generateEntityJson(user);
		params.addParam("json", json);
		RequestMessage message = new RequestMessage("http://203.0.113.10:7777/UserService/RequestShopCoupon", "POST",
				"data", params);
		message.setBelong(LoadingActivity.class.getSimpleName());
		message.setPriority(2);
		RequestDataListener listener = new RequestDataListener() {
			@Override
			public void onSuccess(RequestSuccessResult result) {
				JsonData jsonData = result.data;
				try {
					showToast("申请成功!");
				} catch (Exception e) {
					Log.e(TAG, "catchsuccess!");
					showToast("申请成功!");
				}
			}

			@Override
			public void onFail(RequestFailResult result) {
				Log.e(TAG, "fail");
				showToast("申请失败");
			}
		};
		Net.getInstance().get(message, listener);
	}

    
    /**
     * Called only from mHandler: a non-null shopinfo fills the page, while null with a positive
     * errCode picks an error dialog.
     */
    private void initViewData(ShopInfo shopinfo, int errCode) {
        if (shopinfo != null) {
            mShopInfo = shopinfo;
            
            // mShopInfo is set now, so the star icon can show the real favorite state.
            setFavoriteBtn();
            mShowPlace.setEnabled(true);
            mDoNavigate.setEnabled(true);
            // With offers, the label text is followed by the last parsed offer's subject; without
            // them the whole offer block is removed from the layout.
            if (mShopInfo.hasOffers) {
                mOffersTv.setText(getResources().getText(R.string.offers_text) + mShopInfo.offers.subject);
            } else {
                mOfferLayout.setVisibility(View.GONE);
            }
            mIntroductionTv.setText(mShopInfo.introduction);
            mTelTv.setText(mShopInfo.phone1);
            mTelTv.setTextColor(Color.BLUE);
            mTelTv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try {
						//调用系统来打电话 
						Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mShopInfo.phone1)); 
		                startActivity(intent);
					} catch (Exception e) {
						
					}  
				}
			});
            // One TextView per location is added, tagged with its Location; with no locations the
            // navigate button is disabled again, because showListDialog needs at least one.
            if (mShopInfo.locations.size() > 0) {
                for (int i = 0; i < mShopInfo.locations.size(); i++) {
                    Location location = mShopInfo.locations.get(i);
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(lp);
                    tv.setText(location.address);
                    tv.setTag(location);
                    mAddressLayout.addView(tv);
                }
            } else {
                mDoNavigate.setEnabled(false);
            }
            // A url of 4 characters or fewer keeps the place button disabled.
            if (mShopInfo.url.length() < 5) {
                mShowPlace.setEnabled(false);
            }
            List<Picture> pictures = mShopInfo.pictures;
            int pictureSize = pictures.size();
            if (pictureSize > 0) {
                if (ConnectionUtil.getInstance().isConnected()) {
                    for (int i = 0; i < pictures.size(); i++) {
                        Picture picture = pictures.get(i);
                        String localPath = picture.pictureLocal;
                        // A picture is fetched only when it has a local path and no file exists
                        // there yet; with no connection nothing is fetched.
                        if (!StringUtils.isBlank(localPath) && !FileUtil.isFileExists(localPath)) {
                            getShopPicture(picture);
                        }
                    }
                }
                // The gallery gets the local paths before downloads finish; each completed
                // download sends GET_PICTURE, which refreshes the gallery so the new file appears.
                String[] images = new String[pictureSize];
                for (int i = 0; i < pictureSize; i++) {
                    images[i] = pictures.get(i).pictureLocal;
                }
                mGalleryLayout.setResource(images);
            }
            // Turns off the over-scroll glow on the scroll view.
            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            // errCode 0 with no shopinfo shows nothing; 501 opens the back dialog tied to
            // "food_info" so the user can leave the page, and any other positive code, such as 1
            // from a parse failure, opens the tips dialog.
            if (errCode > 0) {
                cancelProgressDialog();
                if (errCode == 501) {
                    String alertMsg = getResources().getString(R.string.no_network_tips);
                    showBackDialog(alertMsg, "food_info");
                } else {
                    String alertMsg = getResources().getString(R.string.access_data_exception);
                    showTipsDialog(alertMsg);
                }
            }
        }
        // Runs on every path, so the progress dialog opened in getShopInfo is always closed once a
        // result arrives.
        cancelProgressDialog();
    }
    
    /**
     * Downloads one picture to its local path through a temporary file and, when done, asks the
     * handler to refresh the gallery.
     */
    private void getShopPicture(Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl,
                "GET", "image", new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("food_info");
        RequestDataListener listener = new RequestDataListener() {
            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_PICTURE).sendToTarget();
            }
            @Override
            public void onFail(RequestFailResult result) {
                // A 404 sends nothing, since no file will appear; other failures still trigger a
                // gallery refresh.
                if (result.ex.getCode() != 404) {
                    mHandler.obtainMessage(GET_PICTURE, picture).sendToTarget();
                }
            }
        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Created on the thread that builds the fragment, so handleMessage runs on that thread's
     * Looper, where the view calls must happen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case GET_FOOD_INFO_SUCC:{
                initViewData((ShopInfo)msg.obj, 0);
                break;
            }
            case GET_FOOD_INFO_FAIL:{
                // The obj is boxed as an Integer by both senders of GET_FOOD_INFO_FAIL, so the
                // cast holds for each of them.
                initViewData(null, (Integer)msg.obj);
                break;
            }
            case GET_PICTURE:{
                // Reloads the gallery from its current paths, picking up files written since
                // setResource was called.
                mGalleryLayout.refreshResource();
                break;
            }
            }
        }
    };
    
    /**
     * Does nothing before the shop has loaded; an id already in the cache shows the already-added
     * tips, otherwise it saves and shows a success or failure message based on the return value of
     * saveShopFavorite.
     */
    private void addShopToFavorite() {
        if (mShopInfo != null) {
            if (isAddedToFavorite()) {
                String alertMsg = getActivity().getString(R.string.shopinfo_has_favorite);
                showTipsDialog(alertMsg);
            } else {
                boolean ret = Cache.getInstance().saveShopFavorite(mShopInfo);
                String alertMsg = getActivity().getString(R.string.shopinfo_favorite_success);
                if (!ret) {
                    alertMsg = getActivity().getString(R.string.shopinfo_favorite_fail);
                }
                showTipsDialog(alertMsg);
                // Refreshes the star icon after the save, so a successful save switches it to the
                // added drawable.
                setFavoriteBtn();
            }
        }
    }
    
    /**
     * Reads the whole cached favorite list on each call and compares ids with equals; a null list
     * or an unloaded shop counts as not added.
     */
    private boolean isAddedToFavorite() {
        if (mShopInfo == null) {
            return false;
        }
        ArrayList<ShopInfo> shopInfos = Cache.getInstance().readShopFavorite();
        if (shopInfos != null) {
            for (int i = 0; i < shopInfos.size(); i++) {
                if (shopInfos.get(i).id.equals(mShopInfo.id)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Despite the name, this opens the map fragment in place of this page, passing the command
     * type, the shop id and the first location's coordinates as strings.
     */
    protected void showListDialog(String cmdType) {
        if (mShopInfo == null || mShopInfo.locations == null) {
            return;
        }
        List<Location> locations = mShopInfo.locations;
        if(locations.size() == 0) {
            return;
        } else {
            // Only the first location is used even when the shop has several; an empty list
            // returns earlier without navigating.
            Location location = locations.get(0);
            Map<String, String> params = new HashMap<String, String>();
            params.put("command", cmdType);
            params.put("id", mShopInfo.id);
            params.put("locationX", ""+location.locationX);
            params.put("locationY", ""+location.locationY);
            params.put("locationZ", ""+location.locationZ);
            // Passes the first U3d name, or an empty value when the location has none, so the map
            // always gets the key.
            params.put("u3dName", location.u3dNames.isEmpty() ? "" : location.u3dNames.get(0));
            mFragmentController.replace("food_info", "map", params);
        }
    }

    protected void cancelListDialog() {
        if (mListDlg != null && mListDlg.isAdded()) {
            mListDlg.dismissAllowingStateLoss();
        }
    }
    
    private void showTipsDialog(String msg) {
        // One dialog instance is created lazily and reused for every message.
        if (mTipsDlg == null) {
            mTipsDlg = MyTipsDialog.newInstance();
        }
        // show on a fragment that is already added would throw, so a message arriving while the
        // dialog is up is dropped and the visible text stays.
        if (!mTipsDlg.isAdded()) {
            mTipsDlg.setTips(msg);
            // dismissAllowingStateLoss does not throw if the activity has already saved its state,
            // which can happen by the time onPause runs.
            mTipsDlg.show(getFragmentManager(), "MyTipsialog");
        }
    }
    
    protected void cancelTipsDialog() {
        if (mTipsDlg != null && mTipsDlg.isAdded()) {
            mTipsDlg.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Like the tips dialog it is reused and shown only when not already added; it also gets the
     * back controller and page name so it can pop this fragment.
     */
    private void showBackDialog(String msg, String name) {
        if (mBackDlg == null) {
            mBackDlg = MyBackDialog.newInstance();
        }
        if (!mBackDlg.isAdded()) {
            mBackDlg.setTips(msg);
            mBackDlg.setFragmentBackController(mFragmentBackController, name);
            mBackDlg.show(getFragmentManager(), "MyBackDialog");
        }
    }
    
    private void cancelBackDialog() {
        if (mBackDlg != null && mBackDlg.isAdded()) {
            // Closes the back dialog through its own cancel method rather than a fragment dismiss.
            mBackDlg.cancel();
        }
    }
    
    /**
     * Must be called before onCreateView, which uses the title controller without a null check.
     */
    public void setTitleController(TitleFragment.TitleController c) {
        mTitleController = c;
    }

    /**
     * Used by the place button and by showListDialog to swap this page for another fragment.
     */
    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        mFragmentController = c;
    }

    /**
     * Used by the left title button and handed to the back dialog so both return from "food_info".
     */
    public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
        mFragmentBackController = c;
    }
}
