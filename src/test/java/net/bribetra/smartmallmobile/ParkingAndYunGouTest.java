/*
 * Tests the parking pages (lot selection, a lot's page and its unpaid and paid statement pages)
 * and the e-shopping WebView page. Buttons are tapped by id and list rows by their text.
 * shownPages lists the FragmentBase pages currently shown and proves that the home tab leaves no
 * parking page visible. openLot walks the three steps from home to a lot, so home must be shown
 * when it is called. lotListFailures holds server requests, then removes the network, to check a
 * late failure and the offline dialog.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.appString;
import static net.bribetra.smartmallmobile.AppTestSupport.fetch;
import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.tap;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static net.bribetra.smartmallmobile.UiActions.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The parking pages and the e-shopping page. */
@RunWith(RobolectricTestRunner.class)
public class ParkingAndYunGouTest {

	/** Tags of the page fragments shown now. */
	private static List<String> shownPages(MainFragmentActivity main) {
		List<String> out = new ArrayList<String>();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only FragmentBase pages count, so other fragments such as dialogs are left out;
			// shown decides visibility.
			if (f instanceof FragmentBase && shown(main, f.getTag()) != null) {
				out.add(f.getTag());
			}
		}
		return out;
	}

	/** From home: 停车场信息 → 选车位 → the lot's page. */
	private static void openLot(MainFragmentActivity main, String lot) {
		tap(main, R.id.home_entry_park_info);
		waitShown(main, "park_info");
		tap(main, R.id.select_park_space);
		waitShown(main, "selection_park_space");
		// The lot is tapped by its row text, so it must be in the server's lot list.
		tapRow(main, lot);
		waitShown(main, "parking_space");
	}

	/** Home → parking → a lot of the server's list → its two statements, and back home. */
	@Test
	public void parkingLotStatementsAndTheWayBack() {
		MainFragmentActivity main = startApp();
		tap(main, R.id.home_entry_park_info);
		waitShown(main, "park_info");
		tap(main, R.id.select_park_space);
		Fragment select = waitShown(main, "selection_park_space");
		// The lot selection page has no right title button.
		assertFalse(main.findViewById(R.id.title_right_btn).isShown());
		ListView lots = (ListView) select.getView().findViewById(R.id.shop_list);
		// The rows' texts in order: each lot's name, followed by its space count.
		waitFor("lot rows", () -> texts(lots).equals(Arrays.asList("B1停车场", "车位 320 个", "B2停车场", "车位 410 个",
				"地面停车场", "车位 80 个")));
		tapRow(main, "B1停车场");
		waitShown(main, "parking_space");
		assertTrue(texts(main).contains("B1停车场"));

		tap(main, R.id.unpaid_statement);
		waitShown(main, "stoprecording_n_pay");
		assertEquals("未支付声明", title(main));
		assertTrue(texts(main).contains("B1停车场"));
		// With no records, the statement page still names the lot and shows the empty-record text.
		assertTrue(texts(main).contains(appString(R.string.park_no_unpaid_record)));
		pressBack(main);
		waitShown(main, "parking_space");
		tap(main, R.id.paid_statement);
		waitShown(main, "stoprecording_a_pay");
		assertTrue(texts(main).contains(appString(R.string.park_no_paid_record)));
		// The title's back button returns to the lot page as the back key does.
		tap(main, R.id.title_left_btn);
		waitShown(main, "parking_space");
		assertTrue(texts(main).contains("B1停车场"));
		pressBack(main);
		waitShown(main, "selection_park_space");
		pressBack(main);
		waitShown(main, "park_info");
		pressBack(main);
		waitShown(main, "home");

		// From a statement page the home tab shows home alone.
		openLot(main, "B1停车场");
		tap(main, R.id.unpaid_statement);
		waitShown(main, "stoprecording_n_pay");
		tap(main, R.id.home_btn);
		waitShown(main, "home");
		// Home must be the only page fragment shown; no statement or lot page may stay visible
		// beneath it.
		assertEquals(Collections.singletonList("home"), shownPages(main));

		// Another lot then shows that lot, on its page and on its statement.
		openLot(main, "B2停车场");
		// The second lot's name must replace the first's, both on its page and on its statement.
		assertTrue(texts(main).contains("B2停车场"));
		tap(main, R.id.unpaid_statement);
		waitShown(main, "stoprecording_n_pay");
		assertTrue(texts(main).contains("B2停车场"));
	}

	/** The lot list failing: after the page was left, nothing happens; offline, OK leads back to parking. */
	@Test
	public void lotListFailures() throws Exception {
		MainFragmentActivity main = startApp();
		tap(main, R.id.home_entry_park_info);
		waitShown(main, "park_info");
		// Requests are held so the lot list is still loading when the page is left.
		Runnable release = AppTestSupport.holdRequests();
		tap(main, R.id.select_park_space);
		waitShown(main, "selection_park_space");
		// The loading dialog is cancelled so back can leave the page.
		ShadowDialog.getLatestDialog().cancel();
		pressBack(main);
		waitShown(main, "park_info");
		release.run();
		// Lets the released result arrive; park_info must still be shown afterwards.
		AppTestSupport.settle(300);
		waitShown(main, "park_info");

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(main, R.id.select_park_space);
		waitShown(main, "selection_park_space");
		// Offline, the lot page shows the no-network tip in the dialog tagged MyBackDialog, and
		// its OK returns to park_info.
		assertEquals(appString(R.string.no_network_tips), UiActions.dialogText(main, "MyBackDialog"));
		UiActions.dialogOk(main, "MyBackDialog");
		waitShown(main, "park_info");
	}

	/** Home → 易购 loads the e-shopping address from the server; its links stay on it. */
	@Test
	public void yunGouLoadsItsAddress() throws Exception {
		MainFragmentActivity main = startApp();
		tap(main, R.id.home_entry_yungou);
		Fragment page = waitShown(main, "yungou");
		assertEquals("易购", title(main));
		WebView web = (WebView) page.getView().findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + server().getPort() + "/index.php?c=api&a=yungou", url);
		// its first link, resolved against the page as a WebView does, names the shop's page here
		String link = fetch(url).replaceFirst("(?s).*?href=\"([^\"]*)\".*", "$1");
		// The link is resolved against the page's URL, so a relative link still lands on the local
		// server's /shop/178.
		assertEquals("http://127.0.0.1:" + server().getPort() + "/shop/178", new URL(new URL(url), link).toString());
		pressBack(main);
		waitShown(main, "home");
	}
}
