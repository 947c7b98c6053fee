/*
 * Common page behaviour shared by the app's fragments. A page name set with setSelfName ties the
 * page to its background requests in DefaultThreadPool. When the page is destroyed, its dialog is
 * dismissed, and the requests tagged with that name are cancelled unless another added
 * FragmentBase carries the same name. The view a page builds once is kept through setCustomView
 * and handed back by getCustomView, and the detach flag is stored for the page to read. Toasts are
 * posted to the main looper using the application context captured in onAttach.
 */
package net.bribetra.smartmallmobile.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.thread.DefaultThreadPool;

/**
 * Base of every page. It keeps the page key (selfName), the view built the first time (reused
 * after a detach), a thread-safe toast and one progress dialog per page.
 */
public class FragmentBase extends Fragment {
	public static final String TAG = "FragmentBase";

	private String mSelfName = null;
	private boolean mDetach = false;
	private View mCustomView = null;
	/**
	 * Application context kept from onAttach, so a toast from a late callback still has one.
	 */
	private Context mAppContext = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Bound to the main looper whatever thread creates the fragment, so showToast can post from
	 * worker threads.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mAppContext = context.getApplicationContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a shown dialog from staying up after the page is gone.
		cancelProgressDialog();
		// A page that replaces one of the same name has already queued its requests by now, so
		// the requests are only cancelled when no other added page uses the name.
		if (mSelfName != null && !isNameInUse()) {
			DefaultThreadPool.getInstance().cancelThreadByBelong(mSelfName);
		}
	}

	private boolean isNameInUse() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			return false;
		}
		List<Fragment> fragments = fm.getFragments();
		for (Fragment f : fragments) {
			// Only other FragmentBase instances count, and names are compared with equals, so two
			// pages both named "shop" keep each other's requests alive.
			if (f != this && f instanceof FragmentBase
					&& mSelfName.equals(((FragmentBase) f).mSelfName)) {
				return true;
			}
		}
		return false;
	}

	public void setSelfName(String name) {
		mSelfName = name;
	}

	public void setDetach(boolean detach) {
		mDetach = detach;
	}

	public boolean isDetach() {
		return mDetach;
	}

	/**
	 * A view without a parent is first put in a holder, so that pages can reattach it with
	 * ((ViewGroup) v.getParent()).removeView(v).
	 */
	public View getCustomView() {
		if (mCustomView != null && mCustomView.getParent() == null) {
			// The new FrameLayout is held only as the view's parent; a later call sees that parent
			// and returns the view unchanged.
			new FrameLayout(mCustomView.getContext()).addView(mCustomView);
		}
		return mCustomView;
	}

	public void setCustomView(View v) {
		mCustomView = v;
	}

	/**
	 * Safe from any thread: the toast is posted to the main looper.
	 */
	public void showToast(final String msg) {
		final Context ctx = mAppContext;
		// Before onAttach there is no context, and the toast is dropped silently.
		if (ctx == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * UI thread only. Showing it while it is already up does nothing.
	 */
	public void showProgressDialog() {
		if (mProgressDlg == null) {
			mProgressDlg = new ProgressDialog(getActivity());
			mProgressDlg.setMessage(getString(R.string.progress_loading));
			mProgressDlg.setCanceledOnTouchOutside(false);
		}
		if (!mProgressDlg.isShowing()) {
			mProgressDlg.show();
		}
	}

	/**
	 * UI thread only. May be called any number of times.
	 */
	public void cancelProgressDialog() {
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
	}
}
