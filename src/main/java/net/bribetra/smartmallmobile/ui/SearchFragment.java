/*
 * Shows a four-tab search screen that finds shops, shop categories and offers through the search
 * list URL from Config, and filters locally cached favorite shops. A tab click swaps one of four
 * pre-inflated result views into the container and restores that tab's last keyword. The search
 * button or the keyboard's action key then runs the search for whichever tab mNowSearch names.
 * Network searches send a GET whose listener parses the JSON into entity lists and posts them, or
 * a failure code, to mHandler; the handler fills the tab's list adapter and toggles its
 * empty-state image. Adapters post picture-download requests back through the same handler, and a
 * finished download refreshes that adapter. setTitleController must be called before onCreateView,
 * and the replace controller reaches an adapter only when that adapter is first created.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.data.json.JsonElement;
import net.bribetra.smartmallmobile.datatype.DataTypeEnum;
import net.bribetra.smartmallmobile.entity.Offers;
import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.PictureOffers;
import net.bribetra.smartmallmobile.entity.ShopCategory;
import net.bribetra.smartmallmobile.entity.ShopInfo;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum.Event;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum.Page;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentBackController;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentReplaceController;
import net.bribetra.smartmallmobile.ui.TitleFragment.TitleController;
import net.bribetra.smartmallmobile.ui.adapter.OffersAdapter;
import net.bribetra.smartmallmobile.ui.adapter.ShopCategoryAdapter;
import net.bribetra.smartmallmobile.ui.adapter.ShopListAdapter;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class SearchFragment extends FragmentBase {
    public static final String TAG = "SearchFragment";
    
    /**
     * The same name goes to the page start in onResume and the page end in onPause.
     */
    private final String mPageName = "SearchFragment";
    
    /**
     * Host activity captured in onCreate; only the analytics calls in onPause and onResume read
     * it.
     */
    private Context mContext;

    /**
     * Result views for the four tabs, inflated once in initView. Only the current tab's view is
     * attached to mContainer at any time, and each one keeps its ListView in its own tag once a
     * result has been shown.
     */
    private View mShopView;
    private View mCategoryView;
    private View mOffersView;
    private View mFavoriteView;
    /**
     * Holds the visible tab's result view. Its tag is the Integer index of that tab, set to SHOP
     * in initView and compared by every tab button before it swaps views.
     */
    private LinearLayout mContainer;

    private ImageView mSearchBtn;
    private EditText mSearchEdit;

    private TextView mShopBtn;
    private TextView mCategoryBtn;
    private TextView mOffersBtn;
    private TextView mFavoriteBtn;

    /**
     * Underline image that slides under the selected tab; InitCursor sets its width to mCursorW.
     */
    private ImageView mCursor;
    /**
     * Width of one tab cell, a quarter of the screen width, set in InitCursor; it stays zero until
     * then.
     */
    private int mCursorW = 0;
    /**
     * Width of the search_move bitmap, used to center that image inside a tab cell.
     */
    private int mWidthMove = 0;
    /**
     * Tab the cursor currently sits under. onPageSelected starts its slide from this cell and then
     * updates it.
     */
    private int mCurrIndex = 0;
    /**
     * Decoded only so its width can be read in onCreateView.
     */
    private Bitmap mMoveBitMap;

    /**
     * Tab indices; the same value serves as the container tag, the cursor cell index and
     * mNowSearch.
     */
    private static final int SHOP = 0;
    private static final int CATEGORY = 1;
    private static final int OFFERS = 2;
    private static final int FAVORITE = 3;

    /**
     * Text of the last search or tab switch. Each tab also keeps its own last keyword below, so
     * switching back to a tab restores it.
     */
    private String mSearchKey = "";
    private String mShopKey = "";
    private String mCategoryKey = "";
    private String mFavoriteKey = "";
    private String mOffersKey = "";
    /**
     * Tab that the search button and the empty-field hint act on; only the tab buttons change it.
     */
    private int mNowSearch = SHOP;

    /**
     * Message codes posted by the search listeners. A FAIL message carries an Integer error code
     * in obj when the request itself failed.
     */
    private static final int SEARCH_SHOP_SUCC = 1;
    private static final int SEARCH_SHOP_FAIL = 2;
    private static final int SEARCH_CATEGORY_SUCC = 3;
    private static final int SEARCH_CATEGORY_FAIL = 4;
    private static final int SEARCH_OFFERS_SUCC = 5;
    private static final int SEARCH_OFFERS_FAIL = 6;

    /**
     * Posted by the picture downloads; no obj means the file arrived, and a picture in obj means
     * the download failed.
     */
    private static final int GET_SHOP_PICTURE = 7;
    private static final int GET_CATEGORY_PICTURE = 8;
    private static final int GET_OFFERS_PICTURE = 9;

    /**
     * Belong tags put on the search requests so onDestroy can cancel any that are still pending.
     */
    private static final String SEARCH_SHOP = "search_shop";
    private static final String SEARCH_CATEGORY = "search_category";
    private static final String SEARCH_OFFERS = "search_offers";
    private static final String SEARCH_FAVORITE = "search_favorite";

    
    /**
     * Title bar controls, used in onCreateView with no null check.
     */
    private TitleController mTitleController = null;

    /**
     * Single tips dialog, created on first use and reused for every later message.
     */
    private MyTipsDialog mTipsDlg = null;
    
    /**
     * Handed to each result adapter when that adapter is created; a later change does not reach
     * adapters that already exist.
     */
    private FragmentReplaceController mFragmentController = null;
    private FragmentBackController mFragmentBackController = null;
    
    /**
     * Copies each map entry into the argument Bundle as a string. A null map yields an empty
     * Bundle.
     */
    public static SearchFragment newInstance(Map<String, String> params) {
        SearchFragment f = new SearchFragment();
        Bundle bundle = new Bundle();
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                bundle.putString(key, params.get(key));
            }
        }
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelfName("search");
        mContext = getActivity();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Closes the page and session opened in onResume, then dismisses any open tips dialog.
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
        StatisticsAgent.onPause(Page.Search.getValue());
        
        cancelTipsDialog(); 
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
 // umeng statistics
        MobclickAgent.onPageStart(mPageName);
        // Opens the analytics session and the StatisticsAgent page that onPause closes.
        MobclickAgent.onResume(mContext);
        StatisticsAgent.onResume(Page.Search.getValue());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancels pending requests by the belong tags set on them when they were built.
        DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_SHOP);
        DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_CATEGORY);
        DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_OFFERS);
        DefaultThreadPool.getInstance().cancelThreadByBelong(SEARCH_FAVORITE);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The bitmap is decoded on every creation, so mWidthMove is set before InitCursor runs on
        // either the first or the reattach path.
        mMoveBitMap = BitmapFactory.decodeResource(getResources(),
                R.drawable.search_move);
        mWidthMove = mMoveBitMap.getWidth();

        View v = null;
        
        // Configures the title bar on each creation; a controller that was never set fails here.
        mTitleController.setTitleVisible(View.VISIBLE);
        mTitleController.setTitle((String) (getResources().getText(R.string.searchtitle)));
        mTitleController.setLeftButton(false);
        mTitleController.setRightButton(false);

        // Inflate the layout for this fragment
        if (!isDetach()) {
            // First creation: inflate the layout, wire the views and keep the root in FragmentBase
            // so it can be reused.
            v = inflater
                    .inflate(R.layout.search_layout, container, false);
            initView(v);
            setCustomView(v);
        }
        else {
            // Reattach reuses the kept root together with its listeners and results. An Android
            // view can have only one parent, so the root is first removed from the container it
            // was left in. InitCursor then restores the cursor under the current tab.
            setDetach(false);
            v = getCustomView();
            ((ViewGroup) v.getParent()).removeView(v);
            InitCursor();
        }

        return v;
    }

    /**
     * Inflates the four result views up front, so a tab switch only swaps children and each tab
     * keeps its last results. It then wires the search field, the search button and the four tab
     * buttons, and shows the shop tab first.
     */
    private void initView(View v) {
        LayoutInflater inflater = LayoutInflater
                .from(getActivity());
        mShopView = inflater.inflate(R.layout.search_view_showshop, null);
        mCategoryView = inflater.inflate(R.layout.search_view_showcategoary,
                null);
        mFavoriteView = inflater.inflate(R.layout.search_view_showcollect, null);
        mOffersView = inflater.inflate(R.layout.search_view_showoffers, null);

        mContainer = (LinearLayout) v
                .findViewById(R.id.contenter);

        mSearchEdit = (EditText) v.findViewById(R.id.search_edit);
        // Starts with the shop hint to match the initial SHOP value of mNowSearch.
        mSearchEdit.setHint(R.string.inshop);
        // Any editor action, whatever its actionId, runs the same path as tapping the search
        // button; returning true consumes the event.
        mSearchEdit.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mSearchBtn.performClick();
                
                return true;
            }
            
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // When the field becomes empty, the hint is reset to the current tab's wording;
                // the final else covers FAVORITE.
                if (s.toString().equals("")) {
                    if (mNowSearch == SHOP) {
                        mSearchEdit.setHint(R.string.inshop);
                    }
                    else if (mNowSearch == CATEGORY) {
                        mSearchEdit.setHint(R.string.incategory);
                    }
                    else if (mNowSearch == OFFERS) {
                        mSearchEdit.setHint(R.string.inoffers);
                    }
                    else {
                        mSearchEdit.setHint(R.string.incollect);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        mSearchBtn = (ImageView) v.findViewById(R.id.search);
        mSearchBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field once and copies it into the current tab's own key, so a later
                // tab switch restores it. On a network tab a blank key clears the list without a
                // request. When offline, a tip is shown and the tab key is left as it was: offline
                // on the shop tab with the text shoes leaves mShopKey unchanged.
                mSearchKey = mSearchEdit.getText().toString();
                switch (mNowSearch) {
                    case SHOP:
                        if (ConnectionUtil.getInstance().isConnected()) {
                            mShopKey = mSearchKey;
                            if (!StringUtils.isBlank(mShopKey)) {
                                getShopList(mShopKey);
                            }
                            else {
                                // Passing null with code 0 empties the shop list and shows its
                                // empty image without any tip.
                                showShopData(null, 0);
                            }
                        } else {
                            showTipsDialog(getResources().getString(R.string.no_network_tips));
                        }
                        break;
                    case CATEGORY:
                        if (ConnectionUtil.getInstance().isConnected()) {
                            mCategoryKey = mSearchKey;
                            if (!StringUtils.isBlank(mCategoryKey)) {
                                getShopCategory(mCategoryKey);
                            }
                            else {
                                showCategoryData(null, 0);
                            }
                        } else {
                            showTipsDialog(getResources().getString(R.string.no_network_tips));
                        }
                        break;
                    case OFFERS:
                        if (ConnectionUtil.getInstance().isConnected()) {
                            mOffersKey = mSearchKey;
                            if (!StringUtils.isBlank(mOffersKey)) {
                                getOffersList(mOffersKey);
                            }
                            else {
                                showOffersData(null, 0);
                            }
                        } else {
                            showTipsDialog(getResources().getString(R.string.no_network_tips));
                        }
                        break;
                    case FAVORITE:
                        // Favorites come from the local cache, so this case skips the connection
                        // check, and a blank key lists every favorite.
                        mFavoriteKey = mSearchKey;
                        getFavorite(mFavoriteKey);
                        break;
                    default:
                        break;
                }
                // Runs for every tab, including when a tip was shown instead of a search.
                hideSystemKeyBoard();
            }

        });

        mShopBtn = (TextView) v.findViewById(R.id.btn_shop);
        mShopBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the click even when the shop tab is already showing; the swap below runs
                // only on a change of tab.
                StatisticsAgent.onEvent(Page.Search.getValue(), Event.Shop_Search_Button_Clicked.getValue());
                // The Integer tag is unboxed for the compare. initView sets it before any button
                // can be clicked.
                if ((Integer) mContainer.getTag() != SHOP) {
                    mNowSearch = SHOP;
                    mContainer.removeAllViews();
                    mContainer.addView(mShopView);
                    mContainer.setTag(SHOP);
                    resetButtonBackground(SHOP);
                    onPageSelected(SHOP);
                    // Puts the tab's saved key back in the field, or empties the field and shows
                    // the tab's hint. The caret goes to the end of the text, and mSearchKey
                    // follows so it matches the visible text.
                    if (mShopKey == "") {
                        mSearchEdit.setText("");
                        mSearchEdit.setHint(R.string.inshop);
                    }
                    else {
                        mSearchEdit.setText(mShopKey);
                    }
                    mSearchEdit.setSelection(mShopKey.length());
                    mSearchKey = mShopKey;
                }
            }
        });

        mCategoryBtn = (TextView) v.findViewById(R.id.btn_category);
        mCategoryBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsAgent.onEvent(Page.Search.getValue(), Event.Category_Search_Button_Clicked.getValue());
                // Same steps as the shop tab, using the category view, key and hint.
                if ((Integer) mContainer.getTag() != CATEGORY) {
                    mNowSearch = CATEGORY;
                    mContainer.removeAllViews();
                    mContainer.addView(mCategoryView);
                    mContainer.setTag(CATEGORY);
                    resetButtonBackground(CATEGORY);
                    onPageSelected(CATEGORY);
                    if (mCategoryKey == "") {
                        mSearchEdit.setText("");
                        mSearchEdit.setHint(R.string.incategory);
                    }
                    else {
                        mSearchEdit.setText(mCategoryKey);
                    }
                    mSearchEdit.setSelection(mCategoryKey.length());
                    mSearchKey = mCategoryKey;
                }
            }
        });

        mOffersBtn = (TextView) v.findViewById(R.id.btn_offers);
        mOffersBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsAgent.onEvent(Page.Search.getValue(), Event.Sales_Promotion_Search_Button_Clicked.getValue());
                // Same steps as the shop tab, using the offers view, key and hint.
                if ((Integer) mContainer.getTag() != OFFERS) {
                    mNowSearch = OFFERS;
                    mContainer.removeAllViews();
                    mContainer.addView(mOffersView);
                    mContainer.setTag(OFFERS);
                    resetButtonBackground(OFFERS);
                    onPageSelected(OFFERS);
                    if (mOffersKey == "") {
                        mSearchEdit.setText("");
                        mSearchEdit.setHint(R.string.inoffers);
                    }
                    else {
                        mSearchEdit.setText(mOffersKey);
                    }
                    mSearchEdit.setSelection(mOffersKey.length());
                    mSearchKey = mOffersKey;
                }
            }
        });

        mFavoriteBtn = (TextView) v.findViewById(R.id.btn_collect);
        mFavoriteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsAgent.onEvent(Page.Search.getValue(), Event.Favorite_Search_Button_Clicked.getValue());
                if ((Integer) mContainer.getTag() != FAVORITE) {
                    mNowSearch = FAVORITE;
                    mContainer.removeAllViews();
                    mContainer.addView(mFavoriteView);
                    mContainer.setTag(FAVORITE);
                    resetButtonBackground(FAVORITE);
                    onPageSelected(FAVORITE);
                    if (mFavoriteKey == "") {
                        mSearchEdit.setText("");
                        mSearchEdit.setHint(R.string.incollect);
                    }
                    else {
                        mSearchEdit.setText(mFavoriteKey);
                    }
                    mSearchEdit.setSelection(mFavoriteKey.length());
                    mSearchKey = mFavoriteKey;
                    // Loads the full favorite list at once only when the saved key is blank; with
                    // a key, the view keeps the results of that key's last search.
                    if (StringUtils.isBlank(mSearchKey)) {
                        getFavorite(mSearchKey);
                    }
                }
            }
        });

        // Shop is the first tab. The container tag set here is what the tab buttons compare
        // against.
        mContainer.addView(mShopView);
        mContainer.setTag(SHOP);

        mCursor = (ImageView) v.findViewById(R.id.movebtn);
        // Sizing and placing the cursor needs mCursor, so InitCursor runs last.
        InitCursor();
    }

    /**
     * Builds a GET to the search list URL with the shop search type, the mall id, the keyword and
     * the unique config key as uid. The parsed result goes to mHandler. The progress dialog shown
     * here is closed by showShopData on success and failure alike.
     */
    private void getShopList(String key) {
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        RequestParameter params = new RequestParameter();
        params.addParam("type", DataTypeEnum.SearchType.SHOP.getStringValue());
        params.addParam("mallId", Config.getInstance().getMallId());
        params.addParam("keyWord", key);
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(),
                "GET",
                "data",
                params);
        // Tagged SEARCH_SHOP so onDestroy can cancel it.
        message.setBelong(SEARCH_SHOP);
        message.setPriority(2);
        message.setForceRequest(true);
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                // Any exception while reading the Shops array or one of its rows leaves succ
                // false. One bad row therefore drops the whole result, and the handler gets
                // SEARCH_SHOP_FAIL with no code, which shows an empty list and no tip.
                boolean succ = false;
                JsonData jsonData = result.data;
                List<ShopListData> lists = new ArrayList<ShopListData>();
                try {
                    List<JsonElement> elements = jsonData.getArray("Shops");
                    for (JsonElement element : elements) {
                        ShopListData shop = new ShopListData();
                        shop.id = element.get("ID").getValue();
                        shop.name = element.get("Name").getValue();
                        // parseBoolean yields true only for the text true, in any case; every
                        // other value reads as false.
                        shop.hasOffers = Boolean.parseBoolean(element
                                .get("HasOffers").getValue());
                        shop.comment = element.get("Comment").getValue();
                        shop.picUrlBase = element.get("PicUrlBase").getValue();
                        shop.picture.setPicture(shop.picUrlBase,
                                element.get("ImageUrl").getValue());
                        lists.add(shop);
                    }
                    succ = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                // A FAIL message is taken first and replaced only on success, so exactly one
                // message is sent either way.
                Message msg = mHandler.obtainMessage(SEARCH_SHOP_FAIL);
                if (succ) {
                    msg = mHandler.obtainMessage(SEARCH_SHOP_SUCC);
                    msg.obj = lists;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFail(RequestFailResult result) {
                // The request error code travels in obj as an Integer, which handleMessage unboxes
                // for showShopData.
                mHandler.obtainMessage(SEARCH_SHOP_FAIL,
                        result.ex.getCode()).sendToTarget();
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Fills the shop list from a result, or clears it on failure, and closes the progress dialog
     * in both cases. The ListView is looked up once and cached in mShopView's tag. The adapter is
     * created on first use with mHandler, so its rows can ask for picture downloads.
     */
    private void showShopData(ArrayList<ShopListData> lists, int errCode) {
        ListView dataView = (ListView) mShopView.getTag();
        ImageView noDataView = (ImageView) mShopView.findViewById(R.id.nodata_view);
        if (dataView == null) {
            dataView = (ListView) mShopView.findViewById(R.id.listView);
            mShopView.setTag(dataView);
        }
        ShopListAdapter adapter = (ShopListAdapter) dataView.getAdapter();
        if (adapter == null) {
            adapter = new ShopListAdapter(getActivity(), null, "search", mHandler);
            adapter.setFragmentReplaceController(mFragmentController);
            adapter.setSelectedMark();
            adapter.setParent(this);
            dataView.setAdapter(adapter);
        }

        cancelProgressDialog();
        if (lists != null) {
            adapter.setData(lists);
            // Scrolls to the top so each new search starts at its first row.
            dataView.setSelection(0);
        }
        else {
            adapter.setData(new ArrayList<ShopListData>());
            // With no list, code 501 shows the no-network tip and any other positive code shows
            // the data-error tip. Code 0, from a parse failure or a blank keyword, shows no tip.
            if (errCode > 0) {
                String alertMsg;
                if (errCode == 501) {
                    alertMsg = getResources().getString(R.string.no_network_tips);
                }
                else {
                    alertMsg = getResources().getString(R.string.access_data_exception);
                }
                showTipsDialog(alertMsg);
            }
        }
        // The empty-state image shows exactly when the adapter ends up with no rows.
        if (adapter.getCount() > 0) {
            dataView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
        else {
            dataView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads one shop picture to picture.pictureLocal through a temporary file. A success posts
     * GET_SHOP_PICTURE with no obj, which redraws the shop list. A 404 posts nothing, and any
     * other failure posts the picture as obj.
     */
    private void getShopListImage(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl,
                "GET",
                "image",
                new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("search");
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_SHOP_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
                if (result.ex.getCode() != 404) {
                    mHandler.obtainMessage(GET_SHOP_PICTURE, picture)
                            .sendToTarget();
                }
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Same request as getShopList, with the category search type and the SEARCH_CATEGORY tag. Rows
     * come from the ShopCategories array.
     */
    private void getShopCategory(String key) {
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        RequestParameter params = new RequestParameter();
        params.addParam("type", DataTypeEnum.SearchType.CATEGORY.getStringValue());
        params.addParam("mallId", Config.getInstance().getMallId());
        params.addParam("keyWord", key);
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(),
                "GET",
                "data",
                params);
        message.setBelong(SEARCH_CATEGORY);
        message.setPriority(2);
        message.setForceRequest(true);
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean succ = false;
                JsonData jsonData = result.data;
                ArrayList<ShopCategory> lists = new ArrayList<ShopCategory>();
                try {
                    List<JsonElement> elements = jsonData
                            .getArray("ShopCategories");
                    for (JsonElement element : elements) {
                        ShopCategory category = new ShopCategory();
                        category.id = element.get("ID").getValue();
                        category.name = element.get("Name").getValue();
                        // HasChildCategory becomes true only for the text true, in any case.
                        category.hasChildCategory = Boolean
                                .parseBoolean(element.get("HasChildCategory")
                                        .getValue());
                        category.picUrlBase = element.get("PicUrlBase").getValue();
                        category.picture.setPicture(category.picUrlBase,
                                element.get("ImageUrl").getValue());
                        lists.add(category);
                    }
                    succ = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                Message msg = mHandler.obtainMessage(SEARCH_CATEGORY_FAIL);
                if (succ) {
                    msg = mHandler.obtainMessage(SEARCH_CATEGORY_SUCC);
                    msg.obj = lists;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFail(RequestFailResult result) {
                mHandler.obtainMessage(SEARCH_CATEGORY_FAIL,
                        result.ex.getCode()).sendToTarget();
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Category counterpart of showShopData, with the same tip and empty-state rules; its adapter
     * also gets mHandler for picture requests.
     */
    private void showCategoryData(ArrayList<ShopCategory> lists, int errCode) {
        ListView dataView = (ListView) mCategoryView.getTag();
        ImageView noDataView = (ImageView) mCategoryView.findViewById(R.id.nodata_view);
        if (dataView == null) {
            dataView = (ListView) mCategoryView.findViewById(R.id.listView);
            mCategoryView.setTag(dataView);
        }
        ShopCategoryAdapter adapter = (ShopCategoryAdapter) dataView
                .getAdapter();
        if (adapter == null) {
            adapter = new ShopCategoryAdapter(getActivity(), null, "search", mHandler);
            adapter.setFragmentReplaceController(mFragmentController);
            adapter.setSelectedMark();
            adapter.setParent(this);
            dataView.setAdapter(adapter);
        }

        cancelProgressDialog();
        if (lists != null) {
            adapter.setData(lists);
            dataView.setSelection(0);
        }
        else {
            adapter.setData(new ArrayList<ShopCategory>());
            if (errCode > 0) {
                String alertMsg;
                if (errCode == 501) {
                    alertMsg = getResources().getString(R.string.no_network_tips);
                }
                else {
                    alertMsg = getResources().getString(R.string.access_data_exception);
                }
                showTipsDialog(alertMsg);
            }
        }
        if (adapter.getCount() > 0) {
            dataView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
        else {
            dataView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Category version of getShopListImage; a success refreshes the category list through
     * GET_CATEGORY_PICTURE.
     */
    private void getShopCategoryImage(final Picture picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl,
                "GET",
                "image",
                new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("search");
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_CATEGORY_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
                if (result.ex.getCode() != 404) {
                    mHandler.obtainMessage(GET_CATEGORY_PICTURE, picture)
                            .sendToTarget();
                }
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Offer search: the same request shape with the offers search type and the SEARCH_OFFERS tag.
     * Rows are parsed from the Events array.
     */
    private void getOffersList(String key) {
        if (ConnectionUtil.getInstance().isConnected()) {
            showProgressDialog();
        }
        RequestParameter params = new RequestParameter();
        params.addParam("type", DataTypeEnum.SearchType.OFFERS.getStringValue());
        params.addParam("mallId", Config.getInstance().getMallId());
        params.addParam("keyWord", key);
        params.addParam("uid", Config.getInstance().getUniqueConfig().getKey());
        RequestMessage message = new RequestMessage(Config.getInstance().getSearchListUrl(),
                "GET",
                "data",
                params);
        message.setBelong(SEARCH_OFFERS);
        message.setPriority(2);
        message.setForceRequest(true);
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                boolean succ = false;
                JsonData jsonData = result.data;
                List<Offers> listOffers = new ArrayList<Offers>();
                try {
                    List<JsonElement> elements = jsonData.getArray("Events");
                    for (JsonElement element : elements) {
                        Offers offers = new Offers();
                        offers.id = element.get("ID").getValue();
                        offers.eventType = element.get("EventType").getValue();
                        offers.startDate = element.get("StartDate").getValue();
                        offers.endDate = element.get("EndDate").getValue();
                        offers.subject = element.get("Subject").getValue();
                        // main_title is filled from Subject; no separate title field is read.
                        offers.main_title = offers.subject;
                        offers.hosterId = element.get("HosterId").getValue();
                        offers.picUrlBase = element.get("PicUrlBase").getValue();
                        // Offers take their picture from LogoUrl rather than ImageUrl.
                        offers.picture.setPicture(offers.picUrlBase,
                                element.get("LogoUrl").getValue());
                        listOffers.add(offers);
                    }
                    succ = true;
                } catch (Exception e) {
                    Log.e(TAG, "parse jsonData failed");
                }
                Message msg = mHandler.obtainMessage(SEARCH_OFFERS_FAIL);
                if (succ) {
                    msg = mHandler.obtainMessage(SEARCH_OFFERS_SUCC);
                    msg.obj = listOffers;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFail(RequestFailResult result) {
                mHandler.obtainMessage(SEARCH_OFFERS_FAIL,
                        result.ex.getCode()).sendToTarget();
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Offer counterpart of showShopData, with the same tip and empty-state rules.
     */
    private void showOffersData(ArrayList<Offers> lists, int errCode) {
        ListView dataView = (ListView) mOffersView.getTag();
        ImageView noDataView = (ImageView) mOffersView.findViewById(R.id.nodata_view);
        if (dataView == null) {
            dataView = (ListView) mOffersView.findViewById(R.id.listView);
            mOffersView.setTag(dataView);
        }
        OffersAdapter adapter = (OffersAdapter) dataView
                .getAdapter();
        if (adapter == null) {
            adapter = new OffersAdapter(getActivity(), null, "search", mHandler);
            adapter.setFragmentReplaceController(mFragmentController);
            adapter.setSelectedMark();
            adapter.setParent(this);
            dataView.setAdapter(adapter);
        }

        cancelProgressDialog();
        // OffersAdapter.setData appends, so the last search's rows are cleared first
        adapter.clearData();
        if (lists != null) {
            adapter.setData(lists);
            dataView.setSelection(0);
        }
        else {
            // After the clear, setting an empty list leaves zero rows, so the empty-state image
            // shows.
            adapter.setData(new ArrayList<Offers>());
            if (errCode > 0) {
                String alertMsg;
                if (errCode == 501) {
                    alertMsg = getResources().getString(R.string.no_network_tips);
                }
                else {
                    alertMsg = getResources().getString(R.string.access_data_exception);
                }
                showTipsDialog(alertMsg);
            }
        }
        if (adapter.getCount() > 0) {
            dataView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
        else {
            dataView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offer version of getShopListImage. It takes a PictureOffers, which is the type the
     * R.id.getoff_picture case casts obj to.
     */
    private void getOffersImage(final PictureOffers picture) {
        RequestMessage message = new RequestMessage(picture.pictureUrl,
                "GET",
                "image",
                new RequestParameter());
        message.setLocalFileWithTmp(picture.pictureLocal);
        message.setBelong("search");
        RequestDataListener listener = new RequestDataListener() {

            @Override
            public void onSuccess(RequestSuccessResult result) {
                mHandler.obtainMessage(GET_OFFERS_PICTURE).sendToTarget();
            }

            @Override
            public void onFail(RequestFailResult result) {
                if (result.ex.getCode() != 404) {
                    mHandler.obtainMessage(GET_OFFERS_PICTURE, picture)
                            .sendToTarget();
                }
            }

        };
        Net.getInstance().get(message, listener);
    }

    /**
     * Shows favorite rows using the same lazy ListView and adapter setup as the other tabs. There
     * is no progress dialog or error tip because the data is local. lists must not be null;
     * getFavorite always passes a new list.
     */
    private void showFavoriteData(ArrayList<ShopListData> lists) {
        ListView dataView = (ListView) mFavoriteView.getTag();
        ImageView noDataView = (ImageView) mFavoriteView.findViewById(R.id.nodata_view);
        if (dataView == null) {
            dataView = (ListView) mFavoriteView.findViewById(R.id.listView);
            mFavoriteView.setTag(dataView);
        }
        ShopListAdapter adapter = (ShopListAdapter) dataView
                .getAdapter();
        if (adapter == null) {
            adapter = new ShopListAdapter(getActivity(), null, "search", mHandler);
            adapter.setFragmentReplaceController(mFragmentController);
            adapter.setSelectedMark();
            adapter.setParent(this);
            dataView.setAdapter(adapter);
        }
        adapter.setData(lists);
        // Scrolls back to the first row for each new result.
        dataView.setSelection(0);
        if (adapter.getCount() > 0) {
            dataView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.INVISIBLE);
        }
        else {
            dataView.setVisibility(View.INVISIBLE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Filters the cached favorite shops by a case-sensitive substring match on the name or the
     * introduction; a blank key keeps all of them. For the key tea, a shop named Green tea
     * matches, while one named Tea Room matches only if its introduction contains tea. Each match
     * becomes a ShopListData row, and comment is left unset.
     */
    private void getFavorite(String key) {
        ArrayList<ShopInfo> shops = Cache.getInstance().readShopFavorite();
        ArrayList<ShopInfo> filterShops = new ArrayList<ShopInfo>();
        if (!StringUtils.isBlank(key)) {
            for (ShopInfo shop : shops) {
                if (shop.name.contains(key) || shop.introduction.contains(key)) {
                    filterShops.add(shop);
                }
            }
        }
        else {
            filterShops.addAll(shops);
        }
        ArrayList<ShopListData> lists = new ArrayList<ShopListData>();
        for (int i = 0; i < filterShops.size(); i++) {
            ShopInfo shop = filterShops.get(i);
            ShopListData listData = new ShopListData();
            listData.id = shop.id;
            listData.name = shop.name;
            listData.hasOffers = shop.hasOffers;
            listData.picUrlBase = shop.picUrlBase;
            // Assigns the same picture object rather than a copy, so the row and the cached shop
            // refer to one picture.
            listData.picture = shop.logo;
            lists.add(listData);
        }
        showFavoriteData(lists);
    }

    /**
     * Receives every result and picture message from the request listeners and the adapters, and
     * updates the views in handleMessage. As a no-argument Handler built with the fragment, it
     * uses the looper of the thread that created the fragment.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Success cases pass 0, so they never show a tip.
            int errCode = 0;
            switch (msg.what) {
                case SEARCH_SHOP_SUCC:
                    // The cast is unchecked; the listeners put ArrayList instances in obj.
                    showShopData((ArrayList<ShopListData>) msg.obj, 0);
                    break;
                case SEARCH_SHOP_FAIL:
                    // a parse failure carries no error code
                    errCode = msg.obj != null ? (Integer) msg.obj : 0;
                    showShopData(null, errCode);
                    break;
                case SEARCH_CATEGORY_SUCC:
                    showCategoryData((ArrayList<ShopCategory>) msg.obj, 0);
                    break;
                case SEARCH_CATEGORY_FAIL:
                    errCode = msg.obj != null ? (Integer) msg.obj : 0;
                    showCategoryData(null, errCode);
                    break;
                    
                case SEARCH_OFFERS_SUCC:
                    showOffersData((ArrayList<Offers>) msg.obj, 0);
                    break;
                case SEARCH_OFFERS_FAIL:
                    errCode = msg.obj != null ? (Integer) msg.obj : 0;
                    showOffersData(null, errCode);
                    break;
                    
                case GET_SHOP_PICTURE:
                    // only a finished download (no obj) has a picture to show
                    if (msg.obj == null) {
                        // The ListView and adapter were cached by showShopData;
                        // notifyDataSetChanged redraws the rows so the downloaded file can appear.
                        ListView dataView = (ListView) mShopView.getTag();
                        ShopListAdapter adapter = (ShopListAdapter) dataView
                                .getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case GET_CATEGORY_PICTURE:
                    if (msg.obj == null) {
                        ListView dataView = (ListView) mCategoryView.getTag();
                        ShopCategoryAdapter adapter = (ShopCategoryAdapter) dataView
                                .getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case GET_OFFERS_PICTURE:
                    if (msg.obj == null) {
                        ListView dataView = (ListView) mOffersView.getTag();
                        OffersAdapter adapter = (OffersAdapter) dataView
                                .getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                    break;
               // These three codes are resource ids rather than the constants above, so they
               // cannot clash with the small numbers 1 to 9. No code in this class posts them;
               // mHandler is handed to each adapter, and a Picture (PictureOffers for offers) is
               // expected in obj.
               case R.id.getshop_picture:
                   // obj must hold a Picture; a null obj fails on its first field read in
                   // getShopListImage.
                   getShopListImage((Picture)msg.obj);
                   break;
               case R.id.getcat_picture:
                   getShopCategoryImage((Picture)msg.obj);
                   break;
               case R.id.getoff_picture:
                   getOffersImage((PictureOffers)msg.obj);
                   break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows msg in the shared tips dialog unless that dialog is already showing, in which case the
     * new message is dropped.
     */
    private void showTipsDialog(String msg) {
        if (mTipsDlg == null) {
            mTipsDlg = MyTipsDialog.newInstance();
        }
        
        if (!mTipsDlg.isAdded()) {
            mTipsDlg.setTips(msg);
            mTipsDlg.show(getFragmentManager(), "MyTipsialog");
        }
    }
    
    /**
     * dismissAllowingStateLoss lets this run from onPause without the exception a plain dismiss
     * can throw after state has been saved.
     */
    protected void cancelTipsDialog() {
        if (mTipsDlg != null && mTipsDlg.isAdded()) {
            mTipsDlg.dismissAllowingStateLoss();
        }
    }
    
    /**
     * Slides the cursor from the current tab's cell to the cell of page over 200 ms, and fillAfter
     * keeps it there. Each offset is mCursorW * index + mCursorW / 2 - mWidthMove / 2, which
     * centers the image in the cell. With a 720-pixel screen and a 60-pixel image, moving from tab
     * 0 to tab 2 goes from 60 to 420. mCurrIndex is updated last because the start offset needs
     * the old tab.
     */
    public void onPageSelected(int page) {
        Animation animation = new TranslateAnimation(mCursorW * mCurrIndex
                + mCursorW / 2 - mWidthMove / 2, mCursorW * page + mCursorW / 2
                - mWidthMove / 2, 0.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(200L);
        mCursor.startAnimation(animation);
        mCurrIndex = page;
    }

    /**
     * Sets the cursor width to a quarter of the screen, one cell per tab; 1080 pixels gives 270. A
     * 1 ms animation held by fillAfter then jumps the cursor to the cell of mCurrIndex. On
     * reattach, mCurrIndex still holds the last selected tab. The cast requires the cursor's
     * parent to be a LinearLayout.
     */
    private void InitCursor() {
        mCursorW = ScreenUtil.getWidth() / 4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCursor
                .getLayoutParams();
        lp.width = mCursorW;
        mCursor.setLayoutParams(lp);
        Animation animation = new TranslateAnimation(0.0F, mCursorW
                * mCurrIndex + mCursorW / 2 - mWidthMove / 2, 0.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(1L);
        mCursor.startAnimation(animation);
    }

    /**
     * Gives all four buttons the normal background, then gives the selected one the highlighted
     * background. Any index other than SHOP, CATEGORY or OFFERS highlights the favorite button.
     */
    private void resetButtonBackground(int index) {
        mShopBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.buttonbgcolor));
        mCategoryBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.buttonbgcolor));
        mOffersBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.buttonbgcolor));
        mFavoriteBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.buttonbgcolor));

        if (index == SHOP) {
            mShopBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.buttonbgcolorbg));
        }
        else if (index == CATEGORY) {
            mCategoryBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.buttonbgcolorbg));
        }
        else if (index == OFFERS) {
            mOffersBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.buttonbgcolorbg));
        }
        else {
            mFavoriteBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.buttonbgcolorbg));
        }
    }

    /**
     * Hides the soft keyboard using the window token of the root kept by setCustomView, so it
     * needs that root and a host activity.
     */
    public void hideSystemKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCustomView().getWindowToken(), 0);
    }

    /**
     * Must be called before onCreateView, which uses the controller right away.
     */
    public void setTitleController(TitleController c) {
        mTitleController = c;
    }
    
    /**
     * Should be set before results are first shown, since adapters receive it only when they are
     * created.
     */
    public void setFragmentReplaceController(FragmentReplaceController c) {
        mFragmentController = c;
    }
    
    public void setFragmentBackController(FragmentBackController c) {
        mFragmentBackController = c;
    }
    
}
