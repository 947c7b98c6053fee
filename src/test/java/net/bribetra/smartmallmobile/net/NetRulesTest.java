package net.bribetra.smartmallmobile.net;

import static net.bribetra.smartmallmobile.AppTestSupport.server;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.Storage.DiskStorage;
import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.data.json.JsonData;
import net.bribetra.smartmallmobile.net.request.RequestDataListener;
import net.bribetra.smartmallmobile.net.request.RequestFailResult;
import net.bribetra.smartmallmobile.net.request.RequestMessage;
import net.bribetra.smartmallmobile.net.request.RequestParameter;
import net.bribetra.smartmallmobile.net.request.RequestSuccessResult;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;
import net.bribetra.smartmallmobile.ui.cache.Cache;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request layer's rules: the server setting, failure codes, image files and the TTL cache. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
	private static final String PICS = "http://203.0.113.10:6665/pics/";

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		Cache.newInstance(app);
		DiskStorage.newInstance(app);
		ImageCache.newInstance(app);
		Config.newInstance(app);
		ConnectionUtil.newInstance(app);
		DefaultThreadPool.newInstance();
		server();
	}

	@Test
	public void serverSettingAndFailureCodes() {
		// Config's 203.0.113.x URL reaches the stand-in.
		JsonData mall = data(message(Config.getInstance().getMallInfoUrl(), "data", "id", "1"));
		assertNotNull(mall.get("MallInfo").get("CustomerCenter"));
		assertEquals(404, failCode(message(Config.getInstance().getMallInfoUrl().replace("GetMallInfo", "NoSuchOp"), "data")));
		assertEquals(101, failCode(message(Config.getInstance().getShopInfoUrl(), "data", "id", "999999")));

		RequestMessage image = message(PICS + "mall_1.png", "image");
		assertTrue(call(image) instanceof RequestSuccessResult);
		assertEquals(new File("stubs/server/data/images/mall_1.png").length(), new File(image.getLocalFile()).length());
		RequestMessage missing = message(PICS + "no_such.png", "image");
		assertEquals(404, failCode(missing));
		assertFalse(new File(missing.getLocalFile()).exists());
		assertFalse(new File(missing.getLocalFile() + ".tmp").exists());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(501, failCode(message(Config.getInstance().getMallInfoUrl(), "data", "id", "1")));
		assertEquals(501, failCode(message(PICS + "mall_2.png", "image")));
	}

	@Test
	public void imageFileOnlyWhenComplete() throws Exception {
		HttpServer tiny = tiny("/pics/cut.png", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 1000);
				ex.getResponseBody().write(new byte[10]);
				ex.close(); // drops the connection with 990 bytes unsent
			}
		});
		try {
			RequestMessage cut = message(PICS + "cut.png", "image");
			failCode(cut);
			assertFalse(new File(cut.getLocalFile()).exists());
			assertFalse(new File(cut.getLocalFile() + ".tmp").exists());
		} finally {
			tiny.stop(0);
			server();
		}
	}

	@Test
	public void ttlCacheAnswersUntilExpiryAndForceBypassesIt() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		HttpServer tiny = tiny("/MallInfoService/GetTtl", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = ("{\"Code\":\"100\",\"Message\":\"\",\"CacheInfo\":{\"TTL\":2,\"Type\":\"2\","
						+ "\"VersionBuildId\":\"1\"},\"N\":\"" + hits.incrementAndGet() + "\"}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		try {
			String url = "http://203.0.113.10:6665/MallInfoService/GetTtl";
			assertEquals("1", data(message(url, "data")).get("N").getValue());
			assertEquals("1", data(message(url, "data")).get("N").getValue());
			RequestMessage forced = message(url, "data");
			forced.setForceRequest(true);
			assertEquals("2", data(forced).get("N").getValue());
			assertEquals("2", data(message(url, "data")).get("N").getValue());
			Thread.sleep(2100);
			assertEquals("3", data(message(url, "data")).get("N").getValue());
			assertEquals(3, hits.get());
		} finally {
			tiny.stop(0);
			server();
		}
	}

	/** A loopback server for the replies the stand-in never gives; the server setting points at it. */
	private static HttpServer tiny(String path, HttpHandler handler) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext(path, handler);
		s.start();
		System.setProperty("smartmall.server", "http://127.0.0.1:" + s.getAddress().getPort());
		return s;
	}

	private static RequestMessage message(String url, String type, String... params) {
		RequestParameter p = new RequestParameter();
		for (int i = 0; i < params.length; i += 2) {
			p.addParam(params[i], params[i + 1]);
		}
		return new RequestMessage(url, "GET", type, p);
	}

	private static Object call(RequestMessage msg) {
		final AtomicReference<Object> out = new AtomicReference<Object>();
		Net.getInstance().get(msg, new RequestDataListener() {
			public void onSuccess(RequestSuccessResult result) {
				out.set(result);
			}

			public void onFail(RequestFailResult result) {
				out.set(result);
			}
		});
		waitFor(msg.getUrl(), new Callable<Boolean>() {
			public Boolean call() {
				return out.get() != null;
			}
		});
		return out.get();
	}

	private static int failCode(RequestMessage msg) {
		Object r = call(msg);
		if (!(r instanceof RequestFailResult)) {
			fail(msg.getUrl() + " succeeded");
		}
		return ((RequestFailResult) r).ex.getCode();
	}

	private static JsonData data(RequestMessage msg) {
		Object r = call(msg);
		if (r instanceof RequestFailResult) {
			fail(msg.getUrl() + " failed: " + ((RequestFailResult) r).ex.getCode());
		}
		return ((RequestSuccessResult) r).data;
	}
}
