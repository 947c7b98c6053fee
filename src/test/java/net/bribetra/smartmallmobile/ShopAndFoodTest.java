/*
 * Walks the shop and food pages from the home screen through the category levels to a single shop.
 * At each step it checks titles, texts, downloaded pictures, the favourite and call actions, the
 * web shop, the map and the way back. A picture is checked by polling for the local file that a
 * Picture derives from its url, then comparing the shown bitmap with that file decoded. Pages are
 * waited for by fragment tag and dialogs are read and confirmed by tag. Data is made to fail in
 * two ways: by going offline through the connectivity shadow, and by starting the app against an
 * address where requests fail.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.appString;
import static net.bribetra.smartmallmobile.AppTestSupport.fetch;
import static net.bribetra.smartmallmobile.AppTestSupport.findText;
import static net.bribetra.smartmallmobile.AppTestSupport.runSplash;
import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.settle;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.dialogOk;
import static net.bribetra.smartmallmobile.UiActions.dialogText;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.tap;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static net.bribetra.smartmallmobile.UiActions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.entity.Picture;
import net.bribetra.smartmallmobile.entity.ShopListData;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.adapter.ShopListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop and food pages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShopAndFoodTest {

	/**
	 * Base passed to Picture.setPicture in local(). Only the local path that results is used;
	 * nothing in this class reads from the base itself.
	 */
	private static final String PICS = "http://203.0.113.10:6665/pics";

	/**
	 * Builds a NORMAL Picture from PICS and a relative url and returns its pictureLocal, the file
	 * whose existence shows the app finished downloading that picture.
	 */
	private static String local(String url) {
		Picture p = new Picture(Picture.PictureType.NORMAL);
		p.setPicture(PICS, url);
		return p.pictureLocal;
	}

	/**
	 * Polls until some view in the activity's window shows the text, since findText returns null
	 * until then.
	 */
	private static void waitText(final MainFragmentActivity main, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return findText(main.getWindow().getDecorView(), text) != null;
			}
		});
	}

	/**
	 * Reads, through Robolectric's WebView shadow, the last URL loaded into the webView of the
	 * page shown under the tag.
	 */
	private static String webUrl(MainFragmentActivity main, String tag) {
		WebView web = (WebView) shown(main, tag).getView().findViewById(R.id.webView);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Home → 商铺 → 服饰 → 女装 → 星光时装, its details, pictures, favourite, call, web shop, map. */
	@Test
	public void browseToAShopAndUseIt() throws Exception {
		final MainFragmentActivity main = startApp();
		tap(main, R.id.home_entry_shop_first_category);
		waitShown(main, "shop_first_category");
		assertEquals("商铺分类", title(main));
		// The rows' pictures are downloaded and the rows redrawn with them.
		final String cat = local("category/c0/cat_1.png");
		waitFor("category picture", new Callable<Boolean>() {
			public Boolean call() {
				return new File(cat).isFile();
			}
		});
		// The file can exist before the row's ImageView is given the picture, so settle gives the
		// app time to redraw the rows before the bitmap is compared.
		settle(200);
		// The row's image is reached through the parent of the view showing 服饰, then compared
		// pixel by pixel with the downloaded file decoded.
		ImageView catImage = (ImageView) ((android.view.View) findText(main.getWindow().getDecorView(), "服饰")
				.getParent()).findViewById(R.id.image);
		assertTrue(((BitmapDrawable) catImage.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cat)));
		tapRow(main, "服饰");
		waitShown(main, "shop_second_category");
		assertEquals("服饰", title(main));
		tapRow(main, "女装");
		waitShown(main, "shop_list");
		assertEquals("女装", title(main));
		waitFor("shop row picture", new Callable<Boolean>() {
			public Boolean call() {
				return new File(local("shop/p0/logo_178.png")).isFile();
			}
		});
		tapRow(main, "星光时装");
		waitShown(main, "shop_info");
		// The phone number appears only once the shop details have arrived, so waiting for it
		// ensures the title and texts below are read after loading.
		waitText(main, "010-55502010");
		assertEquals("星光时装", title(main));
		assertTrue(texts(main).contains("星光时装主营都市女装，每季推出新款连衣裙、外套与配饰。"));
		assertTrue(texts(main).contains("2F-201"));

		// Both gallery pictures are downloaded and shown in place of the placeholder.
		final String pic = local("shop/p0/shop_178_1.png");
		// Both gallery files must exist before the pager is checked, but only the first page's
		// image is compared with its file.
		waitFor("gallery pictures", new Callable<Boolean>() {
			public Boolean call() {
				return new File(pic).isFile() && new File(local("shop/p0/shop_178_2.png")).isFile();
			}
		});
		settle(200);
		ViewPager pager = findPager(shown(main, "shop_info").getView());
		ImageView first = (ImageView) pager.getChildAt(0);
		assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(pic)));

		// The first favourite tap reports success. The second tap on the same shop reports
		// has_favorite, so the favourite is kept once and not stored twice.
		tap(main, R.id.title_right_btn);
		assertEquals(appString(R.string.shopinfo_favorite_success), dialogText(main, "MyTipsialog"));
		dialogOk(main, "MyTipsialog");
		tap(main, R.id.title_right_btn);
		assertEquals(appString(R.string.shopinfo_has_favorite), dialogText(main, "MyTipsialog"));
		dialogOk(main, "MyTipsialog");

		// Tapping the number starts an ACTION_CALL intent with a tel: URI. Robolectric records it,
		// and getNextStartedActivity returns it.
		findText(main.getWindow().getDecorView(), "010-55502010").performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-55502010", call.getDataString());

		// The place button opens the web shop at the test server's /shop/178. fetch then checks
		// that this URL serves a page headed with the shop's name.
		tap(main, R.id.place);
		waitShown(main, "electronic_commerce");
		assertEquals("http://127.0.0.1:" + server().getPort() + "/shop/178", webUrl(main, "electronic_commerce"));
		assertTrue(fetch(webUrl(main, "electronic_commerce")).contains("<h1>星光时装</h1>"));
		tap(main, R.id.title_left_btn);
		waitShown(main, "shop_info");
	}

	/**
	 * Depth-first search that returns the first ViewPager in child order, the root itself
	 * included, or null when there is none.
	 */
	private static ViewPager findPager(android.view.View v) {
		if (v instanceof ViewPager) {
			return (ViewPager) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ViewPager p = findPager(g.getChildAt(i));
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * A category without children opens its list at once; an id the server does not know gives
	 * the tips dialog; each page's back button returns along the way it came, down to home.
	 */
	@Test
	public void leafCategoryUnknownShopAndTheWayBack() {
		MainFragmentActivity main = startApp();
		// No waitShown is needed here, because tapRow keeps waiting until the 服饰 row exists.
		tap(main, R.id.home_entry_shop_first_category);
		tapRow(main, "服饰");
		waitShown(main, "shop_second_category");
		pressBack(main);
		waitShown(main, "shop_first_category");
		// 停车场 has no children, so it opens the shop list directly, titled with the category's
		// name.
		tapRow(main, "停车场");
		waitShown(main, "shop_list");
		assertEquals("停车场", title(main));
		waitText(main, "B1停车场");

		// Replacing the adapter's rows with a single row of id 999 makes the tap ask the server
		// for a shop it does not know. The shop page still opens, with the access_data_exception
		// tip over it.
		ListView list = (ListView) shown(main, "shop_list").getView().findViewById(R.id.category_list);
		ShopListData unknown = new ShopListData();
		unknown.id = "999";
		unknown.name = "无此商铺";
		ArrayList<ShopListData> rows = new ArrayList<ShopListData>();
		rows.add(unknown);
		((ShopListAdapter) list.getAdapter()).setData(rows);
		tapRow(main, "无此商铺");
		waitShown(main, "shop_info");
		assertEquals(appString(R.string.access_data_exception), dialogText(main, "MyTipsialog"));
		dialogOk(main, "MyTipsialog");

		// Each title back button goes one step back: list, then first category, because the second
		// level was already left with back earlier, then home.
		tap(main, R.id.title_left_btn);
		waitShown(main, "shop_list");
		tap(main, R.id.title_left_btn);
		waitShown(main, "shop_first_category");
		tap(main, R.id.title_left_btn);
		waitShown(main, "home");
	}

	/** Offline, the category page shows the back dialog, whose OK leads home. */
	@Test
	public void offlineCategoryPageLeadsBackHome() {
		MainFragmentActivity main = startApp();
		// With no active network info the app counts as offline. The first category page then
		// shows MyBackDialog with no_network_tips instead of loading.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(main, R.id.home_entry_shop_first_category);
		waitShown(main, "shop_first_category");
		assertEquals(appString(R.string.no_network_tips), dialogText(main, "MyBackDialog"));
		dialogOk(main, "MyBackDialog");
		waitShown(main, "home");
	}

	/**
	 * Reached from search, the second category and list live under their "_search" tags yet pass
	 * their base tags; the list survives a tab switch (and MFA's direct onResume) and leads back.
	 */
	@Test
	public void searchCopiesPassBaseTagsAndSurviveATabSwitch() {
		MainFragmentActivity main = startApp();
		tap(main, R.id.search_btn);
		waitShown(main, "search");
		// The category sub tab with 服饰 leads through the second level to the list, both under
		// their _search tags.
		tap(main, R.id.btn_category);
		((EditText) main.findViewById(R.id.search_edit)).setText("服饰");
		tap(main, R.id.search);
		tapRow(main, "服饰");
		waitShown(main, "shop_second_category_search");
		tapRow(main, "女装");
		waitShown(main, "shop_list_search");
		waitText(main, "星光时装");
		// After a trip to home and back, the search tab shows the same list with its title and
		// row, and its back button still leads to the second level.
		tap(main, R.id.home_btn);
		waitShown(main, "home");
		tap(main, R.id.search_btn);
		waitShown(main, "shop_list_search");
		assertEquals("女装", title(main));
		assertNotNull(findText(main.getWindow().getDecorView(), "星光时装"));
		tap(main, R.id.title_left_btn);
		waitShown(main, "shop_second_category_search");
	}

	/** Home → 推荐菜 → 中餐 → 川味小馆, its page and its web shop. */
	@Test
	public void browseFoodToAShopAndItsWebShop() {
		MainFragmentActivity main = startApp();
		tap(main, R.id.home_entry_food_category);
		waitShown(main, "food_category");
		assertEquals("推荐菜", title(main));
		tapRow(main, "中餐");
		waitShown(main, "food_list");
		assertEquals("中餐", title(main));
		tapRow(main, "川味小馆");
		waitShown(main, "food_info");
		waitText(main, "010-55505010");
		assertTrue(texts(main).contains("地道川菜，招牌水煮鱼与麻婆豆腐。"));
		assertTrue(texts(main).contains("5F-501"));
		// The food shop's web page lives under its own tag, food_electronic_commerce, and loads
		// /shop/301 from the test server.
		tap(main, R.id.place);
		waitShown(main, "food_electronic_commerce");
		assertEquals("http://127.0.0.1:" + server().getPort() + "/shop/301", webUrl(main, "food_electronic_commerce"));
		tap(main, R.id.title_left_btn);
		waitShown(main, "food_info");
		// its place has no 3D name, and it navigates all the same
		tap(main, R.id.navigate);
		// mapShows checks the exact call string handed to the map. titleBack then returns to the
		// food page.
		MapQrTest.mapShows(main, "MapController.Navigate(301,-5.5,18.0,2.0,)");
		UiActions.titleBack(main);
		waitShown(main, "food_info");
		tap(main, R.id.title_left_btn);
		waitShown(main, "food_list");
		tap(main, R.id.title_left_btn);
		waitShown(main, "food_category");
	}

	/** Without the mall info (no top-level food category) the food page offers the way back. */
	@Test
	public void foodWithoutMallInfoShowsTheBackDialog() {
		// server() runs before the property is changed, and again in the finally after runSplash,
		// whether or not runSplash fails. In between, the splash runs against the failing address,
		// so no mall info is fetched.
		server();
		System.setProperty("smartmall.server", "http://127.0.0.1:9");
		Intent intent;
		try {
			intent = runSplash();
		} finally {
			server();
		}
		// The activity is built from the splash's intent instead of through startApp, so it runs
		// without the mall info.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
		tap(main, R.id.home_entry_food_category);
		waitShown(main, "food_category");
		// With no top-level food category available, the food page shows MyBackDialog with
		// access_data_exception, and its OK leads home.
		assertEquals(appString(R.string.access_data_exception), dialogText(main, "MyBackDialog"));
		dialogOk(main, "MyBackDialog");
		waitShown(main, "home");
	}
}
