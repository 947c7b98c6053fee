/*
 * Hosts the app's single-activity UI: a bottom bar for four tabs (home, search, offers, map) sits
 * over one content container, and each page in it is a fragment swapped in by tag. Fragments
 * request navigation through two callback objects: mFragmentController moves forward, keyed by
 * current and target tag, and mFragmentBackController moves back, keyed by the page being left.
 * Each move detaches or removes the page being left and attaches or adds the target in one
 * FragmentTransaction. A group of int and String fields (mSubTab, mHomeShelf, mSearchShelfTab,
 * mOffersTab and their sub-page fields) records which page and which navigation chain are showing,
 * and every move both reads and rewrites them, so the order of those assignments matters. The
 * hardware back key goes through dispatchKeyEvent, which reads the same fields to pick a back
 * method; on the home root it needs two presses to release shared resources and finish.
 */
package net.bribetra.smartmallmobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.exception.AppExceptionHandler;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.base.FragmentActivityBase;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;
import net.bribetra.smartmallmobile.ui.unity.UnityInterface;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.statistics.StatisticsAgent;
import net.bribetra.statistics.exception.ExceptionCallbackHandler;

/**
 * Navigation state lives in plain private instance fields, set and read only by the methods and
 * inner classes of this activity; they start at the initial values shown here.
 */
public class MainFragmentActivity extends FragmentActivityBase {
	public static final String TAG = "MainFragmentActivity";
	/**
	 * Page name passed to MobclickAgent.onPageStart in onResume and to onPageEnd in onPause, so
	 * both calls bracket the same name.
	 */
	private final String mPageName = "MainFragmentActivity";
	/**
	 * Tab indices 0–3 follow the order tabs are added in initView and the indicator children read
	 * by switchBottomIcon. They also appear as mSubTab values. Every *_IDX constant compared
	 * against mSubTab must therefore stay distinct from all the others.
	 */
	public static final int HOME_TAB_IDX = 0;
	public static final int SEARCH_TAB_IDX = 1;
	public static final int OFFERS_TAB_IDX = 2;
	public static final int MAP_TAB_IDX = 3;
	
	/**
	 * Values stored in mSearchSubTab, alongside OFFERS_INFO_IDX, OFFERS_INFO_SUB_IDX and
	 * ELECTRONIC_COMMERCE_IDX. doChangeTab reads this field to reopen a search sub page after a
	 * tab switch.
	 */
	public static final int SEARCH_SHOPINFO_IDX =21;
	public static final int SEARCH_SECOND_IDX =22;
	public static final int SEARCH_LIST_IDX =23;
	
	/**
	 * Also the mSubTab value for an offers info page reached from either the offers shelf or
	 * search, so the back handling for it checks mSearchShelfTab to tell the two apart.
	 */
	public static final int OFFERS_INFO_IDX =31;
	public static final int OFFERS_INFO_SUB_IDX =32;
	
	/**
	 * mSubTab and mMapSubTab take this value whenever the map shows, including after a plain map
	 * tab tap, so back from any map view goes through the MAP_SUB_IDX branch of dispatchKeyEvent
	 * or through receiveIsBackKeyConsumed.
	 */
	public static final int MAP_SUB_IDX = 41;
	/**
	 * The mHomeShelf value that marks the home chain as active. Methods shared with search (second
	 * category, shop list, shop info, electronic commerce, map) use the plain tags when it is set
	 * and the "_search" tags otherwise; -100, -1 and 0 all count as not set.
	 */
	public static final int HOMESHELF_IDX=1000;
	/**
	 * OFFERS_SHELF_TAB_IDX is the active value of mOffersTab, whose idle value is 9.
	 * OFFERS_INFO_TAB_IDX and OFFERS_SUBINFO_TAB_IDX mark offers sub pages in mOffersSubTab, where
	 * 9 means the offers root.
	 */
	public static final int OFFERS_SHELF_TAB_IDX = 99;
	public static final int OFFERS_INFO_TAB_IDX = 91;
	public static final int OFFERS_SUBINFO_TAB_IDX = 92;//offers info sub
	
	/**
	 * mSubTab values for the food chain food_category, food_list, food_info. It is opened from
	 * home, has no search copies, and back steps up one level at a time.
	 */
	public static final int FOOD_CATEGORY_IDX = 121;
	public static final int FOOD_LIST_IDX = 122;
	public static final int FOOD_INFO_IDX = 123;
	/**
	 * mSubTab values for the shop chain. Home and search both reuse these values, so back routing
	 * tells the chains apart by mSearchShelfTab and mHomeShelf rather than by mSubTab.
	 */
	public static final int SHOP_FIRST_CATEGORY_IDX = 111;
	public static final int SHOP_SECOND_CATEGORY_IDX = 112;
	public static final int SHOP_LIST_IDX = 113;
	public static final int SHOP_INFO_IDX = 114;
	
	/**
	 * Set in mSubTab, and also in mSearchSubTab when the page opens outside the home chain, so a
	 * later search tab tap can restore electronic_commerce_search.
	 */
	public static final int ELECTRONIC_COMMERCE_IDX = 115;
	public static final int YUNGOU_IDX = 117;
	public static final int FOOD_ELECTRONIC_COMMERCE_IDX = 116;
	/**
	 * mall_info opens from home and returns home on back; when the map was opened from it,
	 * receiveIsBackKeyConsumed returns to it through backToMallInfoFragment.
	 */
	public static final int MALL_INFO_IDX = 131;
	/**
	 * Parking chain park_info, selection_park_space, parking_space, then one of the two
	 * stoprecording pages. dispatchKeyEvent and mFragmentBackController both step back one level,
	 * and both stoprecording pages return to parking_space.
	 */
	public static final int PARK_INFO_IDX = 1311;
	public static final int SELECTION_PARKING_IDX = 1312;
	public static final int PARKING_SPACE_IDX = 1313;
	public static final int STOPRECODINGAPAY_IDX = 1314;
	public static final int STOPRECODINGPAY_LIST_IDX = 1315;
	
	/**
	 * The QR and membership pages open from home and return home on back.
	 */
	public static final int QR_INFO_IDX = 151;
	public static final int MEMBERSHIP_INFO_IDX = 161;
	
	/**
	 * Member chain below membership_info: loading_page leads to registration_page or
	 * personal_info_page, and personal_info_page leads to change_pwd_page or coupons_page. Each
	 * back step returns one level, and loading_page and personal_info_page both return to
	 * membership_info.
	 */
	public static final int LOADING_PAGE_IDX = 1610;
	public static final int REGISTRATION_PAGE_IDX = 1611;
	public static final int PERSONALINFO_PAGE_IDX = 1612;
	public static final int CHANGEPWD_PAGE_IDX = 1613;
	public static final int COUPONS_PAGE_IDX = 1614;
	
	/**
	 * Events chain events_list, events_info, events_info_sub, opened from home; back walks it one
	 * level at a time and leaves events_list for home.
	 */
	public static final int EVENTS_LIST_IDX = 141;
	public static final int EVENTS_INFO_IDX = 142;
	public static final int EVENTS_INFO_SUB_IDX = 143;
	
	public static final int TAB_COUNT = 4;
	
	/**
	 * Standalone bottom buttons with click listeners; resetButtonBackground swaps their
	 * backgrounds. They are separate from the TabHost indicators, whose images switchBottomIcon
	 * swaps.
	 */
	private ImageView mHomeBtn;
	private ImageView mSearchBtn;
	private ImageView mOffersBtn;
	private ImageView mMapBtn;
	/**
	 * Application context, passed to MobclickAgent.onPause and onResume.
	 */
	private Context mContext;
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	/**
	 * TitleFragment declared in the layout. Its TitleController is handed to every page fragment
	 * this activity creates, so all pages drive the same title bar.
	 */
	private TitleFragment mTitleFt;
	private FragmentManager mFragmentMn;
	private TitleFragment.TitleController mTitleController;
	/**
	 * Created on first need by showTipsDialog and reused afterwards; cancelTipsDialog dismisses it
	 * in onPause.
	 */
	private MyTipsDialog mTipsDlg = null;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; onCreate hands it to ConnectionUtil's connectivity receiver.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Lock held only by doChangeTab. The other navigation methods change the same fields without
	 * taking it.
	 */
	private Object mSync = new Object();
	
	/**
	 * Tab index recorded after each tab change. dispatchKeyEvent compares it with HOME_TAB_IDX on
	 * a root page to choose between returning home and the two-press exit.
	 */
	private int mBeforeTab = -1;
	/**
	 * Index of the highlighted tab, -1 until the first doChangeTab. isSameFragment compares
	 * against it, and back methods that reopen a home page set it to HOME_TAB_IDX.
	 */
	private int mCurrentTab = -1;
	/**
	 * The page now in R.id.content, as one of the *_IDX values, with -1 for the home root. Forward
	 * methods write it before building their transaction, and several back methods read it first
	 * to learn which fragment to take off before overwriting it.
	 */
	private int mSubTab = -1;
	/**
	 * MAP_SUB_IDX while the map is the page in view, -1 once it is left; doChangeTab("map")
	 * returns early when it is set and the map fragment exists.
	 */
	private int mMapSubTab = -1;
	/**
	 * Mirrors mSubTab while a home-chain page is in view; backToHomeFragment and
	 * doChangeTab("home") reset it to -1.
	 */
	private int mHomeSubTab = -1;
	/**
	 * 9 while the offers shelf is idle and OFFERS_SHELF_TAB_IDX while it is active. Besides
	 * guarding sub-page restore in doChangeTab, it picks between the offers_info and
	 * offers_info_search copies in the offers info methods.
	 */
	private int mOffersTab = 9;
	/**
	 * Offers sub page to restore on the next offers tab tap: OFFERS_INFO_TAB_IDX or
	 * OFFERS_SUBINFO_TAB_IDX, 9 at the offers root, -1 before any offers visit.
	 */
	private int mOffersSubTab = -1;
	/**
	 * Marks whether the home chain is active. HOMESHELF_IDX selects plain fragment tags in the
	 * shared methods; tab switches set -100, opening the map from a non-home page sets -1, and
	 * backToHomeFragment sets 0, and all three select the "_search" tags.
	 */
	private int mHomeShelf = -100;
	/**
	 * Cleared to -1 when the search root is shown by replaceSearchFragment or by the search-root
	 * branch of doChangeTab, so the next search tab tap opens the root instead of a saved page.
	 */
	private int mSearchSubTab = -1;
	/**
	 * SEARCH_TAB_IDX while the search chain is active, -1 otherwise. Back routing checks it before
	 * mHomeShelf, so while it is set a shared page such as shop_list returns along the search
	 * chain.
	 */
	private int mSearchShelfTab = -1;
	/**
	 * SHOP_LIST_IDX when the search shop info came from the search shop list, SEARCH_TAB_IDX when
	 * it came straight from search; back from shop info uses it to return to the list or to the
	 * search root.
	 */
	private int mSearchShopInfoBackWho = -1;
	/**
	 * SHOP_SECOND_CATEGORY_IDX when the search shop list was opened directly from search, -1 when
	 * it came from the search second category. Back from the list goes to replaceSearchFragment
	 * for the first value and to backToShopSecondFragment for any other.
	 */
	private int mSearchShopListBackWho = -1;
	/**
	 * Holds the backName the map was opened with. It is cleared on return from the map to an info
	 * page, and on return to the map from a shop picked there.
	 */
	private String mMapBefTag ="";
	/**
	 * Tag of the category page that opened the shop list, "shop_first_category" or
	 * "shop_second_category"; an opener of "search" leaves it unchanged. Back from a non-search
	 * shop list uses it to pick the category page.
	 */
	private String mShopListBackwho ="";
	/**
	 * Where shop info was entered from: "shop_list", "search", "map" or "shop_first_category". The
	 * "map" value sends back from a map-opened shop info to the map.
	 */
	private String mShopinfoBackwho ="";
	private String mSaveShopSecBackName ="";
	private String mSaveOffersBackName ="";
	
	/**
	 * Armed by the first back press on the home root; the next root press exits. Cleared by each
	 * doChangeTab call and after each sub-page back press.
	 */
	private boolean mOnceBackDown = false;
	/**
	 * Set on the back key-down. The key-up is acted on only when this is set, so a key-up whose
	 * key-down did not reach this activity is passed to super untouched.
	 */
	private boolean mIsKeyBackDown = false; 
	

	/**
	 * Sets up statistics before the layout, then views and navigation; the connectivity receiver
	 * is registered last, after initView has already checked connectivity once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		StatisticsAgent.setContext(this.getApplicationContext());
		// When the statistics agent reports an exception, MyExceptionCallbackHandler runs
		// AppExceptionHandler on a new thread.
		StatisticsAgent.setExceptionCallbackHandler(new MyExceptionCallbackHandler());
		// UID for statistics: the configured unique key, or the phone MAC from Config when that
		// key equals the empty string.
		String key = Config.getInstance().getUniqueConfig().getKey();
		if (key.equals("")) {
			key = Config.getInstance().getPhone().MAC;
		}
		StatisticsAgent.setUID(key);
		// requestWindowFeature has to run before setContentView; Android throws if a window
		// feature is requested after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setSelfName(MainFragmentActivity.class.getSimpleName());
		UnityInterface.setContext(this.getApplicationContext());
		setContentView(R.layout.activity_main);
		// initView needs the inflated layout, because it looks up the title fragment and all views
		// by id.
		initView();
		
		// Registers with mHandler; the receiver is unregistered in the exit path of
		// dispatchKeyEvent.
		ConnectionUtil.getInstance().registerConnectionReceiver(mHandler);
	}
	
	/**
	 * Ends the analytics page and session begun in onResume and takes down the tips dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
		// Dismissal allows state loss, since onPause can run just before instance state is saved.
		cancelTipsDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Page start and session resume here are paired with the page end and pause calls in
		// onPause.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wires the bottom buttons and the TabHost, shows the home page and warns when offline. The
	 * TabHost supplies only the indicator row: each tab's content is a DummyTabContent, while real
	 * pages go into R.id.content through fragment transactions.
	 */
	private void initView() {
		mFragmentMn = getSupportFragmentManager();
		mTitleFt = (TitleFragment) mFragmentMn.findFragmentById(R.id.title);
		// Taken once and shared: every page fragment created later receives this same
		// TitleController.
		mTitleController = mTitleFt.getTitleController();
		mHomeBtn = (ImageView) findViewById(R.id.home_btn);
		mSearchBtn = (ImageView) findViewById(R.id.search_btn);
		mOffersBtn = (ImageView) findViewById(R.id.offers_btn);
		mMapBtn = (ImageView) findViewById(R.id.map_btn);
		// Home starts highlighted, matching the doChangeTab("home") call below.
		resetButtonBackground(HOME_TAB_IDX);
		// Each listener carries its tab index, which OnClickbtn maps to a doChangeTab tag.
		mHomeBtn.setOnClickListener(new OnClickbtn(HOME_TAB_IDX));
		mSearchBtn.setOnClickListener(new OnClickbtn(SEARCH_TAB_IDX));
		mOffersBtn.setOnClickListener(new OnClickbtn(OFFERS_TAB_IDX));
		mMapBtn.setOnClickListener(new OnClickbtn(MAP_TAB_IDX));
		
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() is required before addTab when the TabHost is found by id rather than hosted by
		// a TabActivity.
		mTabHost.setup();
		mTabWidget = mTabHost.getTabWidget();
		// Runs before any tab is added. The TabWidget has no children yet, so switchBottomIcon's
		// null checks skip every indicator. mCurrentTab is still -1, so this is never treated as
		// the same tab.
		doChangeTab("home");
		
		// Tabs are added in the order home, search, offers, map, so TabWidget children 0 to 3 line
		// up with the *_TAB_IDX values switchBottomIcon uses.
		TabSpec home = mTabHost.newTabSpec("home");
		home.setIndicator(requestTabWidgetView(R.drawable.bottom_home_btn_n));
		// Placeholder content for the tab; nothing from the TabHost selection reaches doChangeTab
		// in this class, which is driven by the button listeners instead.
		home.setContent(new DummyTabContent(getBaseContext()));
		mTabHost.addTab(home);
		
		TabSpec search = mTabHost.newTabSpec("search");
		search.setIndicator(requestTabWidgetView(R.drawable.bottom_search_btn_n));
		search.setContent(new DummyTabContent(getBaseContext()));
		mTabHost.addTab(search);
		
		TabSpec offers = mTabHost.newTabSpec("offers");
		offers.setIndicator(requestTabWidgetView(R.drawable.bottom_offers_btn_n));
		offers.setContent(new DummyTabContent(getBaseContext()));
		mTabHost.addTab(offers);
		
		TabSpec map = mTabHost.newTabSpec("map");
		map.setIndicator(requestTabWidgetView(R.drawable.bottom_map_btn_n));
		map.setContent(new DummyTabContent(getBaseContext()));
		mTabHost.addTab(map);
		
		// Connectivity is checked once here; the tips dialog is shown at startup when not
		// connected.
		if (!ConnectionUtil.getInstance().isConnected()) {
			String tips = getString(R.string.no_network_tips);
			showTipsDialog(tips);
		}
	}

