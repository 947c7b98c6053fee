/*
 * Shows a web page in a WebView under the shared title bar; the URL comes from Config and passes
 * through Net.resolveUrl. The WebView is set up and loaded only when the view is first created. A
 * reattach returns the cached view, so the page is not reloaded. A progress dialog covers the load
 * and closes when the page finishes or the fragment pauses.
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
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;

/**
 * 易购: the mall's e-shopping page in a WebView. Opened from home with no arguments.
 */
public class YunGouFragment extends FragmentBase {

	public static final String TAG = "YunGouFragment";
	private WebView mWebView = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	/**
	 * Copies each entry into the arguments as a string; a null map gives an empty Bundle.
	 */
	public static YunGouFragment newInstance(Map<String, String> params) {
		YunGouFragment f = new YunGouFragment();
		Bundle args = new Bundle();
		if (params != null) {
			for (String key : params.keySet()) {
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}

	public YunGouFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("yungou");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title controller must be set before this runs, as it is used without a null check.
		mTitleController.setTitleVisible(View.VISIBLE);
		mTitleController.setTitle("易购");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		View v;
		if (!isDetach()) {
			v = inflater.inflate(R.layout.electroniccommerce_layout, container, false);
			initView(v);
			setCustomView(v);
		} else {
			// Returns the cached view, with the WebView and its loaded page, after removing it
			// from its old parent, since a view can have only one parent.
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the progress dialog if the page is left before loading finishes.
		cancelProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume because the shared title bar keeps the last page's listener.
		mTitleController.setLeftButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("yungou");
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
		// JavaScript is enabled for the page, along with zoom controls and pinch zoom.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// setInitialScale takes a percentage, so with the wide viewport the page opens zoomed out
		// to 25 percent.
		mWebView.setInitialScale(25);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();// 触摸焦点起作用
		// Closed in MyWebViewClient.onPageFinished.
		showProgressDialog();
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(Net.resolveUrl(Config.getInstance().getYunGouUrl()));
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Followed links stay inside this WebView.
			view.loadUrl(url);
			// Returning true tells the WebView that this method has handled the load.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			cancelProgressDialog();
		}
	}
}
