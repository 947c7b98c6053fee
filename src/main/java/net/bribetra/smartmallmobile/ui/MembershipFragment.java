/*
 * Shows a four-tab membership screen (rules, Q&A, contact, alliance). Tapping a tab button swaps
 * the matching pre-inflated page into one container, highlights that button and slides a cursor
 * image under it. onCreateView either inflates the layout and builds everything through initView,
 * or, when the base class reports the fragment was detached, reuses the cached view, re-places the
 * cursor and retries loading the data. The rules page is filled from XML held in the shared mall
 * info; when that text is blank, a back dialog is shown instead. The title, back and replace
 * controllers must be set through the setters before onCreateView runs, because it and onResume
 * use them without null checks.
 */
package net.bribetra.smartmallmobile.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bribetra.smartmallmobile.R;
import net.bribetra.smartmallmobile.config.Config;
import net.bribetra.smartmallmobile.data.xml.XmlElement;
import net.bribetra.smartmallmobile.data.xml.XmlParser;
import net.bribetra.smartmallmobile.entity.MallInfo;
import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.ui.dialog.MyBackDialog;
import net.bribetra.smartmallmobile.utils.ConnectionUtil;
import net.bribetra.smartmallmobile.utils.ScreenUtil;
import net.bribetra.smartmallmobile.utils.StringUtils;
import net.bribetra.statistics.StatisticsAgent;

public class MembershipFragment extends FragmentBase {
	
	public static final String TAG = "MembershipFragment";
	
	//页卡总数为4  
	private static final int ALLIANCE = 3;//会员联盟
	/**
	 * Tab indices also serve as the container's tag and the cursor slot number. Slot n starts at n
	 * * mCursorW pixels, so RULES (0) is leftmost and ALLIANCE (3) is rightmost.
	 */
	private static final int ASK = 1;//互动问答
	private static final int CONTACT = 2;//联系我们
	private static final int RULES = 0;//会员规则
	
	public static final int GET_PICTURE = 2;
	public static final int GET_MEMBERSHIP = 1;
	
	private ImageView mCursor;//瞬时页卡  
	private int mCursorW = 0;	//瞬时页卡宽度
	private int mCurrIndex = 0;//当前页卡编号  
	/**
	 * Pixel width of the mallinfo_move bitmap, used to center the cursor image within a tab slot.
	 */
	private int mWidthMove;
	private Bitmap mMoveBitMap;
	
	/**
	 * Tab last chosen by the user. initViewData only fills the rules page while this is RULES, and
	 * it changes only through the tab buttons.
	 */
	private int mNowView=0;
	
	private View mRulesView;
	private View mAskView;
	private View mContactView;
	private View mAllianceView;
	
	private TextView mRulesBtn;
	private TextView mAskBtn;
	private TextView mContactBtn;
	private TextView mAllianceBtn;
	
	private LinearLayout mContainer;
	
	/**
	 * Set only when initView finds the rules data available; the detached path in onCreateView
	 * retries loading while it is still false.
	 */
	private boolean mDataInited = false;
	/**
	 * Guards initViewData so the rule paragraphs are built at most once.
	 */
	private boolean mRulesInited = false;
	
	/**
	 * Created lazily by showBackDialog and reused; onPause cancels it if it is showing.
	 */
	private MyBackDialog mBackDlg = null; 
	
	private TitleFragment.TitleController mTitleController = null;
	private MainFragmentActivity.FragmentBackController mFragmentBackController = null;
	private MainFragmentActivity.FragmentReplaceController mFragmentController = null;
	
