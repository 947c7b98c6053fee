/*
 * Shows a fixed page whose title bar is set up on each view creation and whose one button asks the
 * replace controller for the next page. All three controllers come in through setters before the
 * view is built, and onCreateView and onResume use the title controller without a null check. The
 * first creation inflates the layout and caches it with setCustomView. A later reattach, flagged
 * by isDetach, returns that cached view instead.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * 停车场信息: the parking entry page. Its button opens the choice of parking lot. MFA may recreate
 * it with new: no back controller.
 */
public class ParkInfoFragment extends FragmentBase {

	public static final String TAG = "ParkInfoFragment";
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	public static ParkInfoFragment newInstance(Map<String, String> params) {
		ParkInfoFragment f = new ParkInfoFragment();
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

	public ParkInfoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This name matches the first argument given to replace and replaceBack below, so all
		// three strings must change together.
		setSelfName("park_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("停车场信息");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.park_info_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			// The cached view still has its old parent. It is removed from that parent first
			// because a view that already has a parent cannot be added to the new container.
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so that this page's back action is installed again whenever the page
		// returns to the front.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFragmentBackController != null) {
					mFragmentBackController.replaceBack("park_info");
				}
			}
		});
	}

	private void initView(View v) {
		v.findViewById(R.id.select_park_space).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentController.replace("park_info", "selection_park_space", null);
			}
		});
	}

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
