/*
 * Builds a ViewPager of ImageViews with a row of dot views laid over its bottom centre.
 * setResource creates one ImageView and one dot per path, in the same index order. The pager's
 * adapter hands out those prebuilt ImageViews rather than creating pages. refreshResource decodes
 * each path again into its ImageView. A page change recolours the dots so the current one is white
 * and the rest grey.
 */
package net.bribetra.smartmallmobile.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.R;

/**
 * A swipeable row of pictures read from local files, with a dot per picture showing the current
 * one. A file that does not exist yet shows the placeholder until refreshResource finds it.
 */
public class GalleryWithIndicatorView extends FrameLayout {
	public static final String TAG = "GalleryWithIndicatorView";

	private static final int DOT_SIZE_DP = 8;

	private ViewPager mPager;
	private LinearLayout mDotLayout;
	private String[] mPaths = new String[0];
	/**
	 * Index i here matches mPaths[i] and dot i; setResource always rebuilds all three together.
	 */
	private List<ImageView> mImageViews = new ArrayList<ImageView>();

	public GalleryWithIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPager = new ViewPager(context);
		mPager.setAdapter(new GalleryAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		addView(mPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mDotLayout = new LinearLayout(context);
		mDotLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = dp(6);
		addView(mDotLayout, lp);
	}

	public void setResource(String[] localPaths) {
		// A null array is treated as empty, leaving no pages and hidden dots.
		mPaths = localPaths == null ? new String[0] : localPaths;
		mImageViews.clear();
		mDotLayout.removeAllViews();
		for (int i = 0; i < mPaths.length; i++) {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageViews.add(iv);

			View dot = new View(getContext());
			LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(DOT_SIZE_DP), dp(DOT_SIZE_DP));
			dlp.leftMargin = dp(3);
			dlp.rightMargin = dp(3);
			mDotLayout.addView(dot, dlp);
		}
		// With one picture or none there is nothing to indicate, so the dots are hidden.
		mDotLayout.setVisibility(mPaths.length > 1 ? View.VISIBLE : View.GONE);
		refreshResource();
		// The adapter returns POSITION_NONE, so this notify drops every old page and instantiates
		// the new ImageViews.
		mPager.getAdapter().notifyDataSetChanged();
		mPager.setCurrentItem(0, false);
		// Colours the dots directly rather than waiting for the page listener, so the first dot is
		// white right after a new set.
		selectDot(0);
	}

	/**
	 * Reloads every picture; UI thread only.
	 */
	public void refreshResource() {
		for (int i = 0; i < mImageViews.size(); i++) {
			ImageView iv = mImageViews.get(i);
			Bitmap bm = null;
			String path = mPaths[i];
			// A null path or a missing file keeps bm null; a file that exists but fails to decode
			// also ends on the placeholder.
			if (path != null && new File(path).isFile()) {
				bm = BitmapFactory.decodeFile(path);
			}
			if (bm != null) {
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.placeholder_image);
			}
		}
	}

	private void selectDot(int position) {
		for (int i = 0; i < mDotLayout.getChildCount(); i++) {
			// A fresh drawable per dot, since one shared instance could not show two colours.
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(i == position ? Color.WHITE : Color.GRAY);
			mDotLayout.getChildAt(i).setBackgroundDrawable(d);
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: at density 1.5, dp(8) is 8 * 1.5 + 0.5 = 12.5, truncated to
		// 12; at density 2.0 it is 16.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = mImageViews.get(position);
			// The prebuilt view is added as is; destroyItem removes it from the container so it
			// can be added again when the page returns.
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// A new resource set replaces every page.
			return POSITION_NONE;
		}
	}
}