	/**
	 * Copies every URI parameter into the argument bundle as a string; a null map yields an empty
	 * bundle.
	 */
	public static MembershipFragment newInstance( Map<String, String> uriParams ) {
		
		MembershipFragment fragment = new MembershipFragment();
		
		
		
		Bundle myargs = new Bundle();
		
		if( uriParams != null ){
			
			Iterator<String> it = uriParams.keySet().iterator();
			String key = null;
			while( it.hasNext() ){
				
				key = it.next();
				
				myargs.putString(key, uriParams.get(key));
				
			}
			
		}
		
		fragment.setArguments(myargs);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same name is passed to the back and replace controllers and to the back dialog to
		// identify this fragment.
		setSelfName("membership_info");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			mTitleController.setTitleVisible(View.VISIBLE);
			
			mTitleController.setTitle((String) (getResources().getText(R.string.home_member)));
			
			// The bitmap is decoded only to read its width; mWidthMove must be set before either
			// branch below positions the cursor.
			mMoveBitMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.mallinfo_move);
			mWidthMove = mMoveBitMap.getWidth();
			
			mTitleController.setLeftButton(true);
			mTitleController.setRightButton(true);
			mTitleController.setLeftButton("" , R.drawable.title_left_btn_bg , null);
			mTitleController.setRightButton(null, R.drawable.menber_reigth_btn, null);
			
		
			
		View v = null;
			
		// On first creation the layout is built and cached with setCustomView. When detached, the
		// cached view is first removed from its old parent, because a view can have only one
		// parent and the framework attaches the returned view again.
		if( !isDetach() ){

			v = inflater.inflate(R.layout.membership_layout,
					container, false);
			
			initView(v);

			setCustomView(v);
			
		}else{
			
			setDetach(false);
			
			v = getCustomView();
			
			ViewGroup p = (ViewGroup)v.getParent();
			p.removeView(v);
			
			// Recomputes the slot width from the current screen width and jumps the cursor back to
			// mCurrIndex.
			InitCursor();//初始化瞬时页卡  
			
			// Retries the data only if the first load failed; a failed check shows the back dialog
			// again.
			if( !mDataInited ){
				
				if( isMallDataAvail() ){
				
					initViewData();
					
				}
				
			}
		}
		
		return v;
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		StatisticsAgent.onPause(StatisticsEnum.Page.Membership.getValue());
		
		// Closes any open back dialog so it is not left showing while the fragment is paused.
		cancelBackDialog();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		StatisticsAgent.onResume(StatisticsEnum.Page.Membership.getValue());
		
