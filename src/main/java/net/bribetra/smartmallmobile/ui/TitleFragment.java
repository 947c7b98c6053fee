/*
 * Owns the title bar view and the single controller through which pages change it. onCreateView
 * inflates the bar and finds the title text and the two buttons. The controller writes straight to
 * those views, so it works only after onCreateView has run.
 */
package net.bribetra.smartmallmobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bribetra.smartmallmobile.R;

/**
 * The shared title bar, declared in activity_main. Every page sets its title and buttons through
 * the one TitleController; the bar keeps the last state, listeners included, until changed.
 */
public class TitleFragment extends Fragment {
	public static final String TAG = "TitleFragment";

	private View mRoot = null;
	private TextView mTitleTv = null;
	private TextView mLeftBtn = null;
	private TextView mRightBtn = null;

	/**
	 * Created together with the fragment, so getTitleController never returns null, even before
	 * the views exist.
	 */
	private TitleController mTitleController = new TitleControllerImpl();

	/**
	 * The controller a page uses to set the title bar. The 3-argument setters take the button
	 * text (null for an image-only button), the background drawable and the click listener.
	 */
	public interface TitleController {
		void setTitleVisible(int visibility);
		void setTitle(String title);
		void setLeftButton(boolean visible);
		void setRightButton(boolean visible);
		void setLeftButton(View.OnClickListener l);
		void setRightButton(View.OnClickListener l);
		void setLeftButton(String text, int drawableRes, View.OnClickListener l);
		void setRightButton(String text, int drawableRes, View.OnClickListener l);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.title_layout, container, false);
		mTitleTv = (TextView) mRoot.findViewById(R.id.title_text);
		mLeftBtn = (TextView) mRoot.findViewById(R.id.title_left_btn);
		mRightBtn = (TextView) mRoot.findViewById(R.id.title_right_btn);
		return mRoot;
	}

	/**
	 * Usable as soon as the layout holding this fragment is inflated.
	 */
	public TitleController getTitleController() {
		return mTitleController;
	}

	/**
	 * Replaces the background, text and listener together. Null text becomes an empty string, and
	 * a null listener removes click handling.
	 */
	private static void setButton(TextView btn, String text, int drawableRes, View.OnClickListener l) {
		btn.setBackgroundResource(drawableRes);
		btn.setText(text == null ? "" : text);
		btn.setOnClickListener(l);
	}

	private class TitleControllerImpl implements TitleController {

		@Override
		public void setTitleVisible(int visibility) {
			// Hides or shows the whole bar, buttons included.
			mRoot.setVisibility(visibility);
		}

		@Override
		public void setTitle(String title) {
			mTitleTv.setText(title);
		}

		@Override
		public void setLeftButton(boolean visible) {
			// Uses GONE rather than INVISIBLE, so a hidden button frees its space.
			mLeftBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		@Override
		public void setRightButton(boolean visible) {
			mRightBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		@Override
		public void setLeftButton(View.OnClickListener l) {
			// Replaces only the listener; text, background and visibility stay as last set.
			mLeftBtn.setOnClickListener(l);
		}

		@Override
		public void setRightButton(View.OnClickListener l) {
			mRightBtn.setOnClickListener(l);
		}

		@Override
		public void setLeftButton(String text, int drawableRes, View.OnClickListener l) {
			// Example: null text with a drawable gives an image-only button with an empty label.
			setButton(mLeftBtn, text, drawableRes, l);
		}

		@Override
		public void setRightButton(String text, int drawableRes, View.OnClickListener l) {
			setButton(mRightBtn, text, drawableRes, l);
		}
	}
}
