/*
 * Base activity that only stores a name passed to setSelfName and adds nothing to the window,
 * leaving window features to the subclass.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.app.Activity;

/**
 * Base of LoadingActivity. It adds no content, so the subclass may still call requestWindowFeature.
 */
public class ActivityBase extends Activity {
	public static final String TAG = "ActivityBase";

	private String mSelfName = null;

	public void setSelfName(String name) {
		mSelfName = name;
	}
}
