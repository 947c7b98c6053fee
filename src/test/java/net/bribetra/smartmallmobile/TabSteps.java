package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.settle;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

/** User steps shared by the search, offers and events tests. */
final class TabSteps {

	private TabSteps() {
	}

	static void back(MainFragmentActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(100);
	}

	/** The search page's view, reached by the bottom search button. */
	static View openSearch(MainFragmentActivity a) {
		a.findViewById(R.id.search_btn).performClick();
		return waitShown(a, "search").getView();
	}

	/** Picks a sub tab (btn_shop, btn_category, btn_offers, btn_collect), types and taps search. */
	static ListView search(View page, int tab, String word) {
		page.findViewById(tab).performClick();
		((EditText) page.findViewById(R.id.search_edit)).setText(word);
		page.findViewById(R.id.search).performClick();
		settle(100);
		return (ListView) page.findViewById(R.id.contenter).findViewById(R.id.listView);
	}

	/** Waits until the list shows exactly these row texts (none: the no-data image is shown). */
	static void waitRows(final ListView lv, String... rows) {
		final String want = java.util.Arrays.asList(rows).toString();
		waitFor("rows " + want, new Callable<Boolean>() {
			public Boolean call() {
				return want.equals(rowTexts(lv).toString()) && lv.getChildCount() == lv.getAdapter().getCount();
			}
		});
		View noData = ((View) lv.getParent()).findViewById(R.id.nodata_view);
		if (rows.length == 0 && !noData.isShown()) {
			throw new AssertionError("no-data image not shown");
		}
	}

	static List<String> rowTexts(ListView lv) {
		List<String> out = new ArrayList<String>();
		if (lv.isShown()) {
			for (int i = 0; i < lv.getChildCount(); i++) {
				List<String> t = texts(lv.getChildAt(i));
				out.add(t.isEmpty() ? "" : t.get(0));
			}
		}
		return out;
	}

	/** Waits until every row shows the picture decoded from its item's downloaded file. */
	static void waitPictures(final ListView lv) {
		waitFor("row pictures", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (int i = 0; i < lv.getChildCount(); i++) {
					Object item = lv.getAdapter().getItem(i);
					Object pic = item.getClass().getField("picture").get(item);
					String local = (String) pic.getClass().getField("pictureLocal").get(pic);
					Drawable d = ((ImageView) lv.getChildAt(i).findViewById(R.id.image)).getDrawable();
					if (local == null || !(d instanceof BitmapDrawable)
							|| ((BitmapDrawable) d).getBitmap() != ImageCache.getInstance().get(local)) {
						return false;
					}
				}
				return lv.getChildCount() > 0;
			}
		});
	}

	/** Waits until the page under the tag is the only one shown. */
	static View page(final MainFragmentActivity a, final String tag) {
		View v = waitShown(a, tag).getView();
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (!(f instanceof android.support.v4.app.DialogFragment) && f.getTag() != null && !f.getTag().equals(tag) && shown(a, f.getTag()) == f) {
				throw new AssertionError(f.getTag() + " shown beside " + tag);
			}
		}
		return v;
	}
}
