/*
 * Loads a web page into a WebView, taking the page title from the "name" argument and the address
 * from "url". onCreateView reads both before inflating, so initView and setWebStyle see mUrl
 * already set. setWebStyle then adds a scheme if needed, shows a progress dialog and starts
 * loading. MyWebViewClient keeps followed links inside the same WebView and cancels the progress
 * dialog when a page finishes. The title and back controllers must be set before onCreateView and
 * onResume.
 */
package net.bribetra.smartmallmobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.net.Net;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.ui.dialog.MyTipsDialog;

public class ElectronicCommerceFragment extends FragmentBase {
	
	public static final String TAG = "ElectronicCommerceFragment";
	
	/**显示电商的WebView*/
	private WebView mWebView = null;
	/** 显示提示的dialog */
	private MyTipsDialog mTipsDlg = null;
	/** 显示商家关闭提示的dialog */
	private MyBackDialog mBackDlg = null;
	/** 标题控制器 */
	private TitleFragment.TitleController mTitleController = null;
	/** 返回页面跳转控制器 */
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null; 
	/** 页面跳转控制器 */
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	/**从上一页得到的参数包*/
	private Bundle mBundle;
	/**从上一页得到地址和店名*/
	private String mUrl,mName; 
	
	/**程序停留时间统计用*/
	private final String mPageName = "ElectronicCommerceFragment";
	
	/**Fragment环境*/
	private Context mContext;
	/**
	 * 获取实例
	 * @param params 参数map
	 * @return  ElectronicCommerceFragment
	 */
	public static ElectronicCommerceFragment newInstance(Map<String,String> params){
		ElectronicCommerceFragment f = new ElectronicCommerceFragment();
		Bundle args = new Bundle();
		// Callers pass "name" and "url" entries here; each becomes a string argument, and a null
		// map still sets an empty Bundle.
		if( params != null ){
			for(String key : params.keySet()){
				args.putString(key, params.get(key));
			}
		}
		f.setArguments(args);
		return f;
	}
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfName("electronic_commerce");
		mContext = getActivity();
	}

	/**
	 * 创建view界面
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		mTitleController.setTitleVisible(View.VISIBLE);
		// The arguments are fetched once and kept in mBundle; a missing "name" or "url" key yields
		// null from getString.
		if(mBundle == null)
		{
			mBundle = getArguments();
		}
		mTitleController.setTitle(mBundle.getString("name"));
		mUrl = mBundle.getString("url");
		mTitleController.setLeftButton(true);
		mTitleController.setRightButton(false);
		// The URL is loaded only on the fresh-inflate path; a view reused after a detach keeps the
		// WebView with whatever page it already shows.
		if (!isDetach()) {
			v = inflater.inflate(R.layout.electroniccommerce_layout, container,
					false);
			
			initView(v);		
			setCustomView(v);
		} else {
			setDetach(false);
			v = getCustomView();
			((ViewGroup) v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	/**
	 * onpause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
		// Both dialogs are closed on pause; each cancel method does nothing if its dialog was
		// never created or is not added.
		cancelTipsDialog();
		cancelBackDialog();
	}
	
	/**
	 * onresume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
		
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFragmentBackController.replaceBack("electronic_commerce");				
			}
		});
	}

	
	/**
	 * ondestroy
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * 初始化界面
	 * @param v view
	 */
	private void initView(View v){
		
		mWebView = (WebView) v.findViewById(R.id.webView);
		setWebStyle();
	}
	
	
	
	 /**
	 * 取消提示弹出框，没有时不做工作
	 */
	protected void cancelTipsDialog()
	{
		if (mTipsDlg != null && mTipsDlg.isAdded())
		{
			// dismissAllowingStateLoss lets this run even after the fragment's state was saved,
			// when a plain dismiss would throw.
			mTipsDlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * 取消提示弹出框，没有时不做工作
	 */
	private void cancelBackDialog() {
		if (mBackDlg != null && mBackDlg.isAdded()) {
			mBackDlg.cancel();
		}
	}
	
	
	
	/**
	 * 设置标题控制器
	 *
	 * @param c TitleController
	 */
	public void setTitleController(TitleFragment.TitleController c){
		mTitleController = c;
	}
	
	/**
	 * 设置页面替换控制器
	 *
	 * @param c   FragmentReplaceController
	 */
	public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c){
		mFragmentController = c;
	}
	
	/**
	 * 设置返回页面替换控制器
	 *
	 * @param c   FragmentBackController
	 */
	public void setFragmentBackController(MainFragmentActivity.FragmentBackController c){
		mFragmentBackController = c;
	}
	
	/**
	 * 设置WebView的显示样式
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebStyle() {
		 //能够和js交互
		mWebView.getSettings().setJavaScriptEnabled(true);
		 //缩放操作
		mWebView.getSettings().setBuiltInZoomControls(true); //使用内置的缩放控件
		mWebView.getSettings().setSupportZoom(true); //支持缩放
		// A wide viewport plus an initial scale of 25 percent lets wide pages open zoomed out,
		// with built-in controls for zooming in.
		mWebView.getSettings().setUseWideViewPort(true);
		
		//初始缩放比例25%
		
		mWebView.setInitialScale(25); 
		
		
		//滚动条显示在内容区域外侧
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.requestFocus();//触摸焦点起作用
		
		String url_head = "http://";
		
		String url = mUrl;
		if (!url.contains("http://") && !url.contains("https://")) {
			url = url_head.concat(url);
		}
		
		// The progress dialog opened here is closed by onPageFinished in MyWebViewClient.
		showProgressDialog();
		mWebView.setWebViewClient(new MyWebViewClient());
		
		mWebView.loadUrl(Net.resolveUrl(url));
		
	}

	/**
	 * 自定义覆盖shouldOverrideUrlLoading()
	 *
	 */
	class MyWebViewClient extends WebViewClient {
		/**
		 * shouldOverrideUrlLoading()
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url_) {
			//电子商务里打开的链接url_均在webview里实现，作为override即可，不用再启动别的Activity。
			view.loadUrl(url_);
			// Loading the link in the same view and returning true keeps every navigation inside
			// this WebView instead of handing it to another app.
			return true;
		}
		
		
		/**
		 * 转圈消除
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			cancelProgressDialog();
		}

	}

}
