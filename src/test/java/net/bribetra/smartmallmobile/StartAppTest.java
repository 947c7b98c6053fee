/*
 * Starts the app and checks what the start leaves behind: a stored device key, fetched mall info,
 * the network-state service started, and the home page with its four bottom buttons shown. It
 * prints the home page's texts and draws the window into a PNG under target. Native graphics mode
 * gives the drawing real pixels. Finally it runs the splash a second time and checks that the
 * stored key is unchanged.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.runSplash;
import static net.bribetra.smartmallmobile.AppTestSupport.startApp;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.ui.ListenNetStateService;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The start. Also the README's start command: it prints the home page and draws it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startRegistersFetchesMallInfoAndShowsHome() throws Exception {
		MainFragmentActivity main = startApp();
		String key = Config.getInstance().getUniqueConfig().getKey();
		assertFalse("device key stored", key.isEmpty());
		assertNotNull("mall info fetched", Config.getInstance().getMallInfo());
		// getNextStartedService takes the next service start recorded by Robolectric, which must
		// be ListenNetStateService.
		assertEquals(ListenNetStateService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		waitShown(main, "home");
		for (int id : new int[] { R.id.home_btn, R.id.search_btn, R.id.offers_btn, R.id.map_btn }) {
			assertTrue(main.findViewById(id).isShown());
		}
		System.out.println("Home page shows: " + texts(main));
		View root = main.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
		// height, as a decor view with no layout yet would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screenshot-home.png");
		FileOutputStream stream = new FileOutputStream(out);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());

		// A second launch keeps the key it has.
		runSplash();
		assertEquals(key, Config.getInstance().getUniqueConfig().getKey());
	}
}
