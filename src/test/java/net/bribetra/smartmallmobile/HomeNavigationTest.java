/*
 * Drives the main activity under Robolectric to check page navigation: each home entry and bottom
 * tab shows exactly one page in the content area, back returns home, and back twice in a row at
 * home finishes the activity. The helpers onlyShown, selected and homeTitle are static so the
 * other tests in this package can reuse them. onlyShown waits for the wanted tag, then checks that
 * every other tag in TAGS, and home, is absent. Each test starts a fresh app through startApp, so
 * no navigation state carries from one test to the next.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.appString;
import static net.bribetra.smartmallmobile.AppTestSupport.runSplash;
import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.settle;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.page;
import static net.bribetra.smartmallmobile.UiActions.pressBack;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home page, the title bar, the bottom tabs and the way out. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {
	/**
	 * Parallel to TAGS: ENTRIES[i] must open the page tagged TAGS[i], so a new entry needs its tag
	 * at the same index or the first test pairs the wrong button and page.
	 */
	static final int[] ENTRIES = { R.id.home_entry_mall_info, R.id.home_entry_park_info,
			R.id.home_entry_shop_first_category, R.id.home_entry_yungou, R.id.home_entry_food_category,
			R.id.home_entry_qr_info, R.id.home_entry_membership_info, R.id.home_entry_events_list,
			R.id.home_entry_offers, R.id.home_entry_search, R.id.home_entry_map };
	static final String[] TAGS = { "mall_info", "park_info", "shop_first_category", "yungou",
			"food_category", "qr_info", "membership_info", "events_list", "offers", "search", "map" };

	/** Only the page under the tag is shown in the content area. */
	static void onlyShown(MainFragmentActivity main, String tag) {
		// Waits for the target first, so the absence checks run after the switch and not while an
		// older page is still in place.
		waitShown(main, tag);
		for (String t : TAGS) {
			if (!t.equals(tag)) {
				assertNull(t + " still shown under " + tag, shown(main, t));
			}
		}
		// home is not in TAGS, so it is checked on its own, and skipped when home is the page
		// expected.
		if (!tag.equals("home")) {
			assertNull("home still shown under " + tag, shown(main, "home"));
		}
	}

	/**
	 * Compares the button's background with the selected-state drawable through their constant
	 * states, which drawables loaded from the same resource share, so equality means the button
	 * shows that drawable; btnId must name an ImageView or the cast throws.
	 */
	static boolean selected(MainFragmentActivity main, int btnId, int drawableId) {
		ImageView b = (ImageView) main.findViewById(btnId);
		return b.getBackground().getConstantState()
				.equals(main.getResources().getDrawable(drawableId).getConstantState());
	}

	/** Home's title bar: its title, no back and no right button. */
	static void homeTitle(MainFragmentActivity main, String after) {
		// after only labels failure messages with the step just taken.
		assertTrue(after, texts(main.findViewById(R.id.title)).contains(appString(R.string.home_title)));
		assertFalse(after, main.findViewById(R.id.title_left_btn).isShown());
		assertFalse(after, main.findViewById(R.id.title_right_btn).isShown());
	}

	@Test
	public void everyHomeEntryOpensItsPageAndBackComesHome() {
		MainFragmentActivity main = startApp();
		homeTitle(main, "start");
		for (int i = 0; i < ENTRIES.length; i++) {
			// performClick returns true only when a click listener ran, so an entry with no
			// listener fails here and not later.
			assertTrue(TAGS[i], main.findViewById(ENTRIES[i]).performClick());
			onlyShown(main, TAGS[i]);
			pressBack(main);
			onlyShown(main, "home");
			homeTitle(main, TAGS[i]);
		}
		// Every back above was pressed on a page, never on home, so no exit toast may have
		// appeared.
		assertNull("back from a page never arms the exit", ShadowToast.getTextOfLatestToast());

		// After the search entry, the shop chain's back still leads through its own pages.
		main.findViewById(R.id.home_entry_search).performClick();
		onlyShown(main, "search");
		pressBack(main);
		main.findViewById(R.id.home_entry_shop_first_category).performClick();
		// The row is found by its visible text in the first-category list and opens the
		// second-category page.
		tapRow(waitShown(main, "shop_first_category").getView(), "服饰");
		waitShown(main, "shop_second_category");
		pressBack(main);
		// Back from the second category returns to the first category, not home; only the next
		// back reaches home.
		page(main, "shop_first_category");
		pressBack(main);
		page(main, "home");
	}

	@Test
	public void bottomTabsSwitchPagesAndMarkTheSelectedOne() {
		MainFragmentActivity main = startApp();
		// The framework TabHost's own tab widget stays hidden; the app's buttons take its place.
		assertFalse("the TabHost's own bar is hidden", main.findViewById(android.R.id.tabs).isShown());
		assertTrue(selected(main, R.id.home_btn, R.drawable.bottom_home_btn_s));
		// btns, marks and tags are parallel, and home comes last so the loop ends on home, which
		// the back loop below starts from.
		int[] btns = { R.id.search_btn, R.id.offers_btn, R.id.map_btn, R.id.home_btn };
		int[] marks = { R.drawable.bottom_search_btn_s, R.drawable.bottom_offers_btn_s,
				R.drawable.bottom_map_btn_s, R.drawable.bottom_home_btn_s };
		String[] tags = { "search", "offers", "map", "home" };
		for (int i = 0; i < btns.length; i++) {
			main.findViewById(btns[i]).performClick();
			onlyShown(main, tags[i]);
			for (int j = 0; j < btns.length; j++) {
				// Only the button just clicked (i == j) may show its selected drawable; every
				// other button must not.
				assertEquals(tags[i] + "/" + tags[j], i == j, selected(main, btns[j], marks[j]));
			}
		}
		// Only the three non-home tabs, since back pressed on home itself would arm the exit.
		for (int i = 0; i < 3; i++) { // home -> tab -> back
			main.findViewById(btns[i]).performClick();
			onlyShown(main, tags[i]);
			pressBack(main);
			onlyShown(main, "home");
			assertTrue(tags[i], selected(main, R.id.home_btn, R.drawable.bottom_home_btn_s));
		}
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceAtHomeExitsButATabTapInBetweenDisarms() {
		MainFragmentActivity main = startApp();
		// A map in the manager is removed on the way out (its onDestroy runs twice).
		main.findViewById(R.id.map_btn).performClick();
		waitShown(main, "map");
		pressBack(main);
		onlyShown(main, "home");
		// First back at home only arms the exit and shows the again_press_finish toast.
		pressBack(main);
		assertEquals(appString(R.string.again_press_finish), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The home tab tap disarms, so the next back shows the toast a second time (count 2)
		// instead of finishing.
		main.findViewById(R.id.home_btn).performClick();
		pressBack(main);
		assertFalse("a tab tap disarms the exit", main.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		// Two backs in a row with no tap between them finish the activity.
		pressBack(main);
		assertTrue(main.isFinishing());
		// The map opened at the start must no longer be in the fragment manager.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("map"));
	}

	@Test
	public void noNetworkAtStartShowsTheTips() {
		server();
		// The splash's intent is taken so the main activity is built as the splash would start it.
		Intent intent = runSplash();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before the activity is built, so it is already gone when the
		// activity starts up.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
		settle(50);
		// The tips dialog is found by its tag; if it was never added, the cast value is null and
		// the next line throws.
		DialogFragment dlg = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MyTipsialog");
		View root = dlg.getDialog().getWindow().getDecorView();
		assertTrue(texts(root).contains(appString(R.string.no_network_tips)));
	}
}
