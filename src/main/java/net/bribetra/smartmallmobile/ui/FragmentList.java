package net.bribetra.smartmallmobile.ui;

/**
 * Keys that name each page. The same string is passed to setSelfName, RequestMessage.setBelong and
 * replaceBack, so it identifies a page both for navigation and for request ownership. The values
 * must stay unique. Some names differ from their values, for example EVENTS is "events_list", and
 * the value is what gets passed around.
 */
public class FragmentList {
    public static final String YUNGOU    			= "yungou";// 易购
    public static final String SEARCH    			= "search";// 搜索
    public static final String MALL_INFO 			= "mall_info";// 商场信息
    public static final String SHOP_LIST 			= "shop_list";// 商铺分类
    public static final String SHOP_FIRST_CATEGORY	= "shop_first_category";// 一级商铺列表
    public static final String MAP   				= "map";// 地图
    public static final String SHOP_INFO 			= "shop_info";// 商铺详情
    public static final String HOME	 				= "home";// 首页
    public static final String ELECTRONIC_COMMERCE	= "electronic_commerce";// 线上商城
    public static final String MEMBERSHIP_INFO		= "membership_info";// 会员中心
    public static final String COUPONS_PAGE			= "coupons_page";//优惠券界面
    public static final String PERSONAL_INFO_PAGE	= "personal_info_page";// 用户个人信息
    public static final String FOOD_INFO            = "food_info";//推荐菜展示
    public static final String EVENTS				= "events_list"; //精彩活动列表
    public static final String EVENTS_INFO			= "events_info"; //精彩活动详情
    public static final String EVENTS_INFO_SUB		= "events_info_sub"; //精彩活动详情子页面
    public static final String OFFERS               = "offers"; //优惠信息
    public static final String OFFERS_LIST          = "offers_list";//优惠列表
    public static final String OFFERS_INFO          = "offers_info";//优惠信息
    public static final String OFFERS_INFO_SEARCH   = "offers_info_search";//优惠搜索信息
    public static final String OFFERS_INFO_SUB      = "offers_info_sub";//优惠信息子页面 
    public static final String OFFERS_INFO_SEARCH_SUB   = "offers_info_search_sub";//优惠搜索信息子页面 
    public static final String FOOD_CATEGORY 		= "food_category";//推荐菜分类
	public static final String STOPRECODING_PAY_LIST = "stoprecording_n_pay";//停车缴费记录中未支付声明
	public static final String CHANGE_PWD_PAGE		= "change_pwd_page";//改密码界面
	public static final String SHOP_SECOND_CATEGORY 	= "shop_second_category";// 二级商铺列表
	public static final String SHOP_SECOND_CATEGORY_SEARCH 	= "shop_second_category_search";// 二级商铺搜索列表
	public static final String SHOP_LIST_SEARCH		= "shop_list_search";// 一级商铺搜索列表
	public static final String SHOP_INFO_SEARCH 		= "shop_info_search";// 商铺搜索详情
	/**
	 * Used by FoodListFragment as its own name, as the owner of its requests and as the
	 * back-navigation target.
	 */
	public static final String FOOD_LIST      = "food_list";
	public static final String FOOD_ELECTRONIC_COMMERCE = "food_electronic_commerce";// 线上商城--餐饮页面
	public static final String ELECTRONIC_COMMERCE_SEARCH = "electronic_commerce_search";// 线上商城--搜索页面
	public static final String STOPRECODING_A_PAY = "stoprecording_a_pay";//停车缴费记录中已支付声明
	public static final String REGISTRATION		= "registration_page";//注册界面
	public static final String LOADING_PAGE	= "loading_page";//等待加载页面
	public static final String PARK_INFO	= "park_info";//停车场信息
	public static final String PARKING_SPACE = "parking_space";//停车缴费记录
	public static final String QR_INFO = "qr_info";//二维码扫描
	public static final String SELECTION_PARK_SPACE = "selection_park_space";//停车缴费券
	
	
}
