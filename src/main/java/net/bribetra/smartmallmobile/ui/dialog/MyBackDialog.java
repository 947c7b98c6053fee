/*
 * Dialog fragment holding a tip text and one OK button. The tip can be set before or after the
 * view exists. The button closes the dialog and then, when a controller was given, calls
 * replaceBack with the stored name.
 */
package net.bribetra.smartmallmobile.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.MainFragmentActivity;

/**
 * Shown when a page has no data. Its only button leaves the page through the back controller
 * with the page's own name. It cannot be dismissed by Back or by a touch outside.
 */
public class MyBackDialog extends DialogFragment {
	public static final String TAG = "MyBackDialog";

	private String mTips = "";
	private TextView mTipsTv = null;
	private MainFragmentActivity.FragmentBackController mBackController = null;
	private String mName = null;

	public static MyBackDialog newInstance() {
		return new MyBackDialog();
	}

	public void setTips(String tips) {
		mTips = tips;
		if (mTipsTv != null) {
			mTipsTv.setText(mTips);
		}
	}

	/**
	 * The controller may be null (pages created without one); the button then only closes.
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c, String name) {
		mBackController = c;
		mName = name;
	}

	/**
	 * Closes the dialog without navigating.
	 */
	public void cancel() {
		dismissAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_back, container, false);
		mTipsTv = (TextView) v.findViewById(R.id.dialog_message);
		mTipsTv.setText(mTips);
		v.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// dismissAllowingStateLoss does not throw when the activity has already saved its
				// state, and the dismissal is requested before replaceBack runs.
				dismissAllowingStateLoss();
				if (mBackController != null) {
					mBackController.replaceBack(mName);
				}
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference means a setTips after the view is torn down only stores the text
		// for the next onCreateView.
		mTipsTv = null;
	}
}