		// The click listeners are installed on every resume rather than once in onCreateView; both
		// name this fragment as the one being left.
		mTitleController.setLeftButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mFragmentBackController.replaceBack("membership_info");
				
			}
		});
		
		mTitleController.setRightButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mFragmentController.replace("membership_info", "loading_page");
				
			}
		});
		
	}
	
	/**
	 * 初始化
	 */
	private void initView(View v) {
		
		// The four pages are inflated once, with no parent, and kept in fields, so switching tabs
		// reuses them along with their content, including the rules built by initViewData.
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		mRulesView = mInflater.inflate(
				R.layout.membership_view_viprules, null);
		mAskView = mInflater.inflate(
				R.layout.membership_view_vipinterlocution, null);
		mContactView = mInflater.inflate(
				R.layout.membership_view_vipcallus, null);
		mAllianceView = mInflater.inflate(
				R.layout.membership_view_vipalliance, null);
		
		mContainer = (LinearLayout) v.findViewById(R.id.content_vip);
		mRulesBtn = (TextView)v.findViewById(R.id.btn_rules);
		mRulesBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The container tag holds the index of the shown tab. initView sets it to RULES
				// before any click can happen, so the unboxing cast has a value. A click on the
				// tab already shown does nothing.
				if ((Integer)mContainer.getTag() != RULES) {
					mContainer.removeAllViews();
					mContainer.addView(mRulesView);
					mContainer.setTag(RULES);
					resetButtonBackground(RULES);
					onPageSelected( RULES );
					mNowView = RULES;
				}
			}
		});
		mAskBtn = (TextView)v.findViewById(R.id.btn_ask);
		mAskBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				if ((Integer)mContainer.getTag() != ASK) {
					mContainer.removeAllViews();
					mContainer.addView(mAskView);
					mContainer.setTag(ASK);
					resetButtonBackground(ASK);
					onPageSelected( ASK );
					mNowView = ASK;
				}
			}
		});
		mContactBtn = (TextView)v.findViewById(R.id.btn_contact);
		mContactBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if ((Integer)mContainer.getTag() != CONTACT) {
					mContainer.removeAllViews();
					mContainer.addView(mContactView);
					mContainer.setTag(CONTACT);
					resetButtonBackground(CONTACT);
					onPageSelected( CONTACT );
					mNowView = CONTACT;
				}
			}
		});
		mAllianceBtn = (TextView)v.findViewById(R.id.btn_alliance);
		mAllianceBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if ((Integer)mContainer.getTag() != ALLIANCE) {
					mContainer.removeAllViews();
					mContainer.addView(mAllianceView);
					mContainer.setTag(ALLIANCE);
					resetButtonBackground(ALLIANCE);
					onPageSelected( ALLIANCE );
					mNowView = ALLIANCE;
				}
			}
		});
		
		// Rules is the default page, matching mCurrIndex and mNowView starting at 0.
		mContainer.addView(mRulesView);
		mContainer.setTag(RULES);//设置默认当前页卡为规则
		
		mCursor = (ImageView) v.findViewById(R.id.cursor_move);
		
		InitCursor();//初始化瞬时页卡  
		
		// If the data is missing here, isMallDataAvail has already shown the dialog and
		// mDataInited stays false, so the detached path can retry later.
		if( isMallDataAvail() ){
			
			mDataInited = true;
			
			initViewData();
			
		}
		
	}
	
	/**
	 * 检查会员规则数据是否可用，不可用时弹出提示对话框
	 */
	private boolean isMallDataAvail(){
		
		boolean dataUseful = false;
	
		MallInfo mallInfo = Config.getInstance().getMallInfo();
		
		// Data counts as available only when the mall info exists and its rules text is non-blank.
		// Otherwise the dialog text depends on connectivity: the no-network tip when offline, the
		// data-exception message when connected.
		if( mallInfo != null && !StringUtils.isBlank(mallInfo.membershipRules)
			){
			
			dataUseful = true;
			
		}else{
			
			if( !ConnectionUtil.getInstance().isConnected() ){
				
				String alertMsg = getResources().getString( R.string.no_network_tips );
				showBackDialog( alertMsg, "membership_info" );
				
			}else{
				
				String alertMsg = getResources().getString( R.string.access_data_exception );
				showBackDialog( alertMsg, "membership_info" );
			}
			
		}
		
		return dataUseful;
		
	}
	
	private void initViewData() {
		
		// Runs only while the rules tab is current and not yet built. mRulesInited becomes true
		// only after a non-blank rules string has been rendered.
		if (mNowView == RULES && !mRulesInited) {
			String membershipRules = null;
			membershipRules = Config.getInstance().getMallInfo().membershipRules;
			if (!StringUtils.isBlank(membershipRules)) {
				LinearLayout showRules = (LinearLayout)mRulesView.findViewById(R.id.showrules);
				showRules.setOrientation(LinearLayout.VERTICAL);
				// Clears earlier children so paragraphs are never appended twice.
				showRules.removeAllViews();
				showRules.setOverScrollMode(View.OVER_SCROLL_NEVER);
				
				// The get calls index straight into the parsed lists, so the XML must contain a
				// MemberShipRules element and every Paragraph must contain a HeadLine. For
				// example, two paragraphs with three and one sections produce two vertical blocks
				// of four and two TextViews, in document order.
				XmlElement rules = XmlParser.getInstance().readXmlByString(membershipRules)
						.get("MemberShipRules").get(0);
				List<XmlElement> paragraph = rules.get("Paragraph");
				
				for (int i=0;i<paragraph.size();i++) {
					LinearLayout tmp = new LinearLayout(getActivity());
					tmp.setOrientation(LinearLayout.VERTICAL);
					XmlElement par = paragraph.get(i);
					String headLine = par.get("HeadLine").get(0).getValue();
					TextView headLineTxt = new TextView(mRulesView.getContext());
					// Padding values are raw pixels, not density-independent units.
					headLineTxt.setPadding(20, 2, 20, 2);
					headLineTxt.setText(headLine);
					headLineTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
					tmp.addView(headLineTxt);
					List<XmlElement> sections = par.get("Sections.section");
					
					for (int j=0;j<sections.size();j++) {
						String section = (sections.get(j)).getValue();
						TextView sectionTxt = new TextView(getActivity());
						sectionTxt.setPadding(20, 2, 20, 0);
						sectionTxt.setText(section);
						sectionTxt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						tmp.addView(sectionTxt);
					}
					showRules.addView(tmp);
				}
				mRulesInited = true;
			}
			
		}
		
	}
	
	/**
	 * Reuses one dialog and shows it only when it is not already added, so repeated failures never
	 * stack dialogs. fragmentName tells the back controller which fragment to leave.
	 */
	private void showBackDialog( String msg, String fragmentName ){
		 
		if( mBackDlg == null ){
			
			mBackDlg = MyBackDialog.newInstance();
		
		}
		
		if( !mBackDlg.isAdded() ){
			
			mBackDlg.setTips(msg);
			
			mBackDlg.setFragmentBackController(mFragmentBackController, fragmentName);
			
			mBackDlg.show(getFragmentManager(), "MyBackDialog");
		}
		
	}
	
	private void cancelBackDialog(){
		
		if( mBackDlg != null && mBackDlg.isAdded() ){
			
			mBackDlg.cancel();
			
		}
		
	}
	
	
	/**
	 * Slides the cursor from the center of slot mCurrIndex to the center of slot page in 200 ms,
	 * where each x is slotWidth*index + slotWidth/2 - bitmapWidth/2. For example, with a 720 px
	 * screen (slot 180) and a 40 px bitmap, moving from tab 0 to tab 2 goes from x=70 to x=430.
	 * Because fillAfter keeps the image at its end position, the next move starts from mCurrIndex.
	 */
	public void onPageSelected(int page) {
		Animation animation = new TranslateAnimation(mCursorW * mCurrIndex
				+ mCursorW / 2 - mWidthMove / 2, mCursorW * page + mCursorW
				/ 2 - mWidthMove / 2, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(200);
		mCursor.startAnimation(animation);
		mCurrIndex = page;
		
	}

	/**
	 * Sets the cursor view's width to a quarter of the screen, then jumps it to the center of slot
	 * mCurrIndex with a 1 ms animation. The cursor must sit in a LinearLayout, because its params
	 * are cast to LinearLayout.LayoutParams.
	 */
	private void InitCursor(){
		mCursorW = ScreenUtil.getWidth() / 4;// 每个页卡宽度为屏幕宽度的四分之一
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCursor.getLayoutParams();
		lp.width = mCursorW;
		mCursor.setLayoutParams(lp);
		Animation animation = new TranslateAnimation(0, mCursorW * mCurrIndex
				+ mCursorW / 2 - mWidthMove / 2, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(1);
		mCursor.startAnimation(animation);
	}
	
	/**
	 * 重置按钮颜色
	 */
	private void resetButtonBackground(int position) {
		// All four buttons are reset to the plain background, then the button for position gets
		// the selected one. Any position other than 0, 1 or 2 selects the alliance button.
		mRulesBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mAskBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mContactBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));
		mAllianceBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.buttonbgcolor));

		if (position == RULES) {
			mRulesBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (position == ASK) {
			mAskBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else if (position == CONTACT) {
			mContactBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		} else {
			mAllianceBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.buttonbgcolorbg));
		}
	}
	
	
	/**
	 * Must be called before onCreateView, which uses the controller without a null check.
	 */
	public void setTitleController( TitleFragment.TitleController controller ){
		
		mTitleController = controller;
		
	}
	
	public void setFragmentReplaceController( MainFragmentActivity.FragmentReplaceController controller ){
		
		mFragmentController = controller;
		
	}

	public void setFragmentBackController( MainFragmentActivity.FragmentBackController controller ) {
		
		mFragmentBackController = controller;
		
	}
	
}
