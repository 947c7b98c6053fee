/*
 * Inflates home_layout once and gives each entry view a click listener that asks the replace
 * controller to go from "home" to that entry's tag. A reattach reuses the kept view and its
 * listeners. The title controller must be set before onCreateView, and the replace controller
 * before the first click.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * The home page: one entry for each page MainFragmentActivity opens from "home". It has no back
 * controller; Back at home is handled by the activity (press twice to exit).
 */
public class HomeFragment extends FragmentBase {
	public static final String TAG = "HomeFragment";

	/**
	 * Entry view ids and the tags they open, in the same order.
	 */
	private static final int[] ENTRY_IDS = { R.id.home_entry_mall_info, R.id.home_entry_park_info,
			R.id.home_entry_shop_first_category, R.id.home_entry_yungou,
			R.id.home_entry_food_category, R.id.home_entry_qr_info,
			R.id.home_entry_membership_info, R.id.home_entry_events_list,
			R.id.home_entry_offers, R.id.home_entry_search, R.id.home_entry_map };
	/**
	 * Paired by index with ENTRY_IDS, so both arrays must keep the same length and order: index 10
	 * pairs R.id.home_entry_map with "map".
	 */
	private static final String[] ENTRY_TAGS = { "mall_info", "park_info",
			"shop_first_category", "yungou", "food_category", "qr_info", "membership_info",
			"events_list", "offers", "search", "map" };

	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same "home" name is passed as the source page in every replace call below.
		setSelfName("home");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title bar is shared, so the home title is shown and both buttons are hidden each
		// time the view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle(getString(R.string.home_title));
		mTitleController.setLeftButton(false);
		mTitleController.setRightButton(false);

		View v = null;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.home_layout, container, false);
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
		// Home shows no title buttons, so the last page's listeners are dropped too.
		mTitleController.setLeftButton((View.OnClickListener) null);
		mTitleController.setRightButton((View.OnClickListener) null);
	}

	private void initView(View v) {
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			// Copied into a final local so that each listener keeps its own tag.
			final String tag = ENTRY_TAGS[i];
			v.findViewById(ENTRY_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mFragmentController.replace("home", tag);
				}
			});
		}
	}

	public void setTitleController(TitleFragment.TitleController c) {
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
		mFragmentController = c;
	}
}
