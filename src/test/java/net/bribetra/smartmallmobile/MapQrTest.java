/*
 * Checks every way into the map page, namely a shop's navigate button, the map tab, a shop picked
 * on the map, a place from the mall's customer centre and a QR scan result, and how key back and
 * the title's back button leave it again. mapShows waits until some text on screen ends with a
 * newline and the expected engine call, so the tests compare the exact call string. scan plays the
 * scanner app by answering the activity started for result. Rows are tapped by their visible text,
 * and the expected calls carry ids and coordinates from the test server's data.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.appString;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.HomeNavigationTest.onlyShown;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static net.bribetra.smartmallmobile.UiActions.titleBack;
import static net.bribetra.smartmallmobile.UiActions.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;
import net.bribetra.smartmallmobile.ui.unity.UnityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map and the QR page. */
@RunWith(RobolectricTestRunner.class)
public class MapQrTest {

	/** Waits until the map shows the engine message. */
	static void mapShows(MainFragmentActivity main, String message) {
		onlyShown(main, "map");
		// Polls because the message can arrive after the page is shown; a text equal to the
		// message with no newline before it does not count.
		waitFor("map message " + message, () -> {
			for (String t : texts(main)) {
				if (t.endsWith("\n" + message)) {
					return true;
				}
			}
			return false;
		});
	}

	static void scan(MainFragmentActivity main, String result) {
		main.findViewById(R.id.qr_scan).performClick();
		// Takes the intent the button started for result and checks its scan action; receiveResult
		// then hands back RESULT_OK with SCAN_RESULT set, as the scanner app would.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
	}

	@Test
	public void shopNavigateShowsItsPlaceAndBackReturnsToTheShop() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_shop_first_category).performClick();
		tapRow(waitShown(main, "shop_first_category").getView(), "服饰");
		tapRow(waitShown(main, "shop_second_category").getView(), "女装");
		tapRow(waitShown(main, "shop_list").getView(), "星光时装");
		Fragment shop = waitShown(main, "shop_info");
		View navigate = shop.getView().findViewById(R.id.navigate);
		// The navigate button is enabled only once the shop has loaded, so the test waits for that
		// before clicking.
		waitFor("shop loaded", () -> navigate.isEnabled());
		navigate.performClick();
		// The expected call holds the shop id first and the place's name last, here S2_201 for
		// shop 178.
		mapShows(main, "MapController.Navigate(178,12.5,4.5,-3.0,S2_201)");
		// Title back from the map returns to the shop page it came from, not home.
		titleBack(main);
		onlyShown(main, "shop_info");
		assertTrue(texts(main).contains("星光时装"));
		// a shop whose place has no 3D name navigates all the same
		titleBack(main);
		// Two title backs go from the shop page to the list, then to the second category.
		titleBack(main);
		tapRow(waitShown(main, "shop_second_category").getView(), "男装");
		tapRow(waitShown(main, "shop_list").getView(), "星光男装");
		View navigateMen = waitShown(main, "shop_info").getView().findViewById(R.id.navigate);
		waitFor("shop 179 loaded", () -> navigateMen.isEnabled());
		navigateMen.performClick();
		// Shop 179 has no name for its place, so the last argument is empty and the call ends in
		// ",)".
		mapShows(main, "MapController.Navigate(179,-8.0,9.0,5.5,)");
	}

	@Test
	public void mapTabShowsTheMapAndAShopPickedThereOpensAndLeadsBack() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.map_btn).performClick();
		mapShows(main, "MapController.ShowMap()");
		titleBack(main);
		onlyShown(main, "home");
		// Once per way back: i == 0 uses the back key, i == 1 the title's back button.
		for (int i = 0; i < 2; i++) { // back from the shop by key, then by the title button
			main.findViewById(R.id.map_btn).performClick();
			onlyShown(main, "map");
			// The engine calls in from its own thread.
			new Thread(() -> UnityInterface.receiveSelectedShop("179", "星光男装")).start();
			waitShown(main, "shop_info");
			// The shop's floor and number, 3F-305, mark its details as loaded.
			waitFor("shop 179 shown", () -> texts(main).contains("3F-305"));
			onlyShown(main, "shop_info");
			if (i == 0) {
				pressBack(main);
			} else {
				titleBack(main);
			}
			// Back from a shop picked on the map returns to the map, which shows ShowMap again,
			// and the shop page is gone.
			mapShows(main, "MapController.ShowMap()");
			assertNull(shown(main, "shop_info"));
			titleBack(main); // back on the map, it leads home as the map tab does
			onlyShown(main, "home");
		}
	}

	@Test
	public void mallCustomerCentrePlaceOpensTheMapAndBackReturns() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_mall_info).performClick();
		Fragment mall = waitShown(main, "mall_info");
		mall.getView().findViewById(R.id.btn_customer).performClick();
		waitFor("customer centre", () -> main.findViewById(R.id.show_place) != null
				&& main.findViewById(R.id.show_place).isEnabled());
		main.findViewById(R.id.show_place).performClick();
		// The place list is a dialog found by its tag; the row's text picks the place.
		tapRow(waitDialog(main, "MyListDialog").getView(), "1F 东门服务台");
		// ShowPlace has an empty first argument, with the place's name A01 last.
		mapShows(main, "MapController.ShowPlace(,1.5,0.0,2.5,A01)");
		titleBack(main);
		onlyShown(main, "mall_info");
	}

	@Test
	public void qrScanShowsThePlaceAndAnUnknownNumberATip() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_qr_info).performClick();
		waitShown(main, "qr_info");
		// 9999 is not a known number: a tip dialog appears and the QR page stays shown.
		scan(main, "9999");
		DialogFragment tip = waitDialog(main, "MyTipsialog");
		assertTrue(texts(tip.getDialog().getWindow().getDecorView()).contains(appString(R.string.qr_unknown_place)));
		onlyShown(main, "qr_info");
		// 2001 is known, so the map opens on that place.
		scan(main, "2001");
		mapShows(main, "MapController.ShowPlace(,6.0,4.5,3.0,)");
		// From a map reached by QR, title back leads home and not to the QR page.
		titleBack(main);
		onlyShown(main, "home");
	}

	@Test
	public void qrReachedAfterAHomeChainStillGivesWayToTheMap() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_shop_first_category).performClick();
		waitShown(main, "shop_first_category");
		// The home tab is tapped while inside the shop chain, leaving it open, before the QR page
		// is reached.
		main.findViewById(R.id.home_btn).performClick();
		onlyShown(main, "home");
		main.findViewById(R.id.home_entry_qr_info).performClick();
		waitShown(main, "qr_info");
		scan(main, "1001");
		mapShows(main, "MapController.ShowPlace(,1.5,0.0,2.5,)");
		// The QR page must not stay shown under the map.
		assertNull(shown(main, "qr_info"));
	}
}
