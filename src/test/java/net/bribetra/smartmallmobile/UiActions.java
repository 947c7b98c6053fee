/*
 * Helpers that act on the running MainFragmentActivity the way a user would, then wait for the app
 * to answer, built on AppTestSupport's waitFor, settle and view searches. Rows are found by
 * walking the view tree for a shown ListView whose child shows a text. Dialogs are found by
 * fragment tag in the support fragment manager, and pages through waitShown. Each action either
 * polls with waitFor until a condition holds or calls settle, so callers can assert right after
 * it.
 */
package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.findText;
import static net.bribetra.smartmallmobile.AppTestSupport.settle;
import static net.bribetra.smartmallmobile.AppTestSupport.shown;
import static net.bribetra.smartmallmobile.AppTestSupport.texts;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;
import static net.bribetra.smartmallmobile.AppTestSupport.waitShown;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bribetra.smartmallmobile.data.Storage.ImageCache;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

/**
 * What a user does on the pages: tap a list row or a title button, press back, read and confirm
 * a dialog, search and wait for the rows a list shows.
 */
public final class UiActions {
	private UiActions() {
	}

	/** Waits for the list row showing the text anywhere on the activity and taps it. */
	public static void tapRow(MainFragmentActivity main, String text) {
		tapRow(main.getWindow().getDecorView(), text);
	}

	/** Waits for the row of a shown list under the root that shows the text, and taps it. */
	public static void tapRow(final View root, final String text) {
		// A one-element array lets the lambda hand out the row it found, since captured locals
		// must be effectively final. The row is looked up again on every poll, so a list that is
		// rebuilt meanwhile is picked up.
		final View[] row = new View[1];
		waitFor("row " + text, () -> {
			row[0] = findRow(root, text);
			return row[0] != null;
		});
		row[0].performClick();
	}

	/**
	 * Returns the list's direct child, the row, rather than the text view, so the click goes to
	 * the row. A hidden ListView is not searched for rows, so a list on a page behind the current
	 * one can never be tapped.
	 */
	private static View findRow(View v, String text) {
		if (v instanceof ListView && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (findText(list.getChildAt(i), text) != null) {
					return list.getChildAt(i);
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View row = findRow(g.getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	static void tap(MainFragmentActivity main, int id) {
		main.findViewById(id).performClick();
	}

	static String title(MainFragmentActivity main) {
		return ((TextView) main.findViewById(R.id.title_text)).getText().toString();
	}

	/** Presses and releases the back key, then lets the app answer. */
	static void pressBack(MainFragmentActivity main) {
		// Down and up together make a full key press. settle(100) then gives the fragment changes
		// time to run before the caller checks the page.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(100);
	}

	/** Taps the title bar's back button, then lets the app (and the map engine) answer. */
	static void titleBack(MainFragmentActivity main) {
		tap(main, R.id.title_left_btn);
		settle(100);
	}

	/** Waits for the dialog under the tag to show, and returns it. */
	public static DialogFragment waitDialog(final MainFragmentActivity main, final String tag) {
		// The fragment existing is not enough; its Dialog must also exist and be showing. The
		// fragment is then looked up again, because the lambda's local cannot leave it.
		waitFor("dialog " + tag, () -> {
			DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
			return d != null && d.getDialog() != null && d.getDialog().isShowing();
		});
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Waits for the dialog under the tag to show, and returns its message. */
	public static String dialogText(MainFragmentActivity main, String tag) {
		return ((TextView) waitDialog(main, tag).getDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** Waits for the dialog under the tag, taps its OK and waits until it is gone. */
	public static void dialogOk(final MainFragmentActivity main, final String tag) {
		waitDialog(main, tag).getDialog().findViewById(R.id.dialog_ok).performClick();
		// The tag must leave the fragment manager, so a later dialog under the same tag, such as
		// the second favourite tip, is not read as this one.
		waitFor("dialog " + tag + " closed", () -> main.getSupportFragmentManager().findFragmentByTag(tag) == null);
	}

	/** The search page's view, reached by the bottom search button. */
	static View openSearch(MainFragmentActivity a) {
		tap(a, R.id.search_btn);
		return waitShown(a, "search").getView();
	}

	/** Picks a sub tab (btn_shop, btn_category, btn_offers, btn_collect), types and taps search. */
	static ListView search(View page, int tab, String word) {
		// The sub tab is picked before the word is typed. Every tab shares the one listView in
		// contenter, so callers may keep the returned list and read later searches from it.
		page.findViewById(tab).performClick();
		((EditText) page.findViewById(R.id.search_edit)).setText(word);
		page.findViewById(R.id.search).performClick();
		settle(100);
		return (ListView) page.findViewById(R.id.contenter).findViewById(R.id.listView);
	}

	/** Waits until the list shows exactly these row texts (none: the no-data image is shown). */
	static void waitRows(final ListView lv, String... rows) {
		// Texts are compared as List.toString: rows "a", "b" give "[a, b]", and none give "[]".
		// The child count must also equal the adapter's count, so every row is drawn and no stale
		// extra row remains.
		final String want = Arrays.asList(rows).toString();
		waitFor("rows " + want,
				() -> want.equals(rowTexts(lv).toString()) && lv.getChildCount() == lv.getAdapter().getCount());
		View noData = ((View) lv.getParent()).findViewById(R.id.nodata_view);
		if (rows.length == 0 && !noData.isShown()) {
			throw new AssertionError("no-data image not shown");
		}
	}

	/**
	 * Each row contributes its first text, or "" if it has none. A hidden list gives an empty
	 * list, which only matches a wait for no rows.
	 */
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
		// Reflection reads the public fields picture and pictureLocal of each item, so any adapter
		// item with those fields works. The drawable's bitmap must be the very instance ImageCache
		// holds for that path, not just an equal one.
		waitFor("row pictures", () -> {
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
			// An empty list never passes, so the wait cannot succeed before any row is drawn.
			return lv.getChildCount() > 0;
		});
	}

	/** Waits until the page under the tag is the only one shown. */
	static View page(final MainFragmentActivity a, final String tag) {
		View v = waitShown(a, tag).getView();
		// Fails when any non-dialog fragment under another tag is what shown() reports for its own
		// tag, for instance the search page still visible beneath a shop page.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (!(f instanceof DialogFragment) && f.getTag() != null && !f.getTag().equals(tag) && shown(a, f.getTag()) == f) {
				throw new AssertionError(f.getTag() + " shown beside " + tag);
			}
		}
		return v;
	}
}
