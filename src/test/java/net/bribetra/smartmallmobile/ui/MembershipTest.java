package net.bribetra.smartmallmobile.ui;

import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static net.bribetra.smartmallmobile.UiActions.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Membership, login, registration, personal info, password and coupons. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

	@Test
	public void memberRegistersLogsInChangesPasswordAndLogsOut() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_membership_info).performClick();
		View page = waitShown(main, "membership_info").getView();
		List<String> rules = texts(page);
		assertTrue(rules.toString(), rules.containsAll(Arrays.asList("会员办理", "积分规则",
				"特价商品及餐饮消费不参与积分。")));
		ViewGroup container = (ViewGroup) page.findViewById(R.id.content_vip);
		View rulesView = container.getChildAt(0);
		for (int id : new int[] { R.id.btn_ask, R.id.btn_contact, R.id.btn_alliance, R.id.btn_rules }) {
			View before = container.getChildAt(0);
			main.findViewById(id).performClick();
			assertTrue(before != container.getChildAt(0));
		}
		assertTrue(rulesView == container.getChildAt(0));

		main.findViewById(R.id.title_right_btn).performClick();
		waitShown(main, "loading_page");
		main.findViewById(R.id.registration).performClick();
		String name = "m" + System.nanoTime() % 100000000;
		register(main, name, "pw1", "pw1", "13800138000", "注册成功");
		View login = waitShown(main, "loading_page").getView();
		assertEquals(name, text(login, R.id.username));
		click(main, R.id.navigate, "登陆成功");
		waitShown(main, "personal_info_page");
		assertEquals("1", Config.getInstance().getUniqueConfig().getLoginStatus());
		assertTrue(Config.getInstance().getUniqueConfig().getLoadSession().length() > 8);

		main.findViewById(R.id.g7).performClick();
		waitShown(main, "change_pwd_page");
		changePassword(main, name, "pw1", "pw2", "修改成功");
		waitShown(main, "personal_info_page");

		// Back at membership, the login page logs in by itself with the new password.
		main.findViewById(R.id.title_left_btn).performClick();
		waitShown(main, "membership_info");
		assertEquals("pw2", Config.getInstance().getUniqueConfig().getPassword());
		click(main, R.id.title_right_btn, "登陆成功");
		waitShown(main, "personal_info_page");

		main.findViewById(R.id.g8).performClick();
		View coupons = waitShown(main, "coupons_page").getView();
		assertEquals("0", text(coupons, R.id.name));
		main.findViewById(R.id.title_left_btn).performClick();
		waitShown(main, "personal_info_page");
		click(main, R.id.g9, "退出成功!");
		waitShown(main, "membership_info");
		Config.UniqueConfig uc = Config.getInstance().getUniqueConfig();
		assertEquals("", uc.getUserName() + uc.getPassword());
		assertEquals("0", uc.getLoginStatus());
		assertEquals("0", uc.getLoadSession());
		main.findViewById(R.id.title_right_btn).performClick();
		assertEquals("", text(waitShown(main, "loading_page").getView(), R.id.username));
	}

	@Test
	public void loginAndRegistrationRulesOnBothSides() {
		MainFragmentActivity main = startApp();
		main.findViewById(R.id.home_entry_membership_info).performClick();
		waitShown(main, "membership_info");
		main.findViewById(R.id.title_right_btn).performClick();
		View login = waitShown(main, "loading_page").getView();
		click(main, R.id.navigate, "用户名和密码不可为空!");
		setText(login, R.id.username, "demo");
		setText(login, R.id.password, "wrong");
		click(main, R.id.navigate, "登陆失败，账号或密码错误!");
		assertNotNull(shown(main, "loading_page"));
		assertEquals("0", Config.getInstance().getUniqueConfig().getLoginStatus());
		assertEquals("0", Config.getInstance().getUniqueConfig().getLoadSession());

		// Local checks refuse before any request; the server refuses a taken name.
		main.findViewById(R.id.registration).performClick();
		waitShown(main, "registration_page");
		String name = "r" + System.nanoTime() % 100000000;
		register(main, name, "a", "b", "13800138000", "请输入相同密码!");
		register(main, name, "a", "a", "12345678901", "请输入手机号!");
		register(main, "ab", "a", "a", "15912345678", "用户名格式错误!");
		register(main, "demo", "a", "a", "18912345678", "注册失败，当前用户名已存在!");
		assertNotNull(shown(main, "registration_page"));
		main.findViewById(R.id.cancel).performClick();
		login = waitShown(main, "loading_page").getView();
		setText(login, R.id.username, name);
		setText(login, R.id.password, "a");
		click(main, R.id.navigate, "登陆失败，账号或密码错误!");

		// The server checks the old password.
		main.findViewById(R.id.registration).performClick();
		register(main, name, "a", "a", "13800138000", "注册成功");
		click(main, R.id.navigate, "登陆成功");
		main.findViewById(R.id.g7).performClick();
		waitShown(main, "change_pwd_page");
		changePassword(main, name, "b", "c", "修改失败!");
		assertNotNull(shown(main, "change_pwd_page"));
		assertEquals("a", Config.getInstance().getUniqueConfig().getPassword());
	}

	@Test
	public void offersRowsGiveLoggedInMembersCouponsUpToHundred() {
		MainFragmentActivity main = startApp();
		openShop(main);
		click(main, R.id.offers, "请登陆");

		goHome(main);
		main.findViewById(R.id.home_entry_membership_info).performClick();
		waitShown(main, "membership_info");
		main.findViewById(R.id.title_right_btn).performClick();
		View login = waitShown(main, "loading_page").getView();
		setText(login, R.id.username, "demo");
		setText(login, R.id.password, "123456");
		click(main, R.id.navigate, "登陆成功");
		waitShown(main, "personal_info_page");

		goHome(main);
		main.findViewById(R.id.home_entry_food_category).performClick();
		tapRow(main, "中餐");
		tapRow(main, "川味小馆");
		waitShown(main, "food_info");
		click(main, R.id.offers, "领取10元优惠券成功,请到会员页面查收!");
		goHome(main);
		openShop(main);
		for (int i = 0; i < 9; i++) {
			click(main, R.id.offers, "领取10元优惠券成功,请到会员页面查收!");
		}
		click(main, R.id.offers, "领取失败,您的优惠券金额已达上限");

		goHome(main);
		main.findViewById(R.id.home_entry_membership_info).performClick();
		waitShown(main, "membership_info");
		main.findViewById(R.id.title_right_btn).performClick();
		waitShown(main, "personal_info_page");
		main.findViewById(R.id.g8).performClick();
		assertEquals("100", text(waitShown(main, "coupons_page").getView(), R.id.name));
		main.findViewById(R.id.title_left_btn).performClick();
		waitShown(main, "personal_info_page");
		click(main, R.id.g9, "退出成功!");

		// Logged out again, the row refuses.
		goHome(main);
		openShop(main);
		click(main, R.id.offers, "请登陆");
	}

	private static void goHome(MainFragmentActivity main) {
		main.findViewById(R.id.home_btn).performClick();
		waitShown(main, "home");
	}

	private static void openShop(MainFragmentActivity main) {
		main.findViewById(R.id.home_entry_shop_first_category).performClick();
		tapRow(main, "服饰");
		tapRow(main, "女装");
		tapRow(main, "星光时装");
		waitShown(main, "shop_info");
	}

	private static void register(MainFragmentActivity main, String name, String pwd1, String pwd2, String tel,
			String toast) {
		View page = waitShown(main, "registration_page").getView();
		setText(page, R.id.username, name);
		setText(page, R.id.pwd1, pwd1);
		setText(page, R.id.pwd2, pwd2);
		setText(page, R.id.tel, tel);
		click(main, R.id.confirmation, toast);
	}

	private static void changePassword(MainFragmentActivity main, String name, String old, String pwd, String toast) {
		View page = waitShown(main, "change_pwd_page").getView();
		setText(page, R.id.username, name);
		setText(page, R.id.oldpwd, old);
		setText(page, R.id.pwd1, pwd);
		setText(page, R.id.pwd2, pwd);
		click(main, R.id.confirmation, toast);
	}

	/** Taps the shown view and waits for the toast it answers with. */
	private static void click(final MainFragmentActivity main, final int id, final String toast) {
		waitFor("view " + id, new Callable<Boolean>() {
			public Boolean call() {
				View v = main.findViewById(id);
				return v != null && v.isShown();
			}
		});
		final int before = ShadowToast.shownToastCount();
		main.findViewById(id).performClick();
		waitFor("toast " + toast, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > before && toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void setText(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
