/*
 * Shows one event's page in a WebView, building its address from the "id" argument and titling the
 * screen with "main_title". onCreateView reads the arguments into mBundle and mUrl before
 * initView, which configures the WebView and loads mUrl, so that order must be kept. The
 * WebViewClient keeps link navigation inside the view and closes the progress dialog when a page
 * finishes. On resume, the left title button goes back and the right one shares mUrl as plain text
 * with another app.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.Set;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;

public class EventsInfoFragment extends FragmentBase
{

	public static final String TAG = "ElectronicCommerceFragment";
	private WebView mWebView = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

	private Bundle mBundle;
	private String mUrl;
	
	private String mName;

	/**
	 * Every map entry becomes a string argument; a null map gives an empty bundle.
	 */
	public static EventsInfoFragment newInstance(Map<String, String> params)
	{
		EventsInfoFragment f = new EventsInfoFragment();

		Bundle args = new Bundle();
		if (params != null)
		{
			Set<String> keys = params.keySet();
			for (String key : keys)
			{
				String value = params.get(key);
				args.putString(key, value);
			}
		}
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setSelfName("yungou");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The title controller is used directly, so setTitleController must be called before the
		// view is created.
		mTitleController.setTitleVisible(View.VISIBLE);
		
		// Arguments are read once; the title is set again whenever the view comes back.
		if(mBundle == null) {
			// mUrl must be set here before initView, because setWebStyle reads it when a new view
			// is inflated.
			mBundle = getArguments();
			mUrl ="http://203.0.113.10/index.php?c=api&a=eventNotice&id="+mBundle.getString("id");
		}
		mTitleController.setTitle(mBundle.getString("main_title"));
		
		
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(true);
		
		View v = null;
		// A reused view skips initView, so the page is not loaded again.
		if (!isDetach())
		{
			v = inflater.inflate(R.layout.offers_info_webview, container, false);
			initView(v);
			setCustomView(v);
		}
		else
		{
			setDetach(false);
			// The cached view is removed from its old parent, since Android allows a view only one
			// parent.
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The back listener is attached again on every resume and leaves "events_info" through the
		// back controller.
		mTitleController.setLeftButton(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mFragmentBackController.replaceBack("events_info");
			}
		});
		// The right button gets its label and drawable first, then its click listener.
		mTitleController.setRightButton("分享", R.drawable.home_yungou, null);
		mTitleController.setRightButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception from starting the send, such as no app accepting ACTION_SEND, is
				// swallowed, so the tap then does nothing.
				try {
					Intent sendIntent = new Intent();  
					sendIntent.setAction(Intent.ACTION_SEND);  
					sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);  
					sendIntent.setType("text/plain");  
					startActivity(sendIntent); 
				} catch (Exception e) {
				}
			}
		});
	}



	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initView(View v)
	{
		mWebView = (WebView) v.findViewById(R.id.webView);
		setWebStyle();
	}

	protected void cancelTipsDialog()
	{
		if (null != mTipsDlg && mTipsDlg.isAdded())
		{
			// dismissAllowingStateLoss lets the dialog close in onPause even if state has already
			// been saved.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	private void cancelBackDialog()
	{
		if (null != mBackDlg && mBackDlg.isAdded())
		{
			mBackDlg.cancel();
		}
	}

	public void setTitleController(TitleFragment.TitleController c)
	{
		mTitleController = c;
	}

	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c)
	{
		mFragmentController = c;
	}

	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c)
	{
		mFragmentBackController = c;
	}


	@SuppressLint("SetJavaScriptEnabled")
	private void setWebStyle()
	{
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);

		// The initial scale is given in percent; with a wide viewport, 25 opens the page zoomed
		// out.
		mWebView.setInitialScale(25);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();// 触摸焦点起作用

		String url_head = "http://";
		String url = mUrl;
		// The scheme is added in front when the address does not contain one.
		if (!url.contains("http://"))
		{
			url = url_head.concat(url);
		}
		// This dialog is closed by MyWebViewClient.onPageFinished.
		showProgressDialog();
		mWebView.setWebViewClient(new MyWebViewClient());
		
		mWebView.loadUrl(Net.resolveUrl(url));
		
	}


	class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps followed links inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// This runs for each finished page, including pages opened from links.
			EventsInfoFragment.this.cancelProgressDialog();
		}
	}

}
