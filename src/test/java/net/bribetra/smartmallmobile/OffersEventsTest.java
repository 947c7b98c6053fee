package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.openSearch;
import static net.bribetra.smartmallmobile.UiActions.page;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.search;
import static net.bribetra.smartmallmobile.UiActions.title;
import static net.bribetra.smartmallmobile.UiActions.titleBack;
import static net.bribetra.smartmallmobile.UiActions.waitPictures;
import static net.bribetra.smartmallmobile.UiActions.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity.FragmentReplaceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The offers tab, the events list from home, their notice pages, members-only items. */
@RunWith(RobolectricTestRunner.class)
public class OffersEventsTest {

	/**
	 * The notice page's path with the item id appended, e.g. NOTICE + "1" for the first offer.
	 */
	private static final String NOTICE = "/index.php?c=api&a=eventNotice&id=";

	/** Offers tab lists two offers with pictures, one opens its notice page, back lists again. */
	@Test
	public void offersTabOpensNoticeAndComesBack() {
		// Checks the offers tab and the events list reached from home, their notice pages that
		// load a WebView from the test server, the sub pages that only
		// FragmentReplaceController.replace opens, and items listed only when logged in. A notice
		// page's expected URL is local() plus NOTICE plus the item id. A replaced page is detected
		// by its old fragment's getActivity turning null.
		MainFragmentActivity a = startApp();
		a.findViewById(R.id.offers_btn).performClick();
		View list = page(a, "offers");
		ListView rows = (ListView) list.findViewById(R.id.offers_list);
		waitRows(rows, "春季服饰新品上市", "周末美食节");
		waitPictures(rows);

		rows.getChildAt(0).performClick();
		View notice = page(a, "offers_info");
		Fragment first = waitShown(a, "offers_info");
		assertEquals("春季服饰新品上市", title(a));
		// The first row is offer 1, loaded from the local test server.
		assertEquals(local() + NOTICE + "1", shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl());

		// home and back to the tab: the notice page is restored
		a.findViewById(R.id.home_btn).performClick();
		page(a, "home");
		a.findViewById(R.id.offers_btn).performClick();
		// The very same view comes back, so the notice page was kept while home was shown and not
		// rebuilt.
		assertEquals(notice, page(a, "offers_info"));
		pressBack(a);
		assertEquals(list, page(a, "offers"));
		// the second offer's page takes the first one's place; the first is not kept
		rows.getChildAt(1).performClick();
		page(a, "offers_info");
		assertEquals("周末美食节", title(a));
		// getActivity null shows the first notice fragment was removed, not just hidden.
		assertNull("first offer's page kept", first.getActivity());
		pressBack(a);
		page(a, "offers");
		pressBack(a);
		page(a, "home");
	}

	/** Home, events, an event's page with its title and share, back to the list and home. */
	@Test
	public void eventsFromHomeOpenShareAndBack() {
		MainFragmentActivity a = startApp();
		a.findViewById(R.id.home_entry_events_list).performClick();
		ListView rows = (ListView) page(a, "events_list").findViewById(R.id.offers_list);
		waitRows(rows, "春季服饰新品上市", "周末美食节");
		waitPictures(rows);

		rows.getChildAt(1).performClick();
		View notice = page(a, "events_info");
		assertEquals("周末美食节", title(a));
		assertEquals(local() + NOTICE + "2", shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl());
		a.findViewById(R.id.title_right_btn).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is not the local server's address but a fixed host plus the same notice
		// path.
		assertEquals("http://203.0.113.10" + NOTICE + "2", share.getStringExtra(Intent.EXTRA_TEXT));

		titleBack(a);
		page(a, "events_list");
		pressBack(a);
		page(a, "home");
	}

	/** Events left while loading, opened anew just as that load fails: the new list shows. */
	@Test
	public void eventsLeftWhileLoadingAndOpenedAgain() throws Exception {
		MainFragmentActivity a = startApp();
		// Requests are held so the first events load is still pending when the page is left;
		// release lets it go on.
		Runnable release = AppTestSupport.holdRequests();
		a.findViewById(R.id.home_entry_events_list).performClick();
		page(a, "events_list");
		// The loading dialog is cancelled so the back key reaches the page.
		ShadowDialog.getLatestDialog().cancel();
		pressBack(a);
		page(a, "home");
		a.findViewById(R.id.home_entry_events_list).performClick();
		release.run();
		Thread.sleep(300); // the failure is queued behind the new page
		// The held load ending late must not keep the new events page from listing its rows.
		waitRows((ListView) page(a, "events_list").findViewById(R.id.offers_list), "春季服饰新品上市", "周末美食节");
	}

