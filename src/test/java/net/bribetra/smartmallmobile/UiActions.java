package net.bribetra.smartmallmobile;

import static net.bribetra.smartmallmobile.AppTestSupport.findText;
import static net.bribetra.smartmallmobile.AppTestSupport.waitFor;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

/** What a user does on the pages: tap a list row or a title button, press back, read a dialog. */
final class UiActions {
	private UiActions() {
	}

	/** Waits for the list row showing the text and taps it. */
	static void tapRow(final MainFragmentActivity main, final String text) {
		final View[] row = new View[1];
		waitFor("row " + text, new Callable<Boolean>() {
			public Boolean call() {
				row[0] = findRow(main.getWindow().getDecorView(), text);
				return row[0] != null;
			}
		});
		row[0].performClick();
	}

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

	static void pressBack(MainFragmentActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the dialog under the tag to show, and returns its message. */
	static String dialogText(final MainFragmentActivity main, final String tag) {
		waitFor("dialog " + tag, new Callable<Boolean>() {
			public Boolean call() {
				DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
				return d != null && d.getDialog() != null && d.getDialog().isShowing();
			}
		});
		DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) d.getDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** Taps the dialog's OK and waits until it is gone. */
	static void dialogOk(final MainFragmentActivity main, final String tag) {
		DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		d.getDialog().findViewById(R.id.dialog_ok).performClick();
		waitFor("dialog " + tag + " closed", new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag(tag) == null;
			}
		});
	}
}
