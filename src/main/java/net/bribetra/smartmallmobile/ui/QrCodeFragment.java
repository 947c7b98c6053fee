/*
 * When the view is first inflated, initView loads the grid table from assets into mGridDatas and
 * wires the scan button. A tap sends the scan intent with REQUEST_SCAN, and onActivityResult
 * passes only a successful scan's text to showPlace. showPlace replaces this page with "map",
 * carrying the matching beacon's coordinates, or else shows a tip and stays. One tip dialog
 * instance serves every message and is dismissed whenever the page pauses. The controllers must be
 * set before onCreateView, which uses the title controller directly.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.qrlocation.GridDatas;
import net.bribetra.smartmallmobile.net.qrlocation.MyBeacons;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;

/**
 * QR place lookup. A scanner app reads the code through the usual scan intent; the scanned text is
 * a place number that the beacon table (assets/griddatas.csv) turns into map coordinates, and the
 * map then shows that place.
 */
public class QrCodeFragment extends FragmentBase {
	public static final String TAG = "QrCodeFragment";

	/**
	 * Any installed app that handles this action can answer the scan; when there is none,
	 * startActivityForResult throws and startScan shows the no-scanner tip.
	 */
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	public static final String SCAN_RESULT = "SCAN_RESULT";
	/**
	 * Lets onActivityResult ignore results from requests other than this page's scan.
	 */
	private static final int REQUEST_SCAN = 1;
	private static final String GRID_FILE = "griddatas.csv";

	/**
	 * Loaded only on a fresh inflate, so a reattach keeps the table already read.
	 */
	private GridDatas mGridDatas = null;
	private MyTipsDialog mTipsDlg = null;

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;

	public static QrCodeFragment newInstance(Map<String, String> params) {
		QrCodeFragment f = new QrCodeFragment();
		Bundle bundle = new Bundle();
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				bundle.putString(key, params.get(key));
			}
		}
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("qr_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle(getString(R.string.home_qr));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// The three-argument form sets empty text and the button background; the click action is
		// installed in onResume.
		mTitleController.setLeftButton("", R.drawable.title_left_btn_bg, null);

		View v = null;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.qrcode_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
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
				mFragmentBackController.replaceBack("qr_info");
			}
		});
		mTitleController.setRightButton((View.OnClickListener) null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A tip left open would stay over whatever page replaces this one. cancelTipsDialog uses
		// dismissAllowingStateLoss so the dismissal does not fail after the state has been saved.
		cancelTipsDialog();
	}

	private void initView(View v) {
		mGridDatas = new GridDatas();
		try {
			mGridDatas.init(new BufferedReader(new InputStreamReader(
					getActivity().getAssets().open(GRID_FILE), "UTF-8")));
		} catch (Exception e) {
			// An unreadable table leaves what was loaded; unknown numbers then show the tip.
			Log.e(TAG, "load " + GRID_FILE + " failed");
		}

		v.findViewById(R.id.qr_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startScan();
			}
		});
	}

	private void startScan() {
		Intent intent = new Intent(SCAN_ACTION);
		// Asks the scanner to read QR codes only.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			showTipsDialog(getString(R.string.qr_no_scanner));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, or a result without data, does nothing.
		if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
			showPlace(data.getStringExtra(SCAN_RESULT));
		}
	}

	/**
	 * Opens the map at the place the scanned number names, or shows a tip and stays.
	 */
	private void showPlace(String scanned) {
		MyBeacons beacon = null;
		try {
			// The trimmed text must parse as an int: " 12 " looks up 12. "A3", a value past
			// Integer.MAX_VALUE or a null result throws; the exception is caught and beacon stays
			// null, so the tip is shown.
			beacon = mGridDatas.getBeacon(Integer.valueOf(scanned.trim()));
		} catch (Exception e) {
			Log.e(TAG, "not a place number: " + scanned);
		}
		if (beacon == null) {
			showTipsDialog(getString(R.string.qr_unknown_place));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// replace takes only strings, so the coordinates go through String.valueOf, and id and
		// u3dName are sent empty.
		params.put("command", "1");
		params.put("id", "");
		params.put("locationX", String.valueOf(beacon.xCoords));
		params.put("locationY", String.valueOf(beacon.yCoords));
		params.put("locationZ", String.valueOf(beacon.zCoords));
		params.put("u3dName", "");
		mFragmentController.replace("qr_info", "map", params);
	}

	private void showTipsDialog(String msg) {
		if (mTipsDlg == null) {
			mTipsDlg = MyTipsDialog.newInstance();
		}
		// While the dialog is showing, a second tip is dropped and the first message stays.
		if (!mTipsDlg.isAdded()) {
			mTipsDlg.setTips(msg);
			mTipsDlg.show(getFragmentManager(), "MyTipsialog");
		}
	}

	protected void cancelTipsDialog() {
		if (mTipsDlg != null && mTipsDlg.isAdded()) {
			mTipsDlg.dismissAllowingStateLoss();
		}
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