	/**
	 * Switches to one of the tab tags "home", "search", "offers" or "map", compared
	 * case-insensitively. It queues a detach for each known page fragment found by tag, then in
	 * the same transaction attaches or adds the target page and updates the state fields, so the
	 * single commit applies everything at once. A tag matching none of the four leaves every page
	 * detached and still commits. Runs under mSync.
	 */
	private void doChangeTab(String tab) {
		synchronized (mSync) {
			// Any tab change disarms the two-press exit.
			mOnceBackDown = false;
			// Skips work when the same tab is tapped while at its root. Example: home root showing
			// (mCurrentTab 0, mSubTab -1) and home tapped returns here; on mall_info (mSubTab 131)
			// the same tap rebuilds home. Offers never count as the same tab, and the search click
			// forces mCurrentTab to home first, so this skip does not apply to those two.
			if (isSameFragment(tab) && mSubTab == -1) {
				return;
			}
			
			// All lookups happen before any change, and every detach, attach and add below goes
			// through this one transaction.
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			// A lookup is null when that page was never added or was removed; detached pages are
			// still found by tag.
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			SearchFragment searchFt = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			OffersFragment offersFt = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			MapFragment mapFt = (MapFragment) mFragmentMn.findFragmentByTag("map");
			OffersInfoFragment offersInfoFt = (OffersInfoFragment) mFragmentMn.findFragmentByTag("offers_info");
			OffersInfoFragment offersInfosearchFt = (OffersInfoFragment) mFragmentMn.findFragmentByTag("offers_info_search");
			OffersInfoSubFragment offersInfoSubFt = (OffersInfoSubFragment) mFragmentMn.findFragmentByTag("offers_info_sub");
			OffersInfoSubFragment offersInfoSearchSubFt = (OffersInfoSubFragment) mFragmentMn.findFragmentByTag("offers_info_search_sub");
			MallInfoFragment mallInfoFt = (MallInfoFragment) mFragmentMn.findFragmentByTag("mall_info");
			ParkInfoFragment parkInfoFt = (ParkInfoFragment) mFragmentMn.findFragmentByTag("park_info");
			SelectionParkspaceFragment selectionParkFt = (SelectionParkspaceFragment) mFragmentMn.findFragmentByTag("selection_park_space");
			ParkingSpaceFragment parkingSpaceFt = (ParkingSpaceFragment) mFragmentMn.findFragmentByTag("parking_space");
			StoprecodingPayListFragment stopNPayFt = (StoprecodingPayListFragment) mFragmentMn.findFragmentByTag("stoprecording_n_pay");
			StoprecodingAPayFragment stopAPayFt = (StoprecodingAPayFragment) mFragmentMn.findFragmentByTag("stoprecording_a_pay");
			QrCodeFragment qrInfoFt = (QrCodeFragment) mFragmentMn
					.findFragmentByTag("qr_info");
			MembershipFragment membershipInfoFt = (MembershipFragment) mFragmentMn
					.findFragmentByTag("membership_info");
			ShopFirstCategory shopFirstFt = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			ShopSecondGategory shopSecondFt = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category");
			ShopSecondGategory shopSecondSearchFt = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			ShopListFragment shopListFt = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");
			ShopListFragment shopListSearchFt = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");
			ShopInfoFragment shopInfoFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce");
			ElectronicCommerceFragment electronicCommercesearch = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce_search");
			FoodElectronicCommerceFragment foodelectronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("food_electronic_commerce");
			ShopInfoFragment shopInfo_searchFt = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			EventsFragment eventsFt = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			EventsInfoFragment eventsInfoFt = (EventsInfoFragment) mFragmentMn
					.findFragmentByTag("events_info");
			EventsInfoSubFragment eventsInfoSubFt = (EventsInfoSubFragment) mFragmentMn
					.findFragmentByTag("events_info_sub");
			FoodCategoaryFragment foodCategoryFt = (FoodCategoaryFragment) mFragmentMn
					.findFragmentByTag("food_category");
			FoodListFragment foodListFt = (FoodListFragment) mFragmentMn
					.findFragmentByTag("food_list");
			FoodInfoFragment foodInfoFt = (FoodInfoFragment) mFragmentMn
					.findFragmentByTag("food_info");
			LoadingFragment loadingFragment = (LoadingFragment)mFragmentMn.
					findFragmentByTag("loading_page");
			RegistrationFragment registrationFragment = (RegistrationFragment)mFragmentMn.
					findFragmentByTag("registration_page");
			PersonalInfo personalInfo = (PersonalInfo)mFragmentMn.
					findFragmentByTag("personal_info_page");
			ChangePwdFragment changePwdFragment = (ChangePwdFragment)mFragmentMn.
					findFragmentByTag("change_pwd_page");
			CouponsFragment couponsFragment = (CouponsFragment)mFragmentMn.
					findFragmentByTag("coupons_page");
			YunGouFragment yunGouFragment = (YunGouFragment)mFragmentMn.
					findFragmentByTag("yungou");
			// Detach keeps each fragment and its tag in the manager, which is what lets the
			// branches below attach the same instance again instead of rebuilding it.
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
			if (searchFt != null) {
				ft.detach(searchFt);
				searchFt.setDetach(true);
			}
			if (offersFt != null) {
				ft.detach(offersFt);
				offersFt.setDetach(true);
			}
			
			if (mapFt != null) {
				ft.detach(mapFt);
				mapFt.setDetach(true);
			}
			if (mallInfoFt != null) {
				ft.detach(mallInfoFt);
				mallInfoFt.setDetach(true);
			}
			
			 if (parkInfoFt != null) {
			 ft.detach(parkInfoFt);
			 parkInfoFt.setDetach(true);
			 }
			if (selectionParkFt != null) {
				ft.detach(selectionParkFt);
				selectionParkFt.setDetach(true);
			}
			if (parkingSpaceFt != null) {
				ft.detach(parkingSpaceFt);
				parkingSpaceFt.setDetach(true);
			}
			if (stopNPayFt != null) {
				ft.detach(stopNPayFt);
				stopNPayFt.setDetach(true);
			}
			if (stopAPayFt != null) {
				ft.detach(stopAPayFt);
				stopAPayFt.setDetach(true);
			}
			 
			if (qrInfoFt != null) {
				ft.detach(qrInfoFt);
				qrInfoFt.setDetach(true);
			}
			if (membershipInfoFt != null) {
				ft.detach(membershipInfoFt);
				membershipInfoFt.setDetach(true);
			}
			if (shopFirstFt != null) {
				ft.detach(shopFirstFt);
				shopFirstFt.setDetach(true);
			}
			if (shopSecondFt != null) {
				ft.detach(shopSecondFt);
				shopSecondFt.setDetach(true);
			}
			if (shopSecondSearchFt != null) {
				ft.detach(shopSecondSearchFt);
				shopSecondSearchFt.setDetach(true);
			}
			if (shopListFt != null) {
				ft.detach(shopListFt);
				shopListFt.setDetach(true);
			}
			if (shopListSearchFt != null) {
				ft.detach(shopListSearchFt);
				shopListSearchFt.setDetach(true);
			}
			if (shopInfoFt != null) {
				ft.detach(shopInfoFt);
				shopInfoFt.setDetach(true);
			}
			if (electronicCommerce != null){
				ft.detach(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
			if (electronicCommercesearch != null){
				ft.detach(electronicCommercesearch);
				electronicCommercesearch.setDetach(true);
			}
			if (foodelectronicCommerce != null){
				ft.detach(foodelectronicCommerce);
				foodelectronicCommerce.setDetach(true);
			}
			if (shopInfo_searchFt != null) {
				ft.detach(shopInfo_searchFt);
				shopInfo_searchFt.setDetach(true);
			}
			if (eventsFt != null) {
				ft.detach(eventsFt);
				eventsFt.setDetach(true);
			}
			if (eventsInfoFt != null) {
				ft.detach(eventsInfoFt);
				eventsInfoFt.setDetach(true);
			}
			if (eventsInfoSubFt != null) {
				ft.detach(eventsInfoSubFt);
				eventsInfoSubFt.setDetach(true);
			}
			if (foodCategoryFt != null) {
				ft.detach(foodCategoryFt);
				foodCategoryFt.setDetach(true);
			}
			if (foodListFt != null) {
				ft.detach(foodListFt);
				foodListFt.setDetach(true);
			}
			
			if (foodInfoFt != null) {
				ft.detach(foodInfoFt);
				foodInfoFt.setDetach(true);
			}
			if (loadingFragment != null) {
				ft.detach(loadingFragment);
				loadingFragment.setDetach(true);
			}
			if (registrationFragment != null) {
				ft.detach(registrationFragment);
				registrationFragment.setDetach(true);
			}
			if (personalInfo != null) {
				ft.detach(personalInfo);
				personalInfo.setDetach(true);
			}
			if (changePwdFragment != null) {
				ft.detach(changePwdFragment);
				changePwdFragment.setDetach(true);
			}
			if (couponsFragment != null) {
				ft.detach(couponsFragment);
				couponsFragment.setDetach(true);
			}
			if (yunGouFragment != null) {
				ft.detach(yunGouFragment);
				yunGouFragment.setDetach(true);
			}
			if (offersInfoFt != null) {
				ft.detach(offersInfoFt);
				offersInfoFt.setDetach(true);
			}
			
			if (offersInfosearchFt != null) {
				ft.detach(offersInfosearchFt);
				offersInfosearchFt.setDetach(true);
			}
			
			if (offersInfoSubFt != null) {
				ft.detach(offersInfoSubFt);
				offersInfoSubFt.setDetach(true);
			}
			if (offersInfoSearchSubFt != null) {
				ft.detach(offersInfoSearchSubFt);
				offersInfoSearchSubFt.setDetach(true);
			}
			
			// Home always shows its root. It clears the search, offers and map markers but keeps
			// mSearchSubTab and mOffersSubTab. Resetting mSearchShelfTab and mOffersTab here is
			// what lets the next search or offers tap restore its saved sub page.
			if (tab.equalsIgnoreCase("home")) {
				mCurrentTab = HOME_TAB_IDX;
				// Reuses the detached home instance when there is one; a new HomeFragment gets the
				// shared title and replace controllers but no back controller.
				if (homeFt == null) {
					HomeFragment f = new HomeFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "home");
				} else {
					ft.attach(homeFt);
				}
				mSubTab = -1;
				mHomeSubTab = -1;
				mOffersTab = 9;
				mMapSubTab = -1;
				mSearchShelfTab = -1;
			} else if (tab.equalsIgnoreCase("search")) {
				// Search first tries to reopen the sub page saved in mSearchSubTab. Each of those
				// branches applies only while the search chain is inactive, which is the case
				// after leaving for another tab. Example: shop_info_search open (mSearchSubTab
				// 21), tap home (mSearchShelfTab -1), tap search: the first branch reattaches
				// shop_info_search and sets mSubTab to SHOP_INFO_IDX.
				mCurrentTab = SEARCH_TAB_IDX;
				if(mSearchSubTab == SEARCH_SHOPINFO_IDX &&  mSearchShelfTab != SEARCH_TAB_IDX){
					ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn.findFragmentByTag("shop_info_search");
					if (shopinfo != null) {
						ft.attach(shopinfo);
						shopinfo.setDetach(true);
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					 mSubTab = SHOP_INFO_IDX;
					 mSearchShelfTab = SEARCH_TAB_IDX;
				}
				else if(mSearchSubTab == SEARCH_SECOND_IDX && mSearchShelfTab != SEARCH_TAB_IDX) {
					ShopSecondGategory shopsecond = (ShopSecondGategory) mFragmentMn.findFragmentByTag("shop_second_category_search");
					if (shopsecond != null) {
						ft.attach(shopsecond);
						shopsecond.setDetach(true);
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					 mSubTab = SHOP_SECOND_CATEGORY_IDX;
					 mSearchShelfTab = SEARCH_TAB_IDX;
				}else if(mSearchSubTab == OFFERS_INFO_IDX &&  mSearchShelfTab != SEARCH_TAB_IDX){
					OffersInfoFragment offersinfosearch = (OffersInfoFragment) mFragmentMn.findFragmentByTag("offers_info_search");
					if (offersinfosearch != null) {
						ft.attach(offersinfosearch);
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					mSubTab = OFFERS_INFO_IDX;
					mSearchShelfTab = SEARCH_TAB_IDX;
				}else if(mSearchSubTab == OFFERS_INFO_SUB_IDX &&  mSearchShelfTab != SEARCH_TAB_IDX){
					OffersInfoSubFragment offersinfosearchsub = (OffersInfoSubFragment) mFragmentMn.findFragmentByTag("offers_info_search_sub");
					if (offersinfosearchsub != null) {
						ft.attach(offersinfosearchsub);
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					mSubTab = OFFERS_INFO_SUB_IDX;
					mSearchShelfTab = SEARCH_TAB_IDX;
				}else if(mSearchSubTab == SEARCH_LIST_IDX &&  mSearchShelfTab != SEARCH_TAB_IDX){
					ShopListFragment shoplist = (ShopListFragment) mFragmentMn.findFragmentByTag("shop_list_search");
					if (shoplist != null) {
						ft.attach(shoplist);
						shoplist.setDetach(true);
						shoplist.onResume();
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					 mSubTab = SHOP_LIST_IDX;
					 mSearchShelfTab = SEARCH_TAB_IDX;
				}else if(mSearchSubTab == ELECTRONIC_COMMERCE_IDX &&  mSearchShelfTab != SEARCH_TAB_IDX){
					ElectronicCommerceFragment ElectronicCSearch = (ElectronicCommerceFragment) mFragmentMn.findFragmentByTag("electronic_commerce_search");
					if (ElectronicCSearch != null) {
						ft.attach(ElectronicCSearch);
						ElectronicCSearch.setDetach(true);
						ElectronicCSearch.onResume();
						resetButtonBackground(SEARCH_TAB_IDX);
						mHomeShelf = -100;
					}
					 mSubTab = ELECTRONIC_COMMERCE_IDX;
					 mSearchShelfTab = SEARCH_TAB_IDX;
				} else if (mSearchShelfTab == SEARCH_TAB_IDX) {
					if (searchFt == null) {
						SearchFragment f = new SearchFragment();
						f.setTitleController(mTitleController);
						f.setFragmentReplaceController(mFragmentController);
						ft.add(R.id.content, f, "search");
					} else {
						// Search root already showing: returning here drops the uncommitted
						// transaction with all its queued detaches and leaves the icons and
						// mBeforeTab unchanged.
						if(mSubTab == SEARCH_TAB_IDX){
							return;
						}
						ft.attach(searchFt);
					}
					mSearchShelfTab = SEARCH_TAB_IDX;
					mSubTab = SEARCH_TAB_IDX;
					mSearchSubTab = -1;
				} else {
					if (searchFt == null) {
						SearchFragment f = new SearchFragment();
						f.setTitleController(mTitleController);
						f.setFragmentReplaceController(mFragmentController);
						ft.add(R.id.content, f, "search");
					} else {
						ft.attach(searchFt);
					}
					mSearchShelfTab = SEARCH_TAB_IDX;
					mSubTab = SEARCH_TAB_IDX;
				}
				// Applied after every search branch except the early return: the offers shelf goes
				// idle, the map is left and the home chain marker is cleared.
				mOffersTab = 9;
				mHomeShelf = -100;
				mOffersTab = 9;
				mMapSubTab = -1;
			} else if (tab.equalsIgnoreCase("offers")) {
				// Entering offers ends the search chain, so back from an offers info page goes to
				// the offers list rather than to search.
				mSearchShelfTab = -1; 
				// Offers mirrors search. A sub page saved in mOffersSubTab is reattached when
				// mOffersTab shows the shelf is idle, which is 9 after leaving for another tab.
				if(mOffersSubTab == OFFERS_INFO_TAB_IDX && mOffersTab != OFFERS_SHELF_TAB_IDX){
					// Example: offers_info open from the offers tab (mOffersSubTab 91), tap home
					// (mOffersTab becomes 9), tap offers: this branch reattaches offers_info, sets
					// mOffersTab back to 99 and mSubTab to OFFERS_INFO_IDX.
					OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn.findFragmentByTag("offers_info");
					if (offersInfo != null) {
						ft.attach(offersInfo);
					}
					mHomeShelf = -100;
					mOffersTab = OFFERS_SHELF_TAB_IDX;
					mSubTab = OFFERS_INFO_IDX;
				} else if(mOffersSubTab == OFFERS_SUBINFO_TAB_IDX && mOffersTab != OFFERS_SHELF_TAB_IDX) {
					OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn.findFragmentByTag("offers_info_sub");
					if (offersInfoSub != null) {
						ft.attach(offersInfoSub);
					}
					mHomeShelf = -100;
					mOffersTab = OFFERS_SHELF_TAB_IDX;
					mSubTab = OFFERS_INFO_SUB_IDX;
				}else if (mOffersTab == OFFERS_SHELF_TAB_IDX) {
					if (offersFt == null) {
						OffersFragment f = new OffersFragment();
						f.setTitleController(mTitleController);
						f.setFragmentReplaceController(mFragmentController);
						ft.add(R.id.content, f, "offers");
					} else {
						// Offers root already showing: return without committing, as in the search
						// branch.
						if(mSubTab == OFFERS_TAB_IDX){
							return;
						}
						ft.attach(offersFt);
					}
					mHomeShelf = -100;
					mOffersTab = OFFERS_SHELF_TAB_IDX;
					mOffersSubTab = 9;
					mSubTab = OFFERS_TAB_IDX;
				} else {
					if (offersFt == null) {
						OffersFragment f = new OffersFragment();
						f.setTitleController(mTitleController);
						f.setFragmentReplaceController(mFragmentController);
						ft.add(R.id.content, f, "offers");
					} else {
						ft.attach(offersFt);
						offersFt.setDetach(false);
					}
					mHomeShelf = -100;
					mOffersTab = OFFERS_SHELF_TAB_IDX;
					mOffersSubTab = 9;
					mSubTab = OFFERS_TAB_IDX;
				}

				mHomeShelf = -100;
				mCurrentTab = OFFERS_TAB_IDX;
				mMapSubTab = -1;
				mSearchShelfTab = -1;
			} else if (tab.equalsIgnoreCase("map")) {
				// With mMapSubTab already set the map is the page in view, so an existing map
				// fragment means nothing to do and the method returns without committing.
				if(mMapSubTab == MAP_SUB_IDX){
	                mCurrentTab = MAP_TAB_IDX;
					if (mapFt != null) {
						return;
					}
					// The map tab opens the map with a null command; replaceMapFragment passes the
					// caller's para instead.
					MapFragment f = MapFragment.newInstance(null);
					f.setFragmentReplaceController(mFragmentController);
					f.setTitleController(mTitleController);
					ft.add(R.id.content, f, "map");
					mHomeShelf = -100;
					mOffersTab = 9;
					mMapSubTab = MAP_SUB_IDX;
				}else{
					// Map not in view: reattach the existing map, or add a new one with a null
					// command.
					mCurrentTab = MAP_TAB_IDX;
					if (mapFt == null) {
						MapFragment f = MapFragment.newInstance(null);
						f.setFragmentReplaceController(mFragmentController);
						f.setTitleController(mTitleController);
						ft.add(R.id.content, f, "map");
					} else {
	                    ft.attach(mapFt);
					}
					mHomeShelf = -100;
					mOffersTab = 9;
					mMapSubTab = MAP_SUB_IDX;
				}
				// Set for a plain map tab tap too, so back from the map tab goes through the
				// MAP_SUB_IDX branch of dispatchKeyEvent.
				mSubTab = MAP_SUB_IDX;
				mSearchShelfTab = -1;
			}
			// commit only schedules the transaction; the fragment changes happen when the main
			// thread next runs pending transactions, after the state fields above have already
			// changed.
			ft.commit();
			// Icons follow mCurrentTab as set by the branch that ran.
			switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
		}	
	}
	
	/**
	 * Resets all four TabWidget indicators to their _n image, then sets the one at idx to its _s
	 * image. An idx outside 0 to 3, such as -1, leaves all four unselected, and the null checks
	 * cover calls made before the tabs exist.
	 */
	private void switchBottomIcon(int idx){
		View v =null;
		v = mTabWidget.getChildAt(0);
		if (v != null) {
			((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_home_btn_n);
		}
		v = mTabWidget.getChildAt(1);
		if (v != null) {
			((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_search_btn_n);
		}
		v = mTabWidget.getChildAt(2);
		if (v != null) {
			((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_offers_btn_n);
		}
		v = mTabWidget.getChildAt(3);
		if (v != null) {
			((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_map_btn_n);
		}
		if (idx == HOME_TAB_IDX) {
			v = mTabWidget.getChildAt(0);
			if (v != null) {
				((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_home_btn_s);
			}
		} else if (idx == SEARCH_TAB_IDX) {
			v = mTabWidget.getChildAt(1);
			if (v != null) {
				((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_search_btn_s);					
			}
		} else if (idx == OFFERS_TAB_IDX) {
			v = mTabWidget.getChildAt(2);
			if (v != null) {
				((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_offers_btn_s);					
			}
		} else if (idx == MAP_TAB_IDX) {
			v = mTabWidget.getChildAt(3);
			if (v != null) {
				((ImageView)v.findViewWithTag("image")).setImageResource(R.drawable.bottom_map_btn_s);					
			}
		}
	}
	
	/**
	 * True only for home, search or map when mCurrentTab already equals that tab; offers always
	 * yields false, so doChangeTab never skips an offers tap at this check. Any other tag yields
	 * false.
	 */
	private boolean isSameFragment(String tab) {
		boolean isSame = false;
		if (tab.equalsIgnoreCase("home") && mCurrentTab == HOME_TAB_IDX) {
			isSame = true;
		} else if (tab.equalsIgnoreCase("search") && mCurrentTab == SEARCH_TAB_IDX) {
			isSame = true;
		} else if(tab.equalsIgnoreCase("offers") && mCurrentTab == OFFERS_TAB_IDX) {
			isSame = false;
		} else if (tab.equalsIgnoreCase("map") && mCurrentTab == MAP_TAB_IDX) {
			isSame = true;
		}
		return isSame;
	}
	
	/**
	 * Click listener for one bottom button. tag holds the *_TAB_IDX passed at construction;
	 * onClick maps it to a doChangeTab tag and then highlights that button.
	 */
	private class OnClickbtn implements OnClickListener{
		int tag = 0;
		
		public OnClickbtn(int i) {
			this.tag = i;
		}

		@Override
		public void onClick(View arg0) {
			switch (tag) {
				case HOME_TAB_IDX:{
					doChangeTab("home");
					resetButtonBackground(HOME_TAB_IDX);
				} break;
				case SEARCH_TAB_IDX: {
					// Forcing mCurrentTab and mBeforeTab to home makes isSameFragment("search")
					// false, so the search branch of doChangeTab always runs and itself decides
					// whether to return early. Example: second tap on the search root sets
					// mCurrentTab 0, passes the check, reaches the branch for an active search
					// chain and returns there because mSubTab is SEARCH_TAB_IDX.
					mCurrentTab = HOME_TAB_IDX;
					mBeforeTab = HOME_TAB_IDX;
					doChangeTab("search");
					resetButtonBackground(SEARCH_TAB_IDX);
				} break;
				case OFFERS_TAB_IDX: {
					doChangeTab("offers");
					resetButtonBackground(OFFERS_TAB_IDX);					
				} break;
				case  MAP_TAB_IDX: 	{
					doChangeTab("map");
					resetButtonBackground(MAP_TAB_IDX);
				} break;
				default: break;
			}
		}
	}
	
	/**
	 * Same highlight for the separate ImageView buttons. Unlike switchBottomIcon, any idx that is
	 * not home, search or offers selects map.
	 */
	private void resetButtonBackground(int idx) {
		mHomeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_home_btn_n));
		mSearchBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_search_btn_n));
		mOffersBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_offers_btn_n));
		mMapBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_map_btn_n));
		if (idx == HOME_TAB_IDX) {
			mHomeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_home_btn_s));
		} else if (idx == SEARCH_TAB_IDX) {
			mSearchBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_search_btn_s));
		} else if (idx == OFFERS_TAB_IDX) {
			mOffersBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_offers_btn_s));
		} else {
			mMapBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_map_btn_s));
		}
	}
	
	/**
	 * Home to mall info. An existing mall_info instance is reattached as it is, so para takes
	 * effect only when the page is first created; the caller sets mHomeShelf after this returns.
	 */
	private void replaceMallinfoFragment(Map<String, String> para){
		mSubTab = MALL_INFO_IDX;
		mHomeSubTab = MALL_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		
		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		MallInfoFragment mallInfo = (MallInfoFragment) mFragmentMn.findFragmentByTag("mall_info");
		if (mallInfo != null) {
			ft.attach(mallInfo);
		}else{
			mallInfo = MallInfoFragment.newInstance(para);
			mallInfo.setTitleController(mTitleController);
			mallInfo.setFragmentReplaceController(mFragmentController);
			mallInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, mallInfo, "mall_info");
		}
		ft.commit();
	}

   /**
    * Home to park info; as with mall info, a reattached park_info keeps the arguments it was
    * created with.
    */
   private void replaceParkinfoFragment(Map<String, String> para){
	mSubTab = PARK_INFO_IDX;
	mHomeSubTab = PARK_INFO_IDX;
	FragmentTransaction ft = mFragmentMn.beginTransaction();
	
	HomeFragment homeFt = (HomeFragment) mFragmentMn
			.findFragmentByTag("home");
	if (homeFt != null) {
		ft.detach(homeFt);
		homeFt.setDetach(true);
	   }
	ParkInfoFragment parkInfo = (ParkInfoFragment) mFragmentMn.findFragmentByTag("park_info");
	   if (parkInfo != null) {
		ft.attach(parkInfo);
	   }else{
		parkInfo = ParkInfoFragment.newInstance(para);
		parkInfo.setTitleController(mTitleController);
		parkInfo.setFragmentReplaceController(mFragmentController);
		parkInfo.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, parkInfo, "park_info");
	 }
	   ft.commit();
}
   
   /**
    * Selection to parking space. The old parking_space is removed and a new one built on each
    * call, so each call's para is applied; the selection page is only detached, so
    * backToSelectionParkingSpaceFragment can reattach it.
    */
   private void replaceParkingSpaceFragment(Map<String, String> para){
		mSubTab = PARKING_SPACE_IDX;
		mHomeSubTab = PARKING_SPACE_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		
		SelectionParkspaceFragment selectionParkFt = (SelectionParkspaceFragment) mFragmentMn
				.findFragmentByTag("selection_park_space");
		if (selectionParkFt != null) {
			ft.detach(selectionParkFt);
			selectionParkFt.setDetach(true);
		   }
		ParkingSpaceFragment parkingSpaceFt = (ParkingSpaceFragment) mFragmentMn.findFragmentByTag("parking_space");
		   if (parkingSpaceFt != null) {
			ft.remove(parkingSpaceFt);
		   }
			parkingSpaceFt = ParkingSpaceFragment.newInstance(para);
			parkingSpaceFt.setTitleController(mTitleController);
			parkingSpaceFt.setFragmentReplaceController(mFragmentController);
			parkingSpaceFt.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, parkingSpaceFt, "parking_space");
		   ft.commit();
	}
	
	/**
	 * Shows the search root from the page named by mSubTab, which is read before being
	 * overwritten: the matching "_search" sub page, or home for the home root, is detached. Then
	 * the existing search fragment is reattached or a new one added, and the search chain is
	 * marked active with no saved sub page. A mSubTab value outside these branches detaches
	 * nothing and is left unchanged.
	 */
	private void replaceSearchFragment() {
		mShopinfoBackwho = "search";
		
		FragmentTransaction ft = mFragmentMn.beginTransaction();
		if(mSubTab == SHOP_INFO_IDX){
			mSubTab = SEARCH_TAB_IDX;
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopinfo != null) {
				ft.detach(shopinfo);
				shopinfo.setDetach(true);
			}
		}else if(mSubTab == SHOP_SECOND_CATEGORY_IDX){
			mSubTab = SEARCH_TAB_IDX;
			ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopSecond != null) {
				ft.detach(shopSecond);
				shopSecond.setDetach(true);
			}
		}else if(mSubTab == SHOP_LIST_IDX){
			mSubTab = SEARCH_TAB_IDX;
			ShopListFragment shoplist = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list_search");
			if (shoplist != null) {
				ft.detach(shoplist);
				shoplist.setDetach(true);
			}
		}else if (mSubTab == OFFERS_INFO_SUB_IDX) { 
			mSubTab = SEARCH_TAB_IDX;
			OffersInfoSubFragment offersinfosubsearch = (OffersInfoSubFragment) mFragmentMn
					.findFragmentByTag("offers_info_search_sub");
			if (offersinfosubsearch != null) {
				ft.detach(offersinfosubsearch);
				offersinfosubsearch.setDetach(true);
			}
		}else if (mSubTab == OFFERS_INFO_IDX) { 
			mSubTab = SEARCH_TAB_IDX;
			OffersInfoFragment offersinfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");
			if (offersinfo != null) {	
				ft.detach(offersinfo);
				offersinfo.setDetach(true);
			}
		}
		else if(mSubTab == HOME_TAB_IDX || mSubTab == -1){
			mSubTab = SEARCH_TAB_IDX;
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
		}
		 
          
		SearchFragment search = (SearchFragment) mFragmentMn.findFragmentByTag("search");
		if(search != null){
			ft.attach(search);
			search.setDetach(true);
			// onResume is called directly on the reattached fragment, before the commit below has
			// attached it.
			search.onResume();
		}else{
			SearchFragment f = SearchFragment.newInstance(null);
			f.setTitleController(mTitleController);
			f.setFragmentReplaceController(mFragmentController);
			f.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, f, "search");
		}
		ft.commit();
		resetButtonBackground(SEARCH_TAB_IDX);
		mSearchShelfTab = SEARCH_TAB_IDX;
		// Clearing the saved sub page means the next search tab tap opens the root.
		mSearchSubTab = -1;
	}
	
	
	/**
	 * Home to the first category. Any old instance is removed and a fresh one added with null
	 * arguments, so the page starts over on each entry; once committed, the removed one no longer
	 * turns up in tag lookups.
	 */
	private void replaceShopFirstCategoryFragment() {
		mSubTab = SHOP_FIRST_CATEGORY_IDX;
		mHomeSubTab = SHOP_FIRST_CATEGORY_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
				.findFragmentByTag("shop_first_category");
		if (shopFirst != null) {
			ft.remove(shopFirst);
			shopFirst.setDetach(true);
		}
		shopFirst = ShopFirstCategory.newInstance(null);
		shopFirst.setTitleController(mTitleController);
		shopFirst.setFragmentReplaceController(mFragmentController);
		shopFirst.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, shopFirst, "shop_first_category");
		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
	}

	/**
	 * Home to yungou, rebuilt on each entry in the same way as the first category page.
	 */
	private void replaceYungouFragment(){
		mSubTab = YUNGOU_IDX;
		mHomeSubTab = YUNGOU_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		YunGouFragment yunGouFragment = (YunGouFragment) mFragmentMn.findFragmentByTag("yungou");
		if (yunGouFragment != null) {
			ft.remove(yunGouFragment);
			yunGouFragment.setDetach(true);
		}
		yunGouFragment = YunGouFragment.newInstance(null);
		yunGouFragment.setTitleController(mTitleController);
		yunGouFragment.setFragmentReplaceController(mFragmentController);
		yunGouFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, yunGouFragment, "yungou");
		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
	}
	
	/**
	 * In the home chain (mHomeShelf HOMESHELF_IDX) this uses shop_second_category. Otherwise it
	 * uses the "_search" copy and records SEARCH_SECOND_IDX in mSearchSubTab for tab switches.
	 */
	private void replaceShopSecondCategoryFragment(Map<String, String> para) {
		if(mHomeShelf == HOMESHELF_IDX){
			mHomeShelf = HOMESHELF_IDX;
			mSubTab = SHOP_SECOND_CATEGORY_IDX;
			mHomeSubTab = SHOP_SECOND_CATEGORY_IDX;
			mShopinfoBackwho = "shop_first_category";
			mSaveShopSecBackName = "shop_first_category";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			if (shopFirst != null) {
				ft.detach(shopFirst);
				shopFirst.setDetach(true);
			}
			ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category");
			if (shopSecond != null) {
				ft.remove(shopSecond);
				shopSecond.setDetach(true);
			}
			// Rebuilt with the new para on each call; the first category is only detached so
			// backToShopFirstFragment can reattach it.
			shopSecond = ShopSecondGategory.newInstance(para);
			shopSecond.setTitleController(mTitleController);
			shopSecond.setFragmentReplaceController(mFragmentController);
			shopSecond.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopSecond, "shop_second_category"); 
			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}else{	
			// Outside the home chain the page goes into the search copy, and mSearchSubTab records
			// it so a later search tab tap can reopen it.
			mSubTab = SHOP_SECOND_CATEGORY_IDX;
			mSearchSubTab = SEARCH_SECOND_IDX;
			mShopinfoBackwho = "shop_first_category";
			mSaveShopSecBackName = "shop_first_category";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
					.findFragmentByTag("shop_first_category");
			if (shopFirst != null) {
				ft.detach(shopFirst);
				shopFirst.setDetach(true);
			}
			ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopSecond != null) {
				ft.remove(shopSecond);
				shopSecond.setDetach(true);
			}
			shopSecond = ShopSecondGategory.newInstance(para);
			shopSecond.setTitleController(mTitleController);
			shopSecond.setFragmentReplaceController(mFragmentController);
			shopSecond.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopSecond, "shop_second_category_search"); 
			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
		}
	}

	/**
	 * Opens the shop list from backName, the opener's tag. The opener is detached when it is a
	 * category page or, outside the home chain, search; for any other opener nothing is detached.
	 * The list itself is rebuilt with para on each call, under "shop_list" in the home chain and
	 * "shop_list_search" otherwise.
	 */
	private void replaceShopListFragment(final String backName, Map<String, String> para) {
		if(mHomeShelf == HOMESHELF_IDX){
			mSubTab = SHOP_LIST_IDX;
			mHomeSubTab = SHOP_LIST_IDX;
			// A "search" opener is not recorded, so mShopListBackwho keeps the last category
			// opener.
			if(!backName.equals("search")){
				mShopListBackwho = backName;
			}
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (backName.equals("shop_first_category")) {
				ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
						.findFragmentByTag("shop_first_category");
				if (shopFirst != null) {
					ft.detach(shopFirst);
					shopFirst.setDetach(true);
				}
			} else if (backName.equals("shop_second_category")) {
				ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
						.findFragmentByTag("shop_second_category");
				if (shopSecond != null) {
					ft.detach(shopSecond);
					shopSecond.setDetach(true);
				}
			}
			ShopListFragment shopList = (ShopListFragment) mFragmentMn
					.findFragmentByTag("shop_list");
			if (shopList != null) {
				ft.remove(shopList);
				shopList.setDetach(true);
			}
			shopList = ShopListFragment.newInstance(para);
			shopList.setTitleController(mTitleController);
			shopList.setFragmentReplaceController(mFragmentController);
			shopList.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopList, "shop_list");
			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}else{  
				mSubTab = SHOP_LIST_IDX;
				mSearchSubTab = SEARCH_LIST_IDX;
				if(!backName.equals("search")){
					mShopListBackwho = backName;
				}
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				if (backName.equals("shop_first_category")) {
					ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
							.findFragmentByTag("shop_first_category");
					if (shopFirst != null) {
						ft.detach(shopFirst);
						shopFirst.setDetach(true);
					}
				} else if (backName.equals("shop_second_category")) {
					ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
							.findFragmentByTag("shop_second_category_search");
					if (shopSecond != null) {
						ft.detach(shopSecond);
						shopSecond.setDetach(true);
					}
					// -1 sends back from this list to the search second category.
					mSearchShopListBackWho = -1;
				} else if(backName.equals("search")){ 
					SearchFragment search = (SearchFragment) mFragmentMn
							.findFragmentByTag("search");
					if (search != null) {
						ft.detach(search);
						search.setDetach(true);
						
					}
					// Recorded for a list opened straight from search: back from the list then
					// goes to the search root.
					mSearchShopListBackWho = SHOP_SECOND_CATEGORY_IDX;
				}
				ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list_search");
				if (shopList != null) {
					ft.remove(shopList);
					shopList.setDetach(true);
				}
				shopList = ShopListFragment.newInstance(para);
				shopList.setTitleController(mTitleController);
				shopList.setFragmentReplaceController(mFragmentController);
				shopList.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, shopList, "shop_list_search");
				ft.commit();
				resetButtonBackground(SEARCH_TAB_IDX);
		}
	}
	
	/**
	 * Shop list to shop info, rebuilt with para; the list is detached so backToShopListFragment
	 * can reattach it. The home chain uses the plain tags and the search chain the "_search" ones.
	 */
	private void replaceShopInfoFragment(Map<String, String> para) {
		if(mHomeShelf == HOMESHELF_IDX){
    		mSubTab = SHOP_INFO_IDX;
    		mHomeSubTab = SHOP_INFO_IDX;
    		mHomeShelf = HOMESHELF_IDX;
    		mShopinfoBackwho = "shop_list";
    		FragmentTransaction ft = mFragmentMn.beginTransaction();
    		ShopListFragment shopList = (ShopListFragment) mFragmentMn
    				.findFragmentByTag("shop_list");
    		if (shopList != null) {
    			ft.detach(shopList);
    			shopList.setDetach(true);
    		}
    		ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
    				.findFragmentByTag("shop_info");
    		if (shopInfo != null) {
    			ft.remove(shopInfo);
    			shopInfo.setDetach(true);
    
    		}
    		shopInfo = ShopInfoFragment.newInstance(para);
    		shopInfo.setTitleController(mTitleController);
    		shopInfo.setFragmentReplaceController(mFragmentController);
    		shopInfo.setFragmentBackController(mFragmentBackController);
    		ft.add(R.id.content, shopInfo, "shop_info");
    		ft.commit();
    		resetButtonBackground(HOME_TAB_IDX);
		}else{
			// Marks that back from this shop info returns to the search shop list.
			mSearchShopInfoBackWho = SHOP_LIST_IDX;
			mSubTab = SHOP_INFO_IDX;
    		mSearchSubTab = SEARCH_SHOPINFO_IDX;
    		mShopinfoBackwho = "shop_list";
    		FragmentTransaction ft = mFragmentMn.beginTransaction();
    		ShopListFragment shopList = (ShopListFragment) mFragmentMn
    				.findFragmentByTag("shop_list_search");
    		if (shopList != null) {
    			ft.detach(shopList);
    			shopList.setDetach(true);
    		}
    		ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
    				.findFragmentByTag("shop_info_search");
    		if (shopInfo != null) {
    			ft.remove(shopInfo);
    			shopInfo.setDetach(true);
    
    		}
    		shopInfo = ShopInfoFragment.newInstance(para);
    		shopInfo.setTitleController(mTitleController);
    		shopInfo.setFragmentReplaceController(mFragmentController);
    		shopInfo.setFragmentBackController(mFragmentBackController);
    		ft.add(R.id.content, shopInfo, "shop_info_search");
    		ft.commit();
    		resetButtonBackground(SEARCH_TAB_IDX);
		}
	}
	
	
	/**
	 * Shop info to electronic commerce, rebuilt with para on each call, with the shop info copy of
	 * the current chain detached so backToShopInfoFragment can reattach it.
	 */
	private void replaceElectronicCommerceFragment(Map<String, String> para) {
		if(mHomeShelf == HOMESHELF_IDX){
			mSubTab = ELECTRONIC_COMMERCE_IDX;
			mHomeSubTab = ELECTRONIC_COMMERCE_IDX;
			mHomeShelf = HOMESHELF_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info");
			if (shopinfo != null) {
				ft.detach(shopinfo);
				shopinfo.setDetach(true);
			}
			ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
					.findFragmentByTag("electronic_commerce");
			if (electronicCommerce != null) {
				ft.remove(electronicCommerce);
				electronicCommerce.setDetach(true);
			}
			
			electronicCommerce = ElectronicCommerceFragment.newInstance(para);
			electronicCommerce.setTitleController(mTitleController);
			electronicCommerce.setFragmentReplaceController(mFragmentController);
			electronicCommerce.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, electronicCommerce, "electronic_commerce");
			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
		}else{
    		mSubTab = ELECTRONIC_COMMERCE_IDX;
    		// Saved for doChangeTab's search branch, which reattaches electronic_commerce_search
    		// and calls its onResume.
    		mSearchSubTab = ELECTRONIC_COMMERCE_IDX;
    		FragmentTransaction ft = mFragmentMn.beginTransaction();
    
    		ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
    				.findFragmentByTag("shop_info_search");
    		if (shopinfo != null) {
    			ft.detach(shopinfo);
    			shopinfo.setDetach(true);
    		}
    		ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
    				.findFragmentByTag("electronic_commerce_search");
    		if (electronicCommerce != null) {
    			ft.remove(electronicCommerce);
    			electronicCommerce.setDetach(true);
    		}
    		
    		electronicCommerce = ElectronicCommerceFragment.newInstance(para);
    		electronicCommerce.setTitleController(mTitleController);
    		electronicCommerce.setFragmentReplaceController(mFragmentController);
    		electronicCommerce.setFragmentBackController(mFragmentBackController);
    		ft.add(R.id.content, electronicCommerce, "electronic_commerce_search");
    		ft.commit();
    		resetButtonBackground(SEARCH_TAB_IDX);
		}
	}
	
	/**
	 * Food info to food electronic commerce. The food chain has no search copy, so mHomeShelf is
	 * forced to HOMESHELF_IDX here.
	 */
	private void replaceFoodToElectronicCommerceFragment(Map<String, String> para){
		mSubTab = FOOD_ELECTRONIC_COMMERCE_IDX;
		mHomeSubTab = FOOD_ELECTRONIC_COMMERCE_IDX; 
		mHomeShelf = HOMESHELF_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		FoodInfoFragment foodinfo = (FoodInfoFragment) mFragmentMn
		.findFragmentByTag("food_info");
		if (foodinfo != null) {
			ft.detach(foodinfo);
			foodinfo.setDetach(true);
		}
		FoodElectronicCommerceFragment foodelectronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
		.findFragmentByTag("food_electronic_commerce");
		if (foodelectronicCommerce != null) {
			ft.remove(foodelectronicCommerce);
			foodelectronicCommerce.setDetach(true);
		}
		
		foodelectronicCommerce = FoodElectronicCommerceFragment.newInstance(para);
		foodelectronicCommerce.setTitleController(mTitleController);
		foodelectronicCommerce.setFragmentReplaceController(mFragmentController);
		foodelectronicCommerce.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodelectronicCommerce, "food_electronic_commerce");
		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);		
	}
	
	/**
	 * Park info to selection, rebuilt with para; park_info is only detached so
	 * backToParkInfoFragment can reattach it.
	 */
	private void replaceSelectionParkSpaceFragment(Map<String, String> para) {
		mSubTab = SELECTION_PARKING_IDX;
		mHomeSubTab = SELECTION_PARKING_IDX;
		mHomeShelf = HOMESHELF_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		ParkInfoFragment parkInfoFragment = (ParkInfoFragment) mFragmentMn
				.findFragmentByTag("park_info");
		if (parkInfoFragment != null) {
			ft.detach(parkInfoFragment);
			parkInfoFragment.setDetach(true);
		}

		SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn.findFragmentByTag("selection_park_space");
		if (selectionParkspaceFragment != null) {
			ft.remove(selectionParkspaceFragment);
			selectionParkspaceFragment.setDetach(true);
		}
		selectionParkspaceFragment = SelectionParkspaceFragment.newInstance(para);
		selectionParkspaceFragment.setTitleController(mTitleController);
		selectionParkspaceFragment.setFragmentReplaceController(mFragmentController);
		selectionParkspaceFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, selectionParkspaceFragment, "selection_park_space");
		ft.commit();
		resetButtonBackground(HOME_TAB_IDX);
	}
	
	/**
	 * Parking space to the stoprecording list page. Both stoprecording pages detach parking_space,
	 * and backToParkingSpaceFragment removes whichever of them exists.
	 */
	private void replaceStopRecodingListFragment(Map<String, String> para){
		
		mSubTab = STOPRECODINGPAY_LIST_IDX;
		mHomeSubTab = STOPRECODINGPAY_LIST_IDX;
		mHomeShelf = HOMESHELF_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpaceFragment != null) {
			ft.detach(parkingSpaceFragment);
			parkingSpaceFragment.setDetach(true);
		}

		StoprecodingPayListFragment stoprecodingPayListFragment = (StoprecodingPayListFragment) mFragmentMn.findFragmentByTag("stoprecording_n_pay");
		if (stoprecodingPayListFragment != null) {
			ft.remove(stoprecodingPayListFragment);
			stoprecodingPayListFragment.setDetach(true);
		}
		stoprecodingPayListFragment = StoprecodingPayListFragment.newInstance(para);
		stoprecodingPayListFragment.setTitleController(mTitleController);
		stoprecodingPayListFragment.setFragmentReplaceController(mFragmentController);
		stoprecodingPayListFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, stoprecodingPayListFragment, "stoprecording_n_pay");
		ft.commit();	
		resetButtonBackground(HOME_TAB_IDX);
	}
	
	/**
	 * Parking space to the other stoprecording page, built the same way under its own tag.
	 */
	private void replaceStoprecodingAPayFragment(Map<String, String> para){
		
		mSubTab = STOPRECODINGAPAY_IDX;
		mHomeSubTab = STOPRECODINGAPAY_IDX;
		mHomeShelf = HOMESHELF_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
				.findFragmentByTag("parking_space");
		if (parkingSpaceFragment != null) {
			ft.detach(parkingSpaceFragment);
			parkingSpaceFragment.setDetach(true);
		}

		StoprecodingAPayFragment stoprecodingAPayFragment = (StoprecodingAPayFragment) mFragmentMn.findFragmentByTag("stoprecording_a_pay");
		if (stoprecodingAPayFragment != null) {
			ft.remove(stoprecodingAPayFragment);
			stoprecodingAPayFragment.setDetach(true);
		}
		stoprecodingAPayFragment = StoprecodingAPayFragment.newInstance(para);
		stoprecodingAPayFragment.setTitleController(mTitleController);
		stoprecodingAPayFragment.setFragmentReplaceController(mFragmentController);
		stoprecodingAPayFragment.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, stoprecodingAPayFragment, "stoprecording_a_pay");
		ft.commit();		
		resetButtonBackground(HOME_TAB_IDX);
	}
	
	
	/**
	 * Home to food category, rebuilt with null arguments on each entry. Unlike the shop chain it
	 * leaves the button highlight unchanged.
	 */
	private void replaceFoodCategoryFragment(){
		mSubTab = FOOD_CATEGORY_IDX;
		mHomeSubTab = FOOD_CATEGORY_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		
		FoodCategoaryFragment foodFirst = (FoodCategoaryFragment) mFragmentMn
		.findFragmentByTag("food_category");
		if (foodFirst != null) {
			ft.remove(foodFirst);
			foodFirst.setDetach(true);
		}
		foodFirst = FoodCategoaryFragment.newInstance(null);
		foodFirst.setTitleController(mTitleController);
		foodFirst.setFragmentReplaceController(mFragmentController);
		foodFirst.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodFirst, "food_category");
		ft.commit();
	}
	
	/**
	 * Food category to food list, rebuilt with para; the category is detached so
	 * backToFoodCategoryFragment can reattach it.
	 */
	private void replaceFoodListFragment(Map<String, String> para){
	  mSubTab = FOOD_LIST_IDX;
	  mHomeShelf = HOMESHELF_IDX;
	  mHomeSubTab = FOOD_LIST_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		FoodCategoaryFragment foodFirst = (FoodCategoaryFragment) mFragmentMn
		.findFragmentByTag("food_category");
		if (foodFirst != null) {
			ft.detach(foodFirst);
			foodFirst.setDetach(true);
		}
		FoodListFragment foodList =(FoodListFragment) mFragmentMn
		.findFragmentByTag("food_list");
		if (foodList != null) {
			ft.remove(foodList);
			foodList.setDetach(true);
		}
	    foodList = FoodListFragment.newInstance(para);
		foodList.setTitleController(mTitleController);
		foodList.setFragmentReplaceController(mFragmentController);
		foodList.setFragmentBackController(mFragmentBackController);
		ft.add(R.id.content, foodList, "food_list");
		ft.commit();
	}
	
	/**
	 * Food list to food info, rebuilt with para; the caller sets mHomeShelf after this returns.
	 */
	private void replaceFoodInfoFragment(Map<String, String> para){
		  mSubTab = FOOD_INFO_IDX;
		  mHomeSubTab = FOOD_INFO_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();

			FoodListFragment foodList =(FoodListFragment) mFragmentMn
			.findFragmentByTag("food_list");
			if (foodList != null) {
				ft.detach(foodList);
				foodList.setDetach(true);
			}
			FoodInfoFragment foodInfo =(FoodInfoFragment) mFragmentMn
			.findFragmentByTag("food_info");
			if (foodInfo != null) {
				ft.remove(foodInfo);
				foodInfo.setDetach(true);
			}
			foodInfo = FoodInfoFragment.newInstance(para);
			foodInfo.setTitleController(mTitleController);
			foodInfo.setFragmentReplaceController(mFragmentController);
			foodInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, foodInfo, "food_info");
			ft.commit();
    }

	
	/**
	 * Home to the QR page. Detaches home and the map, and reattaches an existing qr_info instead
	 * of rebuilding it, so para applies only when it is first created.
	 */
	private void replaceQRInfoFragment(Map<String, String> para) {
		mSubTab = QR_INFO_IDX;
		mHomeSubTab = QR_INFO_IDX;
		FragmentTransaction ft = mFragmentMn.beginTransaction();

		HomeFragment homeFt = (HomeFragment) mFragmentMn
				.findFragmentByTag("home");
		if (homeFt != null) {
			ft.detach(homeFt);
			homeFt.setDetach(true);
		}
		MapFragment map = (MapFragment) mFragmentMn
				.findFragmentByTag("map");
		if (map != null) {
			ft.detach(map);
			map.setDetach(true);
		}
		QrCodeFragment qrInfo = (QrCodeFragment) mFragmentMn
				.findFragmentByTag("qr_info");
		if (qrInfo == null) {
			qrInfo = QrCodeFragment.newInstance(para);
			qrInfo.setTitleController(mTitleController);
			qrInfo.setFragmentReplaceController(mFragmentController);
			qrInfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, qrInfo, "qr_info");
		} else {
			ft.attach(qrInfo);
		}
		ft.commit();
	}
	
		/**
		 * Home to membership; an existing instance is reattached with its original arguments.
		 */
		private void replaceMembershipFragment(Map<String, String> para) {
			mSubTab = MEMBERSHIP_INFO_IDX;
			mHomeSubTab = MEMBERSHIP_INFO_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
			MembershipFragment membershipInfo = (MembershipFragment) mFragmentMn.
					findFragmentByTag("membership_info");
			if (membershipInfo != null) {
				ft.attach(membershipInfo);
			}else{
				membershipInfo = MembershipFragment.newInstance(para);
				membershipInfo.setTitleController(mTitleController);
				membershipInfo.setFragmentReplaceController(mFragmentController);
				membershipInfo.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, membershipInfo, "membership_info");
			}
			ft.commit();
		}
		
	    /**
	     * Membership to the loading page, rebuilt on each entry with null arguments; the para
	     * passed in is not used.
	     */
	    private void replaceLoadingFragment(Map<String, String> para) {
	    	mSubTab = LOADING_PAGE_IDX;
	    	mHomeSubTab = LOADING_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			MembershipFragment membershipInfo = (MembershipFragment) mFragmentMn
					.findFragmentByTag("membership_info");
			if (membershipInfo != null) {
				ft.detach(membershipInfo);
				membershipInfo.setDetach(true);
			}
			LoadingFragment  loadingFragment = (LoadingFragment)mFragmentMn.
					findFragmentByTag("loading_page");
			if (loadingFragment != null) {
				ft.remove(loadingFragment);
				loadingFragment.setDetach(true);
			}
			loadingFragment = LoadingFragment.newInstance(null);
			loadingFragment.setTitleController(mTitleController);
			loadingFragment.setFragmentReplaceController(mFragmentController);
			loadingFragment.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, loadingFragment, "loading_page");
			ft.commit();
		}
	    
	    /**
	     * Loading to registration. An existing registration_page is reattached;
	     * backToLoadingFragment removes it, so an entry after backing out builds a new one. The
	     * para argument is not passed on.
	     */
	    private void replaceRegistrationFragment(Map<String, String> para) {
	    	mSubTab = REGISTRATION_PAGE_IDX;
	    	mHomeSubTab = REGISTRATION_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			LoadingFragment loadingFragment = (LoadingFragment) mFragmentMn
					.findFragmentByTag("loading_page");
			if (loadingFragment != null) {
				ft.detach(loadingFragment);
				loadingFragment.setDetach(true);
			}
			RegistrationFragment registrationFragment = (RegistrationFragment) mFragmentMn.
					findFragmentByTag("registration_page");
			if (registrationFragment != null) {
				ft.attach(registrationFragment);
			}else{
				registrationFragment = RegistrationFragment.newInstance(null);
				registrationFragment.setTitleController(mTitleController);
				registrationFragment.setFragmentReplaceController(mFragmentController);
				registrationFragment.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, registrationFragment, "registration_page");
			}
			ft.commit();
	    }
	    
	    /**
	     * Loading to personal info; reattached when present, otherwise created with para.
	     * backToMemberFragment removes it when leaving, so the next entry after that creates it
	     * again.
	     */
	    private void replacePersonalInfoFragment(Map<String, String> para) {
	    	mSubTab = PERSONALINFO_PAGE_IDX;
	    	mHomeSubTab = PERSONALINFO_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			LoadingFragment loadingFragment = (LoadingFragment) mFragmentMn
					.findFragmentByTag("loading_page");
			if (loadingFragment != null) {
				ft.detach(loadingFragment);
				loadingFragment.setDetach(true);
			}
			PersonalInfo personalInfo = (PersonalInfo) mFragmentMn
					.findFragmentByTag("personal_info_page");
			if (personalInfo != null) {
				ft.attach(personalInfo);
			}else{
				personalInfo = PersonalInfo.newInstance(para);
				personalInfo.setTitleController(mTitleController);
				personalInfo.setFragmentReplaceController(mFragmentController);
				personalInfo.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, personalInfo, "personal_info_page");
			}
			ft.commit();
	    }
	    
	    /**
	     * Personal info to change password; reattached when present. backToPersonalInfoFragment
	     * removes it when leaving, so the next entry builds a new one with that call's para.
	     */
	    private void replaceChangePwdFragment(Map<String, String> para) {
	    	mSubTab = CHANGEPWD_PAGE_IDX;
	    	mHomeSubTab = CHANGEPWD_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			PersonalInfo personalInfo = (PersonalInfo) mFragmentMn
					.findFragmentByTag("personal_info_page");
			if (personalInfo != null) {
				ft.detach(personalInfo);
				personalInfo.setDetach(true);
			}
			ChangePwdFragment changePwdFragment = (ChangePwdFragment) mFragmentMn
					.findFragmentByTag("change_pwd_page");
			if (changePwdFragment != null) {
				ft.attach(changePwdFragment);
			}else{
				changePwdFragment = ChangePwdFragment.newInstance(para);
				changePwdFragment.setTitleController(mTitleController);
				changePwdFragment.setFragmentReplaceController(mFragmentController);
				changePwdFragment.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, changePwdFragment, "change_pwd_page");
			}
			ft.commit();
	    }
	    
	    /**
	     * Personal info to coupons, handled the same way as the change password page.
	     */
	    private void replaceCouponsFragment(Map<String, String> para) {
	    	mSubTab = COUPONS_PAGE_IDX;
	    	mHomeSubTab = COUPONS_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			PersonalInfo personalInfo = (PersonalInfo) mFragmentMn
					.findFragmentByTag("personal_info_page");
			if (personalInfo != null) {
				ft.detach(personalInfo);
				personalInfo.setDetach(true);
			}
			CouponsFragment couponsFragment = (CouponsFragment) mFragmentMn
					.findFragmentByTag("coupons_page");
			if (couponsFragment != null) {
				ft.attach(couponsFragment);
			}else{
				couponsFragment = CouponsFragment.newInstance(para);
				couponsFragment.setTitleController(mTitleController);
				couponsFragment.setFragmentReplaceController(mFragmentController);
				couponsFragment.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, couponsFragment, "coupons_page");
			}
			ft.commit();
	    }
	    
	    /**
	     * Back to membership from the loading or personal info page. The page left is removed
	     * rather than detached: LOADING_PAGE_IDX removes loading_page, and any other value removes
	     * personal_info_page. A missing membership page is recreated without arguments.
	     */
	    private void backToMemberFragment() {
	    	// remember the page being left before the state is overwritten
	    	int previousSubTab = mSubTab;
	    	mSubTab = MEMBERSHIP_INFO_IDX;
	    	mHomeSubTab = MEMBERSHIP_INFO_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if(previousSubTab == LOADING_PAGE_IDX){
				LoadingFragment loadingFragment = (LoadingFragment) mFragmentMn
						.findFragmentByTag("loading_page");
				if (loadingFragment != null) {
					ft.remove(loadingFragment);
					loadingFragment.setDetach(true);
				}
			}	else{
				PersonalInfo personalInfo = (PersonalInfo) mFragmentMn
						.findFragmentByTag("personal_info_page");
				if (personalInfo != null) {
					ft.remove(personalInfo);
					personalInfo.setDetach(true);
				}
			}
			MembershipFragment  membershipInfo = (MembershipFragment) mFragmentMn
					.findFragmentByTag("membership_info");
			if (membershipInfo == null) {
				MembershipFragment f = new MembershipFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				f.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, f, "membership_info");
			} else {
				ft.attach(membershipInfo);
			}
			ft.commit();
		}
	    
	    /**
	     * Back from registration to the loading page. Registration is removed so
	     * replaceRegistrationFragment builds it anew next time; a recreated LoadingFragment gets
	     * no back controller.
	     */
	    private void backToLoadingFragment() {
	    	mSubTab = LOADING_PAGE_IDX;
	    	mHomeSubTab = LOADING_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			RegistrationFragment registrationFragment = (RegistrationFragment) mFragmentMn
					.findFragmentByTag("registration_page");
			if (registrationFragment != null) {
				ft.remove(registrationFragment);
				registrationFragment.setDetach(true);
			}
			LoadingFragment  loadingFragment = (LoadingFragment) mFragmentMn
					.findFragmentByTag("loading_page");
			if (loadingFragment == null) {
				LoadingFragment f = new LoadingFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "loading_page");
			} else {
				ft.attach(loadingFragment);
			}
			ft.commit();
		}
	    
	    /**
	     * Back to personal info from change password or coupons: CHANGEPWD_PAGE_IDX removes
	     * change_pwd_page, and any other earlier value removes coupons_page. A missing personal
	     * info page is recreated without arguments or back controller.
	     */
	    private void backToPersonalInfoFragment() {
	    	// remember the page being left before the state is overwritten
	    	int previousSubTab = mSubTab;
	    	mSubTab = PERSONALINFO_PAGE_IDX;
	    	mHomeSubTab = LOADING_PAGE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if(previousSubTab == CHANGEPWD_PAGE_IDX){
				ChangePwdFragment changePwdFragment = (ChangePwdFragment) mFragmentMn
						.findFragmentByTag("change_pwd_page");
				if (changePwdFragment != null) {
					ft.remove(changePwdFragment);
					changePwdFragment.setDetach(true);
				}
			}else{
				CouponsFragment couponsFragment = (CouponsFragment) mFragmentMn
						.findFragmentByTag("coupons_page");
				if (couponsFragment != null) {
					ft.remove(couponsFragment);
					couponsFragment.setDetach(true);
				}
			}
			PersonalInfo personalInfo = (PersonalInfo) mFragmentMn
					.findFragmentByTag("personal_info_page");
			if (personalInfo == null) {
				PersonalInfo f = new PersonalInfo();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "personal_info_page");
			} else {
				ft.attach(personalInfo);
			}
			ft.commit();
		}
	    
		/**
		 * Home to the events list, rebuilt with para on each entry.
		 */
		private void replaceEventsFragment(Map<String, String> para) {
			mSubTab = EVENTS_LIST_IDX;
			mHomeSubTab = EVENTS_LIST_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
			EventsFragment events = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			if (events != null) {
				ft.remove(events);
				events.setDetach(true);
			}
			events = EventsFragment.newInstance(para);
			events.setTitleController(mTitleController);
			events.setFragmentReplaceController(mFragmentController);
			events.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, events, "events_list");
			ft.commit();
		}
		
		/**
		 * Events list to events info, rebuilt with para; the list is detached so
		 * backToEventsFragment can reattach it.
		 */
		private void replaceEventsInfoFragment(Map<String, String> para) {
			mSubTab = EVENTS_INFO_IDX;
			mHomeSubTab = EVENTS_INFO_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();
			EventsFragment events = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			if (events != null) {
				ft.detach(events);
				events.setDetach(true);
			}
			EventsInfoFragment eventsinfo = (EventsInfoFragment) mFragmentMn
					.findFragmentByTag("events_info");
			if (eventsinfo != null) {
				ft.remove(eventsinfo);
				eventsinfo.setDetach(true);
			}
			eventsinfo = EventsInfoFragment.newInstance(para);
			eventsinfo.setTitleController(mTitleController);
			eventsinfo.setFragmentReplaceController(mFragmentController);
			eventsinfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, eventsinfo, "events_info");
			ft.commit();
		}

		/**
		 * Events info to its sub page, rebuilt with para. The new fragment gets the title and back
		 * controllers but no replace controller.
		 */
		private void replaceEventsInfoSubFragment(Map<String, String> para) {
			mSubTab = EVENTS_INFO_SUB_IDX;
			mHomeSubTab = EVENTS_INFO_SUB_IDX;

			FragmentTransaction ft = mFragmentMn.beginTransaction();

			EventsInfoFragment eventsInfo = (EventsInfoFragment) mFragmentMn
					.findFragmentByTag("events_info");
			if (eventsInfo != null) {
				ft.detach(eventsInfo);
				eventsInfo.setDetach(true);
			}
			EventsInfoSubFragment eventsInfoSub = (EventsInfoSubFragment) mFragmentMn
					.findFragmentByTag("events_info_sub");
			if (eventsInfoSub != null) {
				ft.remove(eventsInfoSub);
				eventsInfoSub.setDetach(true);
			}
			eventsInfoSub = EventsInfoSubFragment.newInstance(para);
			eventsInfoSub.setTitleController(mTitleController);
			eventsInfoSub.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, eventsInfoSub, "events_info_sub");
			ft.commit();
		}

		/**
		 * Search straight to shop info. mSearchShopInfoBackWho set to SEARCH_TAB_IDX makes back
		 * return to the search root, and mHomeShelf ends at -100 so shared methods use the
		 * "_search" tags.
		 */
		private void replaceSearchToShopInfoFragment(Map<String, String> para) {
			mSubTab = SHOP_INFO_IDX;
			mSearchSubTab = SEARCH_SHOPINFO_IDX;
			mSearchShopInfoBackWho = SEARCH_TAB_IDX;
			mShopinfoBackwho = "search";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			SearchFragment search = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			if (search != null) {
				ft.detach(search);
				search.setDetach(true);
			}
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn
					.findFragmentByTag("shop_info_search");
			if (shopinfo != null) {
				ft.remove(shopinfo);
				shopinfo.setDetach(true);
			}

			shopinfo = ShopInfoFragment.newInstance(para);
			shopinfo.setTitleController(mTitleController);
			shopinfo.setFragmentReplaceController(mFragmentController);
			shopinfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopinfo, "shop_info_search");
			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
			mHomeShelf = -100;
		}
		
		/**
		 * Map to shop info, using the home copy "shop_info". mShopinfoBackwho becomes "map" and
		 * mHomeShelf ends at -100, so back from this page skips the home shop-list branch and
		 * reaches the branch that reopens the map. Setting mMapSubTab to -1 lets a later map tab
		 * tap reattach the map.
		 */
		private void replaceMapToShopInfoFragment(Map<String, String> para) {
			mSubTab = SHOP_INFO_IDX;
			mHomeSubTab = SHOP_INFO_IDX;
			mHomeShelf = HOMESHELF_IDX;
			mShopinfoBackwho = "map";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			MapFragment mapFragment = (MapFragment) mFragmentMn.findFragmentByTag("map");
			if (mapFragment != null) {
				ft.detach(mapFragment);
				mapFragment.setDetach(true);
			}
			ShopInfoFragment shopinfo = (ShopInfoFragment) mFragmentMn.findFragmentByTag("shop_info");
			if (shopinfo != null) {
				ft.remove(shopinfo);
				shopinfo.setDetach(true);
			}

			shopinfo = ShopInfoFragment.newInstance(para);
			shopinfo.setTitleController(mTitleController);
			shopinfo.setFragmentReplaceController(mFragmentController);
			shopinfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopinfo, "shop_info");
			ft.commit();
			resetButtonBackground(HOME_TAB_IDX);
			mHomeShelf = -100;
			mMapSubTab = -1;
		}
		
		/**
		 * Search to the second category, rebuilt with para under the search tag, with search
		 * detached and named as the back target.
		 */
		private void replaceSearchToShopSecondFragment(Map<String, String> para) {
			
			mSubTab = SHOP_SECOND_CATEGORY_IDX;
			mSearchSubTab = SEARCH_SECOND_IDX;
			mShopinfoBackwho = "search";
			mSaveShopSecBackName = "search";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			SearchFragment search = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			if (search != null) {
				ft.detach(search);
				search.setDetach(true);
			}
			ShopSecondGategory shopsec = (ShopSecondGategory) mFragmentMn
					.findFragmentByTag("shop_second_category_search");
			if (shopsec != null) {
				ft.remove(shopsec);
				shopsec.setDetach(true);
			}

			shopsec = ShopSecondGategory.newInstance(para);
			shopsec.setTitleController(mTitleController);
			shopsec.setFragmentReplaceController(mFragmentController);
			shopsec.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, shopsec, "shop_second_category_search");
			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
			mHomeShelf = -100;
		}
		
		/**
		 * Search to offers info under offers_info_search; mSearchSubTab lets doChangeTab reopen it
		 * after a tab switch.
		 */
		private void replaceSearchToOffersFragment(Map<String, String> para) {
			mSubTab = OFFERS_INFO_IDX;
			mSearchSubTab = OFFERS_INFO_IDX;
			mSaveOffersBackName = "search";
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			SearchFragment search = (SearchFragment) mFragmentMn
					.findFragmentByTag("search");
			if (search != null) {
				ft.detach(search);
				search.setDetach(true);
			}

			OffersInfoFragment offersinfo = (OffersInfoFragment) mFragmentMn
					.findFragmentByTag("offers_info_search");
			if (offersinfo != null) {
				ft.remove(offersinfo);
				offersinfo.setDetach(true);
			}
			offersinfo = OffersInfoFragment.newInstance(para);
			offersinfo.setTitleController(mTitleController);
			offersinfo.setFragmentReplaceController(mFragmentController);
			offersinfo.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offersinfo, "offers_info_search");
			ft.commit();
			resetButtonBackground(SEARCH_TAB_IDX);
			mHomeShelf = -100;
		}
		
		/**
		 * Home to the offers list, rebuilt on each entry, with the offers shelf marked active.
		 */
		private void replaceOffersFragment() {
			mSubTab = OFFERS_TAB_IDX;
			mOffersTab = OFFERS_SHELF_TAB_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			HomeFragment homeFt = (HomeFragment) mFragmentMn
					.findFragmentByTag("home");
			if (homeFt != null) {
				ft.detach(homeFt);
				homeFt.setDetach(true);
			}
			OffersFragment offers = (OffersFragment) mFragmentMn
					.findFragmentByTag("offers");
			if (offers != null) {
				ft.remove(offers);
				offers.setDetach(true);
			}
			
			offers = OffersFragment.newInstance(null);
			offers.setTitleController(mTitleController);
			offers.setFragmentReplaceController(mFragmentController);
			offers.setFragmentBackController(mFragmentBackController);
			ft.add(R.id.content, offers, "offers");
			ft.commit();
			resetButtonBackground(OFFERS_TAB_IDX);
		}
		
		/**
		 * mOffersTab selects the chain. With OFFERS_SHELF_TAB_IDX, mOffersSubTab records this page
		 * so a tab switch can reopen it.
		 */
		private void replaceOffersInfoFragment(Map<String, String> para) {
			// Shelf idle: the page goes into the search copy offers_info_search and is recorded in
			// mSearchSubTab.
			if(mOffersTab != OFFERS_SHELF_TAB_IDX){
				mSubTab = OFFERS_INFO_IDX;
				mSearchSubTab = OFFERS_INFO_IDX;
				mSaveOffersBackName = "offers";
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				OffersFragment offers = (OffersFragment) mFragmentMn
						.findFragmentByTag("offers");
				if (offers != null) {
					ft.detach(offers);
					offers.setDetach(true);
				}

				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
						.findFragmentByTag("offers_info_search");
				if (offersInfo != null) {
					ft.remove(offersInfo);
					offersInfo.setDetach(true);
				}
				offersInfo = OffersInfoFragment.newInstance(para);
				offersInfo.setTitleController(mTitleController);
				offersInfo.setFragmentReplaceController(mFragmentController);
				offersInfo.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, offersInfo, "offers_info_search");
				ft.commit();
			}else {
				mSubTab = OFFERS_INFO_IDX;
				// Recorded so doChangeTab can reopen offers_info after the user leaves the offers
				// tab.
				mOffersSubTab = OFFERS_INFO_TAB_IDX;
				mOffersTab = OFFERS_SHELF_TAB_IDX;
				mSaveOffersBackName = "offers";
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				OffersFragment offers = (OffersFragment) mFragmentMn
						.findFragmentByTag("offers");
				if (offers != null) {
					ft.detach(offers);
					offers.setDetach(true);
				}

				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
						.findFragmentByTag("offers_info");
				if (offersInfo != null) {
					ft.remove(offersInfo);
					offersInfo.setDetach(true);
				}
				offersInfo = OffersInfoFragment.newInstance(para);
				offersInfo.setTitleController(mTitleController);
				offersInfo.setFragmentReplaceController(mFragmentController);
				offersInfo.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, offersInfo, "offers_info");
				ft.commit();
			}
			
		}
		
		/**
		 * Offers info to its sub page, in the same copy the info page used, chosen by mOffersTab.
		 * The sub page gets no replace controller.
		 */
		private void replaceOffersInfoSubFragment(Map<String, String> para) {
			if(mOffersTab != OFFERS_SHELF_TAB_IDX){
				mSubTab = OFFERS_INFO_SUB_IDX;
				mSearchSubTab = OFFERS_INFO_SUB_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();

				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
						.findFragmentByTag("offers_info_search");
				if (offersInfo != null) {
					ft.detach(offersInfo);
					offersInfo.setDetach(true);
				}
				OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
						.findFragmentByTag("offers_info_search_sub");
				if (offersInfoSub != null) {
					ft.remove(offersInfoSub);
					offersInfoSub.setDetach(true);
				}
				offersInfoSub = OffersInfoSubFragment.newInstance(para);
				offersInfoSub.setTitleController(mTitleController);
				offersInfoSub.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, offersInfoSub, "offers_info_search_sub");
				ft.commit();
			}else {
				mSubTab = OFFERS_INFO_SUB_IDX;
				mOffersSubTab = OFFERS_SUBINFO_TAB_IDX;
				mOffersTab = OFFERS_SHELF_TAB_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();

				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
						.findFragmentByTag("offers_info");
				if (offersInfo != null) {
					ft.detach(offersInfo);
					offersInfo.setDetach(true);
				}
				OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
						.findFragmentByTag("offers_info_sub");
				if (offersInfoSub != null) {
					ft.remove(offersInfoSub);
					offersInfoSub.setDetach(true);
				}
				offersInfoSub = OffersInfoSubFragment.newInstance(para);
				offersInfoSub.setTitleController(mTitleController);
				offersInfoSub.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, offersInfoSub, "offers_info_sub");
				ft.commit();
			}
		}
		
		/**
		 * Opens the map from shop_info, food_info, mall_info, home or qr_info. backName is kept in
		 * mMapBefTag for receiveIsBackKeyConsumed and the matching opener is detached. The two
		 * branches differ in which shop_info copy they detach and in mHomeShelf, -1 outside the
		 * home chain and HOMESHELF_IDX inside it. An existing map is reused and given this call's
		 * para through setCommand.
		 */
		private void replaceMapFragment(final String backName, Map<String, String> para) {
			if(mHomeShelf != HOMESHELF_IDX){
					mSubTab = MAP_SUB_IDX;
					mMapBefTag = backName;
					FragmentTransaction ft = mFragmentMn.beginTransaction();
					if (mMapBefTag.equals("shop_info")) {
						ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
								.findFragmentByTag("shop_info_search");
						if (shopFt != null) {
							ft.detach(shopFt);
							shopFt.setDetach(true);
						}
						// -1 keeps the search copies selected when returning from the map.
						mHomeShelf = -1;
					} else if (mMapBefTag.equals("food_info")){
						FoodInfoFragment foodFt = (FoodInfoFragment) mFragmentMn
								.findFragmentByTag("food_info");
						if(foodFt != null){
							ft.detach(foodFt);
							foodFt.setDetach(true);
						}
						mHomeShelf = -1;
					} else if (mMapBefTag.equals("mall_info")){
						MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
								.findFragmentByTag("mall_info");
						if(mallFt != null){
							ft.detach(mallFt);
							mallFt.setDetach(true);
						}
					} else if (mMapBefTag.equals("home")){
						HomeFragment homeFt = (HomeFragment) mFragmentMn.
								findFragmentByTag("home");
						if(homeFt != null){
							ft.detach(homeFt);
							homeFt.setDetach(true);
						}
					} else if (mMapBefTag.equals("qr_info")){
						QrCodeFragment qrCodeFragment = (QrCodeFragment) mFragmentMn
								.findFragmentByTag("qr_info");
						if(qrCodeFragment != null){
							ft.detach(qrCodeFragment);
							qrCodeFragment.setDetach(true);
						}
					}
					MapFragment mapFragment = (MapFragment) mFragmentMn.findFragmentByTag("map");
					if (mapFragment == null) {
						mapFragment = MapFragment.newInstance(para);
						mapFragment.setFragmentReplaceController(mFragmentController);
						mapFragment.setTitleController(mTitleController);
						ft.add(R.id.content, mapFragment, "map");
					}else{
						// setCommand is applied before attach, so the reused map receives this
						// call's para.
						mapFragment.setCommand(para);
						ft.attach(mapFragment);
					}
					// The map takes the highlight in both the buttons and the TabWidget.
					resetButtonBackground(MAP_TAB_IDX);
					mCurrentTab = MAP_TAB_IDX;
					switchBottomIcon(mCurrentTab);
					mBeforeTab = mCurrentTab;
					ft.commit();
					mCurrentTab = MAP_TAB_IDX;
					mBeforeTab = MAP_TAB_IDX;
					mMapSubTab = MAP_SUB_IDX;
			}else{
						mSubTab = MAP_SUB_IDX;
						mMapBefTag = backName;
						FragmentTransaction ft = mFragmentMn.beginTransaction();
						if (mMapBefTag.equals("shop_info")) {
							ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
									.findFragmentByTag("shop_info");
							if (shopFt != null) {
								ft.detach(shopFt);
								shopFt.setDetach(true);
							}
							mHomeShelf = HOMESHELF_IDX;
						} else if(mMapBefTag.equals("food_info")){
							   FoodInfoFragment foodFt = (FoodInfoFragment) mFragmentMn
									  .findFragmentByTag("food_info");
							   if(foodFt != null){
							       ft.detach(foodFt);
							       foodFt.setDetach(true);
							    }
							   mHomeShelf = HOMESHELF_IDX;
						} else if(mMapBefTag.equals("mall_info")){
							  MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
									  .findFragmentByTag("mall_info");
							  if (mallFt != null) {
						            ft.detach(mallFt);
						             mallFt.setDetach(true);
							  }
						} else if(mMapBefTag.equals("home")){
							   HomeFragment homeFt = (HomeFragment) mFragmentMn.
									   			findFragmentByTag("home");
						       if(homeFt != null){
						            ft.detach(homeFt);
						            homeFt.setDetach(true);
						       }
						} else if (mMapBefTag.equals("qr_info")){
							QrCodeFragment qrCodeFragment = (QrCodeFragment) mFragmentMn
									.findFragmentByTag("qr_info");
							if(qrCodeFragment != null){
								ft.detach(qrCodeFragment);
								qrCodeFragment.setDetach(true);
							}
						}
						
						MapFragment mapFragment = (MapFragment) mFragmentMn.findFragmentByTag("map");
						if (mapFragment == null) {
							mapFragment = MapFragment.newInstance(para);
							mapFragment.setFragmentReplaceController(mFragmentController);
							mapFragment.setTitleController(mTitleController);
							ft.add(R.id.content, mapFragment, "map");
						}else{
							mapFragment.setCommand(para);
							ft.attach(mapFragment);
						}
						resetButtonBackground(MAP_TAB_IDX);
						mCurrentTab = MAP_TAB_IDX;
						switchBottomIcon(mCurrentTab);
						mBeforeTab = mCurrentTab;
						ft.commit();
						mCurrentTab = MAP_TAB_IDX;
						mBeforeTab = MAP_TAB_IDX;
						mMapSubTab = MAP_SUB_IDX;
			}
					
	}
		
		/**
		 * Shows the home root. mSubTab names the page to detach; the branches cover the pages
		 * opened directly from home plus search, offers, map and yungou, and any other value
		 * detaches nothing. Home is then reattached or created and the state fields go back to
		 * home-root values. mCurrentTab is left for callers to set.
		 */
		private void backToHomeFragment() {
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (mSubTab == MALL_INFO_IDX) {
				MallInfoFragment mallInfo = (MallInfoFragment) mFragmentMn
						.findFragmentByTag("mall_info");
				if (mallInfo != null) {
					ft.detach(mallInfo);
					mallInfo.setDetach(true);
				}
			}else if (mSubTab == PARK_INFO_IDX) {
					ParkInfoFragment parkInfo = (ParkInfoFragment) mFragmentMn
							.findFragmentByTag("park_info");
					if (parkInfo != null) {
						ft.detach(parkInfo);
						parkInfo.setDetach(true);
					}
			}else if (mSubTab == SHOP_FIRST_CATEGORY_IDX) {
					ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn
							.findFragmentByTag("shop_first_category");
					if (shopFirst != null) {
						ft.detach(shopFirst);
						shopFirst.setDetach(true);
					}
			}else if (mSubTab == FOOD_CATEGORY_IDX) {
					FoodCategoaryFragment foodCategory = (FoodCategoaryFragment)mFragmentMn
							.findFragmentByTag("food_category");
					if (foodCategory != null) {
						ft.detach(foodCategory);
						foodCategory.setDetach(true);
					}
			}else if (mSubTab == QR_INFO_IDX) {
					QrCodeFragment qrInfo = (QrCodeFragment) mFragmentMn
							.findFragmentByTag("qr_info");
					if (qrInfo != null) {
						ft.detach(qrInfo);
						qrInfo.setDetach(true);
					}
			}
			else if (mSubTab == MEMBERSHIP_INFO_IDX) {
				MembershipFragment membership = (MembershipFragment) mFragmentMn.
						findFragmentByTag("membership_info");
				if (membership != null) {
					ft.detach(membership);
					membership.setDetach(true);
				}
		}
			else if (mSubTab == EVENTS_LIST_IDX) {
					EventsFragment events = (EventsFragment) mFragmentMn.
							findFragmentByTag("events_list");
					if (events != null) {
						ft.detach(events);
						events.setDetach(true);
					}
			}
			else if (mSubTab == SEARCH_TAB_IDX) {
					SearchFragment search = (SearchFragment) mFragmentMn.findFragmentByTag("search");
					if (search != null) {
						 ft.detach(search);
						 search.setDetach(true);
					}
			}
			else if (mSubTab == OFFERS_TAB_IDX) {
					OffersFragment offers = (OffersFragment) mFragmentMn.findFragmentByTag("offers");
					if (offers != null) {
						ft.detach(offers);
						offers.setDetach(true);
					}
					// Leaving offers from its root marks the shelf active, so the offers branch of
					// doChangeTab skips sub-page restore while mOffersTab stays at that value.
					mHomeShelf = -100;
					mOffersTab = OFFERS_SHELF_TAB_IDX;
			}
			else if (mSubTab == MAP_TAB_IDX || mSubTab == MAP_SUB_IDX) {
					MapFragment map = (MapFragment) mFragmentMn.findFragmentByTag("map");
				     if (map != null) {
					ft.detach(map);
					map.setDetach(true);
					}
			}
			else if (mSubTab == YUNGOU_IDX) {
		    	YunGouFragment yunGou = (YunGouFragment) mFragmentMn.findFragmentByTag("yungou");
		     if (yunGou != null) {
				ft.detach(yunGou);
				yunGou.setDetach(true);
				}
		}
			// -1 marks the home root, where dispatchKeyEvent takes the exit path on back.
			mSubTab = -1;
			HomeFragment homeFt = (HomeFragment) mFragmentMn.findFragmentByTag("home");
			if (homeFt == null) {
				HomeFragment f = new HomeFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "home");
			} else {
				ft.attach(homeFt);
			}
			resetButtonBackground(HOME_TAB_IDX);
			mBeforeTab = HOME_TAB_IDX;
			// HOME_TAB_IDX is 0, not HOMESHELF_IDX, so shared pages opened next use the search
			// copies until an entry from home sets HOMESHELF_IDX again.
			mHomeShelf = HOME_TAB_IDX;
			mHomeSubTab = -1;
			mMapSubTab = -1;
			mSearchShelfTab = -1;
			ft.commit();
		}
		
		/**
		 * Back to the first category in the home chain. isFromShopList picks the child to remove:
		 * shop_list when true, shop_second_category when false. Both are rebuilt on their next
		 * entry.
		 */
		private void backToShopFirstFragment(boolean isFromShopList) {
			mSubTab = SHOP_FIRST_CATEGORY_IDX;
			mHomeSubTab = SHOP_FIRST_CATEGORY_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if (isFromShopList) {
				ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list");
				if (shopList != null) {
					ft.remove(shopList);
					shopList.setDetach(true);
				}
			} else {
				ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn
						.findFragmentByTag("shop_second_category");
				if (shopSecond != null) {
					ft.remove(shopSecond);
					shopSecond.setDetach(true);
				}
			}
			ShopFirstCategory shopFirst = (ShopFirstCategory) mFragmentMn.findFragmentByTag("shop_first_category");
			if (shopFirst == null) {
				ShopFirstCategory f = new ShopFirstCategory();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				f.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, f, "shop_first_category");
			} else {
				ft.attach(shopFirst);
			}
			ft.commit();
		}
		
		/**
		 * Back to the second category. In the home chain shop_list is removed; in the search chain
		 * shop_list_search is only detached. A missing second category is recreated without
		 * arguments or back controller.
		 */
		private void backToShopSecondFragment(boolean isFromShopList) {
		if(mHomeShelf==HOMESHELF_IDX){
			    mSubTab = SHOP_SECOND_CATEGORY_IDX;
			    mHomeSubTab = SHOP_SECOND_CATEGORY_IDX;
			    FragmentTransaction ft = mFragmentMn.beginTransaction();
			    if (isFromShopList) {
				   ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list");
				   if (shopList != null) {
					  ft.remove(shopList);
					  shopList.setDetach(true);
				    }
			 }
			    ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn.findFragmentByTag("shop_second_category");
			    if (shopSecond == null) {
				   ShopSecondGategory f = new ShopSecondGategory();
				   f.setTitleController(mTitleController);
				   f.setFragmentReplaceController(mFragmentController);
				   ft.add(R.id.content, f, "shop_second_category");
			  } else {
				   ft.attach(shopSecond);
			   }
			   ft.commit();	
		}
		else{
			  mSubTab = SHOP_SECOND_CATEGORY_IDX;
			  FragmentTransaction ft = mFragmentMn.beginTransaction();
			  if (isFromShopList) {
				  ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list_search");
				  if (shopList != null) {
					  ft.detach(shopList);
					  shopList.setDetach(true);
				    }
			 }
			  ShopSecondGategory shopSecond = (ShopSecondGategory) mFragmentMn.findFragmentByTag("shop_second_category_search");
			  if (shopSecond == null) {
				   ShopSecondGategory f = new ShopSecondGategory();
				   f.setTitleController(mTitleController);
				   f.setFragmentReplaceController(mFragmentController);
				   ft.add(R.id.content, f, "shop_second_category_search");
			  } else {
				   ft.attach(shopSecond);
			   }
				ft.commit();	
		   }

  }
		
		/**
		 * Back from shop info to the shop list of the current chain, reattaching the list that
		 * replaceShopInfoFragment detached.
		 */
		private void backToShopListFragment() {  
			if (mHomeShelf == HOMESHELF_IDX) {
				mSubTab = SHOP_LIST_IDX;
				mHomeSubTab = SHOP_LIST_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				
				ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn
						.findFragmentByTag("shop_info");
				if (shopInfo != null) {
					ft.detach(shopInfo);
					shopInfo.setDetach(true);
				}

				ShopListFragment shopList = (ShopListFragment) mFragmentMn
						.findFragmentByTag("shop_list");
				if (shopList == null) {
					ShopListFragment f = new ShopListFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "shop_list");
				} else {
					ft.attach(shopList);
				}
				ft.commit();
			} else {
				mSubTab = SHOP_LIST_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				ShopInfoFragment shopInfo = (ShopInfoFragment) mFragmentMn.findFragmentByTag("shop_info_search");
				if (shopInfo != null) {
					ft.detach(shopInfo);
					shopInfo.setDetach(true);
				}
				
				ShopListFragment shopList = (ShopListFragment) mFragmentMn.findFragmentByTag("shop_list_search");
				if (shopList == null) {
					ShopListFragment f = new ShopListFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "shop_list_search");
				} else {
					ft.attach(shopList);
				}
				// Saved so a search tab tap after leaving reopens this list.
				mSearchSubTab = SEARCH_LIST_IDX;
				ft.commit();	
			}
		}
		
		/**
		 * Back to shop info from the map or from electronic commerce. mSubTab names the page being
		 * left and is read before being overwritten; mHomeShelf picks shop_info or
		 * shop_info_search. The TabWidget shows home as selected, while the buttons show home in
		 * the home chain and search otherwise.
		 */
		private void backToShopInfoFragment() {
			if(mHomeShelf == HOMESHELF_IDX){
				mHomeShelf = HOMESHELF_IDX; 
    		  FragmentTransaction ft = mFragmentMn.beginTransaction();
    		 if(mSubTab == MAP_SUB_IDX){
    			 mMapBefTag = "";
    				 MapFragment mapFt = (MapFragment) mFragmentMn
    			                 .findFragmentByTag("map");
    			  if(mapFt != null){
                      ft.detach(mapFt);
                      mapFt.setDetach(true);
                         }
    			mMapSubTab = -1;
    		 }else if(mSubTab == ELECTRONIC_COMMERCE_IDX){
    			 ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
    				.findFragmentByTag("electronic_commerce");
			   if (electronicCommerce != null) {
					ft.detach(electronicCommerce);
					electronicCommerce.setDetach(true);
			      }
    		 } 
    		
    		  mSubTab = SHOP_INFO_IDX;
    		  mHomeSubTab = SHOP_INFO_IDX;
    		  ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn
    			    .findFragmentByTag("shop_info");
    		  
    		  ft.attach(shopFt);
    		  mCurrentTab = HOME_TAB_IDX;
    		  switchBottomIcon(mCurrentTab);
    		  mBeforeTab = mCurrentTab;
    		  ft.commit();
    		  resetButtonBackground(HOME_TAB_IDX);
			}else{
				FragmentTransaction ft = mFragmentMn.beginTransaction();

				if(mSubTab == MAP_SUB_IDX){
					mMapBefTag ="";
	    			 MapFragment mapFt = (MapFragment) mFragmentMn.findFragmentByTag("map");
	    			  if(mapFt != null){
	                           ft.detach(mapFt);
	                            mapFt.setDetach(true);
	                      }
	    			mMapSubTab = -1;
	    		 }else if(mSubTab == ELECTRONIC_COMMERCE_IDX){
	    			 ElectronicCommerceFragment electronicCommerce = (ElectronicCommerceFragment) mFragmentMn
	    				.findFragmentByTag("electronic_commerce_search");

					if (electronicCommerce != null) {
						ft.detach(electronicCommerce);
						electronicCommerce.setDetach(true);
				     }
	    		 } 

				mSubTab = SHOP_INFO_IDX;
				mSearchSubTab = SEARCH_SHOPINFO_IDX;
				ShopInfoFragment shopFt = (ShopInfoFragment) mFragmentMn.findFragmentByTag("shop_info_search");
				ft.attach(shopFt);
				mCurrentTab = HOME_TAB_IDX;
				switchBottomIcon(mCurrentTab);
				mBeforeTab = mCurrentTab;
				ft.commit();
				resetButtonBackground(SEARCH_TAB_IDX);
			}
	 }
		
		/**
		 * Back from the food list to food category; the list is only detached.
		 */
		private void backToFoodCategoryFragment(){
			mSubTab = FOOD_CATEGORY_IDX;
			mHomeSubTab = FOOD_CATEGORY_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			FoodListFragment foodList = (FoodListFragment) mFragmentMn
					.findFragmentByTag("food_list");
			if (foodList != null) {
				ft.detach(foodList);
				foodList.setDetach(true);
			}
			FoodCategoaryFragment foodCategory = (FoodCategoaryFragment) mFragmentMn.findFragmentByTag("food_category");
			if (foodCategory == null) {
				FoodCategoaryFragment f = new FoodCategoaryFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "food_category");
			} else {
				ft.attach(foodCategory);
			}
			ft.commit();
	}
		/**
		 * Back from food info to the food list; the info page is only detached.
		 */
		private void backToFoodListFragment(){
			mSubTab = FOOD_LIST_IDX;
			mHomeSubTab = FOOD_LIST_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			FoodInfoFragment foodInfo = (FoodInfoFragment) mFragmentMn
					.findFragmentByTag("food_info");
			if (foodInfo != null) {
				ft.detach(foodInfo);
				foodInfo.setDetach(true);
			}
			FoodListFragment foodList = (FoodListFragment) mFragmentMn.findFragmentByTag("food_list");
			if (foodList == null) {
				FoodListFragment f = new FoodListFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "food_list");
			} else {
				ft.attach(foodList);
			}
			ft.commit();
	}
		/**
		 * Back to food info from the map or food electronic commerce, chosen by mSubTab before it
		 * is overwritten; the TabWidget shows home as selected.
		 */
		private void backToFoodInfoFragment(){
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			if(mSubTab == MAP_SUB_IDX){
		      mMapBefTag = "";
		       MapFragment mapFt = (MapFragment) mFragmentMn
		                    .findFragmentByTag("map");
		         if(mapFt != null){
	                       ft.detach(mapFt);
	                       mapFt.setDetach(true);
	                 }
		      mMapSubTab = -1;
		    }else if(mSubTab == FOOD_ELECTRONIC_COMMERCE_IDX){
		    	FoodElectronicCommerceFragment electronicCommerce = (FoodElectronicCommerceFragment) mFragmentMn
						.findFragmentByTag("food_electronic_commerce");
				if (electronicCommerce != null) {
					ft.detach(electronicCommerce);
					electronicCommerce.setDetach(true);
				}
			  } 
		    mSubTab = FOOD_INFO_IDX;
			mHomeSubTab = FOOD_INFO_IDX;
			FoodInfoFragment foodFt = (FoodInfoFragment) mFragmentMn
		            .findFragmentByTag("food_info");
		    ft.attach(foodFt);
		    mCurrentTab = HOME_TAB_IDX;
		    switchBottomIcon(mCurrentTab);
			mBeforeTab = mCurrentTab;
			ft.commit();
	}
		
		/**
		 * Back to mall info; the map is taken off only when mSubTab shows it is in view.
		 */
		private void backToMallInfoFragment() {
			 FragmentTransaction ft = mFragmentMn.beginTransaction();
			 if(mSubTab == MAP_SUB_IDX){
				 mMapBefTag = "";
    			 MapFragment mapFt = (MapFragment) mFragmentMn
                          .findFragmentByTag("map");
				  if(mapFt != null){
                        ft.detach(mapFt);
                        mapFt.setDetach(true);
                   }
				 mMapSubTab = -1;
			 }
			  mSubTab = MALL_INFO_IDX;
			  mHomeSubTab = MALL_INFO_IDX;
			  MallInfoFragment mallFt = (MallInfoFragment) mFragmentMn
		            .findFragmentByTag("mall_info");
			  ft.attach(mallFt);
			  mCurrentTab = HOME_TAB_IDX;
			  switchBottomIcon(mCurrentTab);
			  mBeforeTab = mCurrentTab;
			  ft.commit();
	   }
		
		/**
		 * Back from events info to the list; events_info is removed, so the next entry builds it
		 * anew.
		 */
		private  void backToEventsFragment() {
			mSubTab = EVENTS_LIST_IDX;
			mHomeSubTab = EVENTS_LIST_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			EventsInfoFragment eventsInfo = (EventsInfoFragment) mFragmentMn
					.findFragmentByTag("events_info");
			if (eventsInfo != null) {
				ft.remove(eventsInfo);
				eventsInfo.setDetach(true);
			}
			EventsFragment events = (EventsFragment) mFragmentMn
					.findFragmentByTag("events_list");
			if (events == null) {
				EventsFragment f = new EventsFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "events_list");
			} else {
				ft.attach(events);
			}
			ft.commit();
		}
		
		/**
		 * Back from selection to park info, removing the selection page.
		 */
		private void backToParkInfoFragment() {
			mSubTab = PARK_INFO_IDX;
			mHomeSubTab = PARK_INFO_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn
					.findFragmentByTag("selection_park_space");
			if (selectionParkspaceFragment != null) {
				ft.remove(selectionParkspaceFragment);
				selectionParkspaceFragment.setDetach(true);
			}

			ParkInfoFragment parkInfoFragment = (ParkInfoFragment) mFragmentMn
					.findFragmentByTag("park_info");
			if (parkInfoFragment == null) {
				ParkInfoFragment f = new ParkInfoFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "park_info");
			} else {
				ft.attach(parkInfoFragment);
			}
			ft.commit();
		}
		
		/**
		 * Back from parking space to selection, removing parking_space.
		 */
		private void backToSelectionParkingSpaceFragment() {
			mSubTab = SELECTION_PARKING_IDX;
			mHomeSubTab = SELECTION_PARKING_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
					.findFragmentByTag("parking_space");
			if (parkingSpaceFragment != null) {
				ft.remove(parkingSpaceFragment);
				parkingSpaceFragment.setDetach(true);
			}

			SelectionParkspaceFragment selectionParkspaceFragment = (SelectionParkspaceFragment) mFragmentMn
					.findFragmentByTag("selection_park_space");
			if (selectionParkspaceFragment == null) {
				SelectionParkspaceFragment f = new SelectionParkspaceFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				ft.add(R.id.content, f, "selection_park_space");
			} else {
				ft.attach(selectionParkspaceFragment);
			}
			ft.commit();
		}
		
		/**
		 * Back from either stoprecording page to parking space; both are removed, whichever
		 * exists.
		 */
		private void backToParkingSpaceFragment() {
			mSubTab = PARKING_SPACE_IDX;
			mHomeSubTab = PARKING_SPACE_IDX;
			FragmentTransaction ft = mFragmentMn.beginTransaction();
			
			StoprecodingPayListFragment stopNPay = (StoprecodingPayListFragment) mFragmentMn
					.findFragmentByTag("stoprecording_n_pay");
			if (stopNPay != null) {
				ft.remove(stopNPay);
				stopNPay.setDetach(true);
			}
			StoprecodingAPayFragment stopAPay = (StoprecodingAPayFragment) mFragmentMn
					.findFragmentByTag("stoprecording_a_pay");
			if (stopAPay != null) {
				ft.remove(stopAPay);
				stopAPay.setDetach(true);
			}

			ParkingSpaceFragment parkingSpaceFragment = (ParkingSpaceFragment) mFragmentMn
					.findFragmentByTag("parking_space");
			if (parkingSpaceFragment == null) {
				ParkingSpaceFragment f = new ParkingSpaceFragment();
				f.setTitleController(mTitleController);
				f.setFragmentReplaceController(mFragmentController);
				f.setFragmentBackController(mFragmentBackController);
				ft.add(R.id.content, f, "parking_space");
			} else {
				ft.attach(parkingSpaceFragment);
			}
			ft.commit();
		}
		
		/**
		 * Back from the events sub page to events info, removing the sub page.
		 */
		private  void backToEventsInfoFragment() {
				mSubTab = EVENTS_INFO_IDX;
				mHomeSubTab = EVENTS_INFO_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				EventsInfoSubFragment eventsInfoSub = (EventsInfoSubFragment) mFragmentMn
						.findFragmentByTag("events_info_sub");
				if (eventsInfoSub != null) {
					ft.remove(eventsInfoSub);
					eventsInfoSub.setDetach(true);
				}
				EventsInfoFragment eventsInfo = (EventsInfoFragment) mFragmentMn
						.findFragmentByTag("events_info");
				if (eventsInfo == null) {
					EventsInfoFragment f = new EventsInfoFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "events_info");
				} else {
					ft.attach(eventsInfo);
				}
				ft.commit();
		}
		
		/**
		 * mOffersTab selects the search copies or the offers-shelf pages.
		 */
		private  void backToOffersInfoFragment() {
			// Shelf idle: return along the search copies and keep mSearchSubTab pointing at offers
			// info.
			if(mOffersTab != OFFERS_SHELF_TAB_IDX ){
				mSubTab = OFFERS_INFO_IDX;
				mSearchSubTab = OFFERS_INFO_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
						.findFragmentByTag("offers_info_search_sub");
				if (offersInfoSub != null) {
					ft.detach(offersInfoSub);
					offersInfoSub.setDetach(true);
				}
				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn.
						findFragmentByTag("offers_info_search");
				if (offersInfo == null) {
					OffersInfoFragment f = new OffersInfoFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "offers_info_search");
				} else {
					ft.attach(offersInfo);
				}
				mHomeShelf = -100;
				ft.commit();
			}else{
				// Shelf active: return to offers_info and reset mOffersSubTab to the root value 9.
				mSubTab = OFFERS_INFO_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				OffersInfoSubFragment offersInfoSub = (OffersInfoSubFragment) mFragmentMn
						.findFragmentByTag("offers_info_sub");
				if (offersInfoSub != null) {
					ft.detach(offersInfoSub);
					offersInfoSub.setDetach(true);
				}
				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn
						.findFragmentByTag("offers_info");
				if (offersInfo == null) {
					OffersInfoFragment f = new OffersInfoFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					ft.add(R.id.content, f, "offers_info");
				} else {
					ft.attach(offersInfo);
				}
				mHomeShelf = -100;
				mOffersTab = OFFERS_SHELF_TAB_IDX;
				mOffersSubTab = 9;
				ft.commit();
			}
		}
		
		/**
		 * Back to the offers list: offers_info is detached and the shelf marked active at its
		 * root.
		 */
		private  void backToOffersFragment() {
				mSubTab = OFFERS_TAB_IDX;
				mOffersSubTab = 9;
				mOffersTab = OFFERS_SHELF_TAB_IDX;
				FragmentTransaction ft = mFragmentMn.beginTransaction();
				OffersInfoFragment offersInfo = (OffersInfoFragment) mFragmentMn.
						findFragmentByTag("offers_info");
				if (offersInfo != null) {
					ft.detach(offersInfo);
					offersInfo.setDetach(true);
				}
				OffersFragment offers = (OffersFragment) mFragmentMn
						.findFragmentByTag("offers");
				if (offers == null) {
					OffersFragment f = new OffersFragment();
					f.setTitleController(mTitleController);
					f.setFragmentReplaceController(mFragmentController);
					f.setFragmentBackController(mFragmentBackController);
					ft.add(R.id.content, f, "offers");
				} else {
					ft.attach(offers);
				}
				ft.commit();
		}
		
	
		/**
		 * Back requests from fragments, keyed by the tag of the page being left. It covers the
		 * same moves as the sub-page part of dispatchKeyEvent, which keys on mSubTab instead; a
		 * tag not listed does nothing.
		 */
		private FragmentBackController mFragmentBackController = new FragmentBackController() {
			public void replaceBack(String backName) {
				if (backName.equals("shop_first_category")) {
					backToHomeFragment();
				}else if (backName.equals("shop_second_category")) {
					// The search chain is checked first, so a second category reached from search
					// returns to the search root.
					if (mSearchShelfTab == SEARCH_TAB_IDX) {
						replaceSearchFragment();
					}else if (mHomeShelf == HOMESHELF_IDX&& mSearchShelfTab != SEARCH_TAB_IDX){
						backToShopFirstFragment(false);
					}
				} else if (backName.equals("shop_list")) {
					// Example: list opened from search (mSearchShopListBackWho 112) goes to the
					// search root; list opened from the search second category (-1) goes back to
					// that category.
					if (mSearchShelfTab == SEARCH_TAB_IDX){
						if(mSearchShopListBackWho != SHOP_SECOND_CATEGORY_IDX){
							backToShopSecondFragment(true);
						}else{
							replaceSearchFragment();
						}
					}else if(mShopListBackwho.equals("shop_first_category")){
						backToShopFirstFragment(true);
					}else if(mShopListBackwho.equals("shop_second_category")){
						backToShopSecondFragment(true);
					}
					} else if (backName.equals("shop_info")) {
						// Search chain: SHOP_LIST_IDX in mSearchShopInfoBackWho returns to the
						// list, and any other value returns to the search root.
						if (mSearchShelfTab == SEARCH_TAB_IDX) {
							if(mSearchShopInfoBackWho == SHOP_LIST_IDX){
								backToShopListFragment();
							}else{
								replaceSearchFragment();
							}
						}else if(mHomeShelf == HOMESHELF_IDX && mSearchShelfTab != SEARCH_TAB_IDX){
							backToShopListFragment();
						}else if(mShopinfoBackwho == "map"){//opened from the map, so return to it
							// mHomeShelf is set to HOMESHELF_IDX just for this call, so
							// replaceMapFragment detaches the plain shop_info the map opened;
							// afterwards the map's opener is cleared and mHomeShelf returns to
							// -100.
							mHomeShelf = HOMESHELF_IDX;
							replaceMapFragment("shop_info", null);
							mMapBefTag = "";
							mHomeShelf = -100;
						}
					} else if (backName.equals("electronic_commerce")) {
					   backToShopInfoFragment();	
				}else if (backName.equals("food_electronic_commerce")) {//back to food info
				   backToFoodInfoFragment();	
				}else if (backName.equals("food_category")) {// food category back to home
				   backToHomeFragment();	
				}else if (backName.equals("food_list")) {// food list back to food category
	               backToFoodCategoryFragment();	
				}else if (backName.equals("food_info")) {// food info back to food list
	               backToFoodListFragment();
				}
				else if (backName.equals("mall_info")) {// mall back to home
				        backToHomeFragment();
				}
				else if (backName.equals("park_info")) {// park back to home
					backToHomeFragment();
				}
				else if (backName.equals("selection_park_space")) {// selection parking back to park
					backToParkInfoFragment();
				}
				else if (backName.equals("parking_space")) {// parking space back to selection parking
					backToSelectionParkingSpaceFragment();
				}
				else if (backName.equals("stoprecording_n_pay") || backName.equals("stoprecording_a_pay")) {// statement back to parking space
					backToParkingSpaceFragment();
				}
				else if (backName.equals("events_list")) {// events return to home
					    backToHomeFragment();
				}else if (backName.equals("offers_info")) {// offers info back to search or offers
					// An offers info page returns to the search root while the search chain is
					// active, otherwise to the offers list.
					if(mSearchShelfTab == SEARCH_TAB_IDX){
					    replaceSearchFragment();
					}else{
						backToOffersFragment();
					}
				}else if (backName.equals("qr_info")) {
					backToHomeFragment();
				}else if (backName.equals("offers")) {
					backToOffersFragment();
				}else if (backName.equals("offers_info_sub")) {// offers info_sub back to offers info
					backToOffersInfoFragment();
				}else if (backName.equals("events_info")) {// events info back to events list
					backToEventsFragment();
				}
				else if (backName.equals("events_info_sub")) {// events_info_sub back to events info
					 backToEventsInfoFragment();
				}else if (backName.equals("membership_info")) {
					backToHomeFragment();
				}else if (backName.equals("loading_page")) {
					 backToMemberFragment();
				}else if (backName.equals("registration_page")) {
					backToLoadingFragment();
				}else if (backName.equals("personal_info_page")) {
					backToMemberFragment();
				}else if (backName.equals("change_pwd_page")) {
					backToPersonalInfoFragment();
				}else if (backName.equals("coupons_page")) {
					backToPersonalInfoFragment();
				}else if (backName.equals("yungou")) {
						backToHomeFragment();
				}
			}
		};
		
		
		/**
		 * Forward navigation requested by fragments as current tag, target tag and optional para.
		 * Any request for shop_list goes to replaceShopListFragment with the opener's tag; the
		 * rest must match one listed pair, and unlisted pairs do nothing.
		 */
		private FragmentReplaceController mFragmentController = new FragmentReplaceController() {
			public void replace(String currentTag, String replacedTag) {
				// The two-argument form is the same request with null para.
				replace(currentTag, replacedTag, null);	
			}
			
			public void replace(String currentTag, String replacedTag, Map<String, String> para) {
				if (replacedTag.equals("shop_list")) { // any page opening the shop list
					replaceShopListFragment(currentTag, para);
				}
				else{
					// The mall_info and park_info checks are separate ifs ahead of the else-if
					// chain; no pair in that chain matches the same two tags, so one method runs
					// per call.
					if (currentTag.equals("home") && replacedTag.equals("mall_info")) {
						replaceMallinfoFragment(para);
						// mHomeShelf is set after the page opens; the mall page does not read it,
						// but later moves from it, such as to the map, do.
						mHomeShelf = HOMESHELF_IDX;
					} 
					if (currentTag.equals("home") && replacedTag.equals("park_info")) {
						replaceParkinfoFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}
					if (currentTag.equals("selection_park_space") && replacedTag.equals("parking_space")){
						replaceParkingSpaceFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("home") && replacedTag.equals("shop_first_category")) {
						replaceShopFirstCategoryFragment();
						mHomeShelf = HOMESHELF_IDX;
					} else if(currentTag.equals("home") && replacedTag.equals("yungou")){
						replaceYungouFragment();
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("shop_first_category") && replacedTag.equals("shop_second_category")) {
						replaceShopSecondCategoryFragment(para);
					} else if (currentTag.equals("park_info") && replacedTag.equals("selection_park_space")){
						replaceSelectionParkSpaceFragment(para);
					}else if (currentTag.equals("parking_space") && replacedTag.equals("stoprecording_n_pay")){
						replaceStopRecodingListFragment(para);
					}else if (currentTag.equals("parking_space") && replacedTag.equals("stoprecording_a_pay")){
						replaceStoprecodingAPayFragment(para);
					}else if (currentTag.equals("shop_list") && replacedTag.equals("shop_info")) {
						replaceShopInfoFragment(para);
					}else if (currentTag.equals("shop_info") && replacedTag.equals("electronic_commerce")){
						replaceElectronicCommerceFragment(para);
					}else if (currentTag.equals("food_info") && replacedTag.equals("food_electronic_commerce")){
						replaceFoodToElectronicCommerceFragment(para);
					}else if (currentTag.equals("home") && replacedTag.equals("food_category")){
						replaceFoodCategoryFragment();
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("food_category") && replacedTag.equals("food_list")) {
						replaceFoodListFragment(para);
					}else if (currentTag.equals("food_list") && replacedTag.equals("food_info")){
						replaceFoodInfoFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("home") && replacedTag.equals("qr_info")) {
						replaceQRInfoFragment(para);
					}else if(currentTag.equals("home") && replacedTag.equals("membership_info")){
						replaceMembershipFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if(currentTag.equals("membership_info") && replacedTag.equals("loading_page")){
						replaceLoadingFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if(currentTag.equals("loading_page") && replacedTag.equals("registration_page")){
						replaceRegistrationFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if(currentTag.equals("loading_page") && replacedTag.equals("personal_info_page")){
						replacePersonalInfoFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if(currentTag.equals("personal_info_page") && replacedTag.equals("change_pwd_page")){
						replaceChangePwdFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if(currentTag.equals("personal_info_page") && replacedTag.equals("coupons_page")){
						replaceCouponsFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("home") && replacedTag.equals("events_list")) {
						replaceEventsFragment(para);
						mHomeShelf = HOMESHELF_IDX;
					}else if (currentTag.equals("events_list") && replacedTag.equals("events_info")) {
						replaceEventsInfoFragment(para);
					}else if (currentTag.equals("events_info") && replacedTag.equals("events_info_sub")) {//events_info_sub
						replaceEventsInfoSubFragment(para);
					}else if(currentTag.equals("home") && replacedTag.equals("offers")){//offers_list
						replaceOffersFragment();
			    	}else if(currentTag.equals("home") && replacedTag.equals("search")){//search_list
						replaceSearchFragment();
			    	}else if(currentTag.equals("home") && replacedTag.equals("map")){
						// Home opens the map with no command.
						replaceMapFragment("home", null);	
					}else if(currentTag.equals("qr_info") && replacedTag.equals("map")){
						replaceMapFragment("qr_info", para);	
			    	}else if (currentTag.equals("offers") && replacedTag.equals("offers_info")) {//offers_info
			    		replaceOffersInfoFragment(para);
			    	}else if (currentTag.equals("offers_info") && replacedTag.equals("offers_info_sub")) {//offers_info_sub
			    		replaceOffersInfoSubFragment(para);
			    	}else if(currentTag.equals("shop_info") && replacedTag.equals("map")){
						replaceMapFragment(currentTag,para);	
			    	}else if(currentTag.equals("food_info") && replacedTag.equals("map")){
						replaceMapFragment(currentTag,para);	
			    	}else if(currentTag.equals("mall_info") && replacedTag.equals("map")){
						replaceMapFragment(currentTag,para);
			    	}else if (currentTag.equals("search") && replacedTag.equals("shop_info")) {
					    replaceSearchToShopInfoFragment(para);
					}else if (currentTag.equals("search") && replacedTag.equals("shop_second_category")) {
					    replaceSearchToShopSecondFragment(para);
					}else if (currentTag.equals("search") && replacedTag.equals("offers_info")) {
					    replaceSearchToOffersFragment(para);
					}else if (currentTag.equals("map") && replacedTag.equals("shop_info")) {
						replaceMapToShopInfoFragment(para);
					}
				}
			}
		};
		
		/**
		 * Handles the back key itself. Key-down only arms mIsKeyBackDown and still goes on to
		 * super; the matching key-up is handled here and returns true without super, so the
		 * default back action, which Activity runs on key-up, does not happen. Other keys go
		 * straight to super.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean ret = true;
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					mIsKeyBackDown = true;
				} else if (event.getAction() == KeyEvent.ACTION_UP && mIsKeyBackDown) {
					// Home root: leave a non-home tab, or run the two-press exit.
					if (mSubTab == -1) {
						if (mBeforeTab != HOME_TAB_IDX) {
							if (mCurrentTab == SEARCH_TAB_IDX) {
								backToHomeFragment();
							} else if (mCurrentTab == OFFERS_TAB_IDX) {
								backToHomeFragment();
							}
							if (mCurrentTab != MAP_TAB_IDX) {
								backToHomeFragment();
							} else {
								// On the map with the fragment present, the press is handed to it
								// through writeQueryBackConsumeToUnity instead of navigating here.
								MapFragment mapFt = (MapFragment) mFragmentMn.findFragmentByTag("map");
								if (mapFt != null) {
									mapFt.writeQueryBackConsumeToUnity();
								}else{
									backToHomeFragment();
								}
							}
						} else if (!mOnceBackDown) {
							// The first root press only arms the exit and shows a toast asking for
							// another press.
							mOnceBackDown = true;
							showToast(getString(R.string.again_press_finish));
						} else {
							// Second press: removes the map and calls its onDestroy directly,
							// unregisters the connectivity receiver, shuts down the shared thread
							// pool, releases the image and disk caches, then finishes.
							MapFragment mapFt = (MapFragment) mFragmentMn
									.findFragmentByTag("map");
							if (mapFt != null) {
								FragmentTransaction ft = mFragmentMn
										.beginTransaction();
								ft.remove(mapFt);
								ft.commit();
								mapFt.onDestroy();
							}

							ConnectionUtil.getInstance()
									.unregisterConnectionReceiver();
							DefaultThreadPool.getInstance().shutdown();
							ImageCache.getInstance().release();
							DiskStorage.getInstance().release();
							finish();
						}
					} else {// mSubTab != -1;
						// Sub page: mSubTab picks the back step, mirroring
						// mFragmentBackController's tag mapping; shared pages consult
						// mSearchShelfTab before mHomeShelf.
						if(mSubTab == SHOP_FIRST_CATEGORY_IDX){//shopfirst--home
							backToHomeFragment();
						}else if(mSubTab == SHOP_SECOND_CATEGORY_IDX){//shopsecond--search or shopfirst
							if(mSearchShelfTab == SEARCH_TAB_IDX){
								replaceSearchFragment(); 
							}else if(mHomeShelf == HOMESHELF_IDX){
								backToShopFirstFragment(false);
							}
						} else if(mSubTab == SHOP_LIST_IDX){//shoplist--shopfirst or shopsecond
							if(mSearchShelfTab == SEARCH_TAB_IDX){
								if(mSearchShopListBackWho != SHOP_SECOND_CATEGORY_IDX){
									backToShopSecondFragment(true);
								}else {
									replaceSearchFragment();
								}
							}else if(mShopListBackwho.equals("shop_first_category")){
								backToShopFirstFragment(true);
							}else if (mShopListBackwho.equals("shop_second_category")){
								backToShopSecondFragment(true);
							}
						} else if (mSubTab == SHOP_INFO_IDX) {
							// Example: shop info from the search list (mSearchShelfTab 1,
							// mSearchShopInfoBackWho 113) returns to shop_list_search; from search
							// directly (mSearchShopInfoBackWho 1) it returns to the search root.
							if(mSearchShelfTab == SEARCH_TAB_IDX){
								if(mSearchShopInfoBackWho == SHOP_LIST_IDX){
									backToShopListFragment();
								}else {
									replaceSearchFragment();  
								}
							}else if(mHomeShelf ==HOMESHELF_IDX){
								backToShopListFragment();
							}else if(mShopinfoBackwho =="map"){
								 mHomeShelf = HOMESHELF_IDX;
								 replaceMapFragment("shop_info", null);
								 mMapBefTag = "";
								 mHomeShelf = -100;
							}
						}else if(mSubTab == ELECTRONIC_COMMERCE_IDX){//From shopinfo to backToShopInfoFragment
							backToShopInfoFragment();
				    	}else if(mSubTab == FOOD_ELECTRONIC_COMMERCE_IDX){//From foodinfo to backToFoodInfoFragment
							backToFoodInfoFragment();
			    	    }else if(mSubTab == FOOD_CATEGORY_IDX){//food_category-- home
			    		  backToHomeFragment();
			    	    }else if(mSubTab == YUNGOU_IDX){
			    	    	  backToHomeFragment();
			    	    }else if(mSubTab == FOOD_LIST_IDX){//food_list-- food_category
				    		  backToFoodCategoryFragment();
				    	}else if(mSubTab == FOOD_INFO_IDX){//food_info-- food_list
				    		  backToFoodListFragment();
				    	}else if(mSubTab == MALL_INFO_IDX){//back to home
				    		  backToHomeFragment();
			            }else if(mSubTab == PARK_INFO_IDX){//back to home
				    		  backToHomeFragment();
			            }else if(mSubTab == SELECTION_PARKING_IDX){
				    		  backToParkInfoFragment();
			            }
			            else if(mSubTab == PARKING_SPACE_IDX){
				    		  backToSelectionParkingSpaceFragment();
			            }else if(mSubTab == STOPRECODINGPAY_LIST_IDX || mSubTab == STOPRECODINGAPAY_IDX){
				    		  backToParkingSpaceFragment();
			            }else if(mSubTab == QR_INFO_IDX){
				    		  backToHomeFragment();
			            } else if(mSubTab == MEMBERSHIP_INFO_IDX){
				    		  backToHomeFragment();
				    	} else if(mSubTab == REGISTRATION_PAGE_IDX){
				    		  backToLoadingFragment();
				    	} else if(mSubTab == PERSONALINFO_PAGE_IDX){
				    		  backToMemberFragment();
				    	} else if(mSubTab == CHANGEPWD_PAGE_IDX){
				    		  backToPersonalInfoFragment();
				    	} else if(mSubTab == COUPONS_PAGE_IDX){
				    		  backToPersonalInfoFragment();
				    	} else if(mSubTab == LOADING_PAGE_IDX){
				    		  backToMemberFragment();
				    	} else if(mSubTab == EVENTS_LIST_IDX){//back to home
				    		  backToHomeFragment();
				    	}else if(mSubTab == EVENTS_INFO_IDX){//back to events
				    		  backToEventsFragment();
				    	}else if(mSubTab == SEARCH_TAB_IDX) {
				    		 backToHomeFragment();
					    }else if (mSubTab == OFFERS_TAB_IDX) {
					    	 // On the offers root mOffersSubTab is normally 9, so this reaches
					    	 // backToHomeFragment; the 91 and 92 cases step back within offers.
					    	 if(mOffersSubTab == OFFERS_INFO_TAB_IDX){
					    		 if(mSearchShelfTab == SEARCH_TAB_IDX){
									replaceSearchFragment();
								}else{
									backToOffersFragment();
								}
					    		 mHomeShelf =-100;
					    	  }else if(mOffersSubTab == OFFERS_SUBINFO_TAB_IDX){
					    		  backToOffersInfoFragment();
					    		  mHomeShelf =-100;
					    	  }else{
					    		  backToHomeFragment();
					    	  }
					    }else if(mSubTab == MAP_TAB_IDX){
					    	backToHomeFragment();
				    	} 
			            else if(mSubTab == EVENTS_INFO_SUB_IDX){
				    		  backToEventsInfoFragment();
				    	} 
			            else if(mSubTab == OFFERS_INFO_IDX){//offers info back to search or offers
			    	    	 if(mSearchShelfTab == SEARCH_TAB_IDX){
			    	    		replaceSearchFragment();
			    	    	 }else{
			    	    		backToOffersFragment();	
			    	    	 }
			    	    }
			    	   else if(mSubTab == OFFERS_INFO_SUB_IDX){//offers info_sub back to offers_info
			    		   backToOffersInfoFragment();
			    	   }
			            else if(mSubTab == MAP_SUB_IDX){
			    		   // Every per-tab state field but mSubTab, which backToHomeFragment
			    		   // reads to detach the map, is reset to the home-root values first.
			    		   mCurrentTab = HOME_TAB_IDX;
			    		   mHomeSubTab = -1;
			    		   mOffersTab = 9;
			    		   mMapSubTab = -1;
			    		   mSearchShelfTab = -1;
			    		   mBeforeTab = mCurrentTab;
			    		   backToHomeFragment();
			    	   }
						// A sub-page back disarms the two-press exit.
						mOnceBackDown = false;
					}
					// Cleared so the next key-up needs a fresh key-down.
					mIsKeyBackDown = false;
					return ret;
				}
			}
			ret = super.dispatchKeyEvent(event);
			return ret;
		}
		
		/**
		 * Takes the result of a back press offered to the map content. A true value does nothing.
		 * With false while the map is in view, mMapBefTag picks the opener page to return to, and
		 * home, qr_info or any other value return home; when the map is not in view it returns
		 * home.
		 */
		public void receiveIsBackKeyConsumed(boolean isConsumed) {
			if (!isConsumed) {
				if (mSubTab == MAP_SUB_IDX) {// leaving the map, return to the page that opened it
					if (mMapBefTag.equals("shop_info")) {
						backToShopInfoFragment();
					} else if (mMapBefTag.equals("food_info")){
						backToFoodInfoFragment();
						resetButtonBackground(HOME_TAB_IDX);
					}
					else if(mMapBefTag.equals("mall_info")){
						backToMallInfoFragment();
						resetButtonBackground(HOME_TAB_IDX);
					}
					else {
						backToHomeFragment();
						resetButtonBackground(HOME_TAB_IDX);
						mBeforeTab = HOME_TAB_IDX;
						mCurrentTab =HOME_TAB_IDX;
					}
				} else {
					resetButtonBackground(HOME_TAB_IDX);
					backToHomeFragment();
					mBeforeTab = HOME_TAB_IDX;
					mCurrentTab =HOME_TAB_IDX;
				}
			}
		}

		/**
		 * Indicator view for one tab. The "image" tag is how switchBottomIcon finds the ImageView
		 * later.
		 */
		private View requestTabWidgetView(int resId) {
			FrameLayout ll = new FrameLayout(this);
			ImageView iv = new ImageView(this);
			iv.setTag("image");
			iv.setImageResource(resId);
			iv.setScaleType(ScaleType.CENTER);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			ll.addView(iv, lp);
			return ll;
		}
		
		/**
		 * Implemented by mFragmentController; each page fragment gets it through
		 * setFragmentReplaceController to request forward moves.
		 */
		public interface FragmentReplaceController {
			void replace(String currentTag, String replacedTag);
			void replace(String currentTag, String replacedTag, Map<String, String> para);
		}
		
		/**
		 * Implemented by mFragmentBackController; fragments call replaceBack with their own tag.
		 */
		public interface FragmentBackController{
			void replaceBack(String backName);
		}
		
		/**
		 * One dialog instance is reused; the isAdded check keeps show from being called again
		 * while the dialog is already added.
		 */
		private void showTipsDialog(String tips) {
			if (mTipsDlg == null) {
				mTipsDlg = MyTipsDialog.newInstance();
			}
			
			if (mTipsDlg.isAdded()) {
				return;
			}
			
			mTipsDlg.setTips(tips);
			mTipsDlg.show(mFragmentMn, "MyTipsialog");
		}

		/**
		 * Dismisses only when added; state loss is allowed because onPause calls this when
		 * instance state may already be saved.
		 */
		protected void cancelTipsDialog() {
			if (mTipsDlg != null && mTipsDlg.isAdded()) {
				mTipsDlg.dismissAllowingStateLoss();
			}
		}
		
		/**
		 * Runs AppExceptionHandler on a new thread. Looper.prepare gives that thread a message
		 * queue, so code in handleException that creates a Handler or Toast can run there;
		 * Looper.loop then keeps the thread processing messages until its looper quits.
		 */
		private class MyExceptionCallbackHandler implements ExceptionCallbackHandler {
			@Override
			public void exceptionCallback() {
				new Thread() {
					public void run() {
						Looper.prepare();
						new AppExceptionHandler(getApplicationContext()).handleException();
						Looper.loop();
					}
				}.start();
			}
		}
		
}
