/*
 * Drives the search tab of the running app through UiActions. Each test starts the app, opens the
 * search page, picks a sub tab, types a word, waits for the exact rows the shared result list
 * shows, then taps rows to open pages. It checks that those pages keep their place through a tab
 * switch and that back returns along the way they came. Pages are checked by fragment tag, and
 * page() also fails if any other page is shown beside the expected one. The last test points the
 * app at an address where requests fail, to reach the tip dialog and the no-data view.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.appString;
import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.UiActions.dialogOk;
import static net.bribetra.smartmallmobile.UiActions.dialogText;
import static net.bribetra.smartmallmobile.UiActions.openSearch;
import static net.bribetra.smartmallmobile.UiActions.page;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.search;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static net.bribetra.smartmallmobile.UiActions.title;
import static net.bribetra.smartmallmobile.UiActions.titleBack;
import static net.bribetra.smartmallmobile.UiActions.waitPictures;
import static net.bribetra.smartmallmobile.UiActions.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search tab (shops, categories, offers, favourites) and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Find two shops, open one, favourite it, leave and come back, find it under favourites. */
	@Test
	public void findShopsOpenOneFavouriteItAndFindItUnderFavourites() {
		MainFragmentActivity a = startApp();
		View s = openSearch(a);
		ListView shops = search(s, R.id.btn_shop, "星光");
		waitRows(shops, "星光时装", "星光男装");
		waitPictures(shops);

		// Child 0 is 星光时装, because waitRows above checked the row order. The shop page counts as
		// loaded once its unit 2F-201 appears among its texts.
		shops.getChildAt(0).performClick();
		View info = page(a, "shop_info_search");
		AppTestSupport.waitFor("shop page", () -> texts(info).contains("2F-201"));
		// On the shop page the title's right button stores the favourite and answers with the tips
		// dialog. dialogOk waits until that dialog is gone, so a later dialog under the same tag
		// is not mistaken for it.
		a.findViewById(R.id.title_right_btn).performClick();
		assertEquals(appString(R.string.shopinfo_favorite_success), dialogText(a, "MyTipsialog"));
		dialogOk(a, "MyTipsialog");

		// another tab and back again: the shop page and its web shop are still there; back
		// returns to the shop, then to the results
		assertEquals(info, awayAndBack(a, "shop_info_search"));
		a.findViewById(R.id.place).performClick();
		page(a, "electronic_commerce_search");
		awayAndBack(a, "electronic_commerce_search");
		// The web shop sits on top of the shop page, so the first back leads to the shop page and
		// the second to the search page.
		pressBack(a);
		assertEquals(info, page(a, "shop_info_search"));
		pressBack(a);
		assertEquals(s, page(a, "search"));
		// The result list still holds both rows after all this, so the search page kept its state
		// while covered.
		waitRows(shops, "星光时装", "星光男装");

		s.findViewById(R.id.btn_collect).performClick();
		ListView favs = (ListView) s.findViewById(R.id.contenter).findViewById(R.id.listView);
		waitRows(favs, "星光时装");
		// After the word 男装, the favourites list is empty and shows the no-data image, even though
		// a shop 星光男装 exists, because only 星光时装 was favourited.
		waitRows(search(s, R.id.btn_collect, "女装"), "星光时装"); // the introduction matches
		waitRows(search(s, R.id.btn_collect, "男装"));
	}

	/** Another tab, then search again: the page under the tag is back in front. */
	private static View awayAndBack(MainFragmentActivity a, String tag) {
		// Waiting for home to be the only page shown makes sure the tab switch really happened.
		// The search button then brings back whatever page was last on top in the search tab, and
		// callers compare the returned view with the one they had.
		a.findViewById(R.id.home_btn).performClick();
		page(a, "home");
		a.findViewById(R.id.search_btn).performClick();
		return page(a, tag);
	}

	/**
	 * Categories: one with children opens the second level, one without opens its shop list; both
	 * survive a tab switch, and back leads to the page that opened them.
	 */
	@Test
	public void categoryOpensSecondLevelOrShopList() {
		MainFragmentActivity a = startApp();
		View s = openSearch(a);
		// 服 matches only 服饰, a category with children, so tapping it opens the second level.
		ListView cats = search(s, R.id.btn_category, "服");
		waitRows(cats, "服饰");
		waitPictures(cats);
		cats.getChildAt(0).performClick();
		AppTestSupport.waitFor("children", () -> texts(page(a, "shop_second_category_search")).contains("男装"));
		awayAndBack(a, "shop_second_category_search");
		pressBack(a);
		page(a, "search");

		// As a category, 男装 has no children, so tapping it opens the shop list directly. cats is
		// the same ListView that search() returns every time, so its child 0 is now the 男装 row.
		waitRows(search(s, R.id.btn_category, "男装"), "男装");
		cats.getChildAt(0).performClick();
		AppTestSupport.waitFor("shops", () -> texts(page(a, "shop_list_search")).contains("星光男装"));
		awayAndBack(a, "shop_list_search");
		pressBack(a);
		page(a, "search");

		waitRows(search(s, R.id.btn_category, "服"), "服饰");
		cats.getChildAt(0).performClick();
		// Opened from the second level, the shop list lies on top of it, so back returns to the
		// second level and not to the search page.
		tapRow(page(a, "shop_second_category_search"), "男装");
		page(a, "shop_list_search");
		pressBack(a);
		page(a, "shop_second_category_search");
	}

	/** Offers: a new search replaces the rows, a miss shows no-data; a row opens its notice page. */
	@Test
	public void offerSearchReplacesRowsAndOpensNotice() {
		MainFragmentActivity a = startApp();
		View s = openSearch(a);
		ListView offers = search(s, R.id.btn_offers, "八折");
		waitRows(offers, "春装全场八折", "双人套餐八折");
		waitPictures(offers);
		// zzz matches nothing, and waitRows with no rows also requires the no-data image to be
		// shown.
		waitRows(search(s, R.id.btn_offers, "zzz"));
		// The new word replaces the two earlier rows with one, rather than adding to them.
		waitRows(search(s, R.id.btn_offers, "春装"), "春装全场八折");

		offers.getChildAt(0).performClick();
		View notice = page(a, "offers_info_search");
		assertEquals("春装全场八折", title(a));
		// The expected URL is built from the test server's port, so it still holds when that port
		// changes. The offer id 9001 in it comes from the tapped row.
		assertEquals("http://127.0.0.1:" + server().getPort() + "/index.php?c=api&a=eventNotice&id=9001",
				shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl());
		// Going to the offers tab and back to search shows the notice page again; the title's back
		// button then returns to the same search view object.
		a.findViewById(R.id.offers_btn).performClick();
		page(a, "offers");
		a.findViewById(R.id.search_btn).performClick();
		page(a, "offers_info_search");
		titleBack(a);
		assertEquals(s, page(a, "search"));
	}

	/** A blank word clears the list without asking the server; a failed request shows a tip. */
	@Test
	public void blankWordClearsWithoutRequestAndFailureShowsTip() {
		MainFragmentActivity a = startApp();
		View s = openSearch(a);
		// A first search succeeds, so the list already has rows before the failing address is set.
		waitRows(search(s, R.id.btn_shop, "停车场"), "B1停车场", "B2停车场", "地面停车场");
		// From here on, requests go to an address the test expects to fail, as the tip asserted
		// below confirms. The finally calls server() whatever the outcome.
		System.setProperty("smartmall.server", "http://127.0.0.1:9");
		try {
			// A blank word empties the list and shows no-data. Since no tips dialog appears, no
			// request was sent to the failing address.
			waitRows(search(s, R.id.btn_shop, " "));
			assertNull(a.getSupportFragmentManager().findFragmentByTag("MyTipsialog"));
			search(s, R.id.btn_shop, "星光");
			assertEquals(appString(R.string.access_data_exception), dialogText(a, "MyTipsialog"));
			assertTrue(s.findViewById(R.id.contenter).findViewById(R.id.nodata_view).isShown());
		} finally {
			server();
		}
	}
}
