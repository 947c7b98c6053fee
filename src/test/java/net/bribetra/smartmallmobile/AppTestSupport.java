/*
 * Helpers for Robolectric tests that drive the app end to end. Every start goes through server(),
 * which launches one MallServer on a free port for the whole JVM and writes its address into the
 * system property smartmall.server, which the app uses as its server address. holdRequests
 * temporarily swaps that property to a blocking server. Because the app's requests run on worker
 * threads, waitFor and settle alternate real sleeps with idling the main looper so that posted
 * results are delivered. The view helpers search only shown views.
 */
package net.bribetra.smartmallmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import net.bribetra.smartmallmobile.ui.LoadingActivity;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import stubserver.MallServer;

/**
 * Shared by the tests: one server stand-in for the JVM, the app started from its splash, and
 * waits that let the worker threads finish while the main looper runs.
 */
public final class AppTestSupport {
	private static MallServer sServer;

	private AppTestSupport() {
	}

	/** Starts the server stand-in once and points the app's server setting at it. */
	public static MallServer server() {
		if (sServer == null) {
			// Port 0 lets the system pick a free port; the shutdown hook stops the server when the
			// JVM exits.
			sServer = MallServer.start(0);
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					sServer.stop();
				}
			}));
		}
		// Written on every call, not only the first, so it also restores the address after
		// holdRequests changed it.
		System.setProperty("smartmall.server", "http://127.0.0.1:" + sServer.getPort());
		return sServer;
	}

	/**
	 * Points the app at a server that holds every request until the returned action runs; then
	 * each is answered 503 and the app is pointed back at the stand-in.
	 */
	public static Runnable holdRequests() throws IOException {
		final CountDownLatch release = new CountDownLatch(1);
		final HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request blocks its handler thread on the latch; the cached pool gives every held
		// request its own thread, so many can wait at once.
		held.createContext("/", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// -1 means no response body.
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		held.setExecutor(Executors.newCachedThreadPool());
		held.start();
		System.setProperty("smartmall.server", "http://127.0.0.1:" + held.getAddress().getPort());
		return () -> {
			release.countDown();
			// stop(1) waits at most one second for open exchanges before closing.
			held.stop(1);
			server();
		};
	}

	/** Idles the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				// A null from the condition counts as not yet.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					// fail throws AssertionError, an Error, so it passes both catch blocks
					// unchanged; the condition gets one more check after the deadline before this
					// runs.
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions from the condition, and an interrupted sleep, end the test as an
			// assertion error.
			throw new AssertionError(e);
		}
	}

	/** Lets the queued worker requests run for a while with the main looper idling. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		// A last idle delivers anything posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the splash until it starts the next activity, and returns that intent. */
	public static Intent runSplash() {
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		final LoadingActivity activity = splash.get();
		final Intent[] next = new Intent[1];
		waitFor("the splash to open the main page", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the recorded intent, so it is kept in next[0]
				// for the checks after the wait.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(MainFragmentActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Starts the app as a user does: the splash, then the main page it opens. */
	public static MainFragmentActivity startApp() {
		server();
		Intent intent = runSplash();
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
		// Gives the main page's first requests time to answer before the test looks at it.
		settle(100);
		return main;
	}

	/** The fragment shown under the tag, attached and visible, or null. */
	public static Fragment shown(MainFragmentActivity activity, String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Every check is needed: a fragment can be found by tag while detached, without a view or
		// hidden.
		return f != null && f.isAdded() && !f.isDetached() && f.getView() != null && f.getView().isShown() ? f : null;
	}

	/** Waits until the page under the tag is shown and returns it. */
	public static Fragment waitShown(final MainFragmentActivity activity, final String tag) {
		waitFor("page " + tag, new Callable<Boolean>() {
			public Boolean call() {
				return shown(activity, tag) != null;
			}
		});
		Fragment f = shown(activity, tag);
		assertNotNull(f);
		return f;
	}

	/** The texts of every shown TextView under the view. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> out) {
		// A hidden view ends the walk for its whole subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The shown TextView whose text is exactly the given one, or null. */
	public static TextView findText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
			return (TextView) root;
		}
		// Depth-first in child order, so the first matching shown view wins when several have the
		// same text.
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = findText(g.getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public static String appString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The text a GET of the url answers, as a WebView would load it; throws on an HTTP error. */
	public static String fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; an empty body makes next() throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
