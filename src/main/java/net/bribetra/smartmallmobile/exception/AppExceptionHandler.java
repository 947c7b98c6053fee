/*
 * Shows the error prompt and, once the user cancels it, removes its window and stops the looper of
 * the thread that showed it.
 */
package net.bribetra.smartmallmobile.exception;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Tells the user that the app ran into an error, with the PromptDialog window. It runs on a thread
 * of its own that has a Looper (see MainFragmentActivity); the dialog's cancel button closes the
 * window and ends that looper.
 */
public class AppExceptionHandler {
	public static final String TAG = "AppExceptionHandler";

	private Context mContext;

	public AppExceptionHandler(Context appContext) {
		mContext = appContext;
	}

	public void handleException() {
		// Captured now because onClick runs later. It is null on a thread without a Looper, and
		// then nothing is quit.
		final Looper looper = Looper.myLooper();
		PromptDialog dialog = new PromptDialog(mContext);
		dialog.initDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The root of the cancel button is the dialog view PromptDialog added to the window.
				// Removed at once: a plain removeView finishes on this looper, which quits below.
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				wm.removeViewImmediate(v.getRootView());
				// Quitting the main looper throws, so it is never quit here.
				if (looper != null && looper != Looper.getMainLooper()) {
					looper.quit();
				}
			}
		});
		dialog.show();
	}
}
