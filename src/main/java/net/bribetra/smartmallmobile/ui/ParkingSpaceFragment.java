/*
 * Shows the name of the lot passed in the arguments, with two entries to its statements.
 * onCreateView copies the arguments into mBundle once, and the click listeners read "id" and
 * "name" from it at tap time. The unpaid entry forwards both keys to "stoprecording_n_pay", while
 * the paid entry forwards nothing to "stoprecording_a_pay". The controllers must be set before the
 * view is created, and a reattach reuses the cached view.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * 停车缴费记录: the chosen lot ({"id","name"}) with entries to its unpaid and paid statements.
 */
public class ParkingSpaceFragment extends FragmentBase {

	public static final String TAG = "ParkingSpaceFragment";
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	/**
	 * Never null once onCreateView has run: it holds the arguments, or an empty Bundle when there
	 * were none, so a missing key simply reads as null.
	 */
	private Bundle mBundle;

	public static ParkingSpaceFragment newInstance(Map<String, String> params) {
		ParkingSpaceFragment f = new ParkingSpaceFragment();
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

	public ParkingSpaceFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("parking_space");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mBundle == null) {
			mBundle = getArguments();
			if (mBundle == null) {
				mBundle = new Bundle();
			}
		}
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("停车缴费记录");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.parking_space_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			// A reattach skips initView, so the name shown and the click listeners stay those set
			// at the first inflate.
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("parking_space");
			}
		});
	}

	/**
	 * Without a "name" argument, getString gives null and the TextView shows empty text.
	 */
	private void initView(View v) {
		((TextView) v.findViewById(R.id.park_name)).setText(mBundle.getString("name"));
		v.findViewById(R.id.unpaid_statement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built at click time, so an argument map such as {"id":"7","name":"B2"} reaches
				// the unpaid page unchanged; absent keys are passed on as null values.
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", mBundle.getString("id"));
				params.put("name", mBundle.getString("name"));
				mFragmentController.replace("parking_space", "stoprecording_n_pay", params);
			}
		});
		v.findViewById(R.id.paid_statement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentController.replace("parking_space", "stoprecording_a_pay", null);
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
