/*
 * Covers notices outside the main page flow: network-state notifications from the listening
 * service and the two activities that list and detail them, push notifications, the prompt for an
 * uncaught exception, and the page opened for a pushed shop. Network changes are simulated by
 * setting the shadow connectivity state, broadcasting CONNECTIVITY_ACTION and idling the main
 * looper. saveHandler and restoreHandler bracket every test, so a default uncaught-exception
 * handler set while the app runs does not carry into later tests.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.findText;
import static net.bribetra.smartmallmobile.AppTestSupport.settle;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.notification.PushNatification;
import net.bribetra.smartmallmobile.ui.ListenNetStateService;
import net.bribetra.smartmallmobile.ui.NotificationActivity;
import net.bribetra.smartmallmobile.ui.NotificationActivityInfo;
import net.bribetra.smartmallmobile.ui.PushActivity;
import net.bribetra.smartmallmobile.utils.ScreenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Network notices, the pushed shop page and the crash prompt. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * The default handler in place before the test, put back in restoreHandler.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Application mApp;

	@Before
	public void saveHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
	}

	/** Starts the app, then the service LoadingActivity asked for, as Android would. */
	private void startAppAndService() {
		startApp();
		// Robolectric records started services but does not run them, so the service's intent is
		// taken and created and started here by hand.
		Intent service = shadowOf(mApp).getNextStartedService();
		Robolectric.buildService(ListenNetStateService.class, service).create().startCommand(0, 1);
	}

	/** Sets the connectivity state and broadcasts the change. */
	private void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the receivers before this method returns, so the checks that
		// follow see the change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NetworkInfo wifi() {
		// A connected Wi-Fi network; its type name is set directly so getTypeName gives WIFI,
		// which the notice text contains.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		return info;
	}

	private Notification notification(int id) {
		// The posted notification with this id, or null if none was posted.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void networkChangesAreNoticedAndTheNotificationOpensListAndDetail() {
		startAppAndService();
		network(null);
		// Losing the network posts no notification under id 3, yet the change is still recorded,
		// as the list below shows.
		assertNull("no notification without a network", notification(3));
		network(wifi());
		Notification n = notification(3);
		assertEquals("网络状态WIFI", shadowOf(n).getContentText().toString());

		// The notification's PendingIntent keeps the intent it fires, which names the activity it
		// opens.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.notification_list);
		settle(50);
		// Both changes are listed oldest first: row 0 is the loss of network, row 1 the Wi-Fi
		// connection.
		assertEquals("both changes listed", 2, rows.getAdapter().getCount());
		rows.getChildAt(1).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		NotificationActivityInfo info = Robolectric.buildActivity(NotificationActivityInfo.class, detail).setup().get();
		// The detail shows exactly two texts, the notice's title, then its content.
		assertEquals("[网络状态, 网络状态WIFI]", texts(info).toString());
		rows.getChildAt(0).performClick();
		info = Robolectric.buildActivity(NotificationActivityInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertNotNull(findText(info.getWindow().getDecorView(), "网络状态,无可用网络"));
	}

	@Test
	public void pushNotificationPostsItsText() {
		// Push notices use id 1 and put the same text in the content and the ticker.
		PushNatification.showNotification(mApp, "新品到店");
		Notification n = notification(1);
		assertEquals("新品到店", shadowOf(n).getContentText().toString());
		assertEquals("新品到店", n.tickerText.toString());
	}

	private List<View> windowViews() {
		// Views added straight to the window manager and not through an activity; the crash prompt
		// is one of them.
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private View prompt() {
		for (View v : windowViews()) {
			// The prompt is told apart from other windows by having a cancel view.
			if (v.findViewById(R.id.cancel) != null) {
				return v;
			}
		}
		return null;
	}

	/** The prompt's 确定 shows whole (drawn text sizes) on the default screen and on 1080x1920. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uncaughtExceptionShowsThePromptAndCancelClosesIt() throws Exception {
		crashPromptClosesByItsButton();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void crashPromptClosesByItsButtonOn1080x1920() throws Exception {
		crashPromptClosesByItsButton();
	}

	private void crashPromptClosesByItsButton() throws Exception {
		startApp();
		// The exception is thrown on a worker thread so it reaches the default handler; join waits
		// until that handler has run.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		worker.start();
		worker.join();
		waitFor("the prompt", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the prompt is attached and its button has a nonzero height, that is,
				// has been laid out.
				return prompt() != null && prompt().isAttachedToWindow() && prompt().findViewById(R.id.cancel).getHeight() > 0;
			}
		});
		final View prompt = prompt();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) prompt.getLayoutParams();
		// The prompt's window must cover the whole screen as ScreenUtil reports it.
		assertEquals(ScreenUtil.getWidth(), lp.width);
		assertEquals(ScreenUtil.getHeight(), lp.height);
		final View cancel = prompt.findViewById(R.id.cancel);
		Rect seen = new Rect();
		// The local visible rect equals the button's full bounds only when no part of it is
		// clipped.
		cancel.getLocalVisibleRect(seen);
		assertEquals("确定 shown whole", new Rect(0, 0, cancel.getWidth(), cancel.getHeight()), seen);
		assertTrue(texts(prompt).contains("很抱歉，程序出现异常"));
		// The prompt's thread owns the window, so the user's tap arrives there.
		final Thread promptThread = prompt.getHandler().getLooper().getThread();
		assertTrue(promptThread != Looper.getMainLooper().getThread());
		// The tap is posted to the prompt's handler so it runs on the thread that owns the
		// prompt's window, not on the test thread.
		prompt.getHandler().post(new Runnable() {
			public void run() {
				cancel.performClick();
			}
		});
		waitFor("the prompt to close", new Callable<Boolean>() {
			public Boolean call() {
				// Closing must both remove the view from the window manager and let the prompt's
				// thread end.
				return prompt() == null && !promptThread.isAlive();
			}
		});
		assertFalse(prompt.isAttachedToWindow());
	}

	private ImageView[] pages(ViewPager pager) {
		// One ImageView per page the pager currently holds as a child, in child order.
		ImageView[] out = new ImageView[pager.getChildCount()];
		for (int i = 0; i < out.length; i++) {
			out[i] = (ImageView) pager.getChildAt(i);
		}
		return out;
	}

	@Test
	public void pushedShopPageShowsItsPictures() {
		startApp();
		// The cached picture is deleted first, so the page has to fetch it again; the last check
		// shows it was stored anew.
		final File file = new File(DiskStorage.getInstance().getImageDir() + "/normal/shop_180_1.png");
		file.delete();
		PushActivity push = Robolectric.buildActivity(PushActivity.class, new Intent(mApp, PushActivity.class).putExtra("id", "180"))
				.setup().get();
		ViewGroup gallery = (ViewGroup) push.findViewById(R.id.gallery_layout);
		// The gallery must be the only content: the content view's first child.
		assertEquals("the gallery alone", gallery, ((ViewGroup) push.findViewById(android.R.id.content)).getChildAt(0));
		final ViewPager pager = (ViewPager) gallery.getChildAt(0);
		// The expected bitmap is decoded from the test server's copy; sameAs compares the pixels.
		final Bitmap want = BitmapFactory.decodeFile("stubs/server/data/images/shop_180_1.png");
		waitFor("the shop's picture shown", new Callable<Boolean>() {
			public Boolean call() {
				ImageView[] pages = pages(pager);
				return pages.length == 1 && pages[0].getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) pages[0].getDrawable()).getBitmap().sameAs(want);
			}
		});
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(file.isFile());
	}
}
