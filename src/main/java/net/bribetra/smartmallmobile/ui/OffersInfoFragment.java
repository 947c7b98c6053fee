/*
 * Loads an offer notice page into a WebView once per inflated view and keeps the view in
 * FragmentBase, so a reattach returns it without reloading. Unlike the other notice fragments, it
 * tolerates being built without arguments or a back controller. In that case it passes a null
 * title, loads no page and ignores the title back. The title controller must be set before
 * onCreateView.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * Shows one offer's notice page in a WebView, titled with "main_title". Also shown as
 * "offers_info_search", but it always passes "offers_info". MFA may recreate it with new:
 * no arguments, no back controller.
 */
public class OffersInfoFragment extends FragmentBase {

	public static final String TAG = "OffersInfoFragment";
	private WebView mWebView = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	private Bundle mBundle;
	private String mUrl;

	public static OffersInfoFragment newInstance(Map<String, String> params) {
		OffersInfoFragment f = new OffersInfoFragment();
		Bundle args = new Bundle();
		if (params != null) {
			for (String key : params.keySet()) {
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}

	public OffersInfoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("offers_info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mBundle == null) {
			mBundle = getArguments();
			// Created with new, it has no arguments; an empty bundle lets the getString calls
			// below return null instead of failing.
			if (mBundle == null) {
				mBundle = new Bundle();
			}
			// mUrl stays null without an id and is never set later, since this block runs only on
			// the first onCreateView.
			if (mBundle.getString("id") != null) {
				mUrl = "http://203.0.113.10/index.php?c=api&a=eventNotice&id=" + mBundle.getString("id");
			}
		}
		// The shared title bar is rebuilt on each view creation; the title is null when there is
		// no "main_title".
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle(mBundle.getString("main_title"));
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);

		View v = null;
		// Reuses the first inflated view on reattach, so the page is loaded only once.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.offers_info_webview, container, false);
			initView(v);
			setCustomView(v);
		} else {
			setDetach(false);
			// The kept view is removed from its previous parent before being returned, because a
			// view can belong to only one parent.
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes a dialog left open when the user leaves before onPageFinished.
		cancelProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replaced on each resume, because another page may have put its own listener on the
		// shared left button.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFragmentBackController != null) {
					mFragmentBackController.replaceBack("offers_info");
				}
			}
		});
	}

	private void initView(View v) {
		mWebView = (WebView) v.findViewById(R.id.webView);
		setWebStyle();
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

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebStyle() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// Starts zoomed out to 25 percent; with the wide viewport and zoom enabled, the user can
		// enlarge the page.
		mWebView.setInitialScale(25);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();// 触摸焦点起作用
		mWebView.setWebViewClient(new MyWebViewClient());
		// Without an offer id (recreated with no arguments) there is no page to load.
		if (mUrl != null) {
			// Closed in MyWebViewClient.onPageFinished.
			showProgressDialog();
			mWebView.loadUrl(Net.resolveUrl(mUrl));
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Followed links stay inside this WebView.
			view.loadUrl(url);
			// Returning true tells the WebView that the url was handled by the loadUrl call above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			OffersInfoFragment.this.cancelProgressDialog();
		}
	}
}
