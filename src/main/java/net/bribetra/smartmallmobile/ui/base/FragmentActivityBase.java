/*
 * Base fragment activity that stores a name from setSelfName and shows short toasts with the
 * activity as context.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of MainFragmentActivity. It adds no content, so the subclass may still call requestWindowFeature.
 */
public class FragmentActivityBase extends FragmentActivity {
	public static final String TAG = "FragmentActivityBase";

	private String mSelfName = null;

	public void setSelfName(String name) {
		mSelfName = name;
	}

	/**
	 * UI thread only.
	 */
	public void showToast(String msg) {
		// The activity itself is the toast context, so this needs a live activity;
		// FragmentBase.showToast uses the application context instead.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
