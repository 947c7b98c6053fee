package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;

public class FoodElectronicCommerceFragment extends FragmentBase{

	public static final String TAG = "ElectronicCommerceFragment";
	
	private Bundle mBundle;
	private String mUrl;
	private WebView mWebView = null;
	private MyTipsDialog mTipsDlg = null;
	private MyBackDialog mBackDlg = null;
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	/**
	 * Each map entry becomes a string argument; "name" and "url" are the ones read later.
	 */
	public static FoodElectronicCommerceFragment newInstance(Map<String, String> data) {
		FoodElectronicCommerceFragment frag = new FoodElectronicCommerceFragment();
		Bundle b = new Bundle();
		if (data != null) {
			Iterator<String> it = data.keySet().iterator();
			String key;
			while (it.hasNext()) {
				key = it.next();
				b.putString(key, data.get(key));
			}
		}
		frag.setArguments(b);
		return frag;
	}
	
	public FoodElectronicCommerceFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setSelfName("food_electronic_commerce");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mTitleController.setTitleVisible(View.VISIBLE);
		// The arguments are read once and cached. They must contain "url", because setWebStyle
		// calls contains on it.
		if (mBundle == null)
			mBundle = getArguments();
		mTitleController.setTitle(mBundle.getString("name"));
		mUrl = mBundle.getString("url");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		
		View v = null;
		// A view kept from an earlier creation is reused after being removed from its old parent,
		// and the page is not reloaded.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.electroniccommerce_layout, container, false);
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
	public void onPause() {
		super.onPause();
	
		cancelTipsDialog();
		cancelBackDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is set on every resume so the title's left button navigates back from this
		// fragment.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("food_electronic_commerce");
			}
		});
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initView(View v) {
		mWebView = (WebView) v.findViewById(R.id.webView);
		setWebStyle();
	}
	/**
     * 引用结束，取消对话框
     */
    protected void cancelTipsDialog() {
    	if(mTipsDlg != null) {
    		if(mTipsDlg.isAdded()) {
        		mTipsDlg.dismissAllowingStateLoss();
            }
        }
    }
    
    private void cancelBackDialog() {
    	if(mBackDlg != null) {
    		if(mBackDlg.isAdded()) {
    			mBackDlg.cancel();
            }
        }
    }
	
    public void setTitleController(TitleFragment.TitleController controller) {
		mTitleController = controller;
	}
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController controller) {
		mFragmentController = controller;
	}
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController controller) {
		mFragmentBackController = controller;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setWebStyle() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// The page starts at 25 percent scale and can be zoomed with the built-in controls.
		mWebView.setInitialScale(25);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();
		String url_head = "http://";
		String url = mUrl;
		if (!url.contains("http://") && !url.contains("https://"))
			url = url_head.concat(url);
		showProgressDialog();
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(Net.resolveUrl(url));
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			// Returning true after loading the link into the same view keeps navigation inside
			// this WebView.
			view.loadUrl(uri);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after each finished page, so the progress dialog shown before loading is hidden
			// once content appears.
			cancelProgressDialog();
		}

	}
}