	/** A members-only item (vice_title "2") is listed on both lists only once logged in. */
	@Test
	public void membersOnlyItemListedWhenLoggedIn() {
		MainFragmentActivity a = startApp();
		// Login is saved before either list is opened, so both loads include the members-only
		// item.
		Config.getInstance().getUniqueConfig().saveLoginStatus("1");
		a.findViewById(R.id.offers_btn).performClick();
		waitRows((ListView) page(a, "offers").findViewById(R.id.offers_list), "春季服饰新品上市", "周末美食节", "会员专享积分翻倍");
		a.findViewById(R.id.home_btn).performClick();
		page(a, "home");
		a.findViewById(R.id.home_entry_events_list).performClick();
		waitRows((ListView) page(a, "events_list").findViewById(R.id.offers_list), "春季服饰新品上市", "周末美食节", "会员专享积分翻倍");
	}

	/** The sub pages, which only replace(... "offers_info_sub"/"events_info_sub") opens, and back. */
	@Test
	public void subPagesOpenThroughReplaceAndGoBack() throws Exception {
		MainFragmentActivity a = startApp();
		// mFragmentController is private, so reflection is the only way in; no button opens the
		// sub pages.
		Field f = MainFragmentActivity.class.getDeclaredField("mFragmentController");
		f.setAccessible(true);
		FragmentReplaceController c = (FragmentReplaceController) f.get(a);
		// id 3 selects the notice NOTICE + "3", and main_title becomes the sub page's title.
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", "3");
		p.put("main_title", "会员专享积分翻倍");

		a.findViewById(R.id.offers_btn).performClick();
		waitRows((ListView) page(a, "offers").findViewById(R.id.offers_list), "春季服饰新品上市", "周末美食节");
		((ListView) page(a, "offers").findViewById(R.id.offers_list)).getChildAt(0).performClick();
		page(a, "offers_info");
		c.replace("offers_info", "offers_info_sub", p);
		View sub = page(a, "offers_info_sub");
		assertEquals("会员专享积分翻倍", title(a));
		assertEquals(local() + NOTICE + "3", shadowOf((WebView) sub.findViewById(R.id.webView)).getLastLoadedUrl());
		pressBack(a);
		page(a, "offers_info");
		pressBack(a);
		page(a, "offers");

		a.findViewById(R.id.home_btn).performClick();
		page(a, "home");
		a.findViewById(R.id.home_entry_events_list).performClick();
		ListView events = (ListView) page(a, "events_list").findViewById(R.id.offers_list);
		waitRows(events, "春季服饰新品上市", "周末美食节");
		events.getChildAt(0).performClick();
		page(a, "events_info");
		c.replace("events_info", "events_info_sub", p);
		sub = page(a, "events_info_sub");
		assertEquals(local() + NOTICE + "3", shadowOf((WebView) sub.findViewById(R.id.webView)).getLastLoadedUrl());
		titleBack(a);
		page(a, "events_info");
		// Title back returns to the events notice of row 0, whose title is shown again.
		assertTrue(texts(a).contains("春季服饰新品上市"));
		pressBack(a);
		page(a, "events_list");

		// an offer found by search: a second sub page takes the first one's place
		ListView found = search(openSearch(a), R.id.btn_offers, "春装");
		waitRows(found, "春装全场八折");
		found.getChildAt(0).performClick();
		page(a, "offers_info_search");
		// Called with the same tags as before, yet from the search chain the sub page appears as
		// offers_info_search_sub.
		c.replace("offers_info", "offers_info_sub", p);
		Fragment first = waitShown(a, "offers_info_search_sub");
		pressBack(a);
		page(a, "offers_info_search");
		c.replace("offers_info", "offers_info_sub", p);
		page(a, "offers_info_search_sub");
		// The second replace removed the first sub page rather than stacking it.
		assertNull("first sub page kept", first.getActivity());
	}

	private static String local() {
		// The test server listens on the loopback address at a port server() reports.
		return "http://127.0.0.1:" + server().getPort();
	}
}
