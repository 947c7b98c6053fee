package net.bribetra.smartmallmobile.ui;

import static net.bribetra.smartmallmobile.AppTestSupport.findText;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.dialogOk;
import static net.bribetra.smartmallmobile.UiActions.dialogText;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static net.bribetra.smartmallmobile.UiActions.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mall information page, from home, on the mall info the start fetched. */
@RunWith(RobolectricTestRunner.class)
public class MallInfoTest {

	@Test
	public void mallInfoShowsEveryTabWithTheServersDataAndPictures() {
		final MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_mall_info).performClick();
		View page = waitShown(main, "mall_info").getView();
		assertTrue(texts(page).toString(), texts(page).contains(Config.getInstance().getMallInfo().introduction));

		main.findViewById(R.id.btn_time).performClick();
		List<String> time = texts(page);
		assertTrue(time.toString(), time.containsAll(Arrays.asList("周一至周五:", "10:00-22:00", "法定节假日:")));

		main.findViewById(R.id.btn_contact).performClick();
		assertNotNull(findText(page, "北京市北京市朝阳区星光路1号"));
		assertNotNull(findText(page, "100020"));
		findText(page, "010-55501001").performClick();
		assertStarted(main, Intent.ACTION_CALL, "tel:010-55501001");

		main.findViewById(R.id.btn_customer).performClick();
		assertNotNull(findText(page, "客户服务中心提供会员办理、礼品兑换、失物招领、轮椅与童车租借等服务。"));
		assertNotNull(findText(page, "blog.example.com/starmall"));
		findText(page, "010-55501101").performClick();
		assertStarted(main, Intent.ACTION_CALL, "tel:010-55501101");
		findText(page, "203.0.113.10/service").performClick();
		assertStarted(main, Intent.ACTION_VIEW, "http://203.0.113.10/service");

		// Both pictures are downloaded and replace the gallery's placeholders.
		final ViewPager pager = (ViewPager) ((ViewGroup) page.findViewById(R.id.services_gallery_layout)).getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		waitFor("the customer centre pictures", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++) {
					ImageView iv = (ImageView) pager.getChildAt(i);
					if (shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.placeholder_image) {
						return false;
					}
				}
				return pager.getChildCount() == 2;
			}
		});

		// Two places: the user picks one from the list, and the map opens on it.
		page.findViewById(R.id.do_navigate).performClick();
		tapRow(waitDialog(main, "MyListDialog").getView(), "B1 停车场服务台");
		Fragment map = waitShown(main, "map");
		assertEquals("2", map.getArguments().getString("command"));
		assertEquals("B01", map.getArguments().getString("u3dName"));
		assertEquals("-4.5", map.getArguments().getString("locationY"));
	}

	@Test
	public void onePlaceOpensTheMapAtOnce() {
		MainFragmentActivity main = startApp();
		List<?> locations = Config.getInstance().getMallInfo().customerCenter.locations;
		locations.remove(1);
		main.findViewById(R.id.home_entry_mall_info).performClick();
		View page = waitShown(main, "mall_info").getView();
		main.findViewById(R.id.btn_customer).performClick();
		page.findViewById(R.id.show_place).performClick();
		Fragment map = waitShown(main, "map");
		assertEquals("1", map.getArguments().getString("command"));
		assertEquals("A01", map.getArguments().getString("u3dName"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MyListDialog"));
	}

	@Test
	public void withoutMallInfoThePagesOfferOnlyTheWayBack() {
		MainFragmentActivity main = startApp();
		Config.getInstance().setMallInfo(null);
		main.findViewById(R.id.home_entry_mall_info).performClick();
		assertEquals(main.getString(R.string.access_data_exception), dialogText(main, "MyBackDialog"));
		dialogOk(main, "MyBackDialog");
		waitShown(main, "home");

		// Membership has no rules to show either.
		main.findViewById(R.id.home_entry_membership_info).performClick();
		dialogOk(main, "MyBackDialog");
		waitShown(main, "home");
	}

	static void assertStarted(MainFragmentActivity main, String action, String data) {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(action, started.getAction());
		assertEquals(data, started.getDataString());
	}
}
