/*
 * Shows a fixed statement page: the park name from the "name" argument, if there is one, and the
 * no-paid-record text. The view is built once and reused on reattach, and the left title button
 * goes back from "stoprecording_a_pay".
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * 已支付声明: the paid statement. MFA always opens it with no arguments.
 */
public class StoprecodingAPayFragment extends FragmentBase {

	public static final String TAG = "StoprecodingAPayFragment";
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private Bundle mBundle;

	/**
	 * Every map entry becomes a string argument. A null map gives an empty Bundle, so getArguments
	 * is never null for instances made here.
	 */
	public static StoprecodingAPayFragment newInstance(Map<String, String> params) {
		StoprecodingAPayFragment f = new StoprecodingAPayFragment();
		Bundle b = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				b.putString(key, params.get(key));
			}
		}
		f.setArguments(b);
		return f;
	}

	public StoprecodingAPayFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("stoprecording_a_pay");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read once and kept; with an empty Bundle the name lookup returns null instead of
		// failing.
		if (mBundle == null) {
			mBundle = getArguments();
			if (mBundle == null) {
				mBundle = new Bundle();
			}
		}
		// The title controller must be set before this runs, as it is used without a null check.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("已支付声明");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.stoprecording_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			// Reuses the cached view without rebuilding it. It is removed from its old parent
			// because a view can have only one parent.
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset on each resume because the shared title bar keeps the last page's listener. The
		// back controller must be set, since it is used without a null check.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("stoprecording_a_pay");
			}
		});
	}

	private void initView(View v) {
		TextView name = (TextView) v.findViewById(R.id.park_name);
		String parkName = mBundle.getString("name");
		// Without a name the TextView is set to GONE, so it takes no space.
		if (parkName != null) {
			name.setText(parkName);
		} else {
			name.setVisibility(View.GONE);
		}
		((TextView) v.findViewById(R.id.statement)).setText(R.string.park_no_paid_record);
	}

	/**
	 * Must be set before onCreateView runs.
	 */
	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c) {
		mFragmentBackController = c;
	}
}
